/*
 * Merges every Map bean in the owning listable factory whose name starts with the prefix and, when
 * a suffix is given, ends with it. The parent's duplicate-key rules apply to the merge.
 */
package ru.torrario.util.spring.beans.factory.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ListableBeanFactory;

/**
 * FactoryBean, автоматически собирающий мапы, имена которых начинаются с указанного префикса (и заканчиваются указанным суффиксом), из одного контекста в одну мапу
 */
public class MapsByNameMergeFactoryBean<K, V> extends MapMergeFactoryBean<K, V> {

    private final String beansNamePrefix; 
    private final String beansNameSuffix; 
    
    public MapsByNameMergeFactoryBean(String beansNamePrefix, String beansNameSuffix) {
        this.beansNamePrefix = beansNamePrefix;
        this.beansNameSuffix = beansNameSuffix;
    }
    
    /**
     * A null suffix means any name ending is accepted.
     */
    public MapsByNameMergeFactoryBean(String beansNamePrefix) {
        this(beansNamePrefix, null);
    }

    /**
     * Replaces the configured sources, so setSourceMaps has no effect here, and the factory is
     * queried anew on each call.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Iterable<Map<K, V>> getSourceMaps() {
        ListableBeanFactory factory = BeanFactoryUtils.getListableBeanFactory(getBeanFactory());

        String[] mapNames = factory.getBeanNamesForType(Map.class);
        List<Map<K, V>> sourceMaps = new ArrayList<Map<K, V>>();
        for (String mapName : mapNames) {
        	// For example, prefix "handlers." with no suffix accepts "handlers.web" but not
        	// "webhandlers".
        	if ( mapName.startsWith(beansNamePrefix) && ( beansNameSuffix == null || mapName.endsWith( beansNameSuffix ) ) )
        		sourceMaps.add( (Map<K, V>)factory.getBean(mapName, Map.class) );
        }
        return sourceMaps;
    }
}
