// Stand-in for a Spigot server's Bukkit API (see README).
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileConfiguration {
    protected Map<?, ?> root = Map.of();

    private Object get(String path) {
        Object value = root;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) return null;
            value = section.get(part);
        }
        return value;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number value ? value.longValue() : def; }
    public int getInt(String path, int def) { return get(path) instanceof Number value ? value.intValue() : def; }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        // Every element is kept via String.valueOf, including nulls and maps; Bukkit keeps only
        // strings and primitive wrappers.
        if (get(path) instanceof List<?> list) list.forEach(value -> result.add(String.valueOf(value)));
        return result;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Numeric strings are dropped here; Bukkit converts them.
            for (Object value : list) if (value instanceof Number number) result.add(number.intValue());
        }
        return result;
    }
}
