// Stand-in for a Spigot server's Bukkit API (see README).
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta {
    String getDisplayName();
    void setDisplayName(String name);
    List<String> getLore();
    void setLore(List<String> lore);
    int getCustomModelData();
    void setCustomModelData(Integer data);
    PersistentDataContainer getPersistentDataContainer();
    ItemMeta clone();
}
