// Stand-in for a Spigot server's Bukkit API (see README).
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
