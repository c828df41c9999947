/*
 * Per-group mining settings: Haste toggle and level, drop-roll chances, and the pool of extra
 * materials.
 */
package mcast.worldbehaviorminehere;

import java.util.Set;

import org.bukkit.Material;

public record MinerProfile(
        MinerGroup group,
        boolean hasteEnabled,
        int hasteLevel,
        double bonusDropChance,
        double silkTouchBonusChance,
        double buildingDropChance,
        double extraMaterialChance,
        Set<Material> extraMaterials) {
}
