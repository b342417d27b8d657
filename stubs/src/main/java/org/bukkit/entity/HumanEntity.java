// Stand-in for the Bukkit/Paper server API: someone with an inventory, who can have one menu open.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity implements InventoryHolder {
    protected final Server server;
    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private Inventory openInventory;

    public HumanEntity(Server server, String name) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getOpenInventory() {
        // Gives null when no menu is open, unlike Bukkit, whose open view is then the player's own
        // inventory.
        return openInventory;
    }

    /**
     * The menu open before is closed first, with its close event.
     */
    public void openInventory(Inventory menu) {
        closeInventory();
        openInventory = menu;
        server.printInventory(name + " opened menu: " + ChatColor.stripColor(menu.getTitle()), menu);
    }

    public void closeInventory() {
        Inventory closing = openInventory;
        if (closing != null) {
            openInventory = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(this, closing));
        }
    }
}
