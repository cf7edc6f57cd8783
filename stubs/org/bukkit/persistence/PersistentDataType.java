// Stand-in for a Spigot server's Bukkit API (see README).
package org.bukkit.persistence;

public interface PersistentDataType<T, Z> {
    PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>() {};
    PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>() {};
    PersistentDataType<int[], int[]> INTEGER_ARRAY = new PersistentDataType<>() {};
}
