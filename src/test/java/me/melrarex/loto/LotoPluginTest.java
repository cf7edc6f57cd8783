/*
 * Each test starts a fresh StandInServer over its own temp folder, drives it through
 * Console.handle with the same lines a person would type, and then checks two things: the lines in
 * server.lines and the players' inventories. lobby and lobbyWithCarolAway build the usual room
 * first, so each test only adds the steps it is about. rows, called and board turn printed or
 * stored state back into numbers: rows reads ticket lore, called reads bob's action-bar lines and
 * board reads the slots of alice's open board. saw only proves that a line was printed at some
 * point in the test, not when.
 */
package me.melrarex.loto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandInServer;

/** Boots the stand-in server with the plug-in through plugin.yml and plays it with the console's lines. */
class LotoPluginTest {
    /**
     * JUnit gives each test a new empty directory, so the plugin writes its files anew and edits
     * made by one test never reach another.
     */
    @TempDir
    File folder;
    private StandInServer server;

    @BeforeEach
    void boot() throws ReflectiveOperationException {
        // The server starts before any Console line runs, because the first assertions read what
        // enabling the plugin produced.
        server = new StandInServer(folder);
        server.start();
    }

    @Test
    void enableWritesTheFilesAndSpeaksEachPlayersLanguage() {
        // The files must exist on disk right after start, before any command is typed; the file
        // name serves as the failure message.
        for (String file : List.of("config.yml", "lang/vi_vn.yml", "lang/en_us.yml")) {
            assertTrue(new File(folder, "plugins/Loto/" + file).isFile(), file);
        }
        // alice gets the default en_us locale, bob gets vi_vn and chen gets zh_cn, which has no
        // file; chen's reply matches bob's, so an unknown locale falls back to the Vietnamese
        // text.
        run("join alice", "join bob vi_vn", "join chen zh_cn", "alice /loto join", "bob /loto join", "chen /loto join");
        saw("[Loto]: Plugin Lo To Maplecraft da san sang!", "alice: [Lô Tô] There is no Lô Tô room open!",
                "bob: [Lô Tô] Hiện không có phòng Lô Tô nào!", "chen: [Lô Tô] Hiện không có phòng Lô Tô nào!");
    }

    @Test
    void aMissingKeyFallsBackToTheDefaultLanguageThenToTheErrorText() throws IOException {
        // Renaming the key removes no-lobby from alice's en_us file only, so after the reload her
        // reply must come from vi_vn.
        edit("lang/en_us.yml", "no-lobby:", "gone:");
        run("join alice op", "alice /loto reload", "alice /loto join");
        saw("alice: [Lô Tô] Hiện không có phòng Lô Tô nào!");
        // Once the key is gone from both files, the reply is the error text naming the key,
        // without the [Lô Tô] prefix.
        edit("lang/vi_vn.yml", "no-lobby:", "gone:");
        run("alice /loto reload", "alice /loto join");
        saw("alice: Lỗi: Thiếu key 'no-lobby' trong file ngôn ngữ.");
    }

    @Test
    void disableStopsARunningRound() {
        // A call is made on the first tick, so one number is called before the stop.
        lobby("alice /loto run", "tick");
        server.stop();
        // Had stopping the server not cancelled the timer, 1000 more ticks at the default 100-tick
        // interval would add about 10 calls.
        run("tick 1000");
        assertEquals(1, called().size());
        // 54 + 10 = 64, so disabling the plugin also gave back alice's bet.
        assertEquals(64, count("alice", Material.DIAMOND));
    }

    @Test
    void reloadRereadsConfigAndLanguagesForOperatorsOnly() throws IOException {
        edit("lang/en_us.yml", "There is no Lô Tô room open!", "No room yet!");
        edit("config.yml", "auto-detect-language: true", "auto-detect-language: false");
        // bob is not an operator, so his reload is refused and his join still reads the old
        // English text; only alice's reload applies both edits.
        run("join alice op", "join bob", "bob /loto reload", "bob /loto join", "alice /loto reload", "alice /loto join");
        saw("bob: [Lô Tô] You do not have permission to do that!", "bob: [Lô Tô] There is no Lô Tô room open!",
                "alice: [Lô Tô] Đã tải lại cấu hình và ngôn ngữ!", "alice: [Lô Tô] Hiện không có phòng Lô Tô nào!");
        // With auto-detect off, alice's en_us locale was ignored and she got Vietnamese; turning
        // it back on shows that the edited English text had been loaded.
        edit("config.yml", "auto-detect-language: false", "auto-detect-language: true");
        run("alice /loto reload", "alice /loto join");
        saw("alice: [Lô Tô] No room yet!");
    }

