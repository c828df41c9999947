// Stand-in for the Paper server API (not Paper itself): only what the plug-in calls.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server: it loads the plug-in named in plugin.yml, keeps the players that ever
 * joined in usercache.yml, and shows everything that reaches a player, the console or the world
 * as one line on standard output, kept in {@link #output} too. Its main reads console lines.
 */
public final class Server {
    public final List<String> output = new ArrayList<>();
    public final CommandSender console = this::show;
    private final File folder;
    private final Map<UUID, OfflinePlayer> known = new LinkedHashMap<>();
    private final Set<Player> online = new LinkedHashSet<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World("world");
    private JavaPlugin plugin;

    public Server(File folder) {
        this.folder = folder;
        // Each new Server replaces the static one silently, which lets tests start again.
        // Bukkit.setServer throws once a server is already set.
        Bukkit.server = this;
        try {
            Map<String, String> names = userCache().isFile() ? new Yaml().load(Files.readString(userCache().toPath())) : Map.of();
            names.forEach((uuid, name) -> known.put(UUID.fromString(uuid), new OfflinePlayer(UUID.fromString(uuid), name, true)));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static void main(String[] args) {
        Server server = new Server(new File("run"));
        server.load();
        Scanner input = new Scanner(System.in);
        while (input.hasNextLine()) {
            String line = input.nextLine();
            if (line.isBlank()) {
                continue;
            }
            if (line.trim().equals("stop")) {
                break;
            }
            try {
                server.run(line);
            } catch (RuntimeException exception) {
                server.show("Error: " + exception.getMessage());
            }
        }
        server.stop();
    }

    /** Loads the plug-in from plugin.yml as Paper does, into plugins/<name>/, and enables it. */
    public void load() {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            Map<String, Object> description = new Yaml().load(in);
            String name = (String) description.get("name");
            plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
            Map<?, ?> commands = (Map<?, ?>) description.getOrDefault("commands", Map.of());
            plugin.init(this, name, new File(folder, "plugins/" + name), commands.keySet().stream().map(String::valueOf).toList());
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not load the plug-in", exception);
        }
        plugin.onEnable();
    }

    /**
     * Only onDisable is called. Paper's plugin manager also cancels a plug-in's scheduled tasks
     * when disabling it, so here the plug-in must cancel its own.
     */
    public void stop() {
        plugin.onDisable();
    }

    /** Runs one console line; README.md lists them. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        String[] rest = line.stripLeading().split(" ", 3);
        switch (words[0]) {
            case "join" -> join(offlineUuid(words[1]), words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> online.remove(player(words[1]));
            case "as" -> dispatch(player(words[1]), rest[2]);
            case "tab" -> show(tabComplete(words[1].equals("console") ? console : player(words[1]), rest[2]).toString());
            case "gamemode" -> player(words[1]).setGameMode(GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
            case "hold" -> {
                ItemStack item = new ItemStack(material(words[2]), 1);
                if (words.length > 3) {
                    item.addEnchantment(Enchantment.valueOf(words[3].toUpperCase(Locale.ROOT)), 1);
                }
                player(words[1]).getInventory().setItemInMainHand(item);
            }
            case "break" -> {
                List<ItemStack> drops = new ArrayList<>();
                for (String drop : Arrays.copyOfRange(words, 3, words.length)) {
                    String[] parts = drop.split("x(?=\\d+$)");
                    drops.add(new ItemStack(material(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 1));
                }
                breakBlock(player(words[1]), new Block(world, material(words[2]), drops));
            }
            case "tick" -> scheduler.tick(Long.parseLong(words[1]));
            default -> dispatch(console, line.trim());
        }
    }

    /** The player comes online, is remembered in usercache.yml, and PlayerJoinEvent fires. */
    public void join(UUID uuid, String name, boolean op) {
        Player player = new Player(uuid, name, op);
        known.put(uuid, player);
        online.removeIf(other -> other.getUniqueId().equals(uuid));
        online.add(player);
        Map<String, String> names = new LinkedHashMap<>();
        known.values().forEach(each -> names.put(each.getUniqueId().toString(), each.getName()));
        try {
            // Names are kept as a plain uuid-to-name map in usercache.yml, rewritten on every
            // join; the game's own cache is usercache.json and holds more than this.
            Files.writeString(userCache().toPath(), new Yaml().dumpAsMap(names));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        show(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void breakBlock(Player player, Block block) {
        show(player.getName() + " breaks " + block.getType());
        pluginManager.callEvent(new BlockBreakEvent(block, player));
    }

    /** Runs a command line through the PluginCommand of its first word. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** The suggestions for the last word of a command line; a trailing space starts an empty word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = plugin.getCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void show(String line) {
        output.add(line);
        System.out.println(line);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        // Returns a copy taken now, whereas Bukkit returns a view of the online players.
        return List.copyOf(online);
    }

    public Player getPlayerExact(String name) {
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return known.getOrDefault(uuid, new OfflinePlayer(uuid, null, false));
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        return known.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst()
                .orElseGet(() -> new OfflinePlayer(offlineUuid(name), name, false));
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private Player player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No online player " + name);
        }
        return player;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material " + name);
        }
        return material;
    }

    private File userCache() {
        return new File(folder, "usercache.yml");
    }
}
