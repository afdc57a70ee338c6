/*
 * Namespace handler that maps each custom XML element's local name to the parser that turns it
 * into a bean definition. For example, a pair element goes to PairBeanDefinitionParser and a
 * constant element to ConstantDefinitionParser.
 */
package ru.torrario.util.spring.xml;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class HFLBeansNamespaceHandler extends NamespaceHandlerSupport {

    @Override
    public void init() {
        registerBeanDefinitionParser("pair", new PairBeanDefinitionParser());
        registerBeanDefinitionParser("date", new DateBeanDefinitionParser());
        registerBeanDefinitionParser("optional-bean", new OptionalBeanDefinitionParser());
        registerBeanDefinitionParser("list", new ListDefinitionParser());
        registerBeanDefinitionParser("sql-script", new SqlScriptDefinitionParser());
        registerBeanDefinitionParser("constant", new ConstantDefinitionParser());
    }
}
