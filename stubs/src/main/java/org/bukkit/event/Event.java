// Stand-in for the Bukkit/Paper server API: what the server tells the listeners.
package org.bukkit.event;

public abstract class Event {
}
