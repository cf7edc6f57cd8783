// Stand-in Spigot server for the Lô Tô plug-in (see README).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Imitates a Bukkit player that writes what it receives as lines through the server, with use and
 * click added to fire interact and click events by hand; a player built from an earlier one keeps
 * its data container and the items that one saved.
 */
public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final String locale;
    private final boolean op;
    private final Location location;
    private final UUID id;
    private final StandInInventory inventory = new StandInInventory(36, "Inventory");
    private final StandInData data;
    private ItemStack[] saved;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private InventoryView view;

    StandInPlayer(StandInServer server, String name, String locale, boolean op, Location location, StandInPlayer before) {
        this.server = server;
        this.name = name;
        this.locale = locale;
        this.op = op;
        this.location = location;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.data = before == null ? new StandInData() : before.data;
        if (before != null) for (int slot = 0; slot < before.saved.length; slot++) inventory.setItem(slot, before.saved[slot]);
    }

    void save() {
        saved = Arrays.stream(inventory.getContents()).map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new);
    }

    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    public InventoryView getOpenView() { return view; }

    /** A right click into the air with the held item. */
    public void use() {
        ItemStack hand = inventory.getItemInMainHand();
        server.callEvent(new PlayerInteractEvent(this, Action.RIGHT_CLICK_AIR, hand.getType() == Material.AIR ? null : hand));
    }

    /** A click on a slot of the open view: past the top inventory's size, the player's own inventory. */
    public void click(int slot) {
        if (view == null) {
            sendMessage("[no inventory open]");
            return;
        }
        Inventory top = view.getTopInventory();
        Inventory clicked = slot < top.getSize() ? top : inventory;
        int index = clicked == top ? slot : slot - top.getSize();
        InventoryClickEvent event = new InventoryClickEvent(this, view, clicked, index);
        server.callEvent(event);
        ItemStack item = clicked.getItem(index);
        if (!event.isCancelled() && item != null) {
            clicked.setItem(index, (clicked == top ? inventory : top).addItem(item).get(0));
        }
    }

    @Override
    public String getName() { return name; }
    @Override
    public UUID getUniqueId() { return id; }
    @Override
    public boolean isOnline() { return server.getPlayer(id) == this; }
    @Override
    public String getLocale() { return locale; }
    @Override
    public StandInInventory getInventory() { return inventory; }
    @Override
    public World getWorld() { return server; }
    @Override
    public Location getLocation() { return location; }
    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override
    public void sendMessage(String message) { server.print(name, message); }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.getOrDefault(permission, server.permissionDefault(permission, op));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print(name, "[title] " + title + " | " + subtitle);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent component) {
                server.print(name, "[" + position + "] " + component.toPlainText());
            }
        };
    }

    @Override
    public void setHealth(double health) {
        if (health <= 0) server.print(name, "[died]");
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print(name, "[sound] " + sound);
    }

    @Override
    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        view = new InventoryView(inventory, ((StandInInventory) inventory).title);
        server.print(name, "[opens] " + view.getTitle());
        return view;
    }

    @Override
    public void closeInventory() {
        if (view != null) server.print(name, "[closes] " + view.getTitle());
        view = null;
    }
}
