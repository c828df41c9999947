package mcast.worldbehaviorminehere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of shared/JOBS.md through the stand-in server, then the rules the jobs rest on. */
class MineHereJobsTest {
    /**
     * Chances of 1.0 or 0.0 fix most outcomes: default players get the natural bonus and a
     * building drop, miners only the silk-touch bonus, and the two top groups only extra
     * materials. NOT_A_MATERIAL is there to draw the unknown-material warning.
     */
    private static final String CONFIG = """
            enabled: true
            bonus-drop-multiplier: 2
            blocked-materials: [STONE]
            bonus-drop-materials: [RAW_IRON, 'minecraft:diamond', NOT_A_MATERIAL]
            building-drop-materials: [COBBLESTONE, TUFF]
            bonus-feedback: {sound: block.amethyst_block.chime}
            groups:
              default: {haste-enabled: false, bonus-drop-chance: 1.0, silk-touch-bonus-chance: 0.0, building-drop-chance: 1.0, extra-material-chance: 1.0}
              miner: {haste-level: 1, bonus-drop-chance: 0.0, silk-touch-bonus-chance: 1.0, building-drop-chance: 0.0}
              master-miner: {haste-level: 2, bonus-drop-chance: 0.0, building-drop-chance: 0.0, extra-material-chance: 1.0, extra-materials: [GOLD_NUGGET]}
              hephaistos: {haste-level: 3, bonus-drop-chance: 0.0, building-drop-chance: 0.0, extra-material-chance: 1.0, extra-materials: [IRON_INGOT]}
            """;
    /**
     * The start of a haste line up to the amplifier, which is one below the configured
     * haste-level, so master-miner's level 2 shows amplifier 1.
     */
    private static final String HASTE = "effect] PotionEffect[type=HASTE, duration=500, amplifier=";
    /**
     * Dora's UUID as "join Dora" gives it, so assertions can name her without looking her up.
     */
    private static final UUID DORA = Server.offlineUuid("Dora");

    @TempDir
    File folder;
    private Server server;

    /**
     * Paths in the plug-in's data folder, laid out as Server.load names it; an empty name gives
     * the folder itself.
     */
    private File data(String name) {
        return new File(folder, "plugins/Mcast-WorldBehaviorMINEhere/" + name);
    }

    /**
     * A null config leaves config.yml absent so the plug-in writes its own; otherwise the folder
     * must exist before writing. Files from earlier starts carry over.
     */
    private void start(String config) throws IOException {
        if (config != null) {
            data("").mkdirs();
            Files.writeString(data("config.yml").toPath(), config);
        }
        server = new Server(folder);
        server.load();
    }

    /** Runs the lines and returns what they showed, with the locations cut off. */
    private List<String> run(String... lines) {
        // output keeps everything since the server was made, so it is cleared to return only what
        // these lines show.
        server.output.clear();
        for (String line : lines) {
            server.run(line);
        }
        // Drops, sounds and particles end with " at world(x, y, z)"; cutting it lets assertions
        // ignore the block location.
        return server.output.stream().map(line -> line.replaceFirst(" at world\\(.*", "")).toList();
    }

    private List<String> drops(String... lines) {
        return run(lines).stream().filter(line -> line.startsWith("drop ")).toList();
    }

    private String miners() throws IOException {
        return Files.readString(data("miners.yml").toPath());
    }

    @Test
    void enableWritesFilesAndStartsListenerAndHasteOnlyWhenEnabled() throws IOException {
        // With no config, enabling must write both configs and both READMEs and log that it is
        // enabled.
        start(null);
        for (String file : List.of("config.yml", "miners.yml", "README_Mcast-WorldBehaviorMINEhere.txt",
                "README_Mcast-WorldBehaviorMINEhere_cs.txt")) {
            assertTrue(data(file).isFile(), file);
        }
        assertTrue(server.output.contains("[Mcast-WorldBehaviorMINEhere] INFO: Mcast-WorldBehaviorMINEhere is enabled."));

        // The same lines run twice. When enabled, Dora gets the doubled RAW_IRON and Mia gets
        // master-miner haste at tick 20. When disabled, only the server's own lines and the set
        // confirmation remain.
        String[] lines = {"join Dora", "join Mia", "minehere group set Mia master-miner", "break Dora iron_ore raw_iron", "tick 20"};
        start(CONFIG);
        assertTrue(run(lines).containsAll(List.of("drop RAW_IRON x2", "[Mia " + HASTE + "1, ambient=true, particles=false, icon=false]")));

        String disabled = CONFIG.replace("enabled: true", "enabled: false");
        start(disabled);
        // Disabling must leave the written config.yml exactly as it was.
        assertEquals(disabled, Files.readString(data("config.yml").toPath()));
        assertEquals(List.of("Dora joined the game", "Mia joined the game", "MINE HERE group set: " + Server.offlineUuid("Mia")
                + " -> Master Miner", "Dora breaks IRON_ORE"), run(lines));
    }

