// Stand-in for the Bukkit/Paper server API: the item kinds the plug-in's menus use, and a few to give as rewards.
package org.bukkit;

public enum Material {
    AIR, ANVIL, ARROW, BARRIER, BLACK_STAINED_GLASS_PANE, BOOK, BREAD, CHEST, CLOCK, COMMAND_BLOCK, COMPARATOR,
    DIAMOND, EMERALD, GOLDEN_APPLE, GRAY_DYE, IRON_INGOT, LIME_DYE, NAME_TAG, PAPER, PLAYER_HEAD, REPEATER,
    TRIPWIRE_HOOK, WRITABLE_BOOK
}
