/*
 * Stores gift codes and redemption logs in two YAML files in the plugin data folder, converting
 * between GiftCode/RedeemLog objects and one YAML section per entry. The constructor resolves both
 * paths from config and creates the files, and the paths are only re-read when reloadFileHandles
 * runs again. Loading parses dates with the configured zone and pattern and falls back to defaults
 * for missing keys. Saving rebuilds each file from scratch, so anything absent from the passed map
 * or list is dropped from disk. Both directions use the same date pattern, so changing
 * format.date-time between a save and a load makes stored dates unparseable, and they come back as
 * null.
 */
package me.jalvalio.giftcode.storage;

import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.jalvalio.giftcode.JalvalioGiftCodePlugin;
import me.jalvalio.giftcode.model.GiftCode;
import me.jalvalio.giftcode.model.RedeemLog;
import me.jalvalio.giftcode.service.CodeService;
import me.jalvalio.giftcode.util.TimeUtil;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class CodeStorage {
    private final JalvalioGiftCodePlugin plugin;
    /**
     * Not final because reloadFileHandles reassigns both handles from the current config.
     */
    private File codesFile;
    private File logsFile;

    public CodeStorage(JalvalioGiftCodePlugin plugin) {
        this.plugin = plugin;
        reloadFileHandles();
    }

    public void reloadFileHandles() {
        // The folder must exist before createNewFile, which throws IOException when the parent
        // directory is missing.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        // File names come from config and resolve relative to the data folder, e.g. the default
        // gives dataFolder/codes.yml.
        this.codesFile = new File(plugin.getDataFolder(), plugin.getConfig().getString("storage.files.codes", "codes.yml"));
        this.logsFile = new File(plugin.getDataFolder(), plugin.getConfig().getString("storage.files.logs", "redeem-logs.yml"));

        try {
            if (!codesFile.exists()) {
                codesFile.createNewFile();
            }
            if (!logsFile.exists()) {
                logsFile.createNewFile();
            }
        } catch (IOException ex) {
            // Wrapped as unchecked, so a failure here also aborts the constructor.
            throw new RuntimeException("Could not create storage files", ex);
        }
    }

    public Map<String, GiftCode> loadCodes() {
        Map<String, GiftCode> result = new LinkedHashMap<>();
        // A freshly created empty file has no "codes" section, so the null check below returns an
        // empty map.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(codesFile);
        ConfigurationSection root = yaml.getConfigurationSection("codes");
        if (root == null) return result;

        ZoneId zoneId = TimeUtil.readZone(plugin.getConfig().getString("timezone", "Asia/Ho_Chi_Minh"));
        DateTimeFormatter formatter = TimeUtil.formatter(plugin.getConfig().getString("format.date-time", "dd/MM/yyyy HH:mm:ss"));

        // getKeys(false) yields only direct children, one key per code name.
        for (String code : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(code);
            if (s == null) continue;
            GiftCode gc = new GiftCode(code);
            gc.getRewardItems().addAll(s.getList("reward-items", new ArrayList<>()));
            gc.getConsoleCommands().addAll(s.getStringList("console-commands"));

            for (String uuid : s.getStringList("redeemed-players")) {
                try {
                    // Malformed UUID strings are silently dropped, so one bad entry does not abort
                    // loading the code.
                    gc.getRedeemedPlayers().add(UUID.fromString(uuid));
                } catch (Exception ignored) {}
            }
            gc.getRedeemedIps().addAll(s.getStringList("redeemed-ips"));

            // "none", a missing value or an unparseable value becomes null, meaning the code has
            // no start or end bound.
            gc.setStartsAt(TimeUtil.parseOrNull(s.getString("starts-at"), zoneId, formatter));
            gc.setExpiresAt(TimeUtil.parseOrNull(s.getString("expires-at"), zoneId, formatter));
            // Missing keys default to one total redemption, once per player, no IP limit.
            gc.setMaxRedemptions(s.getInt("max-redemptions", 1));
            gc.setUsedCount(s.getInt("used-count", 0));
            gc.setPerPlayerOnce(s.getBoolean("per-player-once", true));
            gc.setIpLimitEnabled(s.getBoolean("ip-limit-enabled", false));
            gc.setMaxUniqueIps(s.getInt("max-unique-ips", 0));
            gc.setPermissionMode(CodeService.readPermissionMode(s.getString("permission-mode", "SINGLE")));

            // Older files store a single permission under "required-permission"
            List<String> requiredPermissions = s.getStringList("required-permissions");
            // The new list key wins whenever it is non-empty; a blank legacy value leaves the list
            // empty.
            if (requiredPermissions.isEmpty()) {
                String legacy = s.getString("required-permission", "");
                if (legacy != null && !legacy.isBlank()) {
                    requiredPermissions = List.of(legacy);
                }
            }
            gc.getRequiredPermissions().addAll(CodeService.normalizePermissions(requiredPermissions));
            gc.setCreatedBy(s.getString("created-by", "CONSOLE"));
            gc.setCreatedAt(TimeUtil.parseOrNull(s.getString("created-at"), zoneId, formatter));

            // Keys are lowercased for lookup while GiftCode keeps the original case, e.g. section
            // "SUMMER" is stored under "summer". Two sections differing only by case collide, and
            // the later one replaces the earlier.
            result.put(code.toLowerCase(Locale.ROOT), gc);
        }
        return result;
    }

    public List<RedeemLog> loadLogs() {
        List<RedeemLog> result = new ArrayList<>();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(logsFile);
        ConfigurationSection root = yaml.getConfigurationSection("logs");
        if (root == null) return result;

        ZoneId zoneId = TimeUtil.readZone(plugin.getConfig().getString("timezone", "Asia/Ho_Chi_Minh"));
        DateTimeFormatter formatter = TimeUtil.formatter(plugin.getConfig().getString("format.date-time", "dd/MM/yyyy HH:mm:ss"));

        for (String key : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(key);
            if (s == null) continue;
            UUID uuid;
            try {
                // A missing or malformed UUID becomes a fixed fallback UUID instead of skipping
                // the entry, so every log section still yields a RedeemLog.
                uuid = UUID.fromString(s.getString("player-uuid", "00000000-0000-0000-0000-000000000000"));
            } catch (Exception ex) {
                uuid = new UUID(0L, 0L);
            }
            ZonedDateTime time = TimeUtil.parseOrNull(s.getString("time"), zoneId, formatter);
            result.add(new RedeemLog(
                s.getString("code", "unknown"),
                uuid,
                s.getString("player-name", "unknown"),
                s.getString("ip", "unknown"),
                time == null ? ZonedDateTime.now(zoneId) : time
            ));
        }
        return result;
    }

    public void saveAll(Map<String, GiftCode> codes, List<RedeemLog> logs) {
        // Codes are written first; if that save throws, the logs file is not written.
        saveCodes(codes);
        saveLogs(logs);
    }

    private void saveCodes(Map<String, GiftCode> codes) {
        // A new empty configuration rather than the loaded file, so removed codes do not linger.
        YamlConfiguration yaml = new YamlConfiguration();
        // The zone is only used to stamp a missing creation time below.
        ZoneId zoneId = TimeUtil.readZone(plugin.getConfig().getString("timezone", "Asia/Ho_Chi_Minh"));
        DateTimeFormatter formatter = TimeUtil.formatter(plugin.getConfig().getString("format.date-time", "dd/MM/yyyy HH:mm:ss"));

        ConfigurationSection root = yaml.createSection("codes");
        for (GiftCode code : codes.values()) {
            // Uses the original-case code as the section name, matching what loadCodes reads back.
            ConfigurationSection s = root.createSection(code.getCode());
            s.set("reward-items", code.getRewardItems());
            s.set("console-commands", code.getConsoleCommands());
            s.set("redeemed-players", code.getRedeemedPlayers().stream().map(UUID::toString).toList());
            s.set("redeemed-ips", new ArrayList<>(code.getRedeemedIps()));
            // The "none" sentinel is what parseOrNull turns back into null.
            s.set("starts-at", TimeUtil.formatOrNone(code.getStartsAt(), formatter, "none"));
            s.set("expires-at", TimeUtil.formatOrNone(code.getExpiresAt(), formatter, "none"));
            s.set("max-redemptions", code.getMaxRedemptions());
            s.set("used-count", code.getUsedCount());
            s.set("per-player-once", code.isPerPlayerOnce());
            s.set("ip-limit-enabled", code.isIpLimitEnabled());
            s.set("max-unique-ips", code.getMaxUniqueIps());
            s.set("permission-mode", code.getPermissionMode().name());
            s.set("required-permissions", code.getRequiredPermissions());
            s.set("created-by", code.getCreatedBy());
            // A code without a creation time is stamped with the save time, and that value is then
            // persisted.
            s.set("created-at", code.getCreatedAt() == null ? ZonedDateTime.now(zoneId).format(formatter) : code.getCreatedAt().format(formatter));
        }

        try {
            yaml.save(codesFile);
        } catch (IOException ex) {
            throw new RuntimeException("Could not save codes.yml", ex);
        }
    }

    private void saveLogs(List<RedeemLog> logs) {
        YamlConfiguration yaml = new YamlConfiguration();
        DateTimeFormatter formatter = TimeUtil.formatter(plugin.getConfig().getString("format.date-time", "dd/MM/yyyy HH:mm:ss"));
        ConfigurationSection root = yaml.createSection("logs");

        // Sections are keyed 0, 1, 2, … in list order and renumbered on every save.
        int counter = 0;
        for (RedeemLog log : logs) {
            ConfigurationSection s = root.createSection(String.valueOf(counter++));
            s.set("code", log.code());
            s.set("player-uuid", log.playerUuid().toString());
            s.set("player-name", log.playerName());
            s.set("ip", log.ip());
            // The stored text carries no zone; loading attaches the configured zone, so changing
            // the timezone setting shifts how existing times are read.
            s.set("time", log.time().format(formatter));
        }

        try {
            yaml.save(logsFile);
        } catch (IOException ex) {
            throw new RuntimeException("Could not save redeem-logs.yml", ex);
        }
    }
}
