// Stand-in Spigot server for the Lô Tô plug-in (see README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Console {

    private Console() {}

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                handle(server, line);
            } catch (RuntimeException e) {
                server.print("error", String.valueOf(e.getMessage()));
            }
        }
        server.stop();
    }

    public static void handle(StandInServer server, String line) {
        String typed = line.strip();
        String[] words = typed.split(" +");
        if (typed.isEmpty()) return;
        if (typed.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), typed.substring(1));
            return;
        }
        switch (words[0]) {
            case "join" -> server.join(words[1], words.length > 2 && !words[2].equals("op") ? words[2] : "en_us", typed.endsWith(" op"));
            case "give" -> online(server, words[1]).getInventory().addItem(new ItemStack(Material.valueOf(words[2].toUpperCase()), Integer.parseInt(words[3])));
            case "tick" -> server.tick(words.length > 1 ? Long.parseLong(words[1]) : 1);
            default -> {
                StandInPlayer player = online(server, words[0]);
                String rest = typed.substring(words[0].length()).trim();
                if (rest.startsWith("/")) player.performCommand(rest.substring(1));
                else if (rest.startsWith("tab /")) server.print(player.getName(), "[tab] " + server.tabComplete(player, line.substring(line.indexOf("tab /") + 5)));
                else if (rest.startsWith("hold ")) player.getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
                else if (rest.equals("use")) player.use();
                else if (rest.equals("quit")) server.quit(player.getName());
                else if (rest.startsWith("click ")) player.click(Integer.parseInt(words[2]));
                else if (rest.equals("inv")) {
                    list(server, player.getName(), "slot", player.getInventory());
                    if (player.getOpenView() != null) list(server, player.getName(), "board slot", player.getOpenView().getTopInventory());
                } else server.print("console", "Unknown verb: " + rest);
            }
        }
    }

    private static StandInPlayer online(StandInServer server, String name) {
        StandInPlayer player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return player;
    }

    private static void list(StandInServer server, String who, String label, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            String text = label + " " + slot + ": " + item;
            if (item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                text += " \"" + meta.getDisplayName() + "\"" + (meta.getLore() == null ? "" : " " + meta.getLore());
            }
            server.print(who, text);
        }
    }
}