    @Test
    void startTakesTheBetAndGivesATicketOfSixRows() {
        run("join alice", "give alice DIAMOND 64", "alice /loto start diamond 10");
        // 64 minus the bet of 10.
        assertEquals(54, count("alice", Material.DIAMOND));
        saw("everyone: [Lô Tô] alice đã mở phòng Lô Tô! Tiền cược: 10 DIAMOND", "everyone: [Lô Tô] Gõ /loto join để tham gia!");
        assertEquals("§e§lVÉ SỐ LÔ TÔ - alice", ticket("alice").getItemMeta().getDisplayName());
        List<List<Integer>> rows = rows("alice");
        assertEquals(6, rows.size());
        Set<Integer> numbers = new HashSet<>();
        for (List<Integer> row : rows) {
            assertEquals(5, row.size());
            for (int i = 0; i < 5; i++) {
                assertTrue(row.get(i) >= 1 && row.get(i) <= 90);
                // The column of a number is (n - 1) / 10, so 10 falls in column 0 and 11 in column
                // 1; each later number must sit in a higher column, which means a row is sorted
                // and has at most one number per column.
                if (i > 0) assertTrue((row.get(i) - 1) / 10 > (row.get(i - 1) - 1) / 10, row.toString());
            }
            numbers.addAll(row);
        }
        // 30 distinct values across 6 rows of 5 means no number repeats anywhere on the ticket.
        assertEquals(30, numbers.size());
    }

    @Test
    void startRefusesAndTakesNothing() {
        run("join alice", "join bob", "give alice DIAMOND 5");
        // Taking away only loto.start tests the permission check on its own.
        server.getPlayer("bob").setPermission("loto.start", false);
        // The lines check, in order: no permission, console sender, missing amount, a material not
        // allowed, an amount that is not a number, an amount not on the allowed list (7), and an
        // amount above the 5 held (10).
        run("bob /loto start DIAMOND 5", "/loto start DIAMOND 5", "alice /loto start DIAMOND", "alice /loto start PAPER 5",
                "alice /loto start DIAMOND five", "alice /loto start DIAMOND 7", "alice /loto start DIAMOND 10");
        saw("bob: [Lô Tô] You do not have permission to do that!", "CONSOLE: [Lô Tô] Lệnh này chỉ dành cho người chơi!",
                "alice: Cú pháp: /loto start <nguyên_liệu> <số_lượng>", "alice: [Lô Tô] That material is not allowed as a bet!",
                "alice: Số lượng phải là số!", "alice: Số lượng không nằm trong danh sách cho phép của Server!",
                "alice: [Lô Tô] You need 10 DIAMOND to bet!");
        // None of the refusals took a diamond or handed out a ticket.
        assertEquals(5, count("alice", Material.DIAMOND));
        assertNull(ticket("alice"));
        // The first start opens a room, so the second is refused as a duplicate.
        run("alice /loto start DIAMOND 5", "alice /loto start DIAMOND 5");
        saw("alice: [Lô Tô] A Lô Tô room or round already exists!");
    }

    @Test
    void joinTakesTheBetOnceAndGivesATicket() {
        // carol has 9, one short of the bet of 10; bob joins twice to test the duplicate check.
        lobby("join carol", "give carol DIAMOND 9", "bob /loto join", "carol /loto join");
        saw("everyone: [Lô Tô] bob đã tham gia! Số người chơi: 2", "bob: [Lô Tô] You got a Lô Tô ticket! Right-click it to mark numbers.",
                "bob: [Lô Tô] You already joined this room!", "carol: [Lô Tô] You need 10 DIAMOND to bet!");
        // bob's 10 went once, not twice.
        assertEquals(0, count("bob", Material.DIAMOND));
        assertEquals(6, rows("bob").size());
        assertEquals(9, count("carol", Material.DIAMOND));
    }

