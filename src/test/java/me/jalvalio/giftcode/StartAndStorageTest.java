/*
 * The first test checks that a start leaves the four data files in the data folder, and that the
 * disable writes codes out again after codes.yml is deleted. The second saves a code with every
 * field set and a redeem log through CodeStorage, starts a new plug-in on the same folder and
 * compares what it reads back. The third reads a code written with the single required-permission
 * key.
 */
package me.jalvalio.giftcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import me.jalvalio.giftcode.model.GiftCode;
import me.jalvalio.giftcode.model.RedeemLog;
import me.jalvalio.giftcode.storage.CodeStorage;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/**
 * J1, the start and stop, and J12, what the YAML files keep across a restart.
 */
class StartAndStorageTest extends PluginTestBase {

    @Test
    void startWritesTheDataFilesAndDisableSavesCodes() throws Exception {
        for (String file : List.of("config.yml", "lang.yml", "codes.yml", "redeem-logs.yml")) {
            assertTrue(dataFile(file).isFile(), file);
        }
        createCode("Spring");
        // The code exists only in memory once its file is gone, so the check after the stop passes
        // only if the disable saves codes anew.
        Files.delete(dataFile("codes.yml").toPath());
        server.stop();
        assertNotNull(savedCode("Spring"));
    }

    @Test
    void codesAndLogsReadBackEqualAfterARestart() throws Exception {
        // ZonedDateTime.equals also compares the zone, so a non-UTC zone makes the comparison fail
        // if saving or loading changes the zone of any date.
        ZoneId zone = ZoneId.of("Asia/Ho_Chi_Minh");
        // A name, lore and a flag on this item make the round trip prove that item meta survives,
        // not just the material and amount.
        ItemStack named = new ItemStack(Material.GOLDEN_APPLE, 2);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("§bLucky");
        meta.setLore(List.of("§7one", "§7two"));
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        named.setItemMeta(meta);
        // Each value that fields() compares is set below, so a field that saving or loading
        // dropped would break the equality.
        GiftCode code = new GiftCode("Spring");
        code.getRewardItems().addAll(List.of(named, new ItemStack(Material.DIAMOND, 64)));
        code.getConsoleCommands().add("give %player% emerald 1");
        code.getRedeemedPlayers().add(admin.getUniqueId());
        code.getRedeemedIps().add("127.0.0.1");
        code.getRequiredPermissions().addAll(List.of("vip.a", "vip.b"));
        code.setStartsAt(ZonedDateTime.of(2026, 1, 2, 3, 4, 5, 0, zone));
        code.setExpiresAt(ZonedDateTime.of(2027, 1, 2, 3, 4, 5, 0, zone));
        code.setMaxRedemptions(10);
        code.setUsedCount(1);
        code.setPerPlayerOnce(false);
        code.setIpLimitEnabled(true);
        code.setMaxUniqueIps(3);
        code.setPermissionMode(GiftCode.PermissionMode.ANY);
        code.setCreatedBy("Admin");
        code.setCreatedAt(ZonedDateTime.of(2025, 12, 1, 0, 0, 0, 0, zone));
        RedeemLog log = new RedeemLog("Spring", admin.getUniqueId(), "Admin", "127.0.0.1", code.getCreatedAt());
        // Stopping first lets the disable run its own save before saveAll, so that save cannot
        // overwrite the files this test writes.
        server.stop();
        new CodeStorage(plugin).saveAll(Map.of("spring", code), List.of(log));

        // A new Server on the same plugins folder starts a fresh plug-in instance, so nothing read
        // back can come from the first instance's memory.
        JalvalioGiftCodePlugin restarted = (JalvalioGiftCodePlugin) new Server(pluginsFolder).start();
        CodeStorage storage = new CodeStorage(restarted);
        assertEquals(fields(code), fields(storage.loadCodes().get("spring")));
        assertEquals(List.of(log), storage.loadLogs());
    }

    @Test
    void theOldSingleRequiredPermissionKeyIsStillRead() throws Exception {
        writeCodes("Old: {" + REWARD + ", required-permission: vip.old}");
        // The code was written as Old but is fetched as old, since loadCodes keys codes in lower
        // case.
        assertEquals(List.of("vip.old"), new CodeStorage(plugin).loadCodes().get("old").getRequiredPermissions());
    }

    /**
     * List.of rejects null elements, so a getter that gives null throws NullPointerException here
     * instead of failing the equality check.
     */
    private static List<Object> fields(GiftCode code) {
        return List.of(code.getCode(), code.getRewardItems(), code.getConsoleCommands(), code.getRedeemedPlayers(),
                code.getRedeemedIps(), code.getRequiredPermissions(), code.getStartsAt(), code.getExpiresAt(),
                code.getMaxRedemptions(), code.getUsedCount(), code.isPerPlayerOnce(), code.isIpLimitEnabled(),
                code.getMaxUniqueIps(), code.getPermissionMode(), code.getCreatedBy(), code.getCreatedAt());
    }
}
