package com.selsaria.deathchest.models;

import java.util.UUID;

import org.bukkit.Location;

/**
 * One death chest as DeathChestManager hands it out. The manager finds its own record by this
 * object's identity, so a new one is never built for the same chest.
 */
public record DeathChestData(UUID owner, String ownerName, Location location, long expiresAt) {
}
