// Stand-in for a Spigot server's Bukkit API (see README).
package org.bukkit.event;

public interface Listener {}
