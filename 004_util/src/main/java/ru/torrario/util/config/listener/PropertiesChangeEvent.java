/*
 * Carries the properties created, updated (as old/new pairs) and deleted by one change, and
 * answers per-name lookups of a property's old and new value. The constructor turns null lists
 * into empty ones, so the getters and lookups never see null.
 */
package ru.torrario.util.config.listener;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;

import ru.torrario.util.config.ConfigurationProperty;
import ru.torrario.util.core.Pair;
import ru.torrario.util.spring.context.event.ClusterSupportApplicationEvent;

/**
 * Event with created, updated and deleted configuration properties
 *
 */
public class PropertiesChangeEvent extends ClusterSupportApplicationEvent {

    private static final long serialVersionUID = 1L;

    private List<ConfigurationProperty> created;
    private List<Pair<ConfigurationProperty, ConfigurationProperty>> updated;
    private List<ConfigurationProperty> deleted;

    public PropertiesChangeEvent() {
        this(null, null, null);
    }

    public PropertiesChangeEvent(List<ConfigurationProperty> created, List<Pair<ConfigurationProperty, ConfigurationProperty>> updated, List<ConfigurationProperty> deleted) {
        super("");

        // The lists are stored as passed, not copied, so later changes to a caller's list show
        // through this event.
        this.created = created != null ? created : Collections.<ConfigurationProperty>emptyList();
        this.updated = updated != null ? updated : Collections.<Pair<ConfigurationProperty, ConfigurationProperty>>emptyList();
        this.deleted = deleted != null ? deleted : Collections.<ConfigurationProperty>emptyList();
    }

    public boolean containsProperty(@NonNull String name) {
        return getValuesChange(name) != null;
    }

    /**
     * Searches created, then deleted, then updated, and returns the first hit. Created gives
     * (null, new value), deleted gives (old value, null), and updated gives (old, new); for
     * example, an update from "1" to "2" gives ("1", "2"). A name found nowhere gives null.
     */
    public Pair<String, String> getValuesChange(@NonNull String propertyName) {
        Optional<Pair<String, String>> found = created.stream()
                .filter(p -> p.getName().equals(propertyName))
                .findAny()
                .map(p -> new Pair<String, String>(null, p.getValue()));
        if (found.isPresent()) {
            return found.get();
        }

        found = deleted.stream()
                .filter(p -> p.getName().equals(propertyName))
                .findAny()
                .map(p -> new Pair<String, String>(p.getValue(), null));
        if (found.isPresent()) {
            return found.get();
        }

        // Updated entries are matched by the old property's name only.
        return updated.stream()
                .filter(p -> p.first.getName().equals(propertyName))
                .findAny()
                .map(p -> new Pair<String, String>(p.first.getValue(), p.second.getValue()))
                .orElse(null);
    }

    @Override
    public PropertiesChangeEvent copy() {
        // The copy shares the same list instances with this event.
        return new PropertiesChangeEvent(created, updated, deleted);
    }

    public List<ConfigurationProperty> getCreated() {
        return created;
    }

    public List<Pair<ConfigurationProperty, ConfigurationProperty>> getUpdated() {
        return updated;
    }

    public List<ConfigurationProperty> getDeleted() {
        return deleted;
    }

}