    @Test
    void hasteFollowsTheGroupLevelButSkipsDisabledGroupsAndSpectators() throws IOException {
        start(CONFIG);
        // Dora stays default, whose haste is off, and Spec is hephaistos but a spectator, so only
        // Mia and Hera get haste.
        run("join Dora", "join Mia", "join Hera", "join Spec", "minehere group set Mia master-miner",
                "minehere group set Hera hephaistos", "minehere group set Spec hephaistos", "gamemode Spec spectator");
        // The haste task first runs after 20 ticks: 19 show nothing, one more shows both lines.
        assertEquals(List.of(), run("tick 19"));
        assertEquals(List.of("[Mia " + HASTE + "1, ambient=true, particles=false, icon=false]",
                "[Hera " + HASTE + "2, ambient=true, particles=false, icon=false]"), run("tick 1"));
    }

    @Test
    void breakGivesNaturalBuildingAndExtraBonusesPerGroup() throws IOException {
        start(CONFIG);
        assertTrue(server.output.contains("[Mcast-WorldBehaviorMINEhere] WARNING: Unknown material in config: NOT_A_MATERIAL"));
        // raw_ironx3 makes a stack of 3, which the 2x bonus turns into 6, and one diamond gives 2;
        // IRON_ORE is no bonus material. Of COBBLESTONE and TUFF only one COBBLESTONE comes back.
        assertEquals(List.of("drop RAW_IRON x6", "drop DIAMOND x2", "drop COBBLESTONE x1"),
                drops("join Dora", "break Dora iron_ore raw_ironx3 iron_ore cobblestone diamond tuff"));
        // Default's silk-touch-bonus-chance is 0.0, so a silk-touch pick stops the natural bonus
        // while the building drop stays.
        assertEquals(List.of("drop COBBLESTONE x1"), drops("hold Dora diamond_pickaxe silk_touch", "break Dora iron_ore raw_iron cobblestone"));
        // As a miner still holding the silk-touch pick, chance 1.0 gives RAW_IRON x2 and building
        // chance 0.0 drops the cobblestone.
        assertEquals(List.of("drop RAW_IRON x2"), drops("minehere group set Dora miner", "break Dora iron_ore raw_iron cobblestone"));
        // Without silk touch a miner's remaining chances are all 0.0, so nothing drops.
        assertEquals(List.of(), drops("hold Dora diamond_pickaxe", "break Dora iron_ore raw_iron cobblestone"));
        // A block given no drops drops itself, and master-miner's extra-material-chance 1.0 adds
        // one GOLD_NUGGET.
        assertEquals(List.of("drop GOLD_NUGGET x1"), drops("minehere group set Dora master-miner", "break Dora iron_ore"));
        run("minehere group set Dora hephaistos");
        // The extra pick is random, so over 30 breaks the test expects both hephaistos's
        // IRON_INGOT and master-miner's GOLD_NUGGET at least once.
        List<String> extras = drops(Collections.nCopies(30, "break Dora iron_ore").toArray(String[]::new));
        assertTrue(extras.contains("drop IRON_INGOT x1") && extras.contains("drop GOLD_NUGGET x1"), extras.toString());
    }

    @Test
    void noBonusInCreativeOrSpectatorForBlockedContainersOrNoDrops() throws IOException {
        start(CONFIG);
        // STONE is blocked and CHEST is a container. The iron ore is then broken in creative and
        // in spectator. None of the four breaks may give a bonus.
        assertEquals(List.of(), drops("join Dora", "break Dora stone cobblestone", "break Dora chest cobblestone",
                "gamemode Dora creative", "break Dora iron_ore raw_iron", "gamemode Dora spectator", "break Dora iron_ore raw_iron"));
        run("gamemode Dora survival");
        // Fired directly rather than through break, so no breaks line is shown; output, cleared by
        // the last run, must stay empty when setDropItems(false) is set.
        BlockBreakEvent event = new BlockBreakEvent(new Block(new World("world"), Material.IRON_ORE,
                List.of(new ItemStack(Material.RAW_IRON, 1))), server.getPlayerExact("Dora"));
        event.setDropItems(false);
        server.getPluginManager().callEvent(event);
        assertEquals(List.of(), server.output);
    }