    @Test
    void runCallsEachNumberOnceToEveryoneThenRefunds() throws IOException {
        // An interval of 1 tick makes 90 ticks call all 90 numbers; the edit only takes effect
        // after alice's reload.
        edit("config.yml", "call-interval-ticks: 100", "call-interval-ticks: 1");
        lobby("alice /loto reload", "bob /loto run", "alice /loto run", "tick 90");
        List<Integer> called = called();
        // A set of size 90 from 90 calls means no number was called twice.
        assertEquals(90, new HashSet<>(called).size());
        saw("bob: [Lô Tô] Only the host alice can start the round!", "everyone: [Lô Tô] Ván Lô Tô bắt đầu! Tổng giải thưởng: 20 DIAMOND",
                "alice: [Lô Tô] Số vừa gọi: " + called.get(0), "bob: [title] " + called.get(89) + " | Số tiếp theo...");
        // The bets are still held while the round runs: 64 - 10 = 54.
        assertEquals(54, count("alice", Material.DIAMOND));
        // The 91st tick finds no number left, ends the round and refunds both bets, taking alice
        // back to 64 and bob back to 10.
        run("tick");
        saw("everyone: [Lô Tô] Đã gọi hết 90 số mà không ai Kinh. Hoàn trả tiền cược!");
        assertEquals(64, count("alice", Material.DIAMOND));
        assertEquals(10, count("bob", Material.DIAMOND));
    }

    @Test
    void recallListsTheNumbersCalledInOrder() {
        // At the default interval, calls land on ticks 1, 101 and 201, which is 3 numbers in 201
        // ticks.
        lobby("alice /loto run", "tick 201", "bob /loto recall");
        assertEquals(3, called().size());
        saw("bob: [Lô Tô] Các số đã gọi từ đầu ván:", "bob: " + called());
    }

    @Test
    void cancelRefundsEveryoneAndDropsWhatDoesNotFit() {
        // alice holds hotbar slot 1, where her ticket is expected, because a claim needs the
        // ticket in the main hand.
        lobbyWithCarolAway("alice /loto run", "alice hold 1");
        // Ticks run until some row of alice's ticket is fully called, at most 90 calls.
        for (int i = 0; i < 90 && !complete("alice"); i++) run("tick 100");
        // 2240 emeralds are 35 stacks of 64, which together with bob's ticket leave no room for
        // his refund. alice cancels during the wait after her claim, and the following 100 ticks
        // pass without a payout.
        run("alice /loto kinh", "give bob EMERALD 2240", "bob /loto cancel", "alice /loto cancel", "tick 100", "bob /loto join");
        saw("bob: [Lô Tô] You do not have permission to do that!", "alice: Phòng Lô Tô đã bị hủy. Hoàn trả 10 DIAMOND",
                "bob: [dropped at the feet] DIAMOND x10", "bob: Túi của bạn đã đầy, đồ bị rơi dưới chân!",
                "bob: [Lô Tô] There is no Lô Tô room open!");
        // The prize for 3 bets of 10 is never announced, so cancelling stopped the pending payout.
        assertFalse(server.lines.contains("everyone: Phần thưởng: 30 DIAMOND"));
        assertEquals(64, count("alice", Material.DIAMOND));
        run("join carol");
        // carol was offline at the cancel, so her refund is handed over when she joins again.
        saw("carol: Nhận lại 10 DIAMOND từ ván Lô Tô lúc bạn vắng mặt.");
        assertEquals(10, count("carol", Material.DIAMOND));
    }

