// Stand-in for a Spigot server's Bukkit API (see README).
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
