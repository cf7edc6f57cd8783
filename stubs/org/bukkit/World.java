// Stand-in for a Spigot server's Bukkit API (see README).
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.inventory.ItemStack;

public interface World {
    LightningStrike strikeLightningEffect(Location location);
    Item dropItemNaturally(Location location, ItemStack item);
}
