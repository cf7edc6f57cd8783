// Stand-in Spigot server for the Lô Tô plug-in (see README).
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandInData implements PersistentDataContainer {
    private final Map<NamespacedKey, PersistentDataType<?, ?>> types = new HashMap<>();
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    @Override
    public <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
        types.put(key, type);
        values.put(key, copy(value));
    }

    @Override
    public <T, Z> boolean has(NamespacedKey key, PersistentDataType<T, Z> type) { return types.get(key) == type; }

    @Override
    @SuppressWarnings("unchecked")
    public <T, Z> Z getOrDefault(NamespacedKey key, PersistentDataType<T, Z> type, Z defaultValue) {
        // A value stored under another type gives the default here; Bukkit throws.
        return has(key, type) ? (Z) copy(values.get(key)) : defaultValue;
    }

    StandInData copy() {
        StandInData copy = new StandInData();
        copy.types.putAll(types);
        values.forEach((key, value) -> copy.values.put(key, copy(value)));
        return copy;
    }

    private static Object copy(Object value) { return value instanceof int[] array ? array.clone() : value; }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInData data && types.equals(data.types)
                && values.keySet().stream().allMatch(key -> Objects.deepEquals(values.get(key), data.values.get(key)));
    }

    @Override
    public int hashCode() { return types.hashCode(); }
}
