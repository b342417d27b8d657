package me.jalvalio.giftcode.util;

import org.bukkit.ChatColor;

public final class ColorUtil {
    private ColorUtil() {
    }

    /**
     * Turns '&' colour codes into the server's own, e.g. "&aDone" into green "Done".
     */
    public static String color(String text) {
        // Only '&' followed by a valid colour or format character is changed; any other '&' stays.
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
