// Stand-in for the Paper server API (not Paper itself): only what the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.Material;

public final class PlayerInventory {
    private ItemStack itemInMainHand = new ItemStack(Material.AIR, 1);

    public ItemStack getItemInMainHand() {
        return itemInMainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        // Null stays null here; Bukkit empties the hand.
        itemInMainHand = item;
    }
}
