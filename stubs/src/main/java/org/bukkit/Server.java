// Stand-in for the Bukkit/Paper server API: a server in miniature that loads the plug-in named by plugin.yml
// on the class path and takes its players' commands, chat and menu clicks.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final World world = new World(this);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<String> dispatchedCommands = new ArrayList<>();
    private Consumer<String> output = line -> {};
    private JavaPlugin plugin;

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    /**
     * Loads the plug-in from plugin.yml (main class, name, commands and their aliases) and enables
     * it, with plugins/<name>/ as its data folder.
     */
    public JavaPlugin start() throws IOException, ReflectiveOperationException {
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        ConfigurationSection declared = description.getConfigurationSection("commands");
        for (String name : declared == null ? List.<String>of() : declared.getKeys(false)) {
            PluginCommand command = new PluginCommand(name, declared.getStringList(name + ".aliases"));
            commands.put(name, command);
            command.getAliases().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
        }
        // Only the one plug-in named by plugin.yml on the class path is created, unlike Bukkit,
        // which loads each jar in the plugins folder.
        plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, description.getString("name")));
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        plugin.onDisable();
    }

    public Player join(String name, String ip) {
        Player player = new Player(this, name, ip);
        players.put(name, player);
        return player;
    }

    public Player getPlayer(String name) {
        return players.get(name);
    }

    /**
     * A plug-in's command goes to its executor; any other line is recorded and printed, since no
     * game commands exist here.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        boolean handled = command != null && command.getExecutor() != null;
        if (handled) {
            // No permission from plugin.yml is tested and the executor's result is dropped, unlike
            // Bukkit, which tests the command's permission first and sends the usage text when the
            // executor returns false.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            dispatchedCommands.add(commandLine);
            // An unknown command is only recorded and printed, unlike Bukkit, which sends the
            // sender an unknown-command message.
            print(sender.getName() + " ran: " + commandLine);
        }
        scheduler.runPendingTasks();
        return handled;
    }

    public AsyncPlayerChatEvent chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) print("<" + player.getName() + "> " + message);
        scheduler.runPendingTasks();
        return event;
    }

    /**
     * Clicks a slot of the player's open menu with an item on the cursor, or none. Unless the
     * click is cancelled, the cursor item goes into the slot and what was there into the player's
     * inventory.
     */
    public InventoryClickEvent click(Player player, int rawSlot, ClickType type, ItemStack cursor) {
        Inventory menu = player.getOpenInventory();
        if (menu == null) throw new IllegalStateException(player.getName() + " has no menu open");
        InventoryClickEvent event = new InventoryClickEvent(player, menu, rawSlot, type);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && rawSlot >= 0 && rawSlot < menu.getSize()) {
            ItemStack taken = menu.getItem(rawSlot);
            menu.setItem(rawSlot, cursor);
            if (taken != null) player.getInventory().addItem(taken);
        }
        scheduler.runPendingTasks();
        return event;
    }

    public void setOutput(Consumer<String> output) {
        this.output = output;
    }

    public void print(String line) {
        output.accept(line);
    }

    /**
     * Prints the heading, then every slot that is not a filler pane.
     */
    public void printInventory(String heading, Inventory inventory) {
        print(heading);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() != Material.BLACK_STAINED_GLASS_PANE) print("  " + slot + ": " + item);
        }
    }

    public List<String> getDispatchedCommands() {
        return dispatchedCommands;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public World getWorld() {
        return world;
    }
}
