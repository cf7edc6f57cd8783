/*
 * Runs the /loto command and its tab completion for a player-run number game, and hands out the
 * paper tickets the game is played with. Each subcommand checks a permission and the game state
 * held by the plugin's LotoManager, then either delegates to that manager or, for start and join,
 * issues a ticket once the manager accepts the bet. A ticket has six lore rows of five numbers
 * written as "§fHàng h: §b" followed by comma-separated numbers, plus a persistent byte flag. The
 * kinh branch here and LotoGUIListener both parse that exact format, so the generator and the
 * parsers must change together.
 */
package me.melrarex.loto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class LotoCommand implements CommandExecutor, TabCompleter {
    private final LotoPlugin plugin;
    /**
     * Key "is_loto_ticket"; LotoGUIListener builds the same key, and a BYTE value under it is the
     * only test either class uses to recognise a ticket.
     */
    private final NamespacedKey isTicketKey;

    public LotoCommand(LotoPlugin plugin) {
        this.plugin = plugin;
        this.isTicketKey = new NamespacedKey(plugin, "is_loto_ticket");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch below reads permissions, the inventory or the UUID of a Player, so console
        // senders only get the not-player message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMsg(sender, "not-player"));
            return true;
        }

        LotoManager manager = plugin.getLotoManager();

        if (args.length > 0) {
            // Lower-cased so "START" and "start" pick the same branch; no argument or an unknown
            // word falls through to the usage line at the end.
            String subCommand = args[0].toLowerCase();

            if (subCommand.equals("reload")) {
                if (!player.hasPermission("loto.admin")) {
                    player.sendMessage(plugin.getMsg(player, "no-permission"));
                    return true;
                }
                // The config is reloaded first because loadLanguages reads the default-language
                // setting from it.
                plugin.reloadConfig();
                plugin.getLanguageManager().loadLanguages();
                player.sendMessage(plugin.getMsg(player, "reload-success"));
                return true;
            }

            if (subCommand.equals("start")) {
                if (!player.hasPermission("loto.start")) { 
                    player.sendMessage(plugin.getMsg(player, "no-permission")); 
                    return true; 
                }
                if (manager.isLobby() || manager.isGameRunning()) { 
                    player.sendMessage(plugin.getMsg(player, "lobby-exist")); 
                    return true; 
                }

                if (args.length < 3) {
                    player.sendMessage("§cCú pháp: /loto start <nguyên_liệu> <số_lượng>");
                    return true;
                }

                // Compared by enum name, so allowed-materials entries must be upper-case material
                // names such as DIAMOND to match.
                Material mat = Material.matchMaterial(args[1].toUpperCase());
                List<String> allowedMats = plugin.getConfig().getStringList("settings.allowed-materials");

                if (mat == null || !allowedMats.contains(mat.name())) {
                    player.sendMessage(plugin.getMsg(player, "invalid-material"));
                    return true;
                }

                int amount;
                try {
                    amount = Integer.parseInt(args[2]);
                } catch (NumberFormatException e) {
                    player.sendMessage("§cSố lượng phải là số!");
                    return true;
                }

                // The amount must appear literally in allowed-amounts; zero or a negative number
                // is rejected unless listed.
                List<Integer> allowedAmts = plugin.getConfig().getIntegerList("settings.allowed-amounts");
                if (!allowedAmts.contains(amount)) {
                    player.sendMessage("§cSố lượng không nằm trong danh sách cho phép của Server!");
                    return true;
                }

                // A false result is reported as not enough items, and the ticket is given only
                // after the manager accepts the bet.
                if (manager.createLobby(player, mat, amount)) {
                    giveLotoTicket(player);
                } else {
                    player.sendMessage(plugin.getMsg(player, "not-enough-items")
                            .replace("%amount%", String.valueOf(amount))
                            .replace("%material%", mat.name()));
                }
                return true;
            }
            
            if (subCommand.equals("join")) {
                if (!player.hasPermission("loto.join")) { 
                    player.sendMessage(plugin.getMsg(player, "no-permission")); 
                    return true; 
                }
                if (!manager.isLobby()) { 
                    player.sendMessage(plugin.getMsg(player, "no-lobby")); 
                    return true; 
                }

                // Kiểm tra xem người chơi đã tham gia chưa
                if (manager.getParticipants().contains(player.getUniqueId())) {
                    // This check runs before joinLobby, so joinLobby is not reached for a player
                    // already listed and no second ticket is issued.
                    player.sendMessage(plugin.getMsg(player, "already-joined"));
                    return true;
                }

                if (manager.joinLobby(player)) {
                    giveLotoTicket(player);
                } else {
                    // The placeholders come from the lobby's bet, since join takes no arguments.
                    player.sendMessage(plugin.getMsg(player, "not-enough-items")
                            .replace("%amount%", String.valueOf(manager.getBetAmount()))
                            .replace("%material%", manager.getBetMaterial().name()));
                }
                return true;
            }
            
            if (subCommand.equals("run")) {
                if (!player.hasPermission("loto.run")) { 
                    player.sendMessage(plugin.getMsg(player, "no-permission")); 
                    return true; 
                }
                manager.runGame(player);
                return true;
            }
            
            if (subCommand.equals("recall")) {
                if (!player.hasPermission("loto.recall")) { 
                    player.sendMessage(plugin.getMsg(player, "no-permission")); 
                    return true; 
                }
                manager.recall(player);
                return true;
            }

            if (subCommand.equals("cancel")) {
                if (player.hasPermission("loto.admin")) {
                    manager.cancelLobby();
                } else { 
                    player.sendMessage(plugin.getMsg(player, "no-permission")); 
                }
                return true;
            }

            // Kinh: đối chiếu vé với các số đã gọi để chống gian lận
            if (subCommand.equals("kinh")) {
                if (!player.hasPermission("loto.kinh")) {
                    player.sendMessage(plugin.getMsg(player, "no-permission"));
                    return true;
                }

                // A claim is checked against the numbers the manager has called, not the numbers
                // marked on the board, so marking alone cannot win.
                if (!manager.isGameRunning()) {
                    player.sendMessage("§cHiện tại không có ván Lô Tô nào đang chạy!");
                    return true;
                }

                if (!manager.getParticipants().contains(player.getUniqueId())) {
                    player.sendMessage("§cBạn không tham gia ván Lô Tô này!");
                    return true;
                }

                // Only the ticket in the main hand is checked; tickets elsewhere in the inventory
                // are ignored.
                ItemStack ticket = player.getInventory().getItemInMainHand();
                if (ticket.getType() == Material.AIR || !ticket.hasItemMeta() || !ticket.getItemMeta().getPersistentDataContainer().has(isTicketKey, PersistentDataType.BYTE)) {
                    player.sendMessage("§cBạn phải cầm tờ vé Lô Tô trên tay chính để Kinh!");
                    return true;
                }

                List<Integer> called = manager.getCalledNumbers();
                List<String> lore = ticket.getItemMeta().getLore();

                boolean validKinh = false;

                // Only lines containing "Hàng" are number rows; the instruction line and the blank
                // line are skipped.
                for (String line : lore) {
                    if (!line.contains("Hàng")) continue;

                    // Example: "§fHàng 2: §b3, 17, 42, 58, 90" becomes "3, 17, 42, 58, 90" after
                    // the colour code, then five strings after splitting on ", ".
                    String numberString = line.substring(line.indexOf("§b") + 2);
                    String[] strNumbers = numberString.split(", ");

                    int actualMatched = 0;
                    for (String strNum : strNumbers) {
                        if (called.contains(Integer.parseInt(strNum.trim()))) {
                            actualMatched++;
                        }
                    }
                    
                    // Each row holds five numbers, so 5 means the whole row has been called; one
                    // full row is enough.
                    if (actualMatched == 5) {
                        validKinh = true;
                        break;
                    }
                }

                if (validKinh) {
                    manager.triggerWin(player);
                } else {
                    // Every failed claim, including a row with four of five called, goes to the
                    // manager's handling.
                    manager.handleKinhSo(player); // KINH SỚ
                }
                return true;
            }
        }

        player.sendMessage("§eCác lệnh: start, join, run, recall, kinh, reload");
        return true;
    }

    /**
     * Builds a new random ticket on each call and adds it to the inventory; it runs only after the
     * manager has accepted the player.
     */
    private void giveLotoTicket(Player player) {
        ItemStack ticket = new ItemStack(Material.PAPER);
        ItemMeta meta = ticket.getItemMeta();
        meta.setDisplayName("§e§lVÉ SỐ LÔ TÔ - " + player.getName());
        
        List<String> lore = new ArrayList<>();
        lore.add("§7Dò số bằng cách Chuột Phải vào vé!");
        lore.add("");

        Random rand = new Random();
        List<Integer> usedNumbers = new ArrayList<>();

        // Each of the six rows picks 5 of 9 columns, sorted so the row ascends; column c holds
        // c*10+1 to c*10+10, so column 0 is 1–10 and column 8 is 81–90.
        for (int h = 1; h <= 6; h++) {
            List<Integer> columnIndices = new ArrayList<>();
            for (int i = 0; i < 9; i++) columnIndices.add(i);
            Collections.shuffle(columnIndices);
            List<Integer> selectedColumns = new ArrayList<>(columnIndices.subList(0, 5));
            Collections.sort(selectedColumns);

            List<Integer> rowNumbers = new ArrayList<>();
            for (int col : selectedColumns) {
                int min = col * 10 + 1;
                int max = (col * 10) + 10;
                int soRandom;
                // Redraws until the number is unused anywhere on the ticket; at most six rows
                // share a column and each column has ten values, so a free number always exists
                // and the loop ends.
                do { soRandom = rand.nextInt(max - min + 1) + min; } while (usedNumbers.contains(soRandom));
                usedNumbers.add(soRandom);
                rowNumbers.add(soRandom);
            }
            StringBuilder lineText = new StringBuilder("§fHàng " + h + ": §b");
            for (int i = 0; i < rowNumbers.size(); i++) {
                lineText.append(rowNumbers.get(i));
                if (i < rowNumbers.size() - 1) lineText.append(", ");
            }
            lore.add(lineText.toString());
        }
        meta.setLore(lore);
        // Seeds the persistent values the GUI listener reads: the ticket flag, an empty
        // marked_numbers array and a waiting_rows count of 0.
        meta.getPersistentDataContainer().set(isTicketKey, PersistentDataType.BYTE, (byte) 1);
        // Khởi tạo mảng rỗng cho Dò số
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "marked_numbers"), PersistentDataType.INTEGER_ARRAY, new int[0]);
        // Khởi tạo bộ nhớ đếm số hàng đã báo
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "waiting_rows"), PersistentDataType.INTEGER, 0);
        // getItemMeta returns a copy, so none of these edits reach the item until it is set back.
        ticket.setItemMeta(meta);
        player.getInventory().addItem(ticket);
        player.sendMessage(plugin.getMsg(player, "ticket-received"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Non-players get no suggestions, matching onCommand's rejection of them.
        if (!(sender instanceof Player)) return completions;

        if (args.length == 1) {
            List<String> subCommands = Arrays.asList("start", "join", "run", "recall", "cancel", "kinh", "reload");
            for (String sub : subCommands) {
                if (sub.toLowerCase().startsWith(args[0].toLowerCase())) completions.add(sub);
            }
            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("start")) {
            List<String> allowedMaterials = plugin.getConfig().getStringList("settings.allowed-materials");
            for (String mat : allowedMaterials) {
                if (mat.toLowerCase().startsWith(args[1].toLowerCase())) completions.add(mat);
            }
            return completions;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("start")) {
            List<Integer> allowedAmounts = plugin.getConfig().getIntegerList("settings.allowed-amounts");
            for (int amount : allowedAmounts) {
                String amtStr = String.valueOf(amount);
                // Amounts match by plain string prefix, so typing "1" suggests both 10 and 16 if
                // both are listed.
                if (amtStr.startsWith(args[2])) completions.add(amtStr);
            }
            return completions;
        }
        return completions;
    }
}
