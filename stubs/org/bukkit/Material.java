// Stand-in for the Paper server API (not Paper itself): only what the plug-in calls.
package org.bukkit;

import java.util.Locale;

/** Just the materials that config.yml, the code and the tests name. */
public enum Material {
    AIR, STONE, COBBLESTONE, COBBLED_DEEPSLATE, ANDESITE, DIORITE, GRANITE, TUFF, IRON_ORE, CHEST, BARREL,
    COAL, RAW_IRON, RAW_COPPER, RAW_GOLD, DIAMOND, EMERALD, LAPIS_LAZULI, REDSTONE, QUARTZ,
    IRON_NUGGET, GOLD_NUGGET, IRON_INGOT, GOLD_INGOT, AMETHYST_SHARD, DIAMOND_PICKAXE;

    /** Takes a name in any case, with or without "minecraft:"; null when unknown. */
    public static Material matchMaterial(String name) {
        // Spaces stay as they are here, whereas Bukkit turns them into underscores.
        String key = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "");
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
