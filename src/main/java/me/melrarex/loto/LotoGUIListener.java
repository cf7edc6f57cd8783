/*
 * Turns a ticket into a clickable 54-slot board where the player marks numbers, stores those marks
 * on the ticket, and reacts when marks fill or nearly fill a row. Right-clicking a ticket opens a
 * board built from its lore rows, and each click on a number toggles it in the ticket's
 * marked_numbers array. A new mark triggers a scan of every row. A full row makes the player run
 * /loto kinh, which LotoCommand checks against the called numbers. A rise in rows missing one
 * number is announced to participants, and the count is kept under waiting_rows so the same state
 * is not announced twice.
 */
package me.melrarex.loto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

public class LotoGUIListener implements Listener {
    private final LotoPlugin plugin;
    /**
     * The click handler recognises the board only by this title, so any inventory opened with the
     * same title is treated as the board.
     */
    public static final String GUI_TITLE = "§0§lBẢNG DÒ SỐ LÔ TÔ";
    
    /**
     * These three key names must match the ones LotoCommand writes when it creates a ticket.
     */
    private final NamespacedKey isTicketKey;
    private final NamespacedKey markedKey;
    private final NamespacedKey waitKey;

    public LotoGUIListener(LotoPlugin plugin) {
        this.plugin = plugin;
        this.isTicketKey = new NamespacedKey(plugin, "is_loto_ticket");
        this.markedKey = new NamespacedKey(plugin, "marked_numbers");
        this.waitKey = new NamespacedKey(plugin, "waiting_rows");
    }

