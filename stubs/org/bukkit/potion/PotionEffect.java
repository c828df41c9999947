// Stand-in for the Paper server API (not Paper itself): only what the plug-in calls.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
        boolean icon) {
}
