/*
 * Handles the group subcommand that lets operators, members of the managing group and non-player
 * senders assign, remove and list players in the miner groups kept by MinerStore, and offers tab
 * completion for it. onCommand checks the argument shape and the sender's rights. It resolves a
 * player argument to a UUID and name through resolvePlayer and a group argument through
 * MinerGroup.fromInput, then hands them to the store, which saves any change itself. Listing reads
 * the store's sorted members and stored names. Only groups marked assignable appear in usage text,
 * completions and full listings.
 */
package mcast.worldbehaviorminehere.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mcast.worldbehaviorminehere.MinerGroup;
import mcast.worldbehaviorminehere.store.MinerStore;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class MineHereCommand implements CommandExecutor, TabCompleter {
    /**
     * Shared store holding membership and names; setGroup and remove write their changes to disk
     * themselves.
     */
    private final MinerStore miners;

    public MineHereCommand(MinerStore miners) {
        this.miners = miners;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path returns true, so Bukkit never prints the command's registered usage;
        // malformed input gets sendUsage instead. The shape check runs before the rights check, so
        // a sender without rights still sees usage for wrong arguments.
        if (args.length < 2 || !args[0].equalsIgnoreCase("group")) {
            sendUsage(sender, label);
            return true;
        }
        if (!canManage(sender)) {
            sender.sendMessage("You cannot manage MINE HERE occupations.");
            return true;
        }
        // Lowercased with the root locale so matching does not depend on the server's default
        // locale.
        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "set" -> {
                if (args.length < 4) { sendUsage(sender, label); return true; }
                ResolvedPlayer player = resolvePlayer(args[2]);
                // Both arguments are resolved before either is checked, so an unknown player is
                // reported ahead of an unknown group.
                MinerGroup group = MinerGroup.fromInput(args[3]);
                if (player == null) { sender.sendMessage("Unknown player/UUID: " + args[2]); return true; }
                if (group == null) { sender.sendMessage("Unknown MINE HERE group: " + args[3]); return true; }
                // setGroup removes the player from every group before adding, so setting a
                // player's current group again still reports a change; the reply prints the UUID,
                // not the name.
                boolean changed = miners.setGroup(player.uuid(), group, player.name());
                sender.sendMessage((changed ? "MINE HERE group set: " : "No change for: ") + player.uuid() + " -> " + group.displayName());
            }
            case "remove" -> {
                if (args.length < 3) { sendUsage(sender, label); return true; }
                ResolvedPlayer player = resolvePlayer(args[2]);
                if (player == null) { sender.sendMessage("Unknown player/UUID: " + args[2]); return true; }
                // On success the store also forgets the stored name.
                boolean changed = miners.remove(player.uuid());
                sender.sendMessage((changed ? "MINE HERE group removed: " : "No group entry for: ") + player.uuid());
            }
            case "list" -> {
                // With no third argument selected stays null and every assignable group is listed;
                // any words after the third are ignored.
                MinerGroup selected = args.length >= 3 ? MinerGroup.fromInput(args[2]) : null;
                if (args.length >= 3 && selected == null) {
                    sender.sendMessage("Unknown MINE HERE group: " + args[2]);
                    return true;
                }
                listGroups(sender, selected);
            }
            default -> sendUsage(sender, label);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // args holds the words typed so far, the last one possibly empty, and each branch suggests
        // values for that last position; for example "group s" gives two args and suggests set.
        if (!canManage(sender)) return Collections.emptyList();
        if (args.length == 1) return prefix(List.of("group"), args[0]);
        if (args.length == 2 && args[0].equalsIgnoreCase("group")) return prefix(List.of("set", "remove", "list"), args[1]);
        if (args.length == 3 && args[0].equalsIgnoreCase("group")) {
            if (args[1].equalsIgnoreCase("list")) return prefix(groupNames(), args[2]);
            if (args[1].equalsIgnoreCase("set") || args[1].equalsIgnoreCase("remove")) {
                List<String> names = new ArrayList<>();
                // Only online players are suggested, although UUIDs and names of players who
                // joined before are also accepted.
                Bukkit.getOnlinePlayers().forEach(player -> names.add(player.getName()));
                return prefix(names, args[2]);
            }
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("group") && args[1].equalsIgnoreCase("set")) return prefix(groupNames(), args[3]);
        return Collections.emptyList();
    }

    // Console and other non-player senders may always manage groups.
    private boolean canManage(CommandSender sender) {
        // Operators pass without a store lookup; other players must be in the group the store
        // treats as managers.
        if (sender instanceof Player player) return player.isOp() || miners.canManage(player.getUniqueId());
        return true;
    }

    private void listGroups(CommandSender sender, MinerGroup selected) {
        if (selected != null) { sendGroup(sender, selected); return; }
        // Non-assignable groups are skipped since the store keeps no members for them.
        for (MinerGroup group : MinerGroup.values()) if (group.assignable()) sendGroup(sender, group);
    }

    private void sendGroup(CommandSender sender, MinerGroup group) {
        List<UUID> members = miners.members(group);
        // An empty group prints none on the header line; otherwise the header ends after the colon
        // and each member follows on its own line as "- <name> (<uuid>)".
        sender.sendMessage("MINE HERE " + group.displayName() + ": " + (members.isEmpty() ? "none" : ""));
        for (UUID uuid : members) {
            String name = miners.nameOf(uuid);
            sender.sendMessage("- " + (name.isBlank() ? "unknown" : name) + " (" + uuid + ")");
        }
    }

    // Accepts a UUID, an online player's exact name, or the name of a player who has joined before.
    private ResolvedPlayer resolvePlayer(String input) {
        try {
            // UUID input always resolves, even for a player the server has never seen; the name is
            // then the server's cached one or empty, and the store ignores an empty name.
            UUID uuid = UUID.fromString(input);
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            return new ResolvedPlayer(uuid, offline.getName() == null ? "" : offline.getName());
        } catch (IllegalArgumentException ignored) {
            // Non-UUID input is tried as an exact online name first, then as an offline name; a
            // name whose player never joined yields null, which the caller reports as unknown.
            Player online = Bukkit.getPlayerExact(input);
            if (online != null) return new ResolvedPlayer(online.getUniqueId(), online.getName());
            OfflinePlayer offline = Bukkit.getOfflinePlayer(input);
            return offline.hasPlayedBefore() ? new ResolvedPlayer(offline.getUniqueId(), offline.getName() == null ? input : offline.getName()) : null;
        }
    }
    private void sendUsage(CommandSender sender, String label) {
        String groups = String.join("|", groupNames());
        sender.sendMessage("Usage: /" + label + " group set <uuid|online-player> <" + groups + ">");
        sender.sendMessage("Usage: /" + label + " group remove <uuid|online-player>");
        sender.sendMessage("Usage: /" + label + " group list [" + groups + "]");
    }
    private List<String> groupNames() {
        // Keys of assignable groups in enum declaration order, shared by the usage text and the
        // completions.
        return List.of(MinerGroup.values()).stream().filter(MinerGroup::assignable).map(MinerGroup::key).toList();
    }
    private List<String> prefix(List<String> values, String input) {
        // Case-insensitive prefix match; an empty input, as right after a space, keeps every
        // value.
        String lower = input.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }

    /**
     * name is empty when a UUID was given and the server knows no name for it.
     */
    private record ResolvedPlayer(UUID uuid, String name) {}
}
