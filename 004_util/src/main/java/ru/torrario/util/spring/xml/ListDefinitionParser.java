/*
 * Parser for the list element. It defines a ListFactoryBean whose first constructor argument is
 * the list of bean names taken from nested ref elements, in document order. The second constructor
 * argument is the valueType attribute.
 */
package ru.torrario.util.spring.xml;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSimpleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torrario.util.spring.beans.factory.ListFactoryBean;

public class ListDefinitionParser extends AbstractSimpleBeanDefinitionParser {

    @Override
    protected Class<?> getBeanClass(Element element) {
        return ListFactoryBean.class;
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        List<String> refBeanNames = new ArrayList<String>();

        // getElementsByTagName searches all descendants, not only direct children, so ref elements
        // nested deeper are collected too. The checks below keep only element nodes whose name the
        // parser delegate accepts as ref.
        NodeList refNodes = element.getElementsByTagName("ref");
        for (int i = 0; i < refNodes.getLength(); i++) {
            Node node = refNodes.item(i);
            if (node instanceof Element) {
                if (parserContext.getDelegate().nodeNameEquals(node, "ref")) {
                    Element refElem = (Element) node;
                    refBeanNames.add(refElem.getAttribute("bean"));
                }
            }
        }
        builder.addConstructorArgValue(refBeanNames);

        String valueType = element.getAttribute("valueType");
        if (valueType != null) {
            builder.addConstructorArgValue(valueType);
        }
    }
}
