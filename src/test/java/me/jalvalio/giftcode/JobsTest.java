/*
 * End-to-end tests of the admin and player jobs, each driving the running plug-in through
 * commands, menu clicks by slot and chat answers. They check item names, menu titles, messages and
 * the YAML files written to the data folder. Every test starts on a fresh server with the operator
 * Admin from PluginTestBase, and codes are seeded by rewriting codes.yml and reloading. The slot
 * numbers are the menus' layout, so moving a button means changing these tests.
 */
package me.jalvalio.giftcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * One test a job, J2 to J11, driven through /giftcode, menu clicks and chat answers.
 */
class JobsTest extends PluginTestBase {

    @Test
    void creatorEditsEachFieldAndKeepsRewardItems() {
        // With no prompt pending, ordinary chat is not cancelled.
        assertFalse(server.chat(admin, "hello").isCancelled());
        command(admin, "gc create");
        // Placing three diamonds in slot 0 puts them into the draft's reward area.
        server.click(admin, 0, ClickType.LEFT, new ItemStack(Material.DIAMOND, 3));
        click(admin, 29);
        answer(admin, 27, "Spring");
        assertTrue(admin.getMessages().contains(message("enter-chat.code")));
        answer(admin, 28, "5");
        click(admin, 30);
        answer(admin, 31, "cancel");
        answer(admin, 32, "01/02/2030 10:00:00");
        // One click moves the mode from SINGLE to the next value in PermissionMode order, ALL.
        click(admin, 34);
        answer(admin, 34, ClickType.RIGHT, "vip.a; vip.b");
        answer(admin, 35, "vip.c");

        // The diamonds placed first are still in slot 0 after every chat answer.
        assertEquals(new ItemStack(Material.DIAMOND, 3), admin.getOpenInventory().getItem(0));
        assertEquals("Code: Spring", name(admin, 27));
        assertEquals("Max redemptions: 5", name(admin, 28));
        assertEquals("Per-player once: false", name(admin, 29));
        assertEquals("IP limit enabled: false", name(admin, 30));
        assertEquals("Max unique IPs: 2", name(admin, 31));
        assertEquals("Starts at: 01/02/2030 10:00:00", name(admin, 32));
        assertEquals("Permission mode: ALL", name(admin, 34));
        assertEquals("Permissions: 1", name(admin, 35));

        // Slot 49 resets the draft: slot 0 empties and the name goes back to "<empty>", and
        // toggling 29 again reads false as it did the first time.
        click(admin, 49);
        click(admin, 29);
        assertNull(admin.getOpenInventory().getItem(0));
        assertEquals("Code: <empty>", name(admin, 27));
        assertEquals("Per-player once: false", name(admin, 29));
    }

    @Test
    void draftCommandListAddsRemovesClearsAndPages() {
        command(admin, "giftcode create");
        // A right-click on 43 adds a command straight from chat, without opening the list.
        answer(admin, 43, ClickType.RIGHT, "say quick");
        assertEquals("Console commands: 1", name(admin, 43));
        // A left-click opens the draft's command list instead.
        click(admin, 43);
        assertEquals("Draft Commands", title(admin));
        // The command added here becomes the second entry, "#2".
        answer(admin, 49, "give %player% diamond 1");
        assertEquals("#2", name(admin, 1));
        // Shift-right removes entry 0, so the remaining command moves up to "#1".
        click(admin, 0, ClickType.SHIFT_RIGHT);
        assertEquals("#1", name(admin, 0));
        // The lore shows the command text as typed, in white, with %player% left unreplaced.
        assertEquals("§fgive %player% diamond 1", admin.getOpenInventory().getItem(0).getItemMeta().getLore().getFirst());
        // Slot 53 turns the page; an empty page shows blank " " fillers, and 45 turns back.
        click(admin, 53);
        assertEquals(" ", name(admin, 0));
        click(admin, 45);
        assertEquals("#1", name(admin, 0));
        // Slot 50 clears every command, and 47 returns to the creator, where the count reads 0.
        click(admin, 50);
        assertEquals(" ", name(admin, 0));
        click(admin, 47);
        assertEquals("Console commands: 0", name(admin, 43));
    }

