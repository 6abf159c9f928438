// Stand-in for Paper 1.20.1's API, written for QualaviaAntiCheat; not Paper's code.
package org.bukkit;

/** Block types of the flat stand-in world: its ground and air, liquids, and the ones that the plug-in names. */
public enum Material {
    AIR(false), STONE(true), WATER(false), LAVA(false),
    LADDER(false), VINE(false), SCAFFOLDING(false),
    TWISTING_VINES(false), TWISTING_VINES_PLANT(false), WEEPING_VINES(false), WEEPING_VINES_PLANT(false),
    DIAMOND_ORE(true), DEEPSLATE_DIAMOND_ORE(true), ANCIENT_DEBRIS(true),
    EMERALD_ORE(true), DEEPSLATE_EMERALD_ORE(true), GOLD_ORE(true), DEEPSLATE_GOLD_ORE(true),
    REDSTONE_ORE(true), DEEPSLATE_REDSTONE_ORE(true), LAPIS_ORE(true), DEEPSLATE_LAPIS_ORE(true);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** Looks a name up as "diamond_ore", "DIAMOND ORE" or "minecraft:diamond_ore"; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(java.util.Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
