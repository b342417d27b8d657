// Stand-in for the Bukkit/Paper server API: a player's 36 slots, where added items stack up to 64.
package org.bukkit.inventory;

import java.util.HashMap;

public class PlayerInventory extends Inventory {
    /**
     * Every item stacks to 64 here; the real limit depends on the item, often 16 or 1.
     */
    private static final int MAX_STACK = 64;

    public PlayerInventory(InventoryHolder holder) {
        super(holder, 36, "Inventory");
    }

    /**
     * Fills stacks of the same item first, then empty slots; returns what did not fit, by the
     * index of the argument it came from.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < getSize() && left > 0; slot++) {
                    ItemStack here = getItem(slot);
                    if (pass == 0 ? here == null || !here.isSimilar(items[i]) : here != null) continue;
                    if (here == null) {
                        here = items[i].clone();
                        here.setAmount(0);
                        setItem(slot, here);
                    }
                    int moved = Math.min(left, MAX_STACK - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    left -= moved;
                }
            }
            if (left > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
