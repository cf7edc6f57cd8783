// Stand-in for a Spigot server's Bukkit API (see README).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** A period of zero or less runs the task once. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