    @EventHandler
    public void onRightClickTicket(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        if (item != null && item.hasItemMeta()) {
            if (item.getItemMeta().getPersistentDataContainer().has(isTicketKey, PersistentDataType.BYTE)) {
                // Cancelled so the right click does not also act on a clicked block.
                event.setCancelled(true);
                openLotoGUI(player, item);
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Passes the joining player to the manager's pending-item handoff.
        plugin.getLotoManager().givePendingItems(event.getPlayer());
    }

    private void openLotoGUI(Player player, ItemStack ticket) {
        // The inventory has no owner and is later recognised by its title alone; 54 slots are six
        // rows of nine, one row per ticket row.
        Inventory inv = Bukkit.createInventory(null, 54, GUI_TITLE);
        ItemMeta meta = ticket.getItemMeta();
        List<String> lore = meta.getLore();
        
        // Kéo mảng số đã dò từ vé ra để hiển thị màu xanh
        int[] markedArray = meta.getPersistentDataContainer().getOrDefault(markedKey, PersistentDataType.INTEGER_ARRAY, new int[0]);
        List<Integer> markedList = new ArrayList<>();
        for (int m : markedArray) markedList.add(m);

        int rowIndex = 0;

        for (String line : lore) {
            if (!line.contains("Hàng")) continue;

            String numberString = line.substring(line.indexOf("§b") + 2);
            String[] strNumbers = numberString.split(", ");

            for (String strNum : strNumbers) {
                int num = Integer.parseInt(strNum.trim());
                
                // This reverses the generator's column ranges: 10 gives 0, 11 gives 1 and 90 gives
                // 8. The third row (rowIndex 2) holding 42 lands in slot 2*9+4 = 22. Columns a row
                // did not pick stay empty.
                int colIndex = (num - 1) / 10;

                int slot = (rowIndex * 9) + colIndex;

                // Nếu số này đã được dò, đổ màu XANH đặc biệt kèm CustomModelData
                boolean isMarked = markedList.contains(num);
                Material dyeType = isMarked ? Material.GREEN_DYE : Material.RED_DYE;
                ItemStack numberItem = new ItemStack(dyeType);
                ItemMeta metaItem = numberItem.getItemMeta();

                if (isMarked) {
                    metaItem.setDisplayName("§a§lSố: " + num);
                    // Model data is 2000+n when marked and 1000+n when not, so a resource pack can
                    // draw each number in both states; the click handler sets the same values.
                    metaItem.setCustomModelData(2000 + num); // Model xanh trong Resource Pack
                } else {
                    metaItem.setDisplayName("§c§lSố: " + num);
                    metaItem.setCustomModelData(1000 + num); 
                }

                numberItem.setItemMeta(metaItem);
                inv.setItem(slot, numberItem);
            }
            rowIndex++;
        }
        player.openInventory(inv);
    }

    @EventHandler
    public void onGUIClick(InventoryClickEvent event) {
        if (!event.getView().getTitle().equals(GUI_TITLE)) return;
        // Cancelled before any other check, so no item can move in or out while the board is open,
        // including from the player's own inventory.
        event.setCancelled(true);

        // Only clicks inside a 54-slot inventory reach the marking logic.
        if (event.getClickedInventory() == null || event.getClickedInventory().getSize() != 54) return;
        
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || (clickedItem.getType() != Material.RED_DYE && clickedItem.getType() != Material.GREEN_DYE)) return;

        Player player = (Player) event.getWhoClicked();
        // Marks are written to the ticket in the main hand, which is also the ticket the kinh
        // branch reads.
        ItemStack ticket = player.getInventory().getItemInMainHand();

        if (ticket.getType() == Material.AIR || !ticket.hasItemMeta() || !ticket.getItemMeta().getPersistentDataContainer().has(isTicketKey, PersistentDataType.BYTE)) {
            player.sendMessage("§cLỗi: Bạn phải cầm tờ vé số trên tay chính để dò!");
            player.closeInventory();
            return;
        }

        String name = clickedItem.getItemMeta().getDisplayName();
        // The number comes from the display name with every non-digit dropped: "§c§lSố: 42"
        // becomes "42". The colour codes used here contain no digits.
        int clickedNumber = Integer.parseInt(name.replaceAll("[^0-9]", ""));
        
        ItemMeta ticketMeta = ticket.getItemMeta();
        int[] oldMarked = ticketMeta.getPersistentDataContainer().getOrDefault(markedKey, PersistentDataType.INTEGER_ARRAY, new int[0]);
        List<Integer> markedList = new ArrayList<>();
        for (int m : oldMarked) markedList.add(m);

        boolean isNowGreen = false;

        // LOGIC DÒ SỐ LINH HOẠT (BẤM 1 LẦN XANH, BẤM NỮA ĐỎ LẠI)
        if (markedList.contains(clickedNumber)) {
            // Nếu đã dò rồi -> Tắt đi, trả về màu đỏ (Câm)
            markedList.remove(Integer.valueOf(clickedNumber));
            // Clicking a marked number unmarks it and turns the slot red again; only a new mark
            // leads to a win check.
            clickedItem.setType(Material.RED_DYE);
            ItemMeta m = clickedItem.getItemMeta();
            m.setDisplayName("§c§lSố: " + clickedNumber);
            m.setCustomModelData(1000 + clickedNumber);
            clickedItem.setItemMeta(m);
        } else {
            // Nếu chưa dò -> Bật sáng, đổi sang màu xanh (Reo)
            markedList.add(clickedNumber);
            isNowGreen = true;

            clickedItem.setType(Material.GREEN_DYE);
            ItemMeta m = clickedItem.getItemMeta();
            m.setDisplayName("§a§lSố: " + clickedNumber);
            m.setCustomModelData(2000 + clickedNumber);
            clickedItem.setItemMeta(m);
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        }

        // Lưu lại mảng số mới vào vé
        int[] newMarked = markedList.stream().mapToInt(i -> i).toArray();
        ticketMeta.getPersistentDataContainer().set(markedKey, PersistentDataType.INTEGER_ARRAY, newMarked);
        // The whole updated list is written back and the meta is set again, because getItemMeta
        // returned a copy.
        ticket.setItemMeta(ticketMeta);
        
        if (isNowGreen) {
            checkWinCondition(player, ticket, markedList);
        }
    }

    /**
     * Scans every ticket row against the marks. Exactly 5 marked is a full row, and exactly 4
     * marked is a row waiting for one number.
     */
    private void checkWinCondition(Player player, ItemStack ticket, List<Integer> markedList) {
        List<String> lore = ticket.getItemMeta().getLore();
        int rowsWaiting = 0;
        boolean hasWon = false;
        List<Integer> waitingNumbers = new ArrayList<>();

        for (String line : lore) {
            if (!line.contains("Hàng")) continue;

            String numberString = line.substring(line.indexOf("§b") + 2);
            String[] strNumbers = numberString.split(", ");

            int matchedCount = 0;
            int missingNumber = -1;

            for (String strNum : strNumbers) {
                int num = Integer.parseInt(strNum.trim());
                if (markedList.contains(num)) {
                    matchedCount++;
                } else {
                    // With 4 of 5 matched, exactly one number is unmarked, so this holds the
                    // number that row is waiting for.
                    missingNumber = num;
                }
            }

            if (matchedCount == 5) {
                hasWon = true;
            }
            if (matchedCount == 4) {
                rowsWaiting++;
                if (missingNumber != -1) waitingNumbers.add(missingNumber);
            }
        }

        if (hasWon) {
            // Deferred to the next tick with runTask because Bukkit advises against closing
            // inventories inside an InventoryClickEvent handler. The return also skips the waiting
            // announcement.
            new BukkitRunnable() {
                @Override
                public void run() {
                    player.closeInventory(); 
                    player.performCommand("loto kinh"); // Gõ thay người chơi để kích hoạt Auto-Kinh
                }
            }.runTask(plugin);
            return;
        }

        if (rowsWaiting > 0) {
            ItemMeta meta = ticket.getItemMeta();
            // The player is announced only when the count goes above the stored value. With 0
            // stored, one waiting row broadcasts and stores 1; unmarking and marking again gives
            // 1, which is not greater, so nothing repeats. The stored value is only ever raised.
            int currentWaitSaved = meta.getPersistentDataContainer().getOrDefault(waitKey, PersistentDataType.INTEGER, 0);
            
            // Nếu người chơi vừa dính đúng số mới khiến số hàng đang đợi TĂNG LÊN -> Bắn Broadcast!
            if (rowsWaiting > currentWaitSaved) {
                StringBuilder numsStr = new StringBuilder();
                for (int i = 0; i < waitingNumbers.size(); i++) {
                    numsStr.append(waitingNumbers.get(i));
                    if (i < waitingNumbers.size() - 1) numsStr.append(", ");
                }

                String prefix = plugin.getConfig().getString("prefix", "§a§l[Lô Tô] §f");
                
                String waitMsg = plugin.color(prefix) + "§e" + player.getName() + " §fđang chờ số §c§l" + numsStr.toString() + " §f(Được §e" + rowsWaiting + " §fhàng!)";
                
                // Gửi thông báo cho toàn bộ người chơi trong ván
                LotoManager manager = plugin.getLotoManager();
                // The message reaches only online participants while a game is running, but the
                // stored count below is updated even if no one receives it.
                if (manager != null && manager.isGameRunning()) {
                    for (UUID uuid : manager.getParticipants()) {
                        Player p = Bukkit.getPlayer(uuid);
                        if (p != null) p.sendMessage(waitMsg);
                    }
                }

                // Cập nhật lại bộ nhớ: Lần sau dính đúng số này nữa sẽ không bị báo lặp lại
                meta.getPersistentDataContainer().set(waitKey, PersistentDataType.INTEGER, rowsWaiting);
                ticket.setItemMeta(meta);
            }
        }
    }
}
