/*
 * Handles /giftcode by its first word: redeem is open to any sender who gives a code, while
 * create, manage, info and reload need the admin permission. Usage and permission checks run first
 * and answer with a message, and only then does the word pick its action. Info and reload also
 * work from the console; the other words need a player. Every path returns true, so the server
 * never adds its own usage line.
 */
package me.jalvalio.giftcode.command;

import java.util.List;
import java.util.Locale;

import me.jalvalio.giftcode.JalvalioGiftCodePlugin;
import me.jalvalio.giftcode.gui.GiftCodeGuiListener;
import me.jalvalio.giftcode.model.GiftCode;
import me.jalvalio.giftcode.service.CodeService;
import me.jalvalio.giftcode.storage.CodeStorage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /giftcode: redeem for everyone; create, manage, info and reload for admins.
 */
public final class GiftCodeCommand implements CommandExecutor {
    private static final String ADMIN_PERMISSION = "jalvaliogiftcode.admin";
    private static final List<String> ADMIN_WORDS = List.of("create", "manage", "info", "reload");

    private final JalvalioGiftCodePlugin plugin;
    private final CodeService codeService;
    private final CodeStorage storage;

    public GiftCodeCommand(JalvalioGiftCodePlugin plugin, CodeService codeService, CodeStorage storage) {
        this.plugin = plugin;
        this.codeService = codeService;
        this.storage = storage;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments give an empty word, which matches nothing and so falls to usage;
        // lower-casing lets "Redeem" or "INFO" work too.
        String word = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        boolean needsCode = word.equals("redeem") || word.equals("info");
        // Unknown words, and redeem or info without a code, get the usage message; e.g. a bare
        // "giftcode" and "gc fly" both stop here.
        if (!(word.equals("redeem") || ADMIN_WORDS.contains(word)) || (needsCode && args.length < 2)) {
            sender.sendMessage(plugin.lang().get("usage"));
            return true;
        }
        // Redeem is the only word that skips this check, so "gc manage" from a plain player gets
        // no-permission and opens no menu.
        if (!word.equals("redeem") && !sender.hasPermission(ADMIN_PERMISSION)) {
            sender.sendMessage(plugin.lang().get("errors.no-permission"));
            return true;
        }
        switch (word) {
            case "info" -> {
                GiftCode code = codeService.getCode(args[1]);
                if (code == null) {
                    sender.sendMessage(plugin.lang().get("errors.unknown-code").replace("%code%", args[1]));
                } else {
                    codeService.sendCodeInfo(sender, code);
                }
            }
            case "reload" -> {
                // The config is reread before the storage handles and the codes, which is what
                // lets a codes file renamed in config.yml be read by this same reload.
                plugin.reloadConfig();
                plugin.lang().reload();
                storage.reloadFileHandles();
                codeService.reload();
                sender.sendMessage(plugin.lang().get("reloaded"));
            }
            default -> {
                // Create, manage and redeem need a Player; the console gets players-only, e.g. for
                // "giftcode redeem A".
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(plugin.lang().get("errors.players-only"));
                } else if (word.equals("redeem")) {
                    // The message key is the result's name, e.g. NOT_STARTED reads redeem.not-started.
                    CodeService.RedeemResult result = codeService.redeem(player, args[1]);
                    String key = "redeem." + result.name().toLowerCase(Locale.ROOT).replace('_', '-');
                    // %code% is filled from the typed argument, so "gc redeem a" reports "a" even
                    // when the stored name is "A".
                    player.sendMessage(plugin.lang().get(key).replace("%code%", args[1]));
                } else if (word.equals("create")) {
                    GiftCodeGuiListener.openCreator(plugin, codeService, player);
                } else {
                    // Only manage is left by now; it opens the manager on page 0.
                    GiftCodeGuiListener.openManager(plugin, codeService, player, 0);
                }
            }
        }
        return true;
    }
}
