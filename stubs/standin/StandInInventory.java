// Stand-in Spigot server for the Lô Tô plug-in (see README).
package standin;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements PlayerInventory {
    /**
     * Caps every stack at 64; Bukkit uses the item's own maximum stack size.
     */
    private static final int MAX_STACK = 64;
    final String title;
    private final ItemStack[] items;
    private int held;

    StandInInventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() { return items.length; }
    @Override
    public ItemStack getItem(int slot) { return items[slot]; }
    @Override
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    @Override
    public ItemStack[] getContents() { return items.clone(); }
    @Override
    public ItemStack getItemInMainHand() { return items[held] == null ? new ItemStack(Material.AIR) : items[held]; }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    @Override
    public boolean containsAtLeast(ItemStack item, int amount) {
        int count = 0;
        for (ItemStack stack : items) if (stack != null && stack.isSimilar(item)) count += stack.getAmount();
        return count >= amount;
    }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            // A null argument throws NullPointerException here; Bukkit rejects it with
            // IllegalArgumentException.
            int left = stacks[i].getAmount();
            for (int slot = 0; slot < items.length && left > 0; slot++) {
                if (items[slot] != null && items[slot].isSimilar(stacks[i])) left = fill(slot, left);
            }
            for (int slot = 0; slot < items.length && left > 0; slot++) {
                if (items[slot] != null) continue;
                items[slot] = withAmount(stacks[i], 0);
                left = fill(slot, left);
            }
            if (left > 0) leftovers.put(i, withAmount(stacks[i], left));
        }
        return leftovers;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int left = stacks[i].getAmount();
            for (int slot = 0; slot < items.length && left > 0; slot++) {
                if (items[slot] == null || !items[slot].isSimilar(stacks[i])) continue;
                int taken = Math.min(left, items[slot].getAmount());
                items[slot].setAmount(items[slot].getAmount() - taken);
                if (items[slot].getAmount() == 0) items[slot] = null;
                left -= taken;
            }
            if (left > 0) leftovers.put(i, withAmount(stacks[i], left));
        }
        return leftovers;
    }

    private int fill(int slot, int amount) {
        int moved = Math.min(amount, MAX_STACK - items[slot].getAmount());
        items[slot].setAmount(items[slot].getAmount() + moved);
        return amount - moved;
    }

    private static ItemStack withAmount(ItemStack stack, int amount) {
        ItemStack copy = stack.clone();
        copy.setAmount(amount);
        return copy;
    }
}
