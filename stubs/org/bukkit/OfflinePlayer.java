// Stand-in for the Paper server API (not Paper itself): only what the plug-in calls.
package org.bukkit;

import java.util.UUID;

/** A player the server knows by UUID; the name is null when it was never seen. */
public class OfflinePlayer {
    private final UUID uuid;
    private final String name;
    private final boolean playedBefore;

    public OfflinePlayer(UUID uuid, String name, boolean playedBefore) {
        this.uuid = uuid;
        this.name = name;
        this.playedBefore = playedBefore;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public boolean hasPlayedBefore() {
        return playedBefore;
    }
}
