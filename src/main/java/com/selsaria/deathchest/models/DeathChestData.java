package com.selsaria.deathchest.models;

import java.util.UUID;

import org.bukkit.Location;

/** One death chest, as DeathChestManager hands it out; the manager knows it by identity. */
public record DeathChestData(UUID owner, String ownerName, Location location, long expiresAt) {
}