    @Test
    void aCalledLineWinsAndATieSplitsThePrize() {
        lobby("alice /loto run", "alice hold 1");
        // Ticks run until both players have a fully called row.
        for (int i = 0; i < 90 && !(complete("alice") && complete("bob")); i++) run("tick 100");
        int calledBefore = called().size();
        // 50 + 49 = 99 ticks pass after alice's claim and bob's claim lands inside that wait; bob
        // then quits so that his share has to wait until he returns.
        run("alice /loto kinh", "tick 50", "bob /loto kinh", "bob quit", "tick 49");
        saw("everyone: [Lô Tô] alice đã KINH! Chờ 5 giây...", "alice: [sound] UI_TOAST_CHALLENGE_COMPLETE",
                "everyone: [Lô Tô] bob cũng vừa KINH TRÙNG!");
        // No number is called while a claim is pending.
        assertEquals(calledBefore, called().size());
        assertEquals(54, count("alice", Material.DIAMOND));
        // The 100th tick after alice's claim pays out: the 20 in bets split two ways gives 10
        // each.
        run("tick");
        run("join bob");
        saw("everyone: alice bob vừa KINH Lô Tô!", "everyone: Phần thưởng: 10 DIAMOND", "alice: [title] KINH!!! | Bạn nhận được 10 DIAMOND");
        assertEquals(64, count("alice", Material.DIAMOND));
        // bob's 10 was paid to him when he rejoined.
        assertEquals(10, count("bob", Material.DIAMOND));
    }

    @Test
    void kinhSoWithEnoughItemsPaysTheOthersAndAloneGivesTheBetBack() {
        // In order: a claim before the round, a claim without the ticket in hand, then a real
        // claim; no tick has passed, so nothing has been called and the claim is false.
        lobbyWithCarolAway("alice /loto kinh", "alice /loto run", "alice /loto kinh", "alice hold 1", "alice /loto kinh", "tick 500", "join carol");
        saw("alice: Hiện tại không có ván Lô Tô nào đang chạy!", "alice: Bạn phải cầm tờ vé Lô Tô trên tay chính để Kinh!",
                "alice: Bạn đã KINH SỘ! Bị trừ 10 DIAMOND đền bù.", "bob: Nhận được 15 DIAMOND vì alice kinh sộ.");
        // alice ends 20 below her 64, while bob and carol each end 5 above the 10 they started
        // with.
        assertEquals(44, count("alice", Material.DIAMOND));
        assertEquals(15, count("bob", Material.DIAMOND));
        assertEquals(15, count("carol", Material.DIAMOND));
        assertTrue(called().isEmpty());
        run("alice hold 0", "alice /loto start DIAMOND 10", "alice /loto run", "bob /loto kinh", "alice hold 1", "alice /loto kinh");
        // A false claim with no other player cancels the round.
        saw("bob: Bạn không tham gia ván Lô Tô này!", "alice: Bạn đã Kinh Sộ! Hủy ván vì chỉ có 1 mình.");
        // alice is back at 44, so her second bet was returned and no penalty was taken.
        assertEquals(44, count("alice", Material.DIAMOND));
        assertEquals(15, count("bob", Material.DIAMOND));
    }

    @Test
    void kinhSoWithoutItemsTakesThemAndJailsForDoublingTimes() {
        lobbyWithCarolAway("alice /loto run", "bob /loto kinh", "join carol");
        // bob's bet left him 0 diamonds, so nothing can be taken; the round is void and the others
        // get their bets back.
        saw("bob: [Lô Tô] False KINH without enough to pay! 0 DIAMOND taken and 10 minutes in jail.",
                "CONSOLE: issued server command: /tjail bob lotojail 10m", "alice: bob đã Kinh sộ nhưng thiếu đồ đền bù. Hoàn trả vốn.");
        assertEquals(64, count("alice", Material.DIAMOND));
        assertEquals(10, count("carol", Material.DIAMOND));
        // bob keeps 13 - 10 = 3 after betting. A second false claim takes all 3 and doubles the
        // jail time from 10 to 20 minutes.
        run("give bob DIAMOND 13", "bob /loto start DIAMOND 10", "alice /loto join", "bob /loto run", "bob /loto kinh");
        saw("bob: [Lô Tô] False KINH without enough to pay! 3 DIAMOND taken and 20 minutes in jail.",
                "CONSOLE: issued server command: /tjail bob lotojail 20m");
        assertEquals(0, count("bob", Material.DIAMOND));
    }

