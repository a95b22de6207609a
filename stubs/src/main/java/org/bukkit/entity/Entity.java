// Stands in for Bukkit's Entity: something with an id and a place; valid while the server holds it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class Entity {
    private final UUID id;
    protected Location location;
    private String customName;

    public Entity(Location location) { this(UUID.randomUUID(), location); }

    protected Entity(UUID id, Location location) {
        this.id = id;
        this.location = location;
    }

    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location.clone(); }
    public boolean isValid() { return Bukkit.getEntity(id) == this; }
    public void remove() { Bukkit.getServer().getEntities().remove(this); }
    public void setCustomName(String name) { customName = name; }
    public String getCustomName() { return customName; }
}
