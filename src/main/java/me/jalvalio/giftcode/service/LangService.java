package me.jalvalio.giftcode.service;

import java.io.File;

import me.jalvalio.giftcode.JalvalioGiftCodePlugin;
import me.jalvalio.giftcode.util.ColorUtil;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Messages from lang.yml in the data folder, which is written from the bundled copy when absent.
 */
public final class LangService {
    private final JalvalioGiftCodePlugin plugin;
    private YamlConfiguration messages;

    public LangService(JalvalioGiftCodePlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // With replace false, an existing lang.yml is left as edited; a deleted one is written
        // again on reload.
        plugin.saveResource("lang.yml", false);
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "lang.yml"));
    }

    /**
     * The message ready to send, with %prefix% filled in; a key missing from lang.yml gives the key
     * itself.
     */
    public String get(String path) {
        // The prefix goes in before colouring, so '&' codes inside the prefix are coloured too.
        return format(messages.getString(path, path).replace("%prefix%", messages.getString("prefix", "")));
    }

    public String format(String text) {
        return ColorUtil.color(text);
    }
}
