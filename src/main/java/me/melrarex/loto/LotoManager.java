/*
 * Runs one lottery round at a time on a Bukkit server. Players stake an amount of one material
 * into a lobby, and the host or a holder of loto.admin starts a repeating task that calls the
 * numbers 1 to 90 in shuffled order. The pot is then paid out, split, or refunded. State lives in
 * fields shared by the scheduled tasks and the public methods, and the isLobby, isRunning and
 * isWaitingForTie flags steer which steps act. Stakes leave inventories on entry and return
 * through giveItemOrDrop, or wait in pendingItems for offline players, and every ending path calls
 * reset.
 */
package me.melrarex.loto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

public class LotoManager {

    /**
     * Source of config values and messages, and the owner passed to the scheduler.
     */
    private final LotoPlugin plugin;

    /**
     * Player who opened the lobby; runGame compares UUIDs against it and only reaches that check
     * once isLobby is set.
     */
    private Player host;
    private Material betMaterial;
    private int betAmount;
    /**
     * Remaining numbers in call order, filled and shuffled by runGame and consumed from the front
     * by the timer.
     */
    private List<Integer> numbersToCall = new ArrayList<>();
    /**
     * Numbers already called this round, in call order, as shown by recall.
     */
    private List<Integer> calledNumbers = new ArrayList<>();
    /**
     * Staked players kept by UUID so entries survive a logout; after createLobby the host is
     * first.
     */
    private List<UUID> participants = new ArrayList<>();

    private boolean isLobby = false;
    private boolean isRunning = false;
    private boolean isPaused = false;
    /**
     * Set by the first triggerWin to hold number calls while further winners can still register;
     * reset leaves it set and runGame clears it.
     */
    private boolean isWaitingForTie = false;
    /**
     * Players claiming a win during the current wait, checked with contains so each appears once.
     */
    private List<Player> winners = new ArrayList<>();
    /**
     * Payouts owed to players who were offline when paid, keyed by UUID and handed out by
     * givePendingItems.
     */
    private HashMap<UUID, List<ItemStack>> pendingItems = new HashMap<>();

    /**
     * Repeating number-calling task of the current round, cancelled by stopGame.
     */
    private BukkitRunnable gameTask;

    public LotoManager(LotoPlugin plugin) {
        this.plugin = plugin;
    }

    // ====================================================================================
    // --- LOBBY & GAME START ---
    // ====================================================================================

    public boolean createLobby(Player starter, Material material, int amount) {
        // Returns false without touching any state when the starter lacks the stake.
        if (!hasEnoughItems(starter, material, amount)) return false;

        // The stake is taken first, and participants is cleared so a previous round's list cannot
        // carry over.
        removeItems(starter, material, amount);
        this.host = starter;
        this.betMaterial = material;
        this.betAmount = amount;
        this.participants.clear();
        this.participants.add(starter.getUniqueId());

        this.isLobby = true;
        this.isRunning = false;

        String msgOpened = plugin.getMsg("lobby-opened")
                .replace("%player%", starter.getName())
                .replace("%amount%", String.valueOf(amount))
                .replace("%material%", material.name());
        Bukkit.broadcastMessage(msgOpened);
        Bukkit.broadcastMessage(plugin.getMsg("lobby-join-prompt"));
        return true;
    }

    public boolean joinLobby(Player player) {
        // Uses the stake fixed by createLobby; returns false and takes nothing when the player
        // lacks it.
        if (!hasEnoughItems(player, betMaterial, betAmount)) return false;

        removeItems(player, betMaterial, betAmount);
        participants.add(player.getUniqueId());

        String msgJoined = plugin.getMsg("joined")
                .replace("%player%", player.getName())
                .replace("%count%", String.valueOf(participants.size()));
        Bukkit.broadcastMessage(msgJoined);
        return true;
    }

