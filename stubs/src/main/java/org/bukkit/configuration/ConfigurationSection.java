// Stands in for Bukkit's ConfigurationSection: nested maps read and written by dotted paths.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map;

    public ConfigurationSection(Map<String, Object> map) { this.map = map; }

    private Object get(String path) {
        Object value = map;
        for (String part : path.split("\\.")) {
            // No defaults are consulted, unlike Bukkit, which falls back to default values for a
            // missing path.
            if (!(value instanceof Map<?, ?> section)) return null;
            value = section.get(part);
        }
        return value;
    }

    // Missing sections on the way are made; a null value removes the path.
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> section = map;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                section.put(parts[i], next);
            }
            section = (Map<String, Object>) next;
        }
        if (value == null) section.remove(parts[parts.length - 1]);
        else section.put(parts[parts.length - 1], value);
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public long getLong(String path, long def) { return get(path) instanceof Number number ? number.longValue() : def; }
    public int getInt(String path) { return get(path) instanceof Number number ? number.intValue() : 0; }

    // The callers only ask for the top level (deep == false).
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }
    /**
     * Ignores deep and gives nested sections as plain maps, unlike Bukkit, which gives section
     * objects.
     */
    public Map<String, Object> getValues(boolean deep) { return new LinkedHashMap<>(map); }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> section ? new ConfigurationSection((Map<String, Object>) section) : null;
    }
}
