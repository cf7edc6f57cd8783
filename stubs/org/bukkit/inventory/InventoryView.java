// Stand-in for a Spigot server's Bukkit API (see README).
package org.bukkit.inventory;

public class InventoryView {
    private final Inventory topInventory;
    private final String title;

    public InventoryView(Inventory topInventory, String title) {
        this.topInventory = topInventory;
        this.title = title;
    }

    public Inventory getTopInventory() { return topInventory; }
    public String getTitle() { return title; }
}
