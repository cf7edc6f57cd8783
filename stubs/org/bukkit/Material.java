// Stand-in for a Spigot server's Bukkit API (see README).
package org.bukkit;

public enum Material {
    AIR, PAPER, RED_DYE, GREEN_DYE, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT;

    public static Material matchMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equalsIgnoreCase(name)) return material;
        }
        return null;
    }
}
