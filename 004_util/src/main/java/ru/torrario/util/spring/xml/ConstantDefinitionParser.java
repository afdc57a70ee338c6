/*
 * Parser for the constant element. It defines a FieldRetrievingFactoryBean whose staticField
 * property is the static-field attribute, so the resulting bean's value is that static field's
 * value. The scope attribute is copied onto the definition as given.
 */
package ru.torrario.util.spring.xml;

import org.springframework.beans.factory.config.FieldRetrievingFactoryBean;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSimpleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class ConstantDefinitionParser extends AbstractSimpleBeanDefinitionParser {

    @Override
    protected Class<?> getBeanClass(Element element) {
        return FieldRetrievingFactoryBean.class;
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        builder.addPropertyValue("staticField", element.getAttribute("static-field"));
        builder.setScope(element.getAttribute("scope"));
    }
}
