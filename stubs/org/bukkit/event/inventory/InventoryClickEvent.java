// Stand-in for a Spigot server's Bukkit API (see README).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final HumanEntity whoClicked;
    private final InventoryView view;
    private final Inventory clickedInventory;
    private final int slot;

    public InventoryClickEvent(HumanEntity whoClicked, InventoryView view, Inventory clickedInventory, int slot) {
        this.whoClicked = whoClicked;
        this.view = view;
        this.clickedInventory = clickedInventory;
        this.slot = slot;
    }

    public HumanEntity getWhoClicked() { return whoClicked; }
    public InventoryView getView() { return view; }
    public Inventory getClickedInventory() { return clickedInventory; }
    /**
     * A null clicked inventory throws here; Bukkit gives null for clicks outside the window.
     */
    public ItemStack getCurrentItem() { return clickedInventory.getItem(slot); }
}
