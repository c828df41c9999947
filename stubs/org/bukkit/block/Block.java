// Stand-in for the Paper server API (not Paper itself): only what the plug-in calls.
package org.bukkit.block;

import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A block at the world's spawn (0, 64, 0). The game's loot tables are not rebuilt: it drops what
 * it was made with, or one of its own material when nothing was given.
 */
public final class Block {
    private final World world;
    private final Material type;
    private final List<ItemStack> drops;

    public Block(World world, Material type, List<ItemStack> drops) {
        this.world = world;
        this.type = type;
        this.drops = drops.isEmpty() ? List.of(new ItemStack(type, 1)) : drops;
    }

    public Material getType() {
        return type;
    }

    public BlockState getState() {
        return type == Material.CHEST || type == Material.BARREL ? new Container() { } : new BlockState() { };
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, 0, 64, 0);
    }

    /**
     * Tool and player are ignored, so silk touch changes nothing here, unlike Paper.
     */
    public Collection<ItemStack> getDrops(ItemStack tool, Player player) {
        return drops.stream().map(ItemStack::clone).toList();
    }
}
