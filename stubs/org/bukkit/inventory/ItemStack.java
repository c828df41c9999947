// Stand-in for the Paper server API (not Paper itself): only what the plug-in calls.
package org.bukkit.inventory;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

public final class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private Set<Enchantment> enchantments = EnumSet.noneOf(Enchantment.class);

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return enchantments.contains(enchantment);
    }

    /** Levels are not kept: the plug-in only asks whether an enchantment is there. */
    public void addEnchantment(Enchantment enchantment, int level) {
        // Paper throws IllegalArgumentException for a level out of range or an enchantment the
        // item cannot take, while this stub accepts any.
        enchantments.add(enchantment);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.enchantments = EnumSet.copyOf(enchantments);
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public String toString() {
        return type + " x" + amount + (enchantments.isEmpty() ? "" : " " + enchantments);
    }
}
