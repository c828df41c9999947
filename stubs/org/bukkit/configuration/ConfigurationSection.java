// Stand-in for the Paper server API (not Paper itself): only what the plug-in calls.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Nested maps read and written through dotted paths such as "groups.miner". */
public class ConfigurationSection {
    protected final Map<String, Object> values;

    protected ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    private Object get(String path) {
        Object current = values;
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(key);
        }
        return current;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean getBoolean(String path, boolean fallback) {
        return get(path) instanceof Boolean value ? value : fallback;
    }

    public int getInt(String path, int fallback) {
        return get(path) instanceof Number value ? value.intValue() : fallback;
    }

    public double getDouble(String path, double fallback) {
        return get(path) instanceof Number value ? value.doubleValue() : fallback;
    }

    public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null ? fallback : value.toString();
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        // Paper keeps only strings, numbers, booleans and characters and returns a list that can
        // be changed, whereas this stub turns every element, nested maps and lists too, into text
        // and returns an unmodifiable list.
        return list == null ? List.of() : list.stream().map(String::valueOf).toList();
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection((Map<String, Object>) map) : null;
    }

    /** A null value deletes the key. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> current = values;
        for (int index = 0; index < keys.length - 1; index++) {
            current = (Map<String, Object>) current.computeIfAbsent(keys[index], key -> new LinkedHashMap<>());
        }
        if (value == null) {
            current.remove(keys[keys.length - 1]);
        } else {
            current.put(keys[keys.length - 1], value);
        }
    }
}
