// Stand-in for the Paper server API (not Paper itself): only what the plug-in calls.
package org.bukkit;

public enum Particle {
    DUST, END_ROD;

    public record DustOptions(Color color, float size) {
    }
}