    @Test
    void bonusFeedbackShowsSoundParticlesAndActionBar() throws IOException {
        start(CONFIG);
        // Each natural bonus doubles one item. The feedback sound plays at volume 0.9 and pitch
        // 1.45. The action bar joins the items with two spaces.
        assertEquals(List.of("Dora joined the game", "Dora breaks IRON_ORE", "drop RAW_IRON x2", "drop DIAMOND x2",
                "sound block.amethyst_block.chime volume 0.9 pitch 1.45", "[Dora action bar] Raw Iron +2  Diamond +2"),
                run("join Dora", "break Dora iron_ore raw_iron diamond"));
        // Over the next 16 ticks the effect shows five DUST lines of 12 and five END_ROD lines of
        // 3.
        List<String> particles = run("tick 16");
        assertEquals(5, particles.stream().filter(line -> line.startsWith("particle DUST x12")).count());
        assertEquals(5, particles.stream().filter(line -> line.startsWith("particle END_ROD x3")).count());

        // An empty sound name turns the sound off while the action bar stays; server.output still
        // holds the last run's lines.
        start(CONFIG.replace("sound: block.amethyst_block.chime", "sound: ''"));
        assertFalse(run("join Dora", "break Dora iron_ore raw_iron").stream().anyMatch(line -> line.startsWith("sound")));
        assertTrue(server.output.contains("[Dora action bar] Raw Iron +2"));
    }

    @Test
    void joinKeepsTheNameOfRegisteredPlayersOnly() throws IOException {
        start(CONFIG);
        // The UUID is assigned before any join, so its name appears only once the player joins as
        // NewName; a stranger without an entry must not be written.
        UUID renamed = UUID.randomUUID();
        run("minehere group set " + renamed + " miner");
        server.join(renamed, "NewName", false);
        server.join(UUID.randomUUID(), "Stranger", false);
        assertTrue(miners().contains("uuid: " + renamed + "\n    name: NewName"), miners());
        assertFalse(miners().contains("Stranger"));
    }

    @Test
    void setKeepsOneGroupPerPlayerAndRewritesMiners() throws IOException {
        start(CONFIG);
        // subList skips the join line. The second set uses a lower-case name and a constant-style
        // group, and it moves Dora instead of listing her twice.
        assertEquals(List.of("MINE HERE group set: " + DORA + " -> Miner", "MINE HERE group set: " + DORA + " -> Master Miner"),
                run("join Dora", "minehere group set Dora miner", "minehere group set dora MASTER_MINER").subList(1, 3));
        // miners.yml lists each assignable group in rank order, empty ones as [], with uuid and
        // name per entry.
        assertEquals("groups:\n  miner: []\n  master-miner:\n  - uuid: " + DORA + "\n    name: Dora\n  hephaistos: []\n", miners());
    }

    @Test
    void removeDropsTheEntryAndName() throws IOException {
        start(CONFIG);
        run("join Dora", "minehere group set Dora miner");
        // A second remove finds no entry and says so instead of failing.
        assertEquals(List.of("MINE HERE group removed: " + DORA, "No group entry for: " + DORA),
                run("minehere group remove Dora", "minehere group remove Dora"));
        assertEquals("groups:\n  miner: []\n  master-miner: []\n  hephaistos: []\n", miners());
    }

    @Test
    void listShowsEveryAssignableGroupOrOne() throws IOException {
        start(CONFIG);
        run("join Dora", "minehere group set Dora miner");
        // With no group named every assignable group is listed. Miner has entries, so its header
        // ends in ": " and each entry follows as "- name (uuid)".
        assertEquals(List.of("MINE HERE Miner: ", "- Dora (" + DORA + ")", "MINE HERE Master Miner: none", "MINE HERE Hephaistos: none",
                "MINE HERE Hephaistos: none", "Unknown MINE HERE group: foo"),
                run("minehere group list", "minehere group list hephaistos", "minehere group list foo"));
    }

    @Test
    void usageComesFirstThenOnlyConsoleOperatorsAndHephaistosManage() throws IOException {
        start(CONFIG);
        run("join Dora", "join Opal op");
        List<String> usage = List.of("Usage: /minehere group set <uuid|online-player> <miner|master-miner|hephaistos>",
                "Usage: /minehere group remove <uuid|online-player>", "Usage: /minehere group list [miner|master-miner|hephaistos]");
        assertEquals(usage, run("minehere group"));
        // An unknown subcommand shows the same three usage lines as a missing one.
        assertEquals(usage, run("minehere group move Dora"));
        // Dora may not manage, yet a bad subcommand still gets usage, so usage is checked before
        // permission.
        assertEquals(usage.stream().map(line -> "[Dora] " + line).toList(), run("as Dora minehere list"));
        assertEquals(List.of("[Dora] You cannot manage MINE HERE occupations.", "[Opal] MINE HERE Miner: none"),
                run("as Dora minehere group list", "as Opal minehere group list miner"));
        // Once the console puts Dora in hephaistos she may manage; subList skips the set
        // confirmation.
        assertEquals(List.of("[Dora] MINE HERE Miner: none"), run("minehere group set Dora hephaistos", "as Dora minehere group list miner").subList(1, 2));
    }

