/*
 * Grants mining bonuses based on each player's miner group, which is looked up by UUID in
 * MinerStore. On every qualifying block break it makes three independent rolls: extra copies of
 * natural drops, one building drop, and one random extra material. Whatever drops is collected
 * into one map, which drives a sound, particle pulses and an action-bar summary. A separate
 * repeating task reapplies Haste to online players from the same group profiles. Both paths read
 * settings that reloadLocalConfig loads once at enable time.
 */
package mcast.worldbehaviorminehere;

import java.io.File;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import mcast.worldbehaviorminehere.command.MineHereCommand;
import mcast.worldbehaviorminehere.store.MinerStore;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class McastWorldBehaviorMineHerePlugin extends JavaPlugin implements Listener {

    /**
     * Read once at enable; it decides whether the listener and Haste task start at all, and both
     * handlers check it again.
     */
    private boolean enabled;
    /**
     * At least 5; it sets both the Haste task period and the effect duration, which is computed in
     * applyHaste.
     */
    private int hasteRefreshSeconds;
    /**
     * At least 1, so natural bonus drops are never smaller than the original stack.
     */
    private int bonusDropMultiplier;
    private Set<Material> blockedMaterials;
    private Set<Material> bonusDropMaterials;
    private Set<Material> buildingDropMaterials;
    private boolean bonusFeedbackEnabled;
    private String bonusFeedbackSound;
    private float bonusFeedbackSoundVolume;
    private float bonusFeedbackSoundPitch;
    /**
     * Filled by readProfiles with entries for DEFAULT, MINER, MASTER_MINER and HEPHAISTOS.
     */
    private Map<MinerGroup, MinerProfile> profiles;
    private MinerStore miners;
    /**
     * -1 means no repeating task is scheduled; onDisable and startHasteTask test for it.
     */
    private int hasteTaskId = -1;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Bundled files are copied only when absent, so edits made on the server survive restarts.
        saveResourceIfMissing("miners.yml");
        saveResourceIfMissing("README_Mcast-WorldBehaviorMINEhere.txt");
        saveResourceIfMissing("README_Mcast-WorldBehaviorMINEhere_cs.txt");
        // The store must exist before registerCommand, because the command handler is built around
        // it.
        miners = new MinerStore(this, "miners.yml");
        registerCommand();
        // Config is loaded before the enabled check; when disabled, no listener or Haste task
        // starts, but /minehere is still registered.
        reloadLocalConfig();
        if (enabled) {
            getServer().getPluginManager().registerEvents(this, this);
            startHasteTask();
        }
        getLogger().info("Mcast-WorldBehaviorMINEhere is enabled.");
    }

    @Override
    public void onDisable() {
        if (hasteTaskId != -1) {
            Bukkit.getScheduler().cancelTask(hasteTaskId);
            hasteTaskId = -1;
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // Creative and spectator breaks get no bonus rolls at all.
        if (!enabled || player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        Block block = event.getBlock();
        // No bonus when another handler has turned off drops, when the material is blocked, or
        // when the block's state is a container.
        if (!event.isDropItems() || blockedMaterials.contains(block.getType()) || block.getState() instanceof Container) {
            return;
        }

        MinerProfile profile = profile(player);
        ItemStack tool = player.getInventory().getItemInMainHand();
        boolean silkTouch = tool.containsEnchantment(Enchantment.SILK_TOUCH);
        // A silk-touch tool switches to the silk-touch chance; DEFAULT and MINER default that
        // chance to 0.0, so their silk-touch breaks get no natural bonus.
        double chance = silkTouch ? profile.silkTouchBonusChance() : profile.bonusDropChance();
        World world = block.getWorld();
        // Insertion order is kept so the action bar lists drops in the order they were rolled.
        Map<Material, Integer> feedbackDrops = new LinkedHashMap<>();

        // nextDouble is in [0,1), so a chance of 1.0 always passes; the explicit chance > 0.0 test
        // is needed because a roll of exactly 0.0 would otherwise pass at chance 0.
        if (chance > 0.0 && ThreadLocalRandom.current().nextDouble() <= chance) {
            dropNaturalBonus(player, block, tool, world, feedbackDrops);
        }

        if (profile.buildingDropChance() > 0.0 && ThreadLocalRandom.current().nextDouble() <= profile.buildingDropChance()) {
            dropBuildingBonus(player, block, tool, world, feedbackDrops);
        }

        // The non-empty check also protects randomMaterial, whose nextInt call rejects a size of
        // zero.
        if (!profile.extraMaterials().isEmpty() && profile.extraMaterialChance() > 0.0
                && ThreadLocalRandom.current().nextDouble() <= profile.extraMaterialChance()) {
            Material extra = randomMaterial(profile.extraMaterials());
            ItemStack bonus = new ItemStack(extra, 1);
            // The offset moves the drop point from the block's corner to its centre.
            world.dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), bonus);
            feedbackDrops.merge(extra, 1, Integer::sum);
        }
        showBonusFeedback(player, block, feedbackDrops);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        miners.updateName(player.getUniqueId(), player.getName());
    }

    private void dropNaturalBonus(Player player, Block block, ItemStack tool, World world,
            Map<Material, Integer> feedbackDrops) {
        // The block is still in place while the break event runs, so these are the drops the break
        // itself will produce for this tool and player.
        Collection<ItemStack> drops = block.getDrops(tool, player);
        if (drops.isEmpty()) {
            return;
        }

        for (ItemStack drop : drops) {
            if (drop.getType() == Material.AIR || drop.getAmount() <= 0 || !bonusDropMaterials.contains(drop.getType())) {
                continue;
            }
            ItemStack bonus = drop.clone();
            // For example, 3 coal with a multiplier of 2 adds a stack of 6 coal on top of the
            // normal drop.
            bonus.setAmount(Math.max(1, drop.getAmount() * bonusDropMultiplier));
            world.dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), bonus);
            feedbackDrops.merge(bonus.getType(), bonus.getAmount(), Integer::sum);
        }
    }

    private void dropBuildingBonus(Player player, Block block, ItemStack tool, World world,
            Map<Material, Integer> feedbackDrops) {
        Collection<ItemStack> drops = block.getDrops(tool, player);
        for (ItemStack drop : drops) {
            if (drop.getType() == Material.AIR || drop.getAmount() <= 0 || !buildingDropMaterials.contains(drop.getType())) {
                continue;
            }
            ItemStack bonus = drop.clone();
            bonus.setAmount(1);
            world.dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), bonus);
            feedbackDrops.merge(bonus.getType(), 1, Integer::sum);
            // Returns after the first listed material, so at most one building item drops per
            // break.
            return;
        }
    }

    private void reloadLocalConfig() {
        FileConfiguration config = getConfig();
        this.enabled = config.getBoolean("enabled", true);
        // Lower bounds only: a configured refresh of 2 becomes 5, and a multiplier of 0 becomes 1.
        this.hasteRefreshSeconds = Math.max(5, config.getInt("haste-refresh-seconds", 20));
        this.bonusDropMultiplier = Math.max(1, config.getInt("bonus-drop-multiplier", 1));
        this.blockedMaterials = readMaterials(config.getStringList("blocked-materials"));
        this.bonusDropMaterials = readMaterials(config.getStringList("bonus-drop-materials"));
        this.buildingDropMaterials = readMaterials(config.getStringList("building-drop-materials"));
        this.bonusFeedbackEnabled = config.getBoolean("bonus-feedback.enabled", true);
        this.bonusFeedbackSound = config.getString("bonus-feedback.sound", "block.amethyst_block.chime");
        this.bonusFeedbackSoundVolume = (float) Math.max(0.0, config.getDouble("bonus-feedback.sound-volume", 0.9));
        this.bonusFeedbackSoundPitch = (float) Math.max(0.1, config.getDouble("bonus-feedback.sound-pitch", 1.45));
        this.profiles = readProfiles(config);
    }

    private Map<MinerGroup, MinerProfile> readProfiles(FileConfiguration config) {
        Map<MinerGroup, MinerProfile> result = new EnumMap<>(MinerGroup.class);
        // Arguments after the group are the base Haste, the bonus, silk-touch, building and
        // extra-material chances; the Haste level becomes base + 1, so DEFAULT gets level 1.
        result.put(MinerGroup.DEFAULT, readProfile(config, MinerGroup.DEFAULT, 0, 0.08, 0.0, 0.12, 0.0));
        result.put(MinerGroup.MINER, readProfile(config, MinerGroup.MINER, 0, 0.20, 0.0, 0.20, 0.0));
        result.put(MinerGroup.MASTER_MINER, readProfile(config, MinerGroup.MASTER_MINER, 1, 0.28, 0.05, 0.24, 0.03));
        MinerProfile hephaistos = readProfile(config, MinerGroup.HEPHAISTOS, 2, 0.36, 0.25, 0.28, 0.05);
        // HEPHAISTOS's extra-material pool is the union of MASTER_MINER's pool and its own, with
        // the EnumSet dropping duplicates.
        Set<Material> inherited = EnumSet.noneOf(Material.class);
        inherited.addAll(result.get(MinerGroup.MASTER_MINER).extraMaterials());
        inherited.addAll(hephaistos.extraMaterials());
        result.put(MinerGroup.HEPHAISTOS, new MinerProfile(MinerGroup.HEPHAISTOS, hephaistos.hasteEnabled(), hephaistos.hasteLevel(),
                hephaistos.bonusDropChance(), hephaistos.silkTouchBonusChance(), hephaistos.buildingDropChance(),
                hephaistos.extraMaterialChance(), inherited));
        return result;
    }

    private MinerProfile readProfile(FileConfiguration config, MinerGroup group, int defaultHaste, double defaultChance,
            double defaultSilkChance, double defaultBuildingChance, double defaultExtraChance) {
        ConfigurationSection section = config.getConfigurationSection("groups." + group.key());
        // Haste is on unless a present section sets haste-enabled to false.
        boolean hasteEnabled = section == null || section.getBoolean("haste-enabled", true);
        // For example, HEPHAISTOS's base of 2 gives level 3, which applyHaste turns into amplifier
        // 2; configured values are floored at 0.
        int hasteLevel = section == null ? defaultHaste + 1 : Math.max(0, section.getInt("haste-level", defaultHaste + 1));
        // Configured chances are clamped to [0,1], so 1.5 becomes 1.0; a missing section uses the
        // defaults directly.
        double bonusChance = section == null ? defaultChance : clamp(section.getDouble("bonus-drop-chance", defaultChance), 0.0, 1.0);
        double silkChance = section == null ? defaultSilkChance
                : clamp(section.getDouble("silk-touch-bonus-chance", defaultSilkChance), 0.0, 1.0);
        double buildingChance = section == null ? defaultBuildingChance
                : clamp(section.getDouble("building-drop-chance", defaultBuildingChance), 0.0, 1.0);
        double extraChance = section == null ? defaultExtraChance
                : clamp(section.getDouble("extra-material-chance", defaultExtraChance), 0.0, 1.0);
        Set<Material> extraMaterials = section == null ? EnumSet.noneOf(Material.class)
                : readMaterials(section.getStringList("extra-materials"));
        return new MinerProfile(group, hasteEnabled, hasteLevel, bonusChance, silkChance, buildingChance, extraChance,
                extraMaterials);
    }

    private void startHasteTask() {
        // Cancelling first keeps a second call from leaving two Haste tasks running.
        if (hasteTaskId != -1) {
            Bukkit.getScheduler().cancelTask(hasteTaskId);
        }
        // First run comes after 20 ticks, then every hasteRefreshSeconds × 20 ticks; for example,
        // 20 seconds gives a 400-tick period.
        hasteTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, this::applyHaste, 20L,
                Math.max(1, hasteRefreshSeconds) * 20L);
    }

    private void applyHaste() {
        if (!enabled) {
            return;
        }

        // The duration runs 5 seconds past the period (20 seconds gives 500 ticks against a
        // 400-tick period), so Haste does not lapse between refreshes.
        int durationTicks = Math.max(5, hasteRefreshSeconds + 5) * 20;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Spectators are skipped here, but creative players still receive Haste.
            if (player.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }

            MinerProfile profile = profile(player);
            if (!profile.hasteEnabled()) {
                continue;
            }

            // Potion amplifiers start at 0, so level 1 maps to amplifier 0.
            int amplifier = Math.max(0, profile.hasteLevel() - 1);
            // The effect is ambient, with particles and the HUD icon hidden.
            PotionEffect effect = new PotionEffect(PotionEffectType.HASTE, durationTicks, amplifier, true, false, false);
            player.addPotionEffect(effect);
        }
    }

    private void showBonusFeedback(Player player, Block block, Map<Material, Integer> feedbackDrops) {
        if (feedbackDrops.isEmpty() || !bonusFeedbackEnabled) {
            return;
        }

        // A blank sound name skips only the sound; particles and the action bar still show.
        if (!bonusFeedbackSound.isBlank()) {
            block.getWorld().playSound(block.getLocation().add(0.5, 0.5, 0.5), bonusFeedbackSound,
                    bonusFeedbackSoundVolume, bonusFeedbackSoundPitch);
        }
        playBonusEffect(block);
        player.sendActionBar(Component.text(actionBarText(feedbackDrops), NamedTextColor.LIGHT_PURPLE));
    }

    private void playBonusEffect(Block block) {
        World world = block.getWorld();
        Location center = block.getLocation().add(0.5, 0.55, 0.5);
        Particle.DustOptions dust = new Particle.DustOptions(Color.fromRGB(170, 80, 255), 1.15f);
        // Five bursts are scheduled 0, 4, 8, 12 and 16 ticks out, all around the centre captured
        // above.
        for (int pulse = 0; pulse < 5; pulse++) {
            Bukkit.getScheduler().runTaskLater(this, () -> {
                world.spawnParticle(Particle.DUST, center, 12, 0.34, 0.28, 0.34, 0.0, dust);
                world.spawnParticle(Particle.END_ROD, center, 3, 0.22, 0.20, 0.22, 0.01);
            }, pulse * 4L);
        }
    }

    private String actionBarText(Map<Material, Integer> feedbackDrops) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Material, Integer> entry : feedbackDrops.entrySet()) {
            // Entries are separated by two spaces, for example "Coal +6  Diamond +1".
            if (!builder.isEmpty()) {
                builder.append("  ");
            }
            builder.append(prettyMaterial(entry.getKey())).append(" +").append(entry.getValue());
        }
        return builder.toString();
    }

    private MinerProfile profile(Player player) {
        MinerGroup group = miners.groupOf(player.getUniqueId());
        // A group that has no profile falls back to the DEFAULT profile.
        return profiles.getOrDefault(group, profiles.get(MinerGroup.DEFAULT));
    }

    private Material randomMaterial(Set<Material> materials) {
        // Picks a uniform index and walks the set's iteration order to reach it; the return after
        // the loop only satisfies the compiler for an in-range index.
        int index = ThreadLocalRandom.current().nextInt(materials.size());
        int current = 0;
        for (Material material : materials) {
            if (current++ == index) {
                return material;
            }
        }
        return Material.COBBLESTONE;
    }

    private Set<Material> readMaterials(Iterable<String> values) {
        Set<Material> result = EnumSet.noneOf(Material.class);
        for (String value : values) {
            // Names the server cannot resolve are logged and skipped, so one typo does not discard
            // the rest of the list.
            Material material = Material.matchMaterial(value);
            if (material == null) {
                getLogger().warning("Unknown material in config: " + value);
                continue;
            }
            result.add(material);
        }
        return result;
    }

    private String prettyMaterial(Material material) {
        // For example, DEEPSLATE_IRON_ORE becomes "deepslate iron ore", and the loop then yields
        // "Deepslate Iron Ore".
        String lower = material.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder result = new StringBuilder(lower.length());
        boolean upper = true;
        for (char character : lower.toCharArray()) {
            if (upper && Character.isLetter(character)) {
                result.append(Character.toUpperCase(character));
                upper = false;
            } else {
                result.append(character);
                // Capitalization resumes only at the first letter after a space.
                upper = character == ' ';
            }
        }
        return result.toString();
    }

    private void registerCommand() {
        PluginCommand command = getCommand("minehere");
        // A command missing from plugin.yml only logs a warning; the rest of enable continues.
        if (command == null) {
            getLogger().warning("Command /minehere is not defined in plugin.yml.");
            return;
        }
        // One handler instance serves as both executor and tab completer.
        MineHereCommand handler = new MineHereCommand(miners);
        command.setExecutor(handler);
        command.setTabCompleter(handler);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private void saveResourceIfMissing(String path) {
        File file = new File(getDataFolder(), path);
        // saveResource is called only when the file is absent, and then without overwrite.
        if (!file.isFile()) {
            saveResource(path, false);
        }
    }
}
