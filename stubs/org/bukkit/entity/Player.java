// Stand-in for the Paper server API (not Paper itself): only what the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

/** What reaches the player is shown on the server's output as "[name] ...", one line each. */
public final class Player extends OfflinePlayer implements CommandSender {
    private final boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final PlayerInventory inventory = new PlayerInventory();

    public Player(UUID uuid, String name, boolean op) {
        super(uuid, name, true);
        this.op = op;
    }

    public boolean isOp() {
        return op;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().show("[" + getName() + "] " + message);
    }

    public void sendActionBar(Component message) {
        // Only a TextComponent works here; Paper takes any component.
        Bukkit.getServer().show("[" + getName() + " action bar] " + ((TextComponent) message).content());
    }

    public void addPotionEffect(PotionEffect effect) {
        Bukkit.getServer().show("[" + getName() + " effect] " + effect);
    }
}
