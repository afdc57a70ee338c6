/*
 * Parser for the optional-bean element. It defines an OptionalBeanFactoryBean from three
 * positional constructor arguments: the type, the optional bean name and the default bean name,
 * each passed as raw attribute text.
 */
package ru.torrario.util.spring.xml;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSimpleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

import ru.torrario.util.spring.beans.factory.OptionalBeanFactoryBean;

public class OptionalBeanDefinitionParser extends AbstractSimpleBeanDefinitionParser {

    @Override
    protected Class<?> getBeanClass(Element element) {
        return OptionalBeanFactoryBean.class;
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        builder.addConstructorArgValue(element.getAttribute("type"));

        String optionalBeanName = element.getAttribute("optional");
        builder.addConstructorArgValue(optionalBeanName);

        String defaultBeanName = element.getAttribute("default");
        builder.addConstructorArgValue(defaultBeanName);

        String lazyInit = element.getAttribute("lazy-init");
        // Boolean.parseBoolean gives true only for "true", ignoring case, so any other value
        // leaves the definition eagerly initialized.
        builder.setLazyInit(Boolean.parseBoolean(lazyInit));
    }
}