    @Test
    void kinhSoWithoutJailStrikesLightningAndKills() throws IOException {
        // Turning use-jail off swaps the jail command for lightning plus death.
        edit("config.yml", "use-jail: true", "use-jail: false");
        lobby("alice /loto reload", "alice /loto run", "bob /loto kinh");
        saw("bob: [Lô Tô] False KINH without enough to pay! 0 DIAMOND taken and struck by lightning!",
                "bob: [lightning effect, no damage]", "bob: [died]");
        // No printed line may mention the jail command.
        assertFalse(server.lines.stream().anyMatch(line -> line.contains("tjail")));
    }

    @Test
    void boardShowsTheTicketAndTogglesMarksSavedOnIt() {
        // alice holds her ticket and right-clicks it, which opens the board.
        lobby("alice hold 1", "alice use");
        saw("alice: [opens] BẢNG DÒ SỐ LÔ TÔ");
        List<List<Integer>> rows = rows("alice");
        Inventory board = board();
        for (int r = 0; r < 6; r++) {
            // Each ticket number n in row r sits at slot r * 9 + (n - 1) / 10 as red dye with
            // model 1000 + n; for example, 47 in row 2 goes to slot 22 with model 1047.
            for (int n : rows.get(r)) assertNumber(board.getItem(r * 9 + (n - 1) / 10), Material.RED_DYE, "§c§lSố: ", 1000 + n);
        }
        // Exactly 30 items: the board shows nothing but the ticket's numbers.
        assertEquals(30, Arrays.stream(board.getContents()).filter(Objects::nonNull).count());
        int number = rows.get(0).get(0);
        int slot = (number - 1) / 10;
        run("alice click " + slot, "alice use");
        saw("alice: [sound] ENTITY_EXPERIENCE_ORB_PICKUP");
        // The board already open shows the mark at once.
        assertNumber(board.getItem(slot), Material.GREEN_DYE, "§a§lSố: ", 2000 + number);
        // The reopened board shows it again, so the mark is stored on the ticket and not only in
        // the open inventory.
        assertNumber(board().getItem(slot), Material.GREEN_DYE, "§a§lSố: ", 2000 + number);
        // Clicking a second time clears the mark. Slot 54 lies past the last ticket slot, 5 * 9 +
        // 8 = 53, and the unchanged 54 diamonds show that click moved nothing.
        run("alice click " + slot, "alice click 54", "alice use");
        assertEquals(Material.RED_DYE, board().getItem(slot).getType());
        assertEquals(54, count("alice", Material.DIAMOND));
        // Once the ticket is no longer in the main hand, a click is refused and the board closes.
        run("alice hold 0", "alice click " + slot);
        saw("alice: Lỗi: Bạn phải cầm tờ vé số trên tay chính để dò!", "alice: [closes] BẢNG DÒ SỐ LÔ TÔ");
    }

    @Test
    void fourMarksTellEveryoneOnceAndFiveClaimOnTheNextTick() {
        lobby("alice /loto run", "alice hold 1", "alice use");
        List<Integer> row = rows("alice").get(0);
        // Index 3 is clicked three times (mark, clear, mark), so four marks are reached twice
        // before the fifth.
        for (int i : new int[] {0, 1, 2, 3, 3, 3, 4}) run("alice click " + (row.get(i) - 1) / 10);
        String waiting = "bob: [Lô Tô] alice đang chờ số " + row.get(4) + " (Được 1 hàng!)";
        // The announcement that alice waits for her fifth number is sent once, even though four
        // marks were reached twice.
        assertEquals(1, server.lines.stream().filter(waiting::equals).count());
        // The fifth mark does not claim at once.
        assertFalse(server.lines.contains("alice: issued server command: /loto kinh"));
        run("tick");
        // On the next tick the board closes and the claim is made. No number was called, so it is
        // judged false.
        saw("alice: [closes] BẢNG DÒ SỐ LÔ TÔ", "alice: issued server command: /loto kinh", "alice: Bạn đã KINH SỘ! Bị trừ 5 DIAMOND đền bù.");
    }