    @Test
    void tabCompletesWordsGroupsAndOnlineNamesForManagersOnly() throws IOException {
        start(CONFIG);
        run("join Dora", "join Opal op");
        // Completion ignores the case of typed words, offers only entries starting with the last
        // word, and for player arguments offers online names.
        assertEquals(List.of("group"), server.tabComplete(server.console, "minehere "));
        assertEquals(List.of("set"), server.tabComplete(server.console, "minehere GROUP SE"));
        assertEquals(List.of("miner", "master-miner"), server.tabComplete(server.console, "minehere group list m"));
        assertEquals(List.of("Opal"), server.tabComplete(server.console, "minehere group remove o"));
        assertEquals(List.of("hephaistos"), server.tabComplete(server.getPlayerExact("Opal"), "minehere group set Dora h"));
        // Dora is neither operator nor hephaistos, so even the first word gets no suggestion.
        assertEquals(List.of(), server.tabComplete(server.getPlayerExact("Dora"), "minehere "));
    }

    @Test
    void enableMigratesLegacyGroupsAndFillsNamesFromTheUserCache() throws IOException {
        UUID mia = UUID.randomUUID();
        // usercache.yml supplies Dora's name for the bare-UUID entry below; Mia's entry already
        // carries one.
        Files.writeString(new File(folder, "usercache.yml").toPath(), DORA + ": Dora\n");
        data("").mkdirs();
        Files.writeString(data("miners.yml").toPath(), "groups:\n  hornik:\n  - " + DORA + "\n  mistr-hornik:\n  - uuid: " + mia
                + "\n    name: Mia\n  hephaistos:\n  - not-a-uuid\n");
        start(CONFIG);
        // The test expects hornik to move to miner and mistr-hornik to master-miner, both after
        // the kept hephaistos key. That key loses its unreadable entry with a warning.
        assertEquals("groups:\n  hephaistos: []\n  miner:\n  - uuid: " + DORA + "\n    name: Dora\n  master-miner:\n  - uuid: " + mia
                + "\n    name: Mia\n", miners());
        assertTrue(server.output.contains("[Mcast-WorldBehaviorMINEhere] WARNING: Invalid UUID in miners.yml / groups.hephaistos: not-a-uuid"));

        // A bare UUID missing from usercache.yml is kept with an empty name, and the absent groups
        // are added in rank order.
        Files.writeString(data("miners.yml").toPath(), "groups:\n  miner:\n  - " + mia + "\n");
        start(CONFIG);
        assertEquals("groups:\n  miner:\n  - uuid: " + mia + "\n    name: ''\n  master-miner: []\n  hephaistos: []\n", miners());
    }

    @Test
    void disableCancelsTheHasteTask() throws IOException {
        start(CONFIG);
        run("join Mia", "minehere group set Mia master-miner");
        // One haste line shows the task runs; after stop, 400 ticks must show none.
        assertEquals(1, run("tick 20").size());
        server.stop();
        assertEquals(List.of(), run("tick 400"));
    }

    @Test
    void profilesFallBackToTheCodeDefaults() throws IOException {
        // Only master-miner is configured, without haste-level, so haste comes from the code's
        // defaults. Default, master-miner and hephaistos get amplifiers 0, 1 and 2, and default
        // haste is on, unlike in CONFIG.
        start(CONFIG.replaceFirst("groups:(.|\n)*", "groups:\n  master-miner: {bonus-drop-chance: 0.0}\n"));
        run("join Dora", "join Mia", "join Hera", "minehere group set Mia master-miner", "minehere group set Hera hephaistos");
        assertEquals(List.of("[Dora " + HASTE + "0", "[Mia " + HASTE + "1", "[Hera " + HASTE + "2"),
                run("tick 20").stream().map(line -> line.substring(0, line.indexOf(", ambient"))).toList());
    }

    @Test
    void playersResolveByUuidOnlineNameOrEarlierJoinOnly() throws IOException {
        start(CONFIG);
        // A UUID the server has never seen is accepted as given.
        UUID unseen = UUID.fromString("00000000-0000-0000-0000-000000000001");
        // Dora quits but joined before, so her name still resolves; Nobody never joined and is
        // rejected.
        run("join Dora", "quit Dora", "join Mia");
        UUID mia = Server.offlineUuid("Mia");
        assertEquals(List.of("MINE HERE group set: " + unseen + " -> Miner", "MINE HERE group set: " + mia + " -> Miner",
                "MINE HERE group set: " + DORA + " -> Miner", "Unknown player/UUID: Nobody"), run("minehere group set " + unseen + " miner",
                "minehere group set Mia miner", "minehere group set Dora miner", "minehere group set Nobody miner"));
        // The unseen UUID has no known name, so the list shows it as unknown.
        assertTrue(run("minehere group list miner").containsAll(List.of("- unknown (" + unseen + ")", "- Dora (" + DORA + ")",
                "- Mia (" + mia + ")")));
    }
}
