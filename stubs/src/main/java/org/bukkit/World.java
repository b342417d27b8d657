// Stand-in for the Bukkit/Paper server API: the one world, which keeps the items dropped in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;
    private final List<ItemStack> droppedItems = new ArrayList<>();

    public World(Server server) {
        this.server = server;
    }

    /**
     * Unlike Bukkit, this returns no dropped Item and adds no random offset.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        droppedItems.add(item.clone());
        server.print("dropped " + item + " at " + location.x() + " " + location.y() + " " + location.z());
    }

    public List<ItemStack> getDroppedItems() {
        return droppedItems;
    }
}
