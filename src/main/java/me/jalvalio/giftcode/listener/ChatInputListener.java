package me.jalvalio.giftcode.listener;

import me.jalvalio.giftcode.JalvalioGiftCodePlugin;
import me.jalvalio.giftcode.service.ChatInputService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * A chat line from a player with a pending prompt is the answer: it is kept out of chat and handed
 * to the prompt on the main thread. Any other chat passes untouched.
 */
public final class ChatInputListener implements Listener {
    private final JalvalioGiftCodePlugin plugin;
    private final ChatInputService chatInputService;

    public ChatInputListener(JalvalioGiftCodePlugin plugin, ChatInputService chatInputService) {
        this.plugin = plugin;
        this.chatInputService = chatInputService;
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Runs off the main thread, as this chat event is asynchronous.
        if (!chatInputService.hasPending(player)) {
            return;
        }
        // Cancelled so the answer never shows in public chat.
        event.setCancelled(true);
        String message = event.getMessage();
        // The answer is handed over on the main thread, where server calls are allowed.
        Bukkit.getScheduler().runTask(plugin, () -> chatInputService.accept(player, message));
    }
}
