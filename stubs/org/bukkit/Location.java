// Stand-in for a Spigot server's Bukkit API (see README).
package org.bukkit;

public record Location(World world, double x, double y, double z) {}
