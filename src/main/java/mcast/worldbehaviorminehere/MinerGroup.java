package mcast.worldbehaviorminehere;

import java.util.Locale;

/**
 * The miner groups in rank order. The key names the group under "groups." in config.yml and
 * miners.yml; DEFAULT is every player without an entry, so it cannot be assigned.
 */
public enum MinerGroup {
    DEFAULT("Default", false),
    MINER("Miner", true),
    MASTER_MINER("Master Miner", true),
    HEPHAISTOS("Hephaistos", true);

    private final String displayName;
    private final boolean assignable;

    MinerGroup(String displayName, boolean assignable) {
        this.displayName = displayName;
        this.assignable = assignable;
    }

    public String key() {
        // MASTER_MINER gives master-miner, the form config.yml and miners.yml use.
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    public String displayName() {
        return displayName;
    }

    public boolean assignable() {
        return assignable;
    }

    /**
     * Matches a key or a constant name, ignoring case, with '_' and '-' alike; null when none does.
     */
    public static MinerGroup fromInput(String input) {
        for (MinerGroup group : values()) {
            // A null input throws here. DEFAULT matches "default" too, so callers check
            // assignable().
            if (group.key().equalsIgnoreCase(input.replace('_', '-'))) {
                return group;
            }
        }
        return null;
    }
}