    @Test
    void saveCreatesThenUpdatesKeepingUsage() {
        // Saving a new code sends the created message and opens the manager.
        createCode("Spring");
        assertEquals(message("created").replace("%code%", "Spring"), lastMessage(admin));
        assertEquals("Gift Code Manager", title(admin));
        // The saved rewards are the three diamonds placed in the menu.
        assertEquals(List.of(new ItemStack(Material.DIAMOND, 3)), savedCode("Spring").getList("reward-items", null));
        // Redeeming with "spring" finds "Spring", so used-count becomes 1 before the edit.
        command(join("Bob", "127.0.0.2"), "giftcode redeem spring");

        command(admin, "giftcode manage");
        // Shift-left opens the creator on an existing code in edit mode.
        click(admin, 0, ClickType.SHIFT_LEFT);
        assertEquals("§7Mode: §fedit", admin.getOpenInventory().getItem(27).getItemMeta().getLore().getFirst());
        answer(admin, 28, "7");
        // Saving in edit mode sends updated and keeps used-count at 1 while max-redemptions
        // becomes 7.
        click(admin, 44);
        assertEquals(message("updated").replace("%code%", "Spring"), lastMessage(admin));
        assertEquals(7, savedCode("Spring").getInt("max-redemptions", 0));
        assertEquals(1, savedCode("Spring").getInt("used-count", 0));
    }

    @Test
    void managerPagesOpensDetailsLogsEditorAndDeletes() throws Exception {
        // Two codes are seeded so that the manager lists A in slot 0 and B in slot 1.
        writeCodes("A: {" + REWARD + "}\nB: {" + REWARD + "}");
        command(admin, "giftcode manage");
        assertEquals("Code: A", name(admin, 0));
        assertEquals("Code: B", name(admin, 1));
        // The second page is empty, and 45 goes back to the first.
        click(admin, 53);
        assertNull(admin.getOpenInventory().getItem(0));
        click(admin, 45);
        // Left, right, shift-left and shift-right on an entry open info, logs, the editor and
        // delete, in that order below.
        click(admin, 0);
        assertEquals("Code Info: A", title(admin));
        command(admin, "giftcode manage");
        click(admin, 0, ClickType.RIGHT);
        assertEquals("Logs: A", title(admin));
        command(admin, "giftcode manage");
        click(admin, 0, ClickType.SHIFT_LEFT);
        assertEquals("Code: A", name(admin, 27));
        command(admin, "giftcode manage");
        click(admin, 1, ClickType.SHIFT_RIGHT);
        assertEquals(message("deleted").replace("%code%", "B"), lastMessage(admin));
        assertNull(savedCode("B"));
        // Slot 49 in the manager opens the creator.
        click(admin, 49);
        assertEquals("Create Gift Code", title(admin));
    }

