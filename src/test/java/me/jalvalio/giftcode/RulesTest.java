/*
 * Tests the single rules under the jobs: the order of redeem checks, address caps, the three
 * permission modes, refused saves, permission-list parsing, time answers, menu ids holding a
 * colon, and the command's usage, permission and players-only answers. Each test seeds codes
 * through codes.yml, or builds drafts in the creator, and compares the last message a sender got
 * with the lang.yml text.
 */
package me.jalvalio.giftcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import me.jalvalio.giftcode.service.CodeService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: redeem checks, permission modes, save refusals, command answers and
 * the menus' reading of their ids.
 */
class RulesTest extends PluginTestBase {
    /**
     * Quoted so that the flow mapping reads date and time as one string.
     */
    private static final String FUTURE = "'01/01/2999 00:00:00'";
    private static final String PAST = "'01/01/2000 00:00:00'";

    /**
     * Expects the message for this result, with %code% filled from the name as typed.
     */
    private void assertRedeem(Player player, String code, String result) {
        command(player, "giftcode redeem " + code);
        assertEquals(message("redeem." + result).replace("%code%", code), lastMessage(player));
    }

    @Test
    void redeemChecksRunInOrderAndTheFirstFailureWins() throws Exception {
        Player bob = join("Bob", "127.0.0.2");
        String used = ", redeemed-players: [" + bob.getUniqueId() + "]";
        writeCodes(String.join("\n",
                "NotStarted: {" + REWARD + ", starts-at: " + FUTURE + ", expires-at: " + PAST + ", used-count: 1}",
                "Expired: {" + REWARD + ", expires-at: " + PAST + ", used-count: 1}",
                "Maxed: {" + REWARD + ", used-count: 1, required-permissions: [vip]}",
                "Locked: {" + REWARD + ", max-redemptions: 5, required-permissions: [vip]" + used + "}",
                "Used: {" + REWARD + ", max-redemptions: 5, ip-limit-enabled: true, max-unique-ips: 1, redeemed-ips: [127.0.0.9]" + used + "}",
                "Capped: {" + REWARD + ", max-redemptions: 5, ip-limit-enabled: true, max-unique-ips: 1, redeemed-ips: [127.0.0.9]}"));
        assertRedeem(bob, "Nothing", "invalid");
        assertRedeem(bob, "NotStarted", "not-started");
        assertRedeem(bob, "Expired", "expired");
        assertRedeem(bob, "Maxed", "maxed");
        assertRedeem(bob, "Locked", "no-code-permission");
        assertRedeem(bob, "Used", "already-used");
        assertRedeem(bob, "Capped", "ip-limit");
        // No failed redemption gives any item.
        assertNull(bob.getInventory().getItem(0));
    }

    @Test
    void aKnownAddressPassesAtTheCapAndANewOneDoesNot() throws Exception {
        writeCodes("A: {" + REWARD + ", max-redemptions: 9, per-player-once: false, ip-limit-enabled: true, max-unique-ips: 1}");
        assertRedeem(join("Bob", "127.0.0.2"), "A", "success");
        assertRedeem(join("Carol", "127.0.0.2"), "A", "success");
        assertRedeem(join("Dave", "127.0.0.3"), "A", "ip-limit");
    }

    @Test
    void permissionModesCheckTheFirstEveryOrAnyPermission() throws Exception {
        String fields = REWARD + ", max-redemptions: 9, required-permissions: [a, b]";
        writeCodes("Single: {" + fields + "}\nAll: {" + fields + ", permission-mode: ALL}\nAny: {" + fields + ", permission-mode: ANY}");
        Player onlyB = join("OnlyB", "127.0.0.2");
        onlyB.addPermission("b");
        Player both = join("Both", "127.0.0.3");
        both.addPermission("a");
        both.addPermission("b");
        Player neither = join("Neither", "127.0.0.4");
        assertRedeem(onlyB, "Single", "no-code-permission");
        assertRedeem(both, "Single", "success");
        assertRedeem(onlyB, "All", "no-code-permission");
        assertRedeem(both, "All", "success");
        assertRedeem(onlyB, "Any", "success");
        assertRedeem(neither, "Any", "no-code-permission");
    }

    @Test
    void saveIsRefusedForATakenNameAndAnIncompleteDraft() {
        createCode("Spring");
        command(admin, "giftcode create");
        assertNull(admin.getOpenInventory().getItem(0));
        server.click(admin, 0, ClickType.LEFT, new ItemStack(Material.DIAMOND));
        click(admin, 44);
        assertEquals(message("errors.invalid-draft"), lastMessage(admin));
        click(admin, 49);
        answer(admin, 27, "Summer");
        click(admin, 44);
        assertEquals(message("errors.invalid-draft"), lastMessage(admin));
        server.click(admin, 0, ClickType.LEFT, new ItemStack(Material.DIAMOND));
        answer(admin, 27, "SPRING");
        click(admin, 44);
        assertEquals(message("errors.code-exists"), lastMessage(admin));
        // After a refused save the draft keeps its name and items.
        assertEquals("Code: SPRING", name(admin, 27));
        assertEquals(new ItemStack(Material.DIAMOND), admin.getOpenInventory().getItem(0));
        assertNull(savedCode("Summer"));
    }

    @Test
    void permissionListsAreSplitTrimmedAndDeduplicated() {
        // Entries are split on commas, semicolons, bars and line breaks, then trimmed; nulls and
        // "none" in any case are dropped, and a repeated "a" is kept once, in first-seen order.
        assertEquals(List.of("a", "b", "c", "d"), CodeService.normalizePermissions(Arrays.asList("a, b", "none;a", null, " c|d\nNONE ")));
    }

    @Test
    void aTimeAnswerThatDoesNotParseClearsTheTimeAndCancelKeepsIt() {
        command(admin, "giftcode create");
        answer(admin, 32, "01/01/2030 00:00:00");
        answer(admin, 32, "tomorrow");
        assertEquals("Starts at: none", name(admin, 32));
        answer(admin, 33, "01/01/2030 00:00:00");
        answer(admin, 33, "cancel");
        assertEquals("Expires at: 01/01/2030 00:00:00", name(admin, 33));
    }

    @Test
    void aCodeNamedWithAColonKeepsItsCommandAndLogMenus() throws Exception {
        writeCodes("'vip:2026': {" + REWARD + ", max-redemptions: 5, console-commands: [c1]}");
        command(join("Bob", "127.0.0.2"), "giftcode redeem vip:2026");
        command(admin, "giftcode manage");
        click(admin, 0);
        click(admin, 19);
        click(admin, 53);
        click(admin, 45);
        assertEquals("Commands: vip:2026", title(admin));
        assertEquals("#1", name(admin, 0));
        click(admin, 47);
        click(admin, 20);
        click(admin, 53);
        click(admin, 45);
        assertEquals("Logs: vip:2026", title(admin));
        assertEquals("Bob", name(admin, 0));
    }

    @Test
    void commandAnswersUsageNoPermissionAndPlayersOnly() {
        Player bob = join("Bob", "127.0.0.2");
        command(bob, "giftcode");
        assertEquals(message("usage"), lastMessage(bob));
        command(bob, "gc fly");
        assertEquals(message("usage"), lastMessage(bob));
        command(bob, "gc manage");
        assertEquals(message("errors.no-permission"), lastMessage(bob));
        assertNull(bob.getOpenInventory());
        server.dispatchCommand(server.getConsoleSender(), "giftcode redeem A");
        assertEquals(message("errors.players-only"), server.getConsoleSender().getMessages().getLast());
    }
}
