// Stand-in Spigot server for the Lô Tô plug-in (see README).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.meta.ItemMeta;

public class StandInMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private StandInData data = new StandInData();

    @Override
    public String getDisplayName() { return displayName; }
    @Override
    public void setDisplayName(String name) { this.displayName = name; }
    @Override
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    /**
     * When unset, unboxing throws NullPointerException here; Bukkit throws IllegalStateException.
     */
    @Override
    public int getCustomModelData() { return customModelData; }
    @Override
    public void setCustomModelData(Integer data) { this.customModelData = data; }
    @Override
    public StandInData getPersistentDataContainer() { return data; }

    @Override
    public StandInMeta clone() {
        StandInMeta copy = new StandInMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.customModelData = customModelData;
        copy.data = data.copy();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInMeta meta && Objects.equals(displayName, meta.displayName)
                && Objects.equals(lore, meta.lore) && Objects.equals(customModelData, meta.customModelData) && data.equals(meta.data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, customModelData); }
}
