// Stands in for Bukkit's Bukkit: static access to the current server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Entity;

public final class Bukkit {
    private Bukkit() { }

    public static Server getServer() { return Server.current; }

    public static World getWorld(String name) { return Server.current.getWorld(name); }

    public static Entity getEntity(UUID id) { return Server.current.getEntity(id); }
}
