/*
 * Holds at most one pending chat-prompt callback per player UUID. request stores the callback,
 * closes the player's inventory and sends the formatted prompt. accept removes the callback and
 * runs it once with the typed message, and hasPending reports whether one is waiting.
 */
package me.jalvalio.giftcode.service;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import me.jalvalio.giftcode.JalvalioGiftCodePlugin;

import org.bukkit.entity.Player;

public final class ChatInputService {
    private final JalvalioGiftCodePlugin plugin;
    private final Map<UUID, PendingInput> pendingInputs = new HashMap<>();

    public ChatInputService(JalvalioGiftCodePlugin plugin) {
        this.plugin = plugin;
    }

    public void request(Player player, String prompt, Consumer<String> callback) {
        // A new request replaces any earlier pending callback for the same player, so only the
        // latest prompt gets the answer.
        pendingInputs.put(player.getUniqueId(), new PendingInput(callback));
        player.closeInventory();
        player.sendMessage(plugin.lang().format(prompt));
    }

    public boolean hasPending(Player player) {
        return pendingInputs.containsKey(player.getUniqueId());
    }

    public void accept(Player player, String message) {
        // Removing before calling means the callback fires at most once, and a message with
        // nothing pending is ignored.
        PendingInput input = pendingInputs.remove(player.getUniqueId());
        if (input != null) {
            input.callback().accept(message);
        }
    }

    private record PendingInput(Consumer<String> callback) {}
}
