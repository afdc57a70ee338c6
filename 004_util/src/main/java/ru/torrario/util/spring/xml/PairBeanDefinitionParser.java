/*
 * Parser for the pair element: defines a Pair bean from two constructor arguments, first and
 * second. Each is converted from its attribute text using an optional type name.
 */
package ru.torrario.util.spring.xml;

import java.lang.reflect.Method;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSimpleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

import ru.torrario.util.core.Pair;
import ru.torrario.util.core.StringUtil;

public class PairBeanDefinitionParser extends AbstractSimpleBeanDefinitionParser {

    @Override
    protected Class<?> getBeanClass(Element element) {
        return Pair.class;
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        builder.addConstructorArgValue(convertValue(element.getAttribute("first"), element.getAttribute("firstType")));
        builder.addConstructorArgValue(convertValue(element.getAttribute("second"), element.getAttribute("secondType")));
    }

    /**
     * Empty text gives null, and no type keeps the string. Type java.lang.Class loads the class
     * named by the value. Any other type is converted through its public valueOf(String) method,
     * invoked with no target; for example, type java.lang.Integer with "42" gives Integer 42.
     */
    private Object convertValue(String value, String type) {
        if (StringUtil.isEmpty(value)) {
            return null;
        }

        Object objectValue = value;
        if (!StringUtil.isEmpty(type)) {
            try {
                if (Class.class.getName().equals(type)) {
                    return Class.forName(value);
                }
                Class<?> typeClass = Class.forName(type);
                Method valueOfMethod = typeClass.getMethod("valueOf", String.class);
                objectValue = valueOfMethod.invoke(null, value);
            } catch (Exception e) {
                throw new IllegalArgumentException(String.format("Failed to convert value '%s' of type '%s'", value, type), e);
            }
        }

        return objectValue;
    }
}
