/*
 * Keeps gift codes and redeem logs loaded from CodeStorage in memory, with codes keyed by their
 * lower-cased string, and writes the whole set back through saveAll after each change it makes.
 * Per-player drafts, kept by UUID, collect settings until createFromDraft validates one and turns
 * it into a stored code, or replaces the code it was loaded from. redeem runs an ordered chain of
 * checks, and only when all pass does it give items, run console commands, update counters and
 * append a log. Code details are shown to a sender using language keys and the configured date
 * format.
 */
package me.jalvalio.giftcode.service;

import java.net.InetSocketAddress;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import me.jalvalio.giftcode.JalvalioGiftCodePlugin;
import me.jalvalio.giftcode.model.GiftCode;
import me.jalvalio.giftcode.model.RedeemLog;
import me.jalvalio.giftcode.storage.CodeStorage;
import me.jalvalio.giftcode.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class CodeService {
    private final JalvalioGiftCodePlugin plugin;
    private final CodeStorage storage;
    /**
     * Keys are codes lower-cased with Locale.ROOT, which every lookup and mutator here relies on
     * for case-insensitive matching; reload replaces the whole map.
     */
    private Map<String, GiftCode> codes;
    private List<RedeemLog> logs;
    /**
     * Unsaved edit state per player UUID, held only in memory and dropped by clearDraft or after a
     * successful createFromDraft.
     */
    private final Map<UUID, GiftCodeDraft> drafts = new HashMap<>();

    public CodeService(JalvalioGiftCodePlugin plugin, CodeStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
        // Loads from storage during construction, so the storage must be usable before this
        // service is built.
        reload();
    }

    /**
     * Swaps in freshly loaded codes and logs; drafts are left untouched.
     */
    public void reload() {
        this.codes = storage.loadCodes();
        this.logs = storage.loadLogs();
    }

    /**
     * Returns the live map rather than a copy, so changes made through it reach storage only when
     * a later call runs saveAll.
     */
    public Map<String, GiftCode> getCodes() {
        return codes;
    }

    public List<RedeemLog> getLogs() {
        return logs;
    }

    /**
     * The first access builds a draft from config defaults, so the result is never null; later
     * calls return the same mutable draft until it is cleared.
     */
    public GiftCodeDraft getDraft(Player player) {
        return drafts.computeIfAbsent(player.getUniqueId(), uuid -> createDefaultDraft(player.getName()));
    }

    /**
     * Overwrites any existing draft with the code's settings, cloning reward items so editing the
     * draft leaves the stored code unchanged. Setting originalCode marks the draft as an edit,
     * which createFromDraft uses to allow keeping the same key and to carry over usage data.
     */
    public void loadDraftFromCode(Player player, GiftCode code) {
        GiftCodeDraft draft = createDefaultDraft(player.getName());
        draft.originalCode = code.getCode();
        draft.code = code.getCode();
        draft.rewardItems.addAll(code.getRewardItems().stream().map(ItemStack::clone).toList());
        draft.consoleCommands.addAll(code.getConsoleCommands());
        draft.startsAt = code.getStartsAt();
        draft.expiresAt = code.getExpiresAt();
        draft.maxRedemptions = code.getMaxRedemptions();
        draft.perPlayerOnce = code.isPerPlayerOnce();
        draft.ipLimitEnabled = code.isIpLimitEnabled();
        draft.maxUniqueIps = code.getMaxUniqueIps();
        draft.permissionMode = code.getPermissionMode();
        draft.requiredPermissions.addAll(code.getRequiredPermissions());
        draft.createdBy = player.getName();
        drafts.put(player.getUniqueId(), draft);
    }

    public void clearDraft(Player player) {
        drafts.remove(player.getUniqueId());
    }

    /**
     * Fills a blank draft from the defaults section of the config; with no settings present it
     * gets 100 max redemptions, per-player once on, IP limit on with 2 unique IPs, and SINGLE
     * mode.
     */
    private GiftCodeDraft createDefaultDraft(String creator) {
        GiftCodeDraft draft = new GiftCodeDraft();
        draft.code = "";
        draft.maxRedemptions = plugin.getConfig().getInt("defaults.default-max-redemptions", 100);
        draft.perPlayerOnce = plugin.getConfig().getBoolean("defaults.default-per-player-once", true);
        draft.ipLimitEnabled = plugin.getConfig().getBoolean("defaults.use-player-ip-limit", true);
        draft.maxUniqueIps = plugin.getConfig().getInt("defaults.max-unique-ips-per-code", 2);
        draft.permissionMode = readPermissionMode(plugin.getConfig().getString("defaults.default-permission-mode", "SINGLE"));
        List<String> defaultPermissions = plugin.getConfig().getStringList("defaults.default-required-permissions");
        // When the list key is empty, a single-string key is read instead and trimmed into a
        // one-element list; a blank value leaves the list empty.
        if (defaultPermissions.isEmpty()) {
            String old = plugin.getConfig().getString("defaults.default-required-permission", "");
            if (old != null && !old.isBlank()) {
                defaultPermissions = List.of(old.trim());
            }
        }
        draft.requiredPermissions.addAll(normalizePermissions(defaultPermissions));
        draft.createdBy = creator;
        return draft;
    }

    /**
     * Lower-cases the input so lookup ignores case, but does not trim it; a null or unknown code
     * returns null.
     */
    public GiftCode getCode(String raw) {
        if (raw == null) {
            return null;
        }
        return codes.get(raw.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns an unmodifiable snapshot ordered by code string, ignoring case.
     */
    public Collection<GiftCode> getAllCodesSorted() {
        return codes.values().stream()
                .sorted(Comparator.comparing(GiftCode::getCode, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * A draft needs a non-blank code and at least one reward item, otherwise INVALID_DRAFT is
     * returned and the draft is kept. On success the draft is cleared, and the result is CREATED
     * for a new code or UPDATED for an edit.
     */
    public SaveResult createFromDraft(Player player) {
        GiftCodeDraft draft = getDraft(player);
        SaveResult result;
        if (draft.code == null || draft.code.isBlank()) {
            result = SaveResult.INVALID_DRAFT;
        } else if (draft.rewardItems.isEmpty()) {
            result = SaveResult.INVALID_DRAFT;
        } else {
            String newKey = draft.code.toLowerCase(Locale.ROOT);
            String originalKey = draft.originalCode == null ? null : draft.originalCode.toLowerCase(Locale.ROOT);

            // A key collision counts only against a different code than the one being edited, so
            // editing 'Summer' and saving it as 'SUMMER' is allowed.
            if (codes.containsKey(newKey) && !Objects.equals(newKey, originalKey)) {
                result = SaveResult.CODE_ALREADY_EXISTS;
            } else {
                GiftCode code = new GiftCode(draft.code);
                code.getRewardItems().addAll(draft.rewardItems.stream().map(ItemStack::clone).toList());
                code.getConsoleCommands().addAll(draft.consoleCommands);
                // Counts are clamped to at least 1, so a draft with 0 or a negative value stores
                // 1.
                code.setMaxRedemptions(Math.max(1, draft.maxRedemptions));
                code.setPerPlayerOnce(draft.perPlayerOnce);
                code.setIpLimitEnabled(draft.ipLimitEnabled);
                code.setMaxUniqueIps(Math.max(1, draft.maxUniqueIps));
                code.setStartsAt(draft.startsAt);
                code.setExpiresAt(draft.expiresAt);
                code.setPermissionMode(draft.permissionMode);
                code.getRequiredPermissions().addAll(normalizePermissions(draft.requiredPermissions));
                code.setCreatedBy(player.getName());
                code.setCreatedAt(now());

                // For an edit, the old entry is removed under its original key and its redeemed
                // players, IPs, use count and creation info are copied over, so renaming does not
                // reset usage history. If the original key is already gone, the code is saved
                // fresh but the result is still UPDATED.
                if (originalKey != null) {
                    GiftCode old = codes.remove(originalKey);
                    if (old != null) {
                        code.getRedeemedPlayers().addAll(old.getRedeemedPlayers());
                        code.getRedeemedIps().addAll(old.getRedeemedIps());
                        code.setUsedCount(old.getUsedCount());
                        code.setCreatedBy(old.getCreatedBy());
                        code.setCreatedAt(old.getCreatedAt());
                    }
                }

                codes.put(newKey, code);
                storage.saveAll(codes, logs);
                clearDraft(player);
                result = originalKey == null ? SaveResult.CREATED : SaveResult.UPDATED;
            }
        }
        return result;
    }

    /**
     * Any case works because keys are lower-cased; a null argument throws before anything is
     * saved.
     */
    public void deleteCode(String code) {
        codes.remove(code.toLowerCase(Locale.ROOT));
        storage.saveAll(codes, logs);
    }

    /**
     * Out-of-range indexes are ignored and nothing is saved.
     */
    public void removeConsoleCommand(GiftCode code, int index) {
        if (index >= 0 && index < code.getConsoleCommands().size()) {
            code.getConsoleCommands().remove(index);
            storage.saveAll(codes, logs);
        }
    }

    /**
     * Null or blank commands are ignored; others are trimmed before they are stored.
     */
    public void addConsoleCommand(GiftCode code, String command) {
        if (command == null || command.isBlank()) {
            return;
        }
        code.getConsoleCommands().add(command.trim());
        storage.saveAll(codes, logs);
    }

    public void clearConsoleCommands(GiftCode code) {
        code.getConsoleCommands().clear();
        storage.saveAll(codes, logs);
    }

    /**
     * Renames a code by building a copy under the trimmed new string and swapping the map entries,
     * keeping history and counters. Nothing happens for blank input, when the new key equals the
     * old one ignoring case (so 'abc' to 'ABC' is not applied), or when another code already holds
     * the new key.
     */
    public void updateCodeString(GiftCode code, String newCodeRaw) {
        if (newCodeRaw == null || newCodeRaw.isBlank()) {
            return;
        }
        String oldKey = code.getCode().toLowerCase(Locale.ROOT);
        String newKey = newCodeRaw.trim().toLowerCase(Locale.ROOT);
        if (oldKey.equals(newKey) || codes.containsKey(newKey)) {
            return;
        }
        // Reward items are cloned into the copy; the other lists and sets receive the same
        // elements.
        GiftCode replacement = new GiftCode(newCodeRaw.trim());
        replacement.getRewardItems().addAll(code.getRewardItems().stream().map(ItemStack::clone).toList());
        replacement.getConsoleCommands().addAll(code.getConsoleCommands());
        replacement.getRedeemedPlayers().addAll(code.getRedeemedPlayers());
        replacement.getRedeemedIps().addAll(code.getRedeemedIps());
        replacement.getRequiredPermissions().addAll(code.getRequiredPermissions());
        replacement.setStartsAt(code.getStartsAt());
        replacement.setExpiresAt(code.getExpiresAt());
        replacement.setMaxRedemptions(code.getMaxRedemptions());
        replacement.setUsedCount(code.getUsedCount());
        replacement.setPerPlayerOnce(code.isPerPlayerOnce());
        replacement.setIpLimitEnabled(code.isIpLimitEnabled());
        replacement.setMaxUniqueIps(code.getMaxUniqueIps());
        replacement.setPermissionMode(code.getPermissionMode());
        replacement.setCreatedBy(code.getCreatedBy());
        replacement.setCreatedAt(code.getCreatedAt());
        codes.remove(oldKey);
        codes.put(newKey, replacement);
        storage.saveAll(codes, logs);
    }

    /**
     * Persists the full current state after a GiftCode object has been changed directly; the
     * argument is only checked for null.
     */
    public void saveDirect(GiftCode code) {
        if (code == null) {
            return;
        }
        storage.saveAll(codes, logs);
    }

    /**
     * Checks run in a fixed order and the first failure decides the result; for example, a code
     * that is both expired and used up reports EXPIRED, not MAXED. Nothing changes unless every
     * check passes.
     */
    public RedeemResult redeem(Player player, String rawCode) {
        GiftCode code = getCode(rawCode);
        RedeemResult result;

        if (code == null) {
            result = RedeemResult.INVALID;
        } else {
            ZonedDateTime now = now();
            if (code.getStartsAt() != null && now.isBefore(code.getStartsAt())) {
                result = RedeemResult.NOT_STARTED;
            } else if (code.getExpiresAt() != null && now.isAfter(code.getExpiresAt())) {
                result = RedeemResult.EXPIRED;
            } else if (code.getUsedCount() >= code.getMaxRedemptions()) {
                result = RedeemResult.MAXED;
            } else if (!hasPermissionForCode(player, code)) {
                result = RedeemResult.NO_CODE_PERMISSION;
            } else if (code.isPerPlayerOnce() && code.getRedeemedPlayers().contains(player.getUniqueId())) {
                result = RedeemResult.ALREADY_USED;
            } else {
                String ip = extractIp(player);

                // An IP already in the set may redeem again. A new IP is refused once the set
                // holds maxUniqueIps entries: with a limit of 2 and two IPs recorded, a third
                // address gets IP_LIMIT. 'unknown' is never added, so it never fills the set, but
                // it is refused like any new address once the set is full.
                if (code.isIpLimitEnabled()) {
                    boolean currentIpAlreadyKnown = code.getRedeemedIps().contains(ip);
                    if (!currentIpAlreadyKnown && code.getRedeemedIps().size() >= code.getMaxUniqueIps()) {
                        result = RedeemResult.IP_LIMIT;
                    } else {
                        result = processSuccessfulRedeem(player, code, ip, now);
                    }
                } else {
                    result = processSuccessfulRedeem(player, code, ip, now);
                }
            }
        }

        return result;
    }

    /**
     * Each reward is given as a clone so the stored template is not consumed. Items that do not
     * fit are dropped at the player's location, and the inventory-full message is sent once for
     * each overflowing item. Console commands then run with %player%, %uuid% and %code% replaced,
     * after which counters, sets and the log are updated and saved in one saveAll.
     */
    private RedeemResult processSuccessfulRedeem(Player player, GiftCode code, String ip, ZonedDateTime now) {
        for (var item : code.getRewardItems()) {
            var leftover = player.getInventory().addItem(item.clone());
            if (!leftover.isEmpty()) {
                leftover.values().forEach(stack -> player.getWorld().dropItemNaturally(player.getLocation(), stack));
                player.sendMessage(plugin.lang().get("redeem.inventory-full"));
            }
        }
        for (String command : code.getConsoleCommands()) {
            String parsed = command.replace("%player%", player.getName())
                    .replace("%uuid%", player.getUniqueId().toString())
                    .replace("%code%", code.getCode());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed);
        }

        code.setUsedCount(code.getUsedCount() + 1);
        code.getRedeemedPlayers().add(player.getUniqueId());

        // 'unknown' comes from extractIp when no address is available; it stays out of the IP set
        // but is still written to the log.
        if (!ip.equals("unknown")) {
            code.getRedeemedIps().add(ip);
        }

        logs.add(new RedeemLog(code.getCode(), player.getUniqueId(), player.getName(), ip, now));
        storage.saveAll(codes, logs);
        return RedeemResult.SUCCESS;
    }

    /**
     * Permissions are normalized again at check time, and an empty list lets anyone pass. SINGLE
     * checks only the first entry and ignores the rest; ALL needs every entry and ANY needs at
     * least one.
     */
    private boolean hasPermissionForCode(Player player, GiftCode code) {
        List<String> permissions = normalizePermissions(code.getRequiredPermissions());
        if (permissions.isEmpty()) {
            return true;
        }
        return switch (code.getPermissionMode()) {
            case SINGLE -> player.hasPermission(permissions.getFirst());
            case ALL -> permissions.stream().allMatch(player::hasPermission);
            case ANY -> permissions.stream().anyMatch(player::hasPermission);
        };
    }

    /**
     * A null or blank filter returns every log; otherwise the code is matched ignoring case.
     * Results are sorted newest first into a new list on each call.
     */
    public List<RedeemLog> findLogs(String codeFilter) {
        return logs.stream()
                .filter(log -> codeFilter == null || codeFilter.isBlank() || log.code().equalsIgnoreCase(codeFilter))
                .sorted(Comparator.comparing(RedeemLog::time).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Sends one message per line. The IP line shows the number or the disabled word, and the
     * permission mode shows the none word whenever the list is empty, whatever mode is stored.
     */
    public void sendCodeInfo(CommandSender sender, GiftCode code) {
        DateTimeFormatter formatter = TimeUtil.formatter(plugin.getConfig().getString("format.date-time", "dd/MM/yyyy HH:mm:ss"));
        String none = plugin.lang().get("none");
        String enabled = plugin.lang().get("boolean.enabled");
        String disabled = plugin.lang().get("boolean.disabled");

        sender.sendMessage(plugin.lang().get("code-info.header").replace("%code%", code.getCode()));
        sender.sendMessage(plugin.lang().get("code-info.uses")
                .replace("%used%", String.valueOf(code.getUsedCount()))
                .replace("%max%", String.valueOf(code.getMaxRedemptions())));
        sender.sendMessage(plugin.lang().get("code-info.player-once")
                .replace("%value%", code.isPerPlayerOnce() ? enabled : disabled));
        sender.sendMessage(plugin.lang().get("code-info.ip-limit")
                .replace("%value%", code.isIpLimitEnabled() ? String.valueOf(code.getMaxUniqueIps()) : disabled));
        sender.sendMessage(plugin.lang().get("code-info.permission-mode")
                .replace("%value%", code.getRequiredPermissions().isEmpty() ? none : code.getPermissionMode().name()));
        sender.sendMessage(plugin.lang().get("code-info.permission-list")
                .replace("%value%", code.getRequiredPermissions().isEmpty() ? none : String.join(", ", code.getRequiredPermissions())));
        sender.sendMessage(plugin.lang().get("code-info.starts")
                .replace("%value%", TimeUtil.formatOrNone(code.getStartsAt(), formatter, none)));
        sender.sendMessage(plugin.lang().get("code-info.expires")
                .replace("%value%", TimeUtil.formatOrNone(code.getExpiresAt(), formatter, none)));
        sender.sendMessage(plugin.lang().get("code-info.rewards")
                .replace("%value%", String.valueOf(code.getRewardItems().size())));
        sender.sendMessage(plugin.lang().get("code-info.commands")
                .replace("%value%", String.valueOf(code.getConsoleCommands().size())));
    }

    /**
     * Splits each entry on commas, semicolons, pipes or newlines, trims the parts, drops blanks
     * and the word none in any case, and then removes duplicates while keeping first-seen order.
     * For example, ["a.b, none; c|a.b"] gives [a.b, c]. Null entries are skipped, and the returned
     * list is unmodifiable.
     */
    public static List<String> normalizePermissions(List<String> input) {
        List<String> out = new ArrayList<>();
        for (String line : input) {
            if (line == null) {
                continue;
            }
            for (String part : line.split("[,;|\\n]")) {
                String trimmed = part.trim();
                if (!trimmed.isBlank() && !trimmed.equalsIgnoreCase("none")) {
                    out.add(trimmed);
                }
            }
        }
        return out.stream().distinct().toList();
    }

    /**
     * Matches case-insensitively after trimming, so " any " gives ANY; null, unknown or invalid
     * names fall back to SINGLE.
     */
    public static GiftCode.PermissionMode readPermissionMode(String raw) {
        try {
            return GiftCode.PermissionMode.valueOf(raw == null ? "SINGLE" : raw.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ex) {
            return GiftCode.PermissionMode.SINGLE;
        }
    }

    /**
     * Returns the textual host address, or 'unknown' when the player has no address or it is
     * unresolved.
     */
    private String extractIp(Player player) {
        InetSocketAddress address = player.getAddress();
        if (address != null && address.getAddress() != null) {
            return address.getAddress().getHostAddress();
        }
        return "unknown";
    }

    /**
     * Reads the zone from config on every call, so a config change applies to the next timestamp
     * without rebuilding the service.
     */
    private ZonedDateTime now() {
        ZoneId zone = TimeUtil.readZone(plugin.getConfig().getString("timezone", "Asia/Ho_Chi_Minh"));
        return ZonedDateTime.now(zone);
    }

    public enum RedeemResult {SUCCESS, INVALID, NOT_STARTED, EXPIRED, MAXED, ALREADY_USED, IP_LIMIT, NO_CODE_PERMISSION}

    public enum SaveResult {CREATED, UPDATED, INVALID_DRAFT, CODE_ALREADY_EXISTS}

    /**
     * Mutable holder with public fields for an in-progress code. originalCode is null for a new
     * code and set when editing, which decides between CREATED and UPDATED.
     */
    public static final class GiftCodeDraft {
        public String originalCode;
        public String code;
        public List<ItemStack> rewardItems = new ArrayList<>();
        public List<String> consoleCommands = new ArrayList<>();
        public ZonedDateTime startsAt;
        public ZonedDateTime expiresAt;
        public int maxRedemptions;
        public boolean perPlayerOnce;
        public boolean ipLimitEnabled;
        public int maxUniqueIps;
        public GiftCode.PermissionMode permissionMode = GiftCode.PermissionMode.SINGLE;
        public List<String> requiredPermissions = new ArrayList<>();
        public String createdBy;
    }
}
