/*
 * Parser for the sql-script element. It defines a SqlScriptDescriptor whose first constructor
 * argument is the location. Delimiter and continueOnError are appended as further constructor
 * arguments only when non-empty. continueOnMissing and order are set as properties only when
 * non-empty.
 */
package ru.torrario.util.spring.xml;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSimpleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

import ru.torrario.util.core.StringUtil;
import ru.torrario.util.spring.jdbc.SqlScriptDescriptor;

public class SqlScriptDefinitionParser extends AbstractSimpleBeanDefinitionParser {

    private static final String ATTRIBUTE_LOCATION = "location";
    private static final String ATTRIBUTE_DELIMITER = "delimiter";
    private static final String ATTRIBUTE_CONTINUE_ON_ERROR = "continueOnError";
    private static final String ATTRIBUTE_CONTINUE_ON_MISSING = "continueOnMissing";
    private static final String ATTRIBUTE_ORDER = "order";

    @Override
    protected Class<?> getBeanClass(Element element) {
        return SqlScriptDescriptor.class;
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        builder.addConstructorArgValue(element.getAttribute(ATTRIBUTE_LOCATION));

        String scriptDelimiter = element.getAttribute(ATTRIBUTE_DELIMITER);
        // Optional constructor arguments are added by position, so which SqlScriptDescriptor
        // constructor matches depends on which attributes appear. For example, with only
        // continueOnError set, it becomes the second argument, the slot delimiter would otherwise
        // take.
        if (!StringUtil.isEmpty(scriptDelimiter)) {
            builder.addConstructorArgValue(scriptDelimiter);
        }

        String continueOnError = element.getAttribute(ATTRIBUTE_CONTINUE_ON_ERROR);
        if (!StringUtil.isEmpty(continueOnError)) {
            builder.addConstructorArgValue(continueOnError);
        }

        String continueOnMissing = element.getAttribute(ATTRIBUTE_CONTINUE_ON_MISSING);
        if (!StringUtil.isEmpty(continueOnMissing)) {
            // Given as text, which Spring converts to the property's type when the bean is
            // created.
            builder.addPropertyValue("continueOnMissing", continueOnMissing);
        }

        String order = element.getAttribute(ATTRIBUTE_ORDER);
        if (!StringUtil.isEmpty(order)) {
            builder.addPropertyValue("order", order);
        }
    }
}
