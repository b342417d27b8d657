// Stand-in for the Bukkit/Paper server API: a player on the server, with an address, permissions and the messages sent to them.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player extends HumanEntity implements CommandSender {
    private final InetSocketAddress address;
    private final Set<String> permissions = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private boolean op;

    public Player(Server server, String name, String ip) {
        super(server, name);
        this.address = new InetSocketAddress(ip, 25565);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print(getName() + " <- " + ChatColor.stripColor(message));
    }

    public List<String> getMessages() {
        return messages;
    }

    /**
     * An operator holds every permission; anyone else only those given.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission);
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public World getWorld() {
        return server.getWorld();
    }

    public Location getLocation() {
        // This is always 0, 64, 0 here, where Bukkit gives the player's actual position.
        return new Location(getWorld(), 0, 64, 0);
    }
}
