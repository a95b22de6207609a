// Stands in for Bukkit's Player: its UUID follows from its name; only operators have permissions.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends Entity implements CommandSender {
    private final String name;
    private final List<String> messages = new ArrayList<>();
    private boolean op;

    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), location);
        this.name = name;
    }

    public String getName() { return name; }
    public void teleport(Location to) { location = to.clone(); }

    // Printed for the console, and kept for tests.
    @Override public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + message);
    }

    public List<String> getMessages() { return messages; }
    @Override public boolean hasPermission(String permission) { return op; }
    public void setOp(boolean op) { this.op = op; }
}
