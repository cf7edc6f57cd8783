// Stand-in for a Spigot server's Bukkit API (see README).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
    void setHeldItemSlot(int slot);
}