    @Test
    void tabCompletesSubCommandsThenMaterialsThenAmounts() {
        // "re" matches recall and reload, the empty word after start lists the allowed materials,
        // and "1" matches amounts 1 and 10.
        run("join alice", "alice tab /loto re", "alice tab /loto start ", "alice tab /loto start DIAMOND 1");
        saw("alice: [tab] [recall, reload]", "alice: [tab] [DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT]", "alice: [tab] [1, 10]");
        // The console gets an empty list.
        assertEquals(List.of(), server.tabComplete(server.getConsoleSender(), "loto "));
    }

    private void lobby(String... then) {
        // alice is an operator with 64 diamonds who hosts a 10-diamond room, and bob joins with
        // exactly 10; afterwards alice holds 54, bob holds 0 and the bets total 20.
        run("join alice op", "join bob", "give alice DIAMOND 64", "give bob DIAMOND 10", "alice /loto start DIAMOND 10", "bob /loto join");
        run(then);
    }

    /** The lobby with a third player, carol, who joins and then leaves the server. */
    private void lobbyWithCarolAway(String... then) {
        // carol's bet raises the total to 30. Anything paid to her waits until she joins again.
        lobby("join carol", "give carol DIAMOND 10", "carol /loto join", "carol quit");
        run(then);
    }

    private void run(String... lines) {
        // handle does not catch exceptions, so a line naming an offline player or a bad number
        // fails the test.
        for (String line : lines) Console.handle(server, line);
    }

    private void saw(String... lines) {
        // server.lines keeps every printed line, so a match may be any earlier line in any order,
        // and a line printed before also passes a later check.
        for (String line : lines) assertTrue(server.lines.contains(line), line);
    }

    private void edit(String file, String from, String to) throws IOException {
        Path path = folder.toPath().resolve("plugins/Loto/" + file);
        // A plain text replace; when from is absent the file stays the same. The plugin only sees
        // the change after a reload or a restart.
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    private Stream<ItemStack> items(String player) {
        // Empty slots are null and are dropped.
        return Arrays.stream(server.getPlayer(player).getInventory().getContents()).filter(Objects::nonNull);
    }

    private int count(String player, Material material) {
        // Sums the amount across every stack of that material.
        return items(player).filter(item -> item.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    private ItemStack ticket(String player) {
        // Returns null when the player holds no paper, which is what proves that a refused start
        // gave no ticket.
        return items(player).filter(item -> item.getType() == Material.PAPER).findFirst().orElse(null);
    }

    private List<List<Integer>> rows(String player) {
        // Only lore lines starting with "§fHàng " are rows; the text after "§b", such as "3, 17,
        // 25", becomes [3, 17, 25].
        return ticket(player).getItemMeta().getLore().stream().filter(line -> line.startsWith("§fHàng "))
                .map(line -> Arrays.stream(line.substring(line.indexOf("§b") + 2).split(", ")).map(Integer::valueOf).toList()).toList();
    }

    private List<Integer> called() {
        String prefix = "bob: [ACTION_BAR] SỐ VỪA GỌI: ";
        // Call order comes from bob's action-bar lines, one per call, so it only counts calls made
        // while bob is online and in the round.
        return server.lines.stream().filter(line -> line.startsWith(prefix)).map(line -> Integer.valueOf(line.substring(prefix.length()))).toList();
    }

    private boolean complete(String player) {
        // True when every number of some row has been called.
        return rows(player).stream().anyMatch(row -> called().containsAll(row));
    }

    private Inventory board() {
        return server.getPlayer("alice").getOpenView().getTopInventory();
    }

    private static void assertNumber(ItemStack item, Material type, String name, int model) {
        assertEquals(type, item.getType());
        // The model encodes the state: 1000 + n is unmarked and 2000 + n is marked, so model %
        // 1000 recovers n; for example, 2047 gives "Số: 47".
        assertEquals(name + (model % 1000), item.getItemMeta().getDisplayName());
        assertEquals(model, item.getItemMeta().getCustomModelData());
    }
}
