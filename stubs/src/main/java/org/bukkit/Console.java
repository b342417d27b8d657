// Stand-in for the Bukkit/Paper server API: a console that plays the server for a person at a
// terminal, one line of input at a time, until "stop" or the end of input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"));
        server.setOutput(System.out::println);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                handle(server, line.trim());
            } catch (RuntimeException ex) {
                System.out.println("not understood: " + line + " (" + ex + ")");
            }
        }
        server.stop();
    }

    private static void handle(Server server, String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] words = line.split("\\s+");
        if (words[0].endsWith(":")) {
            Player player = player(server, words[0].substring(0, words[0].length() - 1));
            String text = line.substring(words[0].length()).trim();
            if (text.startsWith("/")) server.dispatchCommand(player, text.substring(1));
            else server.chat(player, text);
            return;
        }
        switch (words[0]) {
            case "join" -> server.join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
            case "op" -> player(server, words[1]).setOp(true);
            case "perm" -> player(server, words[1]).addPermission(words[2]);
            case "click" -> server.click(player(server, words[1]), Integer.parseInt(words[2]),
                    ClickType.valueOf(words.length > 3 ? words[3].toUpperCase(Locale.ROOT) : "LEFT"), null);
            case "put" -> server.click(player(server, words[1]), Integer.parseInt(words[2]), ClickType.LEFT,
                    new ItemStack(Material.valueOf(words[3].toUpperCase(Locale.ROOT)), words.length > 4 ? Integer.parseInt(words[4]) : 1));
            case "close" -> player(server, words[1]).closeInventory();
            case "inv" -> server.printInventory(words[1] + "'s inventory:", player(server, words[1]).getInventory());
            case "console" -> server.dispatchCommand(server.getConsoleSender(), line.substring("console".length()).trim());
            default -> throw new IllegalArgumentException(line);
        }
    }

    private static Player player(Server server, String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }
}
