// Stands in for Bukkit's ArmorStand: nothing here draws, so the looks a hologram sets are not kept.
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends Entity {
    public ArmorStand(Location location) { super(location); }

    public void setVisible(boolean visible) { }
    public void setGravity(boolean gravity) { }
    public void setMarker(boolean marker) { }
    public void setSmall(boolean small) { }
    public void setInvulnerable(boolean invulnerable) { }
    public void setCustomNameVisible(boolean visible) { }
    public void setPersistent(boolean persistent) { }
}