    @Test
    void detailMenuChangesAreSavedAtOnce() throws Exception {
        writeCodes("A: {" + REWARD + "}");
        command(admin, "giftcode manage");
        click(admin, 0);
        // Renaming at slot 10 is saved at once: the title follows the new name and "A" is gone
        // from codes.yml.
        answer(admin, 10, "Summer");
        assertEquals("Code Info: Summer", title(admin));
        assertNull(savedCode("A"));
        answer(admin, 11, "9");
        // Slot 12 toggles per-player once off and 13 toggles the IP limit on; a right-click on 13
        // then sets its cap to 4.
        click(admin, 12);
        click(admin, 13);
        answer(admin, 13, ClickType.RIGHT, "4");
        // One click on 14 moves the mode from SINGLE to ALL.
        click(admin, 14);
        // Comma-separated answers become separate permissions, trimmed.
        answer(admin, 15, "x.y, x.z");
        answer(admin, 21, "01/01/2030 00:00:00");
        // An expiry answer of "none" is saved as the text "none".
        answer(admin, 22, "none");
        var saved = savedCode("Summer");
        assertEquals(9, saved.getInt("max-redemptions", 0));
        assertFalse(saved.getBoolean("per-player-once", true));
        assertTrue(saved.getBoolean("ip-limit-enabled", false));
        assertEquals(4, saved.getInt("max-unique-ips", 0));
        assertEquals("ALL", saved.getString("permission-mode"));
        assertEquals(List.of("x.y", "x.z"), saved.getStringList("required-permissions"));
        assertEquals("01/01/2030 00:00:00", saved.getString("starts-at"));
        assertEquals("none", saved.getString("expires-at"));

        // Slot 16 shows the stored rewards, two diamonds from REWARD.
        click(admin, 16);
        assertEquals("Rewards: Summer", title(admin));
        assertEquals(new ItemStack(Material.DIAMOND, 2), admin.getOpenInventory().getItem(0));
        click(admin, 45);
        // A right-click on 16 opens the editor on this code instead.
        click(admin, 16, ClickType.RIGHT);
        assertEquals("Code: Summer", name(admin, 27));
        command(admin, "giftcode manage");
        click(admin, 0);
        // Slot 23 in the info menu opens the creator.
        click(admin, 23);
        assertEquals("Create Gift Code", title(admin));
        command(admin, "giftcode manage");
        click(admin, 0);
        // Slot 45 in the info menu goes back to the manager.
        click(admin, 45);
        assertEquals("Gift Code Manager", title(admin));
        click(admin, 0);
        // A plain click on 49 leaves the info menu open; deleting needs shift-left, which removes
        // Summer from codes.yml.
        click(admin, 49);
        assertEquals("Code Info: Summer", title(admin));
        click(admin, 49, ClickType.SHIFT_LEFT);
        assertNull(savedCode("Summer"));
    }

    @Test
    void storedCommandListAddsRemovesClearsAndPages() throws Exception {
        writeCodes("A: {" + REWARD + ", console-commands: [c1, c2]}");
        command(admin, "giftcode manage");
        click(admin, 0);
        click(admin, 19);
        assertEquals("Commands: A", title(admin));
        // Unlike the draft list, every change here is written to codes.yml at once.
        answer(admin, 49, "c3");
        assertEquals(List.of("c1", "c2", "c3"), savedCode("A").getStringList("console-commands"));
        // Shift-right on entry 0 removes "c1" and keeps the order of the rest.
        click(admin, 0, ClickType.SHIFT_RIGHT);
        assertEquals(List.of("c2", "c3"), savedCode("A").getStringList("console-commands"));
        click(admin, 53);
        assertEquals(" ", name(admin, 0));
        click(admin, 45);
        assertEquals("#1", name(admin, 0));
        // Slot 50 clears the stored list to an empty one, and 47 goes back to the info menu.
        click(admin, 50);
        assertEquals(List.of(), savedCode("A").getStringList("console-commands"));
        click(admin, 47);
        assertEquals("Code Info: A", title(admin));
    }

    @Test
    void logsShowNewestFirstWithPages() throws Exception {
        writeCodes("A: {" + REWARD + ", max-redemptions: 5}");
        // Bob redeems first, then Carol, from two different addresses.
        command(join("Bob", "127.0.0.2"), "giftcode redeem A");
        command(join("Carol", "127.0.0.3"), "giftcode redeem A");
        command(admin, "giftcode manage");
        click(admin, 0);
        click(admin, 20);
        assertEquals("Logs: A", title(admin));
        // Newest first: Carol's later redemption takes slot 0.
        assertEquals("Carol", name(admin, 0));
        assertEquals("Bob", name(admin, 1));
        // Slot 49 shows the total count of the code's logs.
        assertEquals("Total logs: 2", name(admin, 49));
        click(admin, 53);
        assertEquals(" ", name(admin, 0));
        click(admin, 45);
        // After paging back, a click on slot 0 of the logs page ends on the code's info menu.
        click(admin, 0);
        assertEquals("Code Info: A", title(admin));
    }

