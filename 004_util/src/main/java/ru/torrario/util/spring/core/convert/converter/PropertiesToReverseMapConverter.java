/*
 * Inverts a Properties mapping of a role to a delimited list of values into a map from each value
 * to the set of roles that list it. createRoleMapping splits one entry into (value, role) pairs,
 * and convert merges those pairs into an insertion-ordered map of insertion-ordered sets. The
 * delimiter is a comma unless setDelimiter replaces it.
 */
package ru.torrario.util.spring.core.convert.converter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.core.convert.converter.Converter;
import org.springframework.util.StringUtils;

import ru.torrario.util.core.Pair;
import ru.torrario.util.spring.Assert;

public class PropertiesToReverseMapConverter implements Converter<Properties, Map<String, Set<String>>> {

    private String delimiter;

    public PropertiesToReverseMapConverter() {
        this.setDelimiter(",");
    }

    public void setDelimiter(String delimiter) {
        Assert.hasLength(delimiter, "Delimiter must not be NULL or empty");
        this.delimiter = delimiter;
    }

    private List<Pair<String, String>> createRoleMapping(Map.Entry<Object, Object> entry) {
        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        
        // Entries whose key or value is null or has only whitespace give no pairs.
        if (entry.getKey() != null && StringUtils.hasText(entry.getKey().toString())
                && entry.getValue() != null && StringUtils.hasText(entry.getValue().toString())) {
            final String role = entry.getKey().toString();
            final String values = entry.getValue().toString();

            // Duplicates are removed before trimming, so "a, a" still yields "a" twice; the role
            // set in convert absorbs the repeat.
            for (String element : StringUtils.removeDuplicateStrings(StringUtils.delimitedListToStringArray(values, this.delimiter))) {
                element = element.trim();
                if (!element.isEmpty()) {
                    result.add(Pair.<String, String>valueOf(element, role));
                }
            }
        }

        return result;
    }

    @Override
    public Map<String, Set<String>> convert(Properties source) {
        Map<String, Set<String>> result = new LinkedHashMap<String, Set<String>>();
        // Properties yields its entries in no defined order, and the LinkedHashMap keeps that
        // order, not the order of a source file.
        for (Map.Entry<Object, Object> entry : source.entrySet()) {
            for (Pair<String, String> roleEntry : this.createRoleMapping(entry)) {
                Set<String> roles = result.get(roleEntry.first);
                if (roles == null) {
                    roles = new LinkedHashSet<String>();
                }
                roles.add(roleEntry.second);
                // Example: admin=read,write and user=read give read mapped to {admin, user} (in
                // entry order) and write mapped to {admin}.
                result.put(roleEntry.first, roles);
            }
        }
        return result;
    }
}
