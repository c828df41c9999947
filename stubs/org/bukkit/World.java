// Stand-in for the Paper server API (not Paper itself): only what the plug-in calls.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

/** Drops, sounds and particles are shown on the stand-in server's output, one line each. */
public final class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        Bukkit.getServer().show("drop " + item + " at " + location);
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        Bukkit.getServer().show("sound " + sound + " volume " + volume + " pitch " + pitch + " at " + location);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        // Null data passes here even for DUST, which Paper rejects.
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data) {
        Bukkit.getServer().show("particle " + particle + " x" + count + " at " + location + (data == null ? "" : " " + data));
    }
}