    public void runGame(Player sender) {
        // Ignored unless a lobby is open and no round runs, so repeated calls do nothing.
        if (!isLobby || isRunning) return;
        if (!sender.getUniqueId().equals(host.getUniqueId()) && !sender.hasPermission("loto.admin")) {
            sender.sendMessage(plugin.getMsg(sender, "not-host").replace("%host%", host.getName()));
            return;
        }

        // Every round flag and list is reset here, including isWaitingForTie, which reset leaves
        // set after a win.
        isLobby = false;
        isRunning = true;
        isPaused = false;
        isWaitingForTie = false;
        winners.clear();
        calledNumbers.clear();
        numbersToCall.clear();

        // Numbers 1 to 90 are shuffled once; the timer takes them from index 0, so the order is
        // fixed for the round.
        for (int i = 1; i <= 90; i++) numbersToCall.add(i);
        Collections.shuffle(numbersToCall);

        // Pot is stake times players, e.g. a stake of 10 with 4 players shows 40.
        int totalPrize = betAmount * participants.size();
        Bukkit.broadcastMessage(plugin.getMsg("game-started")
                .replace("%prize%", String.valueOf(totalPrize))
                .replace("%material%", betMaterial.name()));

        // Ticks between calls, 100 by default, about five seconds at the standard 20 ticks per
        // second.
        long intervalTicks = plugin.getConfig().getLong("settings.call-interval-ticks", 100);

        gameTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Cancels itself once the round has ended, even if the task was not cancelled
                // directly.
                if (!isRunning) { this.cancel(); return; }
                // While a win is being confirmed, ticks pass without calling a number.
                if (isPaused || isWaitingForTie) return;

                // After all 90 numbers with no win, the round ends and cancelLobby refunds every
                // stake.
                if (numbersToCall.isEmpty()) {
                    Bukkit.broadcastMessage(plugin.getMsg("game-ended"));
                    cancelLobby();
                    return;
                }
                int number = numbersToCall.remove(0);
                calledNumbers.add(number);
                String msg = plugin.getMsg("number-called").replace("%number%", String.valueOf(number));

                // Only online participants get the number, as chat, title and action-bar text.
                for (UUID uuid : participants) {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p != null) {
                        p.sendMessage(msg);
                        p.sendTitle("§c§l" + number, "§fSố tiếp theo...", 5, 40, 5);
                        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent("§e§lSỐ VỪA GỌI: §c§l" + number));
                    }
                }
            }
        };
        // Zero delay, so the first number is called at once.
        gameTask.runTaskTimer(plugin, 0L, intervalTicks);
    }

    public void recall(Player player) {
        // Outside a running round nothing is sent.
        if (!isRunning) return;
        player.sendMessage("§e§l[Lô Tô] §fCác số đã gọi từ đầu ván:");
        player.sendMessage("§b" + calledNumbers.toString());
    }

    /**
     * Ends the round against the given player: each other participant gets their stake back, plus
     * half a stake more when the player can cover it. Otherwise the player loses what they hold of
     * the material and is jailed or killed. The player's own stake is returned only when they are
     * alone.
     */
    public void handleKinhSo(Player kinhSoPlayer) {
        stopGame();
        // Half the stake per other participant, rounded down: with a stake of 5 and 3 others, 6
        // items are needed and each other player receives 7.
        int penaltyPerPerson = betAmount / 2;
        int otherPlayersCount = participants.size() - 1;

        // With nobody else to compensate, the player simply gets their stake back.
        if (otherPlayersCount <= 0) {
            kinhSoPlayer.sendMessage("§cBạn đã Kinh Sộ! Hủy ván vì chỉ có 1 mình.");
            giveItemOrDrop(kinhSoPlayer, betMaterial, betAmount);
            reset();
            return;
        }

        int totalPenaltyNeeded = penaltyPerPerson * otherPlayersCount;
        // The exact held amount is counted because it decides the branch and is what gets
        // confiscated below.
        int currentItemsInInv = countItems(kinhSoPlayer, betMaterial);

        // --- TRƯỜNG HỢP 1: CÓ ĐỦ TIỀN ĐỀN ---
        if (currentItemsInInv >= totalPenaltyNeeded) {
            removeItems(kinhSoPlayer, betMaterial, totalPenaltyNeeded);
            kinhSoPlayer.sendMessage("§cBạn đã KINH SỘ! Bị trừ " + totalPenaltyNeeded + " " + betMaterial.name() + " đền bù.");

            for (UUID uuid : participants) {
                if (uuid.equals(kinhSoPlayer.getUniqueId())) continue;
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) {
                    int totalReceive = betAmount + penaltyPerPerson;
                    giveItemOrDrop(p, betMaterial, totalReceive);
                    p.sendMessage("§aNhận được " + totalReceive + " " + betMaterial.name() + " vì " + kinhSoPlayer.getName() + " kinh sộ.");
                } else {
                    // Offline participants are owed the same stake plus share, queued for their
                    // next join.
                    keepUntilJoin(uuid, betMaterial, betAmount + penaltyPerPerson);
                }
            }
        }
        // --- TRƯỜNG HỢP 2: KHÔNG ĐỦ TIỀN ĐỀN -> TRỪNG PHẠT ---
        else {
            // 1. Tịch thu hết
            removeItems(kinhSoPlayer, betMaterial, currentItemsInInv);

            // The violation count is stored in the player's persistent data, so it carries over
            // between rounds.
            NamespacedKey jailKey = new NamespacedKey(plugin, "loto_jail_count");
            int currentViolations = kinhSoPlayer.getPersistentDataContainer().getOrDefault(jailKey, PersistentDataType.INTEGER, 0);
            currentViolations++;
            kinhSoPlayer.getPersistentDataContainer().set(jailKey, PersistentDataType.INTEGER, currentViolations);

            // 2. Kiểm tra Config: Có dùng Jail không?
            boolean useJail = plugin.getConfig().getBoolean("settings.punishment.use-jail", true);

            if (useJail) {
                // Tính thời gian tù (gấp đôi sau mỗi lần vi phạm)
                int baseTime = plugin.getConfig().getInt("settings.punishment.base-time-minutes", 10);
                // Doubles with each violation: a base of 10 minutes gives 10 × 2^2 = 40 on the
                // third.
                int jailTimeMinutes = (int) (baseTime * Math.pow(2, (currentViolations - 1)));
                String jailName = plugin.getConfig().getString("settings.punishment.jail-name", "lotojail");

                kinhSoPlayer.sendMessage(plugin.getMsg(kinhSoPlayer, "kinh-so-jail")
                        .replace("%amount%", String.valueOf(currentItemsInInv))
                        .replace("%material%", betMaterial.name())
                        .replace("%time%", String.valueOf(jailTimeMinutes)));

                // Runs a command as the console, built from the player name, jail name and minutes
                // with an m suffix, e.g. 40m.
                String cmd = "tjail " + kinhSoPlayer.getName() + " " + jailName + " " + jailTimeMinutes + "m";
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);

            } else {
                // --- CHẾ ĐỘ SÉT ĐÁNH ---
                kinhSoPlayer.sendMessage(plugin.getMsg(kinhSoPlayer, "kinh-so-nojail")
                        .replace("%amount%", String.valueOf(currentItemsInInv))
                        .replace("%material%", betMaterial.name()));

                // Hiệu ứng sét (không gây sát thương) + giết người chơi
                kinhSoPlayer.getWorld().strikeLightningEffect(kinhSoPlayer.getLocation());
                // Health 0 kills the player; the lightning above is only a visual effect.
                kinhSoPlayer.setHealth(0);
            }

            // 3. Hoàn vốn cho những người chơi khác
            for (UUID uuid : participants) {
                // Without compensation, the other participants only get their stake back, online
                // or queued.
                if (uuid.equals(kinhSoPlayer.getUniqueId())) continue;
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) {
                    giveItemOrDrop(p, betMaterial, betAmount);
                    p.sendMessage("§c" + kinhSoPlayer.getName() + " đã Kinh sộ nhưng thiếu đồ đền bù. Hoàn trả vốn.");
                } else {
                    keepUntilJoin(uuid, betMaterial, betAmount);
                }
            }
        }
        // Both branches end here, clearing the round.
        reset();
    }

    /**
     * Refunds every participant's stake, host included, then resets; with no participants it only
     * resets, which lets onDisable call it at any time.
     */
    public void cancelLobby() {
        for (UUID uuid : participants) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                giveItemOrDrop(p, betMaterial, betAmount);
                p.sendMessage("§cPhòng Lô Tô đã bị hủy. Hoàn trả " + betAmount + " " + betMaterial.name());
            } else {
                keepUntilJoin(uuid, betMaterial, betAmount);
            }
        }
        reset();
    }

    // ====================================================================================
    // --- HELPER & INVENTORY ---
    // ====================================================================================

    public boolean hasEnoughItems(Player player, Material material, int amount) {
        // containsAtLeast totals matching stacks across the inventory and compares the total
        // against amount.
        return player.getInventory().containsAtLeast(new ItemStack(material), amount);
    }

    private int countItems(Player player, Material material) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) count += item.getAmount();
        }
        return count;
    }

    private void removeItems(Player player, Material material, int amount) {
        // removeItem takes the amount across several stacks when one is not enough.
        player.getInventory().removeItem(new ItemStack(material, amount));
    }

    private void giveItemOrDrop(Player player, Material material, int amount) {
        ItemStack item = new ItemStack(material, amount);
        // addItem returns whatever did not fit; those stacks drop at the player's feet so the
        // payout still reaches them.
        HashMap<Integer, ItemStack> leftOvers = player.getInventory().addItem(item);
        if (!leftOvers.isEmpty()) {
            for (ItemStack leftover : leftOvers.values()) player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            player.sendMessage("§eTúi của bạn đã đầy, đồ bị rơi dưới chân!");
        }
    }

    // Người chơi vắng mặt khi trả đồ: giữ lại, trả khi vào lại server
    private void keepUntilJoin(UUID uuid, Material material, int amount) {
        // Several debts to the same player build up in one list.
        pendingItems.computeIfAbsent(uuid, k -> new ArrayList<>()).add(new ItemStack(material, amount));
    }

    public void givePendingItems(Player player) {
        // remove reads and clears the entry together, so each queued payout is handed over once.
        List<ItemStack> items = pendingItems.remove(player.getUniqueId());
        if (items == null) return;
        for (ItemStack item : items) {
            giveItemOrDrop(player, item.getType(), item.getAmount());
            player.sendMessage("§aNhận lại " + item.getAmount() + " " + item.getType().name() + " từ ván Lô Tô lúc bạn vắng mặt.");
        }
    }

    // ====================================================================================
    // --- WIN & RESET ---
    // ====================================================================================

    public void triggerWin(Player player) {
        // A repeat claim by the same player adds no second share.
        if (!winners.contains(player)) winners.add(player);

        // Only the first claim schedules the payout; later claims during the wait join the split
        // and just announce a tie.
        if (!isWaitingForTie) {
            isWaitingForTie = true;
            Bukkit.broadcastMessage("§e§l[Lô Tô] §a§l" + player.getName() + " §fđã KINH! Chờ 5 giây...");
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);

            // Runs 100 ticks later, about five seconds, matching the announced wait.
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Skips the payout if the winners were cleared before this ran.
                    if (winners.isEmpty()) return;
                    StringBuilder winNames = new StringBuilder();
                    for (Player p : winners) winNames.append(p.getName()).append(" ");
                    int totalPrize = betAmount * participants.size();
                    // Integer split: a pot of 20 among 3 winners pays 6 each.
                    int prizePerWinner = totalPrize / winners.size();

                    Bukkit.broadcastMessage("§6§l=========================");
                    Bukkit.broadcastMessage("§e§l🎉 CHÚC MỪNG NGƯỜI CHIẾN THẮNG 🎉");
                    Bukkit.broadcastMessage("§a§l" + winNames.toString().trim() + " §fvừa KINH Lô Tô!");
                    Bukkit.broadcastMessage("§fPhần thưởng: §b§l" + prizePerWinner + " " + betMaterial.name());
                    Bukkit.broadcastMessage("§6§l=========================");

                    for (Player winner : winners) {
                        // Offline winners have their share queued instead.
                        if (!winner.isOnline()) {
                            keepUntilJoin(winner.getUniqueId(), betMaterial, prizePerWinner);
                            continue;
                        }
                        giveItemOrDrop(winner, betMaterial, prizePerWinner);
                        winner.sendTitle("§6§lKINH!!!", "§eBạn nhận được " + prizePerWinner + " " + betMaterial.name(), 10, 70, 20);
                    }
                    reset();
                }
            }.runTaskLater(plugin, 100L);
        } else {
            Bukkit.broadcastMessage("§e§l[Lô Tô] §a" + player.getName() + " §fcũng vừa KINH TRÙNG!");
        }
    }

    public void stopGame() {
        // gameTask is null before the first round, hence the check.
        if (gameTask != null) gameTask.cancel();
        isRunning = false;
    }

    private void reset() {
        // host, bet settings, isWaitingForTie and pendingItems survive reset, so queued payouts
        // stay owed.
        stopGame();
        isLobby = false;
        participants.clear();
        calledNumbers.clear();
        winners.clear();
    }

    // Getters
    public boolean isLobby() { return isLobby; }
    public boolean isGameRunning() { return isRunning; }
    /**
     * Returns the live list, so callers see and can change the round's state.
     */
    public List<Integer> getCalledNumbers() { return calledNumbers; }
    public List<UUID> getParticipants() { return participants; }
    public Material getBetMaterial() { return betMaterial; }
    public int getBetAmount() { return betAmount; }
}