    @Test
    void redeemGivesRewardsRunsCommandsAndRecordsTheUse() throws Exception {
        writeCodes("A: {" + REWARD + ", max-redemptions: 5, console-commands: ['give %player% emerald 1', 'note %uuid% %code%']}");
        Player bob = join("Bob", "127.0.0.2");
        // All 36 main slots hold full bread stacks, so nothing from the reward fits.
        for (int slot = 0; slot < 36; slot++) {
            bob.getInventory().setItem(slot, new ItemStack(Material.BREAD, 64));
        }
        command(bob, "gc redeem a");

        // Rewards that do not fit are dropped in the world, and the player also gets
        // inventory-full before the success line.
        assertEquals(List.of(new ItemStack(Material.DIAMOND, 2)), server.getWorld().getDroppedItems());
        assertTrue(bob.getMessages().contains(message("redeem.inventory-full")));
        assertEquals(message("redeem.success").replace("%code%", "a"), lastMessage(bob));
        // %player% and %uuid% take Bob's name and id, and %code% takes the stored name "A" rather
        // than the typed "a".
        assertEquals(List.of("give Bob emerald 1", "note " + bob.getUniqueId() + " A"), server.getDispatchedCommands());
        assertEquals(1, savedCode("A").getInt("used-count", 0));
        assertEquals(List.of("127.0.0.2"), savedCode("A").getStringList("redeemed-ips"));
        // The first log entry is written under logs.0 in redeem-logs.yml.
        var log = YamlConfiguration.loadConfiguration(dataFile("redeem-logs.yml")).getConfigurationSection("logs.0");
        assertEquals(List.of("A", "Bob", "127.0.0.2"), List.of(log.getString("code"), log.getString("player-name"), log.getString("ip")));

        // Carol's inventory is empty, so her diamonds go to slot 0 rather than to the ground.
        Player carol = join("Carol", "127.0.0.3");
        command(carol, "gc redeem A");
        assertEquals(new ItemStack(Material.DIAMOND, 2), carol.getInventory().getItem(0));
    }

    @Test
    void infoTellsTheCodeInChatOrConsole() throws Exception {
        writeCodes("A: {" + REWARD + ", max-redemptions: 5, used-count: 1}");
        // Info works from the console, and "a" finds code "A".
        server.dispatchCommand(server.getConsoleSender(), "giftcode info a");
        List<String> lines = server.getConsoleSender().getMessages().stream().map(ChatColor::stripColor).toList();
        // Colours are stripped, so the lines compare as plain text.
        assertTrue(lines.containsAll(List.of("--- Code A ---", "Uses: 1/5", "Reward items: 1")), lines.toString());
        command(admin, "giftcode info nothing");
        assertEquals(message("errors.unknown-code").replace("%code%", "nothing"), lastMessage(admin));
    }

    @Test
    void reloadReadsConfigLangAndTheRenamedCodesFile() throws Exception {
        // The config points the codes file at other.yml, which holds only code Z.
        Files.writeString(dataFile("config.yml").toPath(), "storage:\n  files:\n    codes: other.yml\n");
        Files.writeString(dataFile("other.yml").toPath(), "codes:\n  Z: {" + REWARD + "}\n");
        var lang = dataFile("lang.yml").toPath();
        // Only the reload message is changed, to show that lang.yml is read again.
        Files.writeString(lang, Files.readString(lang).replace("Config, messages, codes and logs reloaded.", "Done!"));
        command(admin, "giftcode reload");
        // The prefix "[GiftCode]" comes from lang.yml's prefix through %prefix%.
        assertEquals("[GiftCode] Done!", ChatColor.stripColor(lastMessage(admin)));
        command(admin, "giftcode info z");
        assertTrue(admin.getMessages().contains(message("code-info.header").replace("%code%", "Z")));
    }
}
