package me.jalvalio.giftcode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plug-in in the stand-in server with an operator, Admin, and drives it as players do.
 */
abstract class PluginTestBase {
    /**
     * One stack of two diamonds in Bukkit's serialized form; the '==' key names the type to
     * rebuild.
     */
    static final String REWARD = "reward-items: [{'==': ItemStack, type: DIAMOND, amount: 2}]";

    @TempDir
    File pluginsFolder;
    Server server;
    JalvalioGiftCodePlugin plugin;
    Player admin;

    @BeforeEach
    void startServer() throws Exception {
        server = new Server(pluginsFolder);
        plugin = (JalvalioGiftCodePlugin) server.start();
        admin = join("Admin", "127.0.0.1");
        // As an operator, Admin holds jalvaliogiftcode.admin.
        admin.setOp(true);
    }

    Player join(String name, String ip) {
        return server.join(name, ip);
    }

    void command(Player player, String line) {
        server.dispatchCommand(player, line);
    }

    void click(Player player, int slot) {
        click(player, slot, ClickType.LEFT);
    }

    void click(Player player, int slot, ClickType type) {
        server.click(player, slot, type, null);
    }

    /** Clicks a prompt's button, then answers it in chat. */
    void answer(Player player, int slot, ClickType type, String text) {
        // The click opens the prompt, and the chat line is then taken as its answer.
        click(player, slot, type);
        server.chat(player, text);
    }

    void answer(Player player, int slot, String text) {
        answer(player, slot, ClickType.LEFT, text);
    }

    /** The creator path: a draft named, given three diamonds, then saved. */
    void createCode(String name) {
        command(admin, "giftcode create");
        answer(admin, 27, name);
        // Clicks slot 0 holding three diamonds, which puts them in as the reward.
        server.click(admin, 0, ClickType.LEFT, new ItemStack(Material.DIAMOND, 3));
        click(admin, 44);
    }

    /** Replaces codes.yml with these entries and reloads, as an admin editing the file would. */
    void writeCodes(String yaml) throws IOException {
        // indent(2) nests every entry under codes: and ends the text with a newline.
        Files.writeString(dataFile("codes.yml").toPath(), "codes:\n" + yaml.indent(2));
        // The reload makes the plugin read the rewritten file.
        server.dispatchCommand(server.getConsoleSender(), "giftcode reload");
    }

    File dataFile(String name) {
        return new File(plugin.getDataFolder(), name);
    }

    ConfigurationSection savedCode(String name) {
        // Null when the file has no such code.
        return YamlConfiguration.loadConfiguration(dataFile("codes.yml")).getConfigurationSection("codes." + name);
    }

    String message(String key) {
        return plugin.lang().get(key);
    }

    String lastMessage(Player player) {
        return player.getMessages().getLast();
    }

    String title(Player player) {
        return ChatColor.stripColor(player.getOpenInventory().getTitle());
    }

    /** The name of the item in a slot of the open menu, without colours; null for an empty slot. */
    String name(Player player, int slot) {
        ItemStack item = player.getOpenInventory().getItem(slot);
        return item == null ? null : ChatColor.stripColor(item.getItemMeta().getDisplayName());
    }
}
