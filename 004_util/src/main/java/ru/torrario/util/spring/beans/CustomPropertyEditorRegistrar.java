/*
 * Registers a configured map of property editors into each PropertyEditorRegistry that Spring
 * passes in, one registration per target type.
 */
package ru.torrario.util.spring.beans;

import java.beans.PropertyEditor;
import java.util.Collections;
import java.util.Map;

import org.springframework.beans.PropertyEditorRegistrar;
import org.springframework.beans.PropertyEditorRegistry;

public class CustomPropertyEditorRegistrar implements PropertyEditorRegistrar {

    /**
     * Defaults to an empty map, so with no setter call registration does nothing rather than
     * failing.
     */
    private Map<Class<?>, PropertyEditor> propertyEditor = Collections.emptyMap();

    public void setPropertyEditor(Map<Class<?>, PropertyEditor> propertyEditor) {
        this.propertyEditor = propertyEditor;
    }

    @Override
    public void registerCustomEditors(PropertyEditorRegistry registry) {
        for (Map.Entry<Class<?>, PropertyEditor> entry : propertyEditor.entrySet()) {
            registry.registerCustomEditor(entry.getKey(), entry.getValue());
        }
    }

}
