/*
 * Keeps players' miner group membership in memory and mirrors it into a YAML file in the plugin's
 * data folder. The constructor creates an empty set for every assignable group and calls reload,
 * which loads the file, moves entries from legacy group keys, reads each group's list and, when
 * the stored form needed upgrading, rewrites and saves the whole file. Each mutating method
 * updates the sets and the name map first, then calls writeAll and save, so a successful change
 * reaches disk at once. Lookups such as groupOf and members read only memory.
 */
package mcast.worldbehaviorminehere.store;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mcast.worldbehaviorminehere.MinerGroup;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MinerStore {
    private final JavaPlugin plugin;
    private final File file;
    /**
     * Only assignable groups have a set; get on any other group returns null, which is why callers
     * check assignable first.
     */
    private final Map<MinerGroup, Set<UUID>> groups = new EnumMap<>(MinerGroup.class);
    /**
     * Last known name per UUID, written beside each UUID in the file; blank names are never
     * stored.
     */
    private final Map<UUID, String> playerNames = new HashMap<>();
    /**
     * The loaded document is kept between calls so writeAll replaces only the group lists and
     * every other key in the file survives a save.
     */
    private YamlConfiguration yaml;

    public MinerStore(JavaPlugin plugin, String fileName) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), fileName);
        for (MinerGroup group : MinerGroup.values()) if (group.assignable()) groups.put(group, new HashSet<>());
        reload();
    }

    public void reload() {
        // The sets themselves stay in the map; only their contents are cleared.
        groups.values().forEach(Set::clear);
        playerNames.clear();
        // A missing or unreadable file loads as an empty configuration rather than failing.
        yaml = YamlConfiguration.loadConfiguration(file);
        boolean migrated = migrateLegacyGroups(yaml);
        ConfigurationSection root = yaml.getConfigurationSection("groups");
        // With no groups section nothing is read and nothing is written.
        if (root == null) return;
        boolean metadataUpdated = false;
        for (MinerGroup group : MinerGroup.values()) {
            // readMembers runs for every group because it sits left of the ||, and reports whether
            // any entry of that group needs rewriting.
            if (group.assignable()) metadataUpdated = readMembers("groups." + group.key(), groups.get(group)) || metadataUpdated;
        }
        // The file is rewritten only when migration ran or some entry was in an older form, so a
        // file already in the uuid/name form is not saved on load.
        if (migrated || metadataUpdated) {
            writeAll();
            save();
            plugin.getLogger().info("Updated miners.yml to the MINE HERE 1.2.0 group format.");
        }
    }

    // The highest-ranked group wins if a player is listed in several.
    public MinerGroup groupOf(UUID uuid) {
        // The three groups checked here must be assignable, since only those have a set; a player
        // in none of them gets DEFAULT.
        if (groups.get(MinerGroup.HEPHAISTOS).contains(uuid)) return MinerGroup.HEPHAISTOS;
        if (groups.get(MinerGroup.MASTER_MINER).contains(uuid)) return MinerGroup.MASTER_MINER;
        if (groups.get(MinerGroup.MINER).contains(uuid)) return MinerGroup.MINER;
        return MinerGroup.DEFAULT;
    }

    public boolean canManage(UUID uuid) {
        // Only this group's members count; operator status is checked by the caller.
        return groups.get(MinerGroup.HEPHAISTOS).contains(uuid);
    }

    public boolean setGroup(UUID uuid, MinerGroup group, String playerName) {
        // Clearing every set first keeps a player in at most one group through this method, and a
        // non-assignable target just clears the player's entries. Moving a player from MINER to
        // MASTER_MINER yields true from both the removal and the add, then one save.
        boolean changed = removeFromAll(uuid);
        if (group.assignable()) changed = groups.get(group).add(uuid) || changed;
        // The name is remembered even when membership is unchanged, so setting a player again
        // under a new name still updates the file.
        boolean nameChanged = rememberName(uuid, playerName);
        if (changed || nameChanged) { writeAll(); save(); }
        return changed || nameChanged;
    }

    public boolean remove(UUID uuid) {
        boolean changed = removeFromAll(uuid);
        // The name is dropped only when the player was actually in a group.
        if (changed) { playerNames.remove(uuid); writeAll(); save(); }
        return changed;
    }

    public List<UUID> members(MinerGroup group) {
        // Non-assignable groups have no set, so an empty list is returned instead.
        if (!group.assignable()) return List.of();
        return sorted(groups.get(group));
    }

    public String nameOf(UUID uuid) {
        return playerNames.getOrDefault(uuid, "");
    }

    public void updateName(UUID uuid, String playerName) {
        // Names are tracked only for players in some group; for anyone else nothing is stored or
        // saved.
        boolean registered = groups.values().stream().anyMatch(entry -> entry.contains(uuid));
        if (registered && rememberName(uuid, playerName)) {
            writeAll();
            save();
        }
    }

    private boolean removeFromAll(UUID uuid) {
        boolean changed = false;
        // set.remove sits left of the || so it runs on every set, clearing a UUID listed in
        // several groups from all of them.
        for (Set<UUID> set : groups.values()) changed = set.remove(uuid) || changed;
        return changed;
    }

    // Moves entries stored under the old group keys into the current ones.
    static boolean migrateLegacyGroups(YamlConfiguration config) {
        boolean changed = migrateLegacyGroup(config, "hornik", MinerGroup.MINER.key());
        // The second migration sits left of the || so it runs even when the first one already
        // changed something.
        return migrateLegacyGroup(config, "mistr-hornik", MinerGroup.MASTER_MINER.key()) || changed;
    }

    private static boolean migrateLegacyGroup(YamlConfiguration config, String legacyKey, String newKey) {
        String legacyPath = "groups." + legacyKey;
        if (!config.contains(legacyPath)) return false;
        List<Object> merged = new ArrayList<>();
        // Entries already under the new key come first, then the legacy ones; duplicates are kept
        // here and collapse once read into a set.
        List<?> current = config.getList("groups." + newKey);
        if (current != null) merged.addAll(current);
        List<?> legacy = config.getList(legacyPath);
        if (legacy != null) merged.addAll(legacy);
        config.set("groups." + newKey, merged);
        // Setting the path to null deletes the legacy key, so the migration runs only once.
        config.set(legacyPath, null);
        // True whenever the legacy key existed, even with an empty list, which forces a rewrite.
        return true;
    }

    // Returns true when the stored entries should be rewritten in the uuid/name map form.
    private boolean readMembers(String path, Set<UUID> target) {
        // getList gives null when the path is absent or not a list, and the group then stays
        // empty.
        List<?> raw = yaml.getList(path);
        if (raw == null) return false;
        boolean normalize = false;
        for (Object entry : raw) {
            Object uuidValue = entry;
            String name = "";
            // An entry is either a map with uuid and name or a bare value; a bare value or a map
            // without a name key marks the list for rewriting.
            if (entry instanceof Map<?, ?> map) {
                uuidValue = map.get("uuid");
                Object nameValue = map.get("name");
                name = nameValue == null ? "" : String.valueOf(nameValue).trim();
                normalize = !map.containsKey("name") || normalize;
            } else {
                normalize = true;
            }
            try {
                // A missing or malformed uuid is caught, logged and skipped, and it vanishes from
                // the file if a rewrite follows.
                UUID uuid = UUID.fromString(String.valueOf(uuidValue).trim().toLowerCase(Locale.ROOT));
                target.add(uuid);
                if (name.isBlank()) {
                    // A blank stored name is filled from the server's cached name, and only a name
                    // actually found triggers a rewrite.
                    name = cachedPlayerName(uuid);
                    normalize = !name.isBlank() || normalize;
                }
                rememberName(uuid, name);
            } catch (IllegalArgumentException | NullPointerException ignored) {
                plugin.getLogger().warning("Invalid UUID in " + file.getName() + " / " + path + ": " + uuidValue);
            }
        }
        return normalize;
    }

    private void writeAll() {
        for (MinerGroup group : MinerGroup.values()) {
            if (!group.assignable()) continue;
            // Members are written in sorted order, each as an ordered map with uuid before name; a
            // player without a known name gets an empty name.
            List<Map<String, Object>> entries = sorted(groups.get(group)).stream().map(this::memberEntry).toList();
            yaml.set("groups." + group.key(), entries);
        }
    }

    private Map<String, Object> memberEntry(UUID uuid) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("uuid", uuid.toString());
        entry.put("name", nameOf(uuid));
        return entry;
    }

    private boolean rememberName(UUID uuid, String name) {
        // A null or blank name never replaces a stored one, so an unknown name cannot erase a
        // known one.
        String normalized = name == null ? "" : name.trim();
        if (normalized.isBlank()) return false;
        // True only for a new or different name, which lets callers skip saving otherwise.
        if (!normalized.equals(playerNames.get(uuid))) {
            playerNames.put(uuid, normalized);
            return true;
        }
        return false;
    }

    private String cachedPlayerName(UUID uuid) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        String name = player.getName();
        return name == null ? "" : name.trim();
    }

    private List<UUID> sorted(Set<UUID> values) {
        List<UUID> list = new ArrayList<>(values);
        // Sorting by the text form rather than UUID.compareTo, which orders by signed bit values,
        // makes the file and listing order follow the printed UUIDs.
        list.sort(Comparator.comparing(UUID::toString));
        return list;
    }

    private void save() {
        // A failed save is only logged; memory keeps the change, and the next successful save
        // writes it.
        try { yaml.save(file); } catch (IOException exception) {
            plugin.getLogger().warning("Could not save " + file.getName() + ": " + exception.getMessage());
        }
    }
}
