/*
 * Plugin entry point that loads the default config and builds the language and lottery managers.
 * It then registers the GUI listener and the loto command, which also handles tab completion. On
 * shutdown, cancelLobby refunds any lobby or running round. Message lookups pass through to the
 * language manager.
 */
package me.melrarex.loto;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class LotoPlugin extends JavaPlugin {

    private LotoManager lotoManager;
    private LanguageManager languageManager;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet.
        saveDefaultConfig();
        this.languageManager = new LanguageManager(this);
        this.lotoManager = new LotoManager(this);
        getLogger().info("================================");
        getLogger().info("Plugin Lo To Maplecraft da san sang!");
        getLogger().info("================================");
        getServer().getPluginManager().registerEvents(new LotoGUIListener(this), this);
        LotoCommand lotoCmd = new LotoCommand(this);
        getCommand("loto").setExecutor(lotoCmd);
        getCommand("loto").setTabCompleter(lotoCmd);
    }

    @Override
    public void onDisable() {
        // The null check covers an enable that never created the manager.
        if (lotoManager != null) lotoManager.cancelLobby();
        getLogger().info("Plugin Lo To da tam dung.");
    }

    public LotoManager getLotoManager() { return lotoManager; }
    public LanguageManager getLanguageManager() { return languageManager; }

    public String getMsg(CommandSender sender, String path) {
        return languageManager.getMsg(sender, path);
    }

    public String getMsg(String path) {
        // Passes a null sender for messages not aimed at one player, such as broadcasts.
        return languageManager.getMsg(null, path);
    }

    public String color(String text) {
        // Turns & color codes into the section-sign codes the game renders.
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
