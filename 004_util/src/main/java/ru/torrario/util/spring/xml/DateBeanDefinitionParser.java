/*
 * Parser for the date element: defines a bean produced by the static DateUtil.parse factory method
 * from the date text and a pattern. A date alone uses DATE_PATTERN; when a time attribute is
 * present, the two are joined with a space and DATE_TIME_PATTERN is used.
 */
package ru.torrario.util.spring.xml;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSimpleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

import ru.torrario.util.core.StringUtil;
import ru.torrario.util.core.date.DateUtil;

public class DateBeanDefinitionParser extends AbstractSimpleBeanDefinitionParser {

    @Override
    protected Class<?> getBeanClass(Element element) {
        return DateUtil.class;
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        // With a factory method set, the constructor arguments added below become parse's
        // arguments: the text first, then the pattern.
        builder.setFactoryMethod("parse");

        String datePart = element.getAttribute("date");
        String timePart = element.getAttribute("time");
        String date = datePart;
        String pattern = DateUtil.DATE_PATTERN;
        if (!StringUtil.isEmpty(timePart)) {
            date = datePart + " " + timePart;
            pattern = DateUtil.DATE_TIME_PATTERN;
        }

        builder.addConstructorArgValue(date);
        builder.addConstructorArgValue(pattern);
    }
}
