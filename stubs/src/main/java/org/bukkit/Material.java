// Stands in for Bukkit's Material: the blocks and items the plugin, its tests and the console use.
package org.bukkit;

public enum Material {
    AIR, CHEST(true, false), STONE(true, false), DIRT(true, false), WATER(false, true), LAVA(false, true),
    SHORT_GRASS, DIAMOND, IRON_INGOT, GOLD_INGOT, BREAD;

    private final boolean solid;
    private final boolean liquid;

    Material() { this(false, false); }

    Material(boolean solid, boolean liquid) {
        this.solid = solid;
        this.liquid = liquid;
    }

    public boolean isSolid() { return solid; }

    public boolean isLiquid() { return liquid; }
}
