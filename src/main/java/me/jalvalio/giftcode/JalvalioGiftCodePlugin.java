/*
 * Sets the plug-in up on enable: it loads config and messages, opens storage, builds the code
 * service on it, and registers both listeners and the /giftcode executor. The menu and chat
 * listeners share one chat-input service, so a prompt opened from a menu is answered by a chat
 * line. On disable every code and log is written back through storage.
 */
package me.jalvalio.giftcode;

import me.jalvalio.giftcode.command.GiftCodeCommand;
import me.jalvalio.giftcode.gui.GiftCodeGuiListener;
import me.jalvalio.giftcode.listener.ChatInputListener;
import me.jalvalio.giftcode.service.ChatInputService;
import me.jalvalio.giftcode.service.CodeService;
import me.jalvalio.giftcode.service.LangService;
import me.jalvalio.giftcode.storage.CodeStorage;

import org.bukkit.plugin.java.JavaPlugin;

public final class JalvalioGiftCodePlugin extends JavaPlugin {
    private LangService langService;
    private CodeStorage storage;
    private CodeService codeService;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        langService = new LangService(this);
        storage = new CodeStorage(this);
        // Takes the storage object, so storage has to be created first.
        codeService = new CodeService(this, storage);
        ChatInputService chatInputService = new ChatInputService(this);
        getServer().getPluginManager().registerEvents(new GiftCodeGuiListener(this, codeService, chatInputService), this);
        getServer().getPluginManager().registerEvents(new ChatInputListener(this, chatInputService), this);
        getCommand("giftcode").setExecutor(new GiftCodeCommand(this, codeService, storage));
    }

    @Override
    public void onDisable() {
        // Null when onEnable stopped before the service was made; saving is then skipped rather
        // than run on nothing.
        if (codeService != null) {
            storage.saveAll(codeService.getCodes(), codeService.getLogs());
        }
    }

    public LangService lang() {
        return langService;
    }
}
