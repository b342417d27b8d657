/*
 * Drives a chest-menu editor for gift codes: a creator bound to each player's draft, a paged
 * manager list, a per-code detail view, a reward preview, command lists for a draft or a saved
 * code, and paged redeem logs. Each menu carries a MenuHolder id made of a prefix plus
 * ':'-separated page or code name. onClick routes each click by that prefix to a handler that
 * parses the id back. Handlers change the CodeService draft or a GiftCode, often after a chat
 * prompt, then reopen a menu. The creator's first 27 slots are a free reward grid that onClose
 * copies into the draft.
 */
package me.jalvalio.giftcode.gui;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import me.jalvalio.giftcode.JalvalioGiftCodePlugin;
import me.jalvalio.giftcode.model.GiftCode;
import me.jalvalio.giftcode.model.RedeemLog;
import me.jalvalio.giftcode.service.ChatInputService;
import me.jalvalio.giftcode.service.CodeService;
import me.jalvalio.giftcode.util.ColorUtil;
import me.jalvalio.giftcode.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class GiftCodeGuiListener implements Listener {
    /**
     * Menu kinds. Each is the first part of a MenuHolder id, for example "manager:2" or
     * "commands_code:VIP:0", and onClick matches it with startsWith.
     */
    private static final String CREATOR_ID = "creator";
    private static final String MANAGER_ID = "manager";
    private static final String DETAIL_ID = "detail";
    private static final String REWARDS_ID = "rewards";
    private static final String COMMANDS_DRAFT_ID = "commands_draft";
    private static final String COMMANDS_CODE_ID = "commands_code";
    private static final String LOGS_ID = "logs";

    private final JalvalioGiftCodePlugin plugin;
    private final CodeService codeService;
    private final ChatInputService chatInputService;

    public GiftCodeGuiListener(JalvalioGiftCodePlugin plugin, CodeService codeService, ChatInputService chatInputService) {
        this.plugin = plugin;
        this.codeService = codeService;
        this.chatInputService = chatInputService;
    }

    /**
     * Builds the creator from the player's draft in a fresh inventory whose size and title come
     * from config. The layout writes slot 49, so the configured size must be at least 50 slots.
     */
    public static void openCreator(JalvalioGiftCodePlugin plugin, CodeService codeService, Player player) {
        // Closing first lets onClose save the reward grid of an open creator before the redraw.
        player.closeInventory();
        Inventory inv = Bukkit.createInventory(new MenuHolder(CREATOR_ID), plugin.getConfig().getInt("menus.creator-size", 54),
                ColorUtil.color(plugin.getConfig().getString("menus.creator-title", "&8Create Gift Code")));
        refreshCreator(plugin, codeService, player, inv);
        player.openInventory(inv);
    }

    /**
     * Shows 45 codes per page in slots 0-44, in CodeService's sorted order, with navigation in the
     * bottom row. Page 1 starts at index 45, and a page past the end opens with empty code slots.
     * The page number is kept only in the holder id.
     */
    public static void openManager(JalvalioGiftCodePlugin plugin, CodeService codeService, Player player, int page) {
        Inventory inv = Bukkit.createInventory(new MenuHolder(MANAGER_ID + ":" + page), plugin.getConfig().getInt("menus.manager-size", 54),
                ColorUtil.color(plugin.getConfig().getString("menus.manager-title", "&8Gift Code Manager")));

        List<GiftCode> codes = new ArrayList<>(codeService.getAllCodesSorted());
        int itemsPerPage = 45;
        int start = page * itemsPerPage;

        for (int i = 0; i < itemsPerPage; i++) {
            int index = start + i;
            if (index >= codes.size()) break;
            GiftCode code = codes.get(index);
            // The title "Code: <code>" is how handleManagerClick recovers the code, so its wording
            // must stay in step with that parser.
            ItemStack item = buildButton(Material.PAPER,
                    "&eCode: &f" + code.getCode(),
                    List.of(
                            "&7Uses: &f" + code.getUsedCount() + "&7/&f" + code.getMaxRedemptions(),
                            "&7Rewards: &f" + code.getRewardItems().size(),
                            "&7Commands: &f" + code.getConsoleCommands().size(),
                            "&7Permission mode: &f" + code.getPermissionMode().name(),
                            "&aLeft click: &7View details",
                            "&eRight click: &7View logs",
                            "&bShift left: &7Edit in creator",
                            "&cShift right: &7Delete this code"
                    )
            );
            inv.setItem(i, item);
        }

        inv.setItem(45, buildButton(Material.ARROW, "&ePrevious page", List.of()));
        inv.setItem(49, buildButton(Material.ANVIL, "&aCreate new code", List.of()));
        inv.setItem(53, buildButton(Material.ARROW, "&eNext page", List.of()));
        // Only the bottom row gets filler panes, so unused code slots stay empty and clicks on
        // them stop at the null/AIR check in handleManagerClick.
        fillFrom(inv, 45);
        player.openInventory(inv);
    }

    /**
     * Redraws the whole creator from the draft. Slots 0-26 hold clones of the draft rewards, slots
     * 27-35 and 43, 44 and 49 are controls, and the remaining slots from 36 get filler. The clones
     * keep the draft's list from sharing stacks with the inventory the player edits.
     */
    private static void refreshCreator(JalvalioGiftCodePlugin plugin, CodeService codeService, Player player, Inventory inv) {
        CodeService.GiftCodeDraft draft = codeService.getDraft(player);
        inv.clear();
        // Only the first 27 rewards fit the grid. Because onClose rebuilds the list from slots
        // 0-26, the draft's reward list after each close is exactly what the grid held.
        for (int i = 0; i < Math.min(27, draft.rewardItems.size()); i++) {
            inv.setItem(i, draft.rewardItems.get(i).clone());
        }

        DateTimeFormatter formatter = TimeUtil.formatter(plugin.getConfig().getString("format.date-time", "dd/MM/yyyy HH:mm:ss"));
        String none = plugin.lang().get("none");
        // A null originalCode selects the create label, and any other value selects the edit
        // label.
        String mode = draft.originalCode == null ? plugin.lang().get("creator.mode-create") : plugin.lang().get("creator.mode-edit");
        String permissionList = draft.requiredPermissions.isEmpty() ? none : String.join(", ", draft.requiredPermissions);

        // A null or blank code shows "<empty>" instead of the raw value.
        inv.setItem(27, buildButton(Material.NAME_TAG, "&eCode: &f" + (draft.code == null || draft.code.isBlank() ? "<empty>" : draft.code),
                List.of("&7Mode: &f" + mode, "&7Click to edit code string")));
        inv.setItem(28, buildButton(Material.REPEATER, "&eMax redemptions: &f" + draft.maxRedemptions,
                List.of("&7Click to edit max total uses")));
        inv.setItem(29, buildButton(draft.perPlayerOnce ? Material.LIME_DYE : Material.GRAY_DYE,
                "&ePer-player once: &f" + draft.perPlayerOnce,
                List.of("&7Click to toggle one use per player")));
        inv.setItem(30, buildButton(draft.ipLimitEnabled ? Material.LIME_DYE : Material.GRAY_DYE,
                "&eIP limit enabled: &f" + draft.ipLimitEnabled,
                List.of("&7Click to toggle unique IP limit")));
        inv.setItem(31, buildButton(Material.COMPARATOR, "&eMax unique IPs: &f" + draft.maxUniqueIps,
                List.of("&7Click to edit max unique IP count")));
        inv.setItem(32, buildButton(Material.CLOCK, "&eStarts at: &f" + TimeUtil.formatOrNone(draft.startsAt, formatter, none),
                List.of("&7Click to edit release time")));
        inv.setItem(33, buildButton(Material.CLOCK, "&eExpires at: &f" + TimeUtil.formatOrNone(draft.expiresAt, formatter, none),
                List.of("&7Click to edit expiry time")));
        inv.setItem(34, buildButton(Material.TRIPWIRE_HOOK, "&ePermission mode: &f" + draft.permissionMode.name(),
                List.of("&aLeft click: &7Cycle mode", "&eRight click: &7Edit permission list")));
        inv.setItem(35, buildButton(Material.BOOK, "&ePermissions: &f" + (draft.requiredPermissions.isEmpty() ? none : draft.requiredPermissions.size()),
                List.of("&7" + permissionList, "&7Click to edit list: perm.a, perm.b", "&7Type none to clear")));
        inv.setItem(43, buildButton(Material.COMMAND_BLOCK, "&eConsole commands: &f" + draft.consoleCommands.size(),
                List.of("&aLeft click: &7Open command list", "&eRight click: &7Add command quickly", "&cShift right: &7Clear all commands")));
        inv.setItem(44, buildButton(Material.EMERALD, "&aSave code", List.of("&7Create or update code from current draft")));
        inv.setItem(49, buildButton(Material.BARRIER, "&cClear draft", List.of("&7Remove draft data and reward items")));
        fillCreatorControls(inv);
    }

    /**
     * Shows one saved code's settings in the fixed slots that handleDetailClick switches on. The
     * name travels in the id "detail:<code>", so each click fetches the current code again instead
     * of holding this object.
     */
    private static void openDetail(JalvalioGiftCodePlugin plugin, GiftCode code, Player player) {
        Inventory inv = Bukkit.createInventory(new MenuHolder(DETAIL_ID + ":" + code.getCode()), plugin.getConfig().getInt("menus.detail-size", 54),
                ColorUtil.color(plugin.getConfig().getString("menus.detail-title", "&8Code Info: %code%").replace("%code%", code.getCode())));
        DateTimeFormatter formatter = TimeUtil.formatter(plugin.getConfig().getString("format.date-time", "dd/MM/yyyy HH:mm:ss"));
        String none = plugin.lang().get("none");
        String permissions = code.getRequiredPermissions().isEmpty() ? none : String.join(", ", code.getRequiredPermissions());

        inv.setItem(10, buildButton(Material.NAME_TAG, "&eCode: &f" + code.getCode(), List.of("&7Click to rename code")));
        inv.setItem(11, buildButton(Material.REPEATER, "&eUses: &f" + code.getUsedCount() + "/" + code.getMaxRedemptions(),
                List.of("&7Click to edit max uses")));
        inv.setItem(12, buildButton(Material.PLAYER_HEAD, "&ePer-player once: &f" + code.isPerPlayerOnce(),
                List.of("&7Click to toggle")));
        // Shows the IP count only when the limit is enabled, and the word "disabled" otherwise.
        inv.setItem(13, buildButton(Material.COMPARATOR, "&eIP limit: &f" + (code.isIpLimitEnabled() ? code.getMaxUniqueIps() : "disabled"),
                List.of("&aLeft click: &7Toggle enabled", "&eRight click: &7Edit unique IP amount")));
        inv.setItem(14, buildButton(Material.TRIPWIRE_HOOK, "&ePermission mode: &f" + code.getPermissionMode().name(),
                List.of("&7Click to cycle mode")));
        inv.setItem(15, buildButton(Material.BOOK, "&ePermissions: &f" + (code.getRequiredPermissions().isEmpty() ? none : code.getRequiredPermissions().size()),
                List.of("&7" + permissions, "&7Click to edit permission list")));
        inv.setItem(16, buildButton(Material.CHEST, "&eRewards: &f" + code.getRewardItems().size(),
                List.of("&aLeft click: &7Preview reward items", "&eRight click: &7Load into creator to edit rewards")));
        inv.setItem(19, buildButton(Material.COMMAND_BLOCK, "&eCommands: &f" + code.getConsoleCommands().size(),
                List.of("&7Click to manage commands")));
        inv.setItem(20, buildButton(Material.WRITABLE_BOOK, "&eRedeem logs",
                List.of("&7Click to view logs of this code")));
        inv.setItem(21, buildButton(Material.CLOCK, "&eStarts at: &f" + TimeUtil.formatOrNone(code.getStartsAt(), formatter, none),
                List.of("&7Click to edit start time")));
        inv.setItem(22, buildButton(Material.CLOCK, "&eExpires at: &f" + TimeUtil.formatOrNone(code.getExpiresAt(), formatter, none),
                List.of("&7Click to edit expiry time")));
        inv.setItem(23, buildButton(Material.ANVIL, "&bOpen full editor", List.of("&7Load this code into creator GUI")));
        inv.setItem(24, buildButton(Material.BOOK, "&eCreated by: &f" + code.getCreatedBy(), List.of()));
        inv.setItem(45, buildButton(Material.ARROW, "&eBack", List.of()));
        inv.setItem(49, buildButton(Material.BARRIER, "&cDelete code", List.of("&7Shift click to delete")));
        fillEmpty(inv);
        player.openInventory(inv);
    }

    /**
     * Read-only preview of up to 45 reward clones; any further rewards are not shown.
     * handleRewardsClick cancels every click, so nothing can be taken out.
     */
    private static void openRewards(JalvalioGiftCodePlugin plugin, GiftCode code, Player player) {
        Inventory inv = Bukkit.createInventory(new MenuHolder(REWARDS_ID + ":" + code.getCode()), 54,
                ColorUtil.color(plugin.getConfig().getString("menus.reward-title", "&8Rewards: %code%").replace("%code%", code.getCode())));
        int slot = 0;
        for (ItemStack reward : code.getRewardItems()) {
            if (slot >= 45) break;
            inv.setItem(slot++, reward.clone());
        }
        inv.setItem(45, buildButton(Material.ARROW, "&eBack", List.of()));
        fillEmpty(inv);
        player.openInventory(inv);
    }

    /**
     * Lists the draft's commands. The page is kept only in the id "commands_draft:<page>", and
     * handlers fetch the draft again on each click.
     */
    private static void openDraftCommands(JalvalioGiftCodePlugin plugin, CodeService codeService, Player player, int page) {
        CodeService.GiftCodeDraft draft = codeService.getDraft(player);
        Inventory inv = Bukkit.createInventory(new MenuHolder(COMMANDS_DRAFT_ID + ":" + page), 54, ColorUtil.color("&8Draft Commands"));
        fillCommandPage(inv, draft.consoleCommands, page, true);
        player.openInventory(inv);
    }

    /**
     * The id "commands_code:<code>:<page>" holds both name and page, and handleCodeCommandsClick
     * parses it from both ends.
     */
    private static void openCodeCommands(JalvalioGiftCodePlugin plugin, GiftCode code, Player player, int page) {
        Inventory inv = Bukkit.createInventory(new MenuHolder(COMMANDS_CODE_ID + ":" + code.getCode() + ":" + page), 54,
                ColorUtil.color("&8Commands: " + code.getCode()));
        fillCommandPage(inv, code.getConsoleCommands(), page, false);
        player.openInventory(inv);
    }

    /**
     * Clears the inventory and fills a page of up to 45 commands, with the controls both command
     * handlers expect at slots 45, 49, 50 and 53. Entries are numbered from 1. On page 1, slot 3
     * holds index 48 and shows "#49", and the handlers map a click back with page*45+slot.
     */
    private static void fillCommandPage(Inventory inv, List<String> commands, int page, boolean draftMode) {
        inv.clear();
        int start = page * 45;
        for (int i = 0; i < 45; i++) {
            int index = start + i;
            if (index >= commands.size()) break;
            String command = commands.get(index);
            inv.setItem(i, buildButton(Material.COMMAND_BLOCK, "&e#" + (index + 1), List.of("&f" + command,
                    draftMode ? "&cShift right: &7Remove from draft" : "&cShift right: &7Remove from code")));
        }
        inv.setItem(45, buildButton(Material.ARROW, "&ePrevious page", List.of()));
        inv.setItem(49, buildButton(Material.EMERALD, "&aAdd command", List.of("&7Add another console command")));
        inv.setItem(50, buildButton(Material.BARRIER, "&cClear all commands", List.of("&7Remove every command from this list")));
        inv.setItem(53, buildButton(Material.ARROW, "&eNext page", List.of()));
        fillEmpty(inv);
    }

    /**
     * A null filter becomes "all" in both the title and the id, and handleLogsClick turns "all"
     * back into null. Shows 45 entries from findLogs per page, with the total count in slot 49.
     */
    private static void openLogs(JalvalioGiftCodePlugin plugin, CodeService codeService, Player player, String codeFilter, int page) {
        String titleCode = codeFilter == null ? "all" : codeFilter;
        Inventory inv = Bukkit.createInventory(new MenuHolder(LOGS_ID + ":" + titleCode + ":" + page), 54,
                ColorUtil.color("&8Logs: " + titleCode));
        List<RedeemLog> logs = codeService.findLogs(codeFilter);
        DateTimeFormatter formatter = TimeUtil.formatter(plugin.getConfig().getString("format.date-time", "dd/MM/yyyy HH:mm:ss"));
        int start = page * 45;
        for (int i = 0; i < 45; i++) {
            int index = start + i;
            if (index >= logs.size()) break;
            RedeemLog log = logs.get(index);
            inv.setItem(i, buildButton(Material.WRITABLE_BOOK, "&e" + log.playerName(), List.of(
                    "&7Code: &f" + log.code(),
                    "&7Time: &f" + log.time().format(formatter),
                    "&7IP: &f" + log.ip()
            )));
        }
        inv.setItem(45, buildButton(Material.ARROW, "&ePrevious page", List.of()));
        inv.setItem(49, buildButton(Material.BOOK, "&eTotal logs: &f" + logs.size(), List.of()));
        inv.setItem(53, buildButton(Material.ARROW, "&eNext page", List.of()));
        fillEmpty(inv);
        player.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Only clicks by players are handled, and the pattern binds the player for the handlers.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        InventoryHolder holder = event.getInventory().getHolder();
        // Inventories without a MenuHolder are left alone, and their clicks are not cancelled.
        if (!(holder instanceof MenuHolder menuHolder)) return;
        String id = menuHolder.id;

        // Routing is by prefix, so each handler also gets the full id and parses its own suffix.
        // The creator id has no suffix.
        if (id.startsWith(CREATOR_ID)) {
            handleCreatorClick(event, player);
            return;
        }
        if (id.startsWith(MANAGER_ID)) {
            handleManagerClick(event, player, id);
            return;
        }
        if (id.startsWith(DETAIL_ID)) {
            handleDetailClick(event, player, id);
            return;
        }
        if (id.startsWith(REWARDS_ID)) {
            handleRewardsClick(event, player, id);
            return;
        }
        if (id.startsWith(COMMANDS_DRAFT_ID)) {
            handleDraftCommandsClick(event, player, id);
            return;
        }
        if (id.startsWith(COMMANDS_CODE_ID)) {
            handleCodeCommandsClick(event, player, id);
            return;
        }
        if (id.startsWith(LOGS_ID)) {
            handleLogsClick(event, player, id);
        }
    }

    /**
     * Copies the reward grid back into the draft whenever a creator closes, whether the player
     * closes it or this class calls closeInventory.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof MenuHolder menuHolder) || !menuHolder.id.startsWith(CREATOR_ID)) return;
        if (!(event.getPlayer() instanceof Player player)) return;
        CodeService.GiftCodeDraft draft = codeService.getDraft(player);
        // The list is rebuilt rather than merged, so items taken out of the grid are dropped and
        // gaps close up. Items in slots 0 and 5 become a two-item list, drawn in slots 0 and 1
        // next time.
        draft.rewardItems.clear();
        for (int slot = 0; slot < 27; slot++) {
            ItemStack item = event.getInventory().getItem(slot);
            if (item == null || item.getType() == Material.AIR) continue;
            draft.rewardItems.add(item.clone());
        }
    }

    /**
     * Leaves slots 0-26 and the player's own inventory uncancelled, so items can move in and out
     * of the reward grid. Every other top slot is a control, and its click is cancelled before it
     * is handled. All slots from 27 up hold buttons or filler, so items shift-clicked in from
     * below can only land in the grid.
     */
    private void handleCreatorClick(InventoryClickEvent event, Player player) {
        int rawSlot = event.getRawSlot();
        if (rawSlot < 27) return;
        if (rawSlot >= event.getInventory().getSize()) return;
        event.setCancelled(true);
        CodeService.GiftCodeDraft draft = codeService.getDraft(player);
        // The zone and pattern go to TimeUtil.parseOrNull together with the text typed at slots 32
        // and 33, so typed times must follow the configured date-time pattern.
        ZoneId zone = TimeUtil.readZone(plugin.getConfig().getString("timezone", "Asia/Ho_Chi_Minh"));
        DateTimeFormatter formatter = TimeUtil.formatter(plugin.getConfig().getString("format.date-time", "dd/MM/yyyy HH:mm:ss"));

        switch (rawSlot) {
            // Every branch reopens the creator through openCreator. It closes the open creator
            // first, so onClose saves the current reward grid into the draft before it is redrawn
            // from that draft.
            case 27 -> ask(player, plugin.lang().get("enter-chat.code"), input -> draft.code = input.trim(), () -> openCreator(plugin, codeService, player));
            // parseIntOr keeps the current value on bad input, and Math.max raises anything below
            // 1 to 1. With a current value of 5, "abc" leaves 5, while "0" or "-3" gives 1.
            case 28 -> ask(player, plugin.lang().get("enter-chat.max-redemptions"), input -> draft.maxRedemptions = Math.max(1, parseIntOr(input, draft.maxRedemptions)), () -> openCreator(plugin, codeService, player));
            case 29 -> {
                draft.perPlayerOnce = !draft.perPlayerOnce;
                openCreator(plugin, codeService, player);
            }
            case 30 -> {
                draft.ipLimitEnabled = !draft.ipLimitEnabled;
                openCreator(plugin, codeService, player);
            }
            case 31 -> ask(player, plugin.lang().get("enter-chat.max-ips"), input -> draft.maxUniqueIps = Math.max(1, parseIntOr(input, draft.maxUniqueIps)), () -> openCreator(plugin, codeService, player));
            // ask passes "none" through unchanged, so what a typed none does to the time depends
            // on how TimeUtil.parseOrNull handles that text.
            case 32 -> ask(player, plugin.lang().get("enter-chat.start-time"), input -> draft.startsAt = TimeUtil.parseOrNull(input, zone, formatter), () -> openCreator(plugin, codeService, player));
            case 33 -> ask(player, plugin.lang().get("enter-chat.end-time"), input -> draft.expiresAt = TimeUtil.parseOrNull(input, zone, formatter), () -> openCreator(plugin, codeService, player));
            case 34 -> {
                // A right click edits the list, the same as slot 35. Any other click steps the
                // mode with next().
                if (event.isRightClick()) {
                    ask(player, plugin.lang().get("enter-chat.permissions"), input -> {
                        draft.requiredPermissions.clear();
                        // Typing none in any case clears the list. Any other text goes whole to
                        // normalizePermissions as a single entry.
                        if (!input.equalsIgnoreCase("none")) {
                            draft.requiredPermissions.addAll(CodeService.normalizePermissions(List.of(input)));
                        }
                    }, () -> openCreator(plugin, codeService, player));
                } else {
                    draft.permissionMode = draft.permissionMode.next();
                    openCreator(plugin, codeService, player);
                }
            }
            case 35 -> ask(player, plugin.lang().get("enter-chat.permissions"), input -> {
                draft.requiredPermissions.clear();
                if (!input.equalsIgnoreCase("none")) {
                    draft.requiredPermissions.addAll(CodeService.normalizePermissions(List.of(input)));
                }
            }, () -> openCreator(plugin, codeService, player));
            case 43 -> {
                // Shift-right has to be tested before plain right, because a shift-right click
                // also reports isRightClick.
                if (event.isShiftClick() && event.isRightClick()) {
                    draft.consoleCommands.clear();
                    openCreator(plugin, codeService, player);
                } else if (event.isRightClick()) {
                    // Calls chatInputService directly instead of ask, so cancel, none and a blank
                    // line all add nothing while the creator still reopens.
                    chatInputService.request(player, plugin.lang().get("enter-chat.console-command"), input -> {
                        if (!input.equalsIgnoreCase("cancel") && !input.equalsIgnoreCase("none") && !input.isBlank()) {
                            draft.consoleCommands.add(input.trim());
                        }
                        openCreator(plugin, codeService, player);
                    });
                } else {
                    openDraftCommands(plugin, codeService, player, 0);
                }
            }
            case 44 -> {
                // The name is read before the save, so the success message shows what the draft
                // held.
                String codeName = draft.code;
                // Closing saves the reward grid into the draft before it is read.
                player.closeInventory();
                CodeService.SaveResult result = codeService.createFromDraft(player);
                // Only CREATED and UPDATED move on to the manager. Any other result reports an
                // error and reopens the creator on the draft.
                if (result == CodeService.SaveResult.CREATED) {
                    player.sendMessage(plugin.lang().get("created").replace("%code%", codeName));
                    openManager(plugin, codeService, player, 0);
                } else if (result == CodeService.SaveResult.UPDATED) {
                    player.sendMessage(plugin.lang().get("updated").replace("%code%", codeName));
                    openManager(plugin, codeService, player, 0);
                } else if (result == CodeService.SaveResult.CODE_ALREADY_EXISTS) {
                    player.sendMessage(plugin.lang().get("errors.code-exists"));
                    openCreator(plugin, codeService, player);
                } else {
                    player.sendMessage(plugin.lang().get("errors.invalid-draft"));
                    openCreator(plugin, codeService, player);
                }
            }
            case 49 -> {
                // Closed before the draft goes, so onClose cannot refill a new draft from the grid.
                player.closeInventory();
                codeService.clearDraft(player);
                openCreator(plugin, codeService, player);
            }
        }
    }

    /**
     * Cancels every click. Slots 0-44 act on the code under the cursor, and the other slots page
     * through the list or open the creator. Clicks in the player's own inventory match no case and
     * do nothing.
     */
    private void handleManagerClick(InventoryClickEvent event, Player player, String id) {
        event.setCancelled(true);
        // The id is "manager:<page>", so the part after the first ':' is the page.
        int page = Integer.parseInt(id.split(":", 2)[1]);
        int rawSlot = event.getRawSlot();
        if (rawSlot >= 0 && rawSlot < 45) {
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() == Material.AIR || !clicked.hasItemMeta()) return;
            String display = Objects.requireNonNull(clicked.getItemMeta()).getDisplayName();
            // Recovers the name from the button title: "§eCode: §fSUMMER" strips to "Code: SUMMER"
            // and then to "SUMMER". If no code has that name any more, the click is ignored.
            String codeName = ChatColor.stripColor(display).replace("Code: ", "").trim();
            GiftCode code = codeService.getCode(codeName);
            if (code == null) return;
            // Shift tests come first, because shift clicks also report left or right.
            if (event.isShiftClick() && event.isRightClick()) {
                codeService.deleteCode(codeName);
                player.sendMessage(plugin.lang().get("deleted").replace("%code%", codeName));
                openManager(plugin, codeService, player, page);
            } else if (event.isShiftClick() && event.isLeftClick()) {
                codeService.loadDraftFromCode(player, code);
                openCreator(plugin, codeService, player);
            } else if (event.isRightClick()) {
                openLogs(plugin, codeService, player, code.getCode(), 0);
            } else {
                openDetail(plugin, code, player);
            }
            return;
        }

        switch (rawSlot) {
            // Previous stops at page 0, and next has no upper bound.
            case 45 -> openManager(plugin, codeService, player, Math.max(0, page - 1));
            case 49 -> openCreator(plugin, codeService, player);
            case 53 -> openManager(plugin, codeService, player, page + 1);
        }
    }

    /**
     * Reloads the code named in "detail:<name>" on each click and falls back to the manager if it
     * is gone. Most cases change the GiftCode object in place, persist it with saveDirect, then
     * reopen this view.
     */
    private void handleDetailClick(InventoryClickEvent event, Player player, String id) {
        event.setCancelled(true);
        // A split with limit 2 keeps any ':' inside the code name.
        String codeName = id.split(":", 2)[1];
        GiftCode code = codeService.getCode(codeName);
        if (code == null) {
            openManager(plugin, codeService, player, 0);
            return;
        }
        ZoneId zone = TimeUtil.readZone(plugin.getConfig().getString("timezone", "Asia/Ho_Chi_Minh"));
        DateTimeFormatter formatter = TimeUtil.formatter(plugin.getConfig().getString("format.date-time", "dd/MM/yyyy HH:mm:ss"));

        switch (event.getRawSlot()) {
            case 10 -> chatInputService.request(player, plugin.lang().get("enter-chat.code"), input -> {
                // Renaming does not go through ask, so cancel, none or a blank line change
                // nothing.
                if (input.equalsIgnoreCase("cancel") || input.equalsIgnoreCase("none") || input.isBlank()) {
                    openDetail(plugin, code, player);
                    return;
                }
                String oldCode = code.getCode();
                codeService.updateCodeString(code, input.trim());
                // After updateCodeString the code is looked up under the new name, then under the
                // old one. If neither is found, the object in hand is reused, so the view reopens
                // whatever the outcome.
                GiftCode refreshed = codeService.getCode(input.trim());
                if (refreshed == null) {
                    refreshed = codeService.getCode(oldCode);
                }
                openDetail(plugin, refreshed == null ? code : refreshed, player);
            });
            case 11 -> ask(player, plugin.lang().get("enter-chat.max-redemptions"), input -> {
                // Same rule as in the creator: a bad number keeps the old value, and values below
                // 1 become 1.
                code.setMaxRedemptions(Math.max(1, parseIntOr(input, code.getMaxRedemptions())));
                codeService.saveDirect(code);
            }, () -> openDetail(plugin, code, player));
            case 12 -> {
                code.setPerPlayerOnce(!code.isPerPlayerOnce());
                codeService.saveDirect(code);
                openDetail(plugin, code, player);
            }
            case 13 -> {
                // A left click toggles the limit and a right click edits the count. Toggling never
                // changes the stored count.
                if (event.isRightClick()) {
                    ask(player, plugin.lang().get("enter-chat.max-ips"), input -> {
                        code.setMaxUniqueIps(Math.max(1, parseIntOr(input, code.getMaxUniqueIps())));
                        codeService.saveDirect(code);
                    }, () -> openDetail(plugin, code, player));
                } else {
                    code.setIpLimitEnabled(!code.isIpLimitEnabled());
                    codeService.saveDirect(code);
                    openDetail(plugin, code, player);
                }
            }
            case 14 -> {
                code.setPermissionMode(code.getPermissionMode().next());
                codeService.saveDirect(code);
                openDetail(plugin, code, player);
            }
            case 15 -> ask(player, plugin.lang().get("enter-chat.permissions"), input -> {
                // The permission list from getRequiredPermissions is edited in place and then
                // saved. Typing none clears it.
                code.getRequiredPermissions().clear();
                if (!input.equalsIgnoreCase("none")) {
                    code.getRequiredPermissions().addAll(CodeService.normalizePermissions(List.of(input)));
                }
                codeService.saveDirect(code);
            }, () -> openDetail(plugin, code, player));
            case 16 -> {
                if (event.isRightClick()) {
                    // A right click copies the code into the player's draft and opens the creator,
                    // the same as slot 23.
                    codeService.loadDraftFromCode(player, code);
                    openCreator(plugin, codeService, player);
                } else {
                    openRewards(plugin, code, player);
                }
            }
            case 19 -> openCodeCommands(plugin, code, player, 0);
            case 20 -> openLogs(plugin, codeService, player, code.getCode(), 0);
            case 21 -> ask(player, plugin.lang().get("enter-chat.start-time"), input -> {
                code.setStartsAt(TimeUtil.parseOrNull(input, zone, formatter));
                codeService.saveDirect(code);
            }, () -> openDetail(plugin, code, player));
            case 22 -> ask(player, plugin.lang().get("enter-chat.end-time"), input -> {
                code.setExpiresAt(TimeUtil.parseOrNull(input, zone, formatter));
                codeService.saveDirect(code);
            }, () -> openDetail(plugin, code, player));
            case 23 -> {
                codeService.loadDraftFromCode(player, code);
                openCreator(plugin, codeService, player);
            }
            case 45 -> openManager(plugin, codeService, player, 0);
            case 49 -> {
                // Deleting needs a shift click; a plain click on slot 49 does nothing.
                if (event.isShiftClick()) {
                    codeService.deleteCode(code.getCode());
                    player.sendMessage(plugin.lang().get("deleted").replace("%code%", code.getCode()));
                    openManager(plugin, codeService, player, 0);
                }
            }
        }
    }

    /**
     * Only the back button acts. If the code was deleted meanwhile, it returns to the manager
     * instead of the detail view.
     */
    private void handleRewardsClick(InventoryClickEvent event, Player player, String id) {
        event.setCancelled(true);
        if (event.getRawSlot() == 45) {
            String code = id.split(":", 2)[1];
            GiftCode giftCode = codeService.getCode(code);
            if (giftCode != null) {
                openDetail(plugin, giftCode, player);
            } else {
                openManager(plugin, codeService, player, 0);
            }
        }
    }

    /**
     * A shift-right click on slots 0-44 removes the command at page*45+slot, but only if that
     * index exists. Other slots are controls. Any remaining click, including one in the player's
     * own inventory, returns to the creator.
     */
    private void handleDraftCommandsClick(InventoryClickEvent event, Player player, String id) {
        event.setCancelled(true);
        int page = Integer.parseInt(id.split(":", 2)[1]);
        CodeService.GiftCodeDraft draft = codeService.getDraft(player);
        int rawSlot = event.getRawSlot();
        if (rawSlot >= 0 && rawSlot < 45 && event.isShiftClick() && event.isRightClick()) {
            int index = page * 45 + rawSlot;
            if (index < draft.consoleCommands.size()) draft.consoleCommands.remove(index);
            openDraftCommands(plugin, codeService, player, page);
            return;
        }

        switch (rawSlot) {
            case 45 -> openDraftCommands(plugin, codeService, player, Math.max(0, page - 1));
            case 49 -> chatInputService.request(player, plugin.lang().get("enter-chat.console-command"), input -> {
                if (!input.equalsIgnoreCase("cancel") && !input.equalsIgnoreCase("none") && !input.isBlank()) {
                    codeService.getDraft(player).consoleCommands.add(input.trim());
                }
                openDraftCommands(plugin, codeService, player, page);
            });
            case 50 -> {
                draft.consoleCommands.clear();
                // Clearing jumps back to page 0.
                openDraftCommands(plugin, codeService, player, 0);
            }
            case 53 -> openDraftCommands(plugin, codeService, player, page + 1);
            default -> openCreator(plugin, codeService, player);
        }
    }

    /**
     * Works on the saved code named in the id and returns to the manager if that code no longer
     * exists. Its controls mirror those of the draft command menu.
     */
    private void handleCodeCommandsClick(InventoryClickEvent event, Player player, String id) {
        event.setCancelled(true);
        // The id is "commands_code:<name>:<page>". The page follows the last ':', so a ':' inside
        // the name stays part of the name.
        int pageAt = id.lastIndexOf(':');
        // For "commands_code:VIP:2" the name is "VIP" and the page is 2. For "commands_code:a:b:0"
        // the name is "a:b".
        String codeName = id.substring(id.indexOf(':') + 1, pageAt);
        int page = Integer.parseInt(id.substring(pageAt + 1));
        GiftCode code = codeService.getCode(codeName);
        if (code == null) {
            openManager(plugin, codeService, player, 0);
            return;
        }

        int rawSlot = event.getRawSlot();
        // Removal goes through CodeService, and the code is fetched again so the page shows the
        // stored list. If the code has vanished, no menu reopens.
        if (rawSlot >= 0 && rawSlot < 45 && event.isShiftClick() && event.isRightClick()) {
            codeService.removeConsoleCommand(code, page * 45 + rawSlot);
            GiftCode refreshed = codeService.getCode(codeName);
            if (refreshed != null) openCodeCommands(plugin, refreshed, player, page);
            return;
        }

        switch (rawSlot) {
            case 45 -> openCodeCommands(plugin, code, player, Math.max(0, page - 1));
            case 49 -> chatInputService.request(player, plugin.lang().get("enter-chat.console-command"), input -> {
                if (!input.equalsIgnoreCase("cancel") && !input.equalsIgnoreCase("none") && !input.isBlank()) {
                    codeService.addConsoleCommand(code, input.trim());
                }
                GiftCode refreshed = codeService.getCode(codeName);
                if (refreshed != null) openCodeCommands(plugin, refreshed, player, page);
            });
            case 50 -> {
                codeService.clearConsoleCommands(code);
                GiftCode refreshed = codeService.getCode(codeName);
                if (refreshed != null) openCodeCommands(plugin, refreshed, player, 0);
            }
            case 53 -> openCodeCommands(plugin, code, player, page + 1);
            // Any other slot, including list entries clicked without shift-right, goes back to the
            // detail view.
            default -> openDetail(plugin, code, player);
        }
    }

    /**
     * Only the two paging slots page through the logs. Any other click returns to the filtered
     * code's detail view, or to the manager when there is no filter or the code is gone.
     */
    private void handleLogsClick(InventoryClickEvent event, Player player, String id) {
        event.setCancelled(true);
        // The id is "logs:<filter>:<page>", read like the command menu's id.
        int pageAt = id.lastIndexOf(':');
        String filter = id.substring(id.indexOf(':') + 1, pageAt);
        String codeFilter = filter.equalsIgnoreCase("all") ? null : filter;
        int page = Integer.parseInt(id.substring(pageAt + 1));
        switch (event.getRawSlot()) {
            case 45 -> openLogs(plugin, codeService, player, codeFilter, Math.max(0, page - 1));
            case 53 -> openLogs(plugin, codeService, player, codeFilter, page + 1);
            default -> {
                if (codeFilter != null) {
                    GiftCode code = codeService.getCode(codeFilter);
                    if (code != null) openDetail(plugin, code, player);
                    else openManager(plugin, codeService, player, 0);
                } else {
                    openManager(plugin, codeService, player, 0);
                }
            }
        }
    }

    /**
     * Shared prompt flow. Typing cancel in any case skips apply. Typing none in any case reaches
     * apply as lowercase "none", and any other text reaches apply untrimmed. reopen runs at the
     * end of every branch, so a menu is shown once the answer arrives.
     */
    private void ask(Player player, String prompt, Consumer<String> apply, Runnable reopen) {
        chatInputService.request(player, prompt, input -> {
            if (input.equalsIgnoreCase("cancel")) {
                reopen.run();
                return;
            }
            if (input.equalsIgnoreCase("none")) {
                apply.accept("none");
                reopen.run();
                return;
            }
            apply.accept(input);
            reopen.run();
        });
    }

    /**
     * Trims before parsing, so " 12 " gives 12. Any failure, such as "12a" or a value beyond int
     * range, returns the fallback.
     */
    private static int parseIntOr(String input, int fallback) {
        try {
            return Integer.parseInt(input.trim());
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * Starts at 36 so slots 0-26 stay empty for rewards. Panes placed there would become draft
     * rewards when onClose reads the grid.
     */
    private static void fillCreatorControls(Inventory inv) {
        fillFrom(inv, 36);
    }

    /**
     * Puts a blank-named pane only in slots that are still null, so buttons set before this call
     * are kept.
     */
    private static void fillFrom(Inventory inv, int start) {
        for (int i = start; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) inv.setItem(i, buildButton(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
        }
    }

    /**
     * Same as fillFrom starting at 0, for menus whose empty slots are all decoration.
     */
    private static void fillEmpty(Inventory inv) {
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) inv.setItem(i, buildButton(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
        }
    }

    /**
     * Colors the name and lore through ColorUtil and adds every ItemFlag to hide the item's extra
     * tooltip lines. An empty lore list leaves the lore unset. If the material yields no meta, the
     * plain item is returned.
     */
    private static ItemStack buildButton(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtil.color(name));
            if (!lore.isEmpty()) {
                meta.setLore(lore.stream().map(ColorUtil::color).toList());
            }
            meta.addItemFlags(ItemFlag.values());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Marks an inventory as one of these menus and carries its id. getInventory returns null
     * instead of the inventory.
     */
    private record MenuHolder(String id) implements InventoryHolder {
        public Inventory getInventory() { return null; }
    }
}
