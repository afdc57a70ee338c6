/*
 * Copies the entries of each source map, in order, into a new instance of mapClass. A repeated key
 * is rejected unless overriding is allowed.
 */
package ru.torrario.util.spring.beans.factory.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.util.Assert;

/**
 * FactoryBean, собирающий переданные мапы в одну; повторяющиеся ключи по умолчанию запрещены
 */
public class MapMergeFactoryBean<K, V> extends AbstractFactoryBean<Map<K, V>> {

    private Iterable<Map<K, V>> sourceMaps = Collections.emptyList();
    
    /** Разрешить перезапись уже имеющихся ключей */
    private boolean keysOverridingAllowed = false;
    
    /**
     * Must have an accessible no-argument constructor, because createInstance instantiates it
     * reflectively.
     */
    private Class<? extends Map> mapClass = HashMap.class;

    @Override
    public Class<?> getObjectType() {
        return Map.class;
    }

    @Override
    protected Map createInstance() throws Exception {
        Map<K, V> result = mapClass.newInstance();
        for (Map<K, V> sourceMap : getSourceMaps()) {
        	for (Map.Entry<K, V> entry : sourceMap.entrySet()) {
				// The put runs before the check, so later sources win when overriding is allowed:
				// {a=1} followed by {a=2} yields a=2.
				V old = result.put(entry.getKey(), entry.getValue());
				// Spring's Assert throws IllegalArgumentException here, which aborts bean
				// creation.
				Assert.isTrue( keysOverridingAllowed || old == null, "Duplicate key for maps: " + entry.getKey());
			}
        }
        return result;
    }
    
    /**
     * Subclasses override this to supply sources another way. The default is empty, which gives an
     * empty map.
     */
    protected Iterable<Map<K, V>> getSourceMaps() {
    	return sourceMaps;
    }

    public void setSourceMaps(Iterable<Map<K, V>> sourceMaps) {
    	this.sourceMaps = sourceMaps;
    }

    public void setKeysOverridingAllowed(boolean keysOverridingAllowed) {
    	this.keysOverridingAllowed = keysOverridingAllowed;
    }
    
    public void setMapClass(Class<? extends Map> mapClass) {
        this.mapClass = mapClass;
    }
}
