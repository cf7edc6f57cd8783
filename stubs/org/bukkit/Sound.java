// Stand-in for a Spigot server's Bukkit API (see README).
package org.bukkit;

public enum Sound {
    UI_TOAST_CHALLENGE_COMPLETE, ENTITY_EXPERIENCE_ORB_PICKUP
}
