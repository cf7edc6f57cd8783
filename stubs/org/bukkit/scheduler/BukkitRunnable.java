// Stand-in for a Spigot server's Bukkit API (see README).
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    /**
     * Before scheduling, this throws NullPointerException; Bukkit throws IllegalStateException.
     */
    public void cancel() { task.cancel(); }
    public BukkitTask runTask(Plugin plugin) { return runTaskTimer(plugin, 0, 0); }
    public BukkitTask runTaskLater(Plugin plugin, long delay) { return runTaskTimer(plugin, delay, 0); }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
    }
}
