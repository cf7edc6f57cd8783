// Stand-in for a Spigot server's Bukkit API (see README).
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;

public interface Player extends HumanEntity, CommandSender {
    UUID getUniqueId();
    boolean isOnline();
    String getLocale();
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    Spigot spigot();
    World getWorld();
    Location getLocation();
    PersistentDataContainer getPersistentDataContainer();
    void setHealth(double health);
    void playSound(Location location, Sound sound, float volume, float pitch);
    boolean performCommand(String command);

    abstract class Spigot {
        public abstract void sendMessage(ChatMessageType position, BaseComponent component);
    }
}
