/*
 * Tags players as in combat when one player damages another, and punishes anyone who quits while
 * still tagged. A hit calls startCombat for both players, which stores a countdown in
 * combatTimers. A repeating one-second task counts each countdown down, updates the chosen display
 * and clears the tag when it reaches zero. While a player is tagged, the plugin blocks the
 * configured commands and teleports into worlds outside the allowed list. Remaining countdowns are
 * written to a properties file on disable and restored on the next enable for players who are
 * online then.
 */
package com.yourname.combatlog999;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class CombatLog999 extends JavaPlugin implements Listener {

    /**
     * Configuration keys; validateConfig writes a default under each one that is absent, and the
     * getters repeat the same defaults as fallbacks.
     */
    private static final String CONFIG_TIMER_DURATION = "combat-timer-duration";
    private static final String CONFIG_USE_CUSTOM_PUNISHMENTS = "use-custom-punishments";
    private static final String CONFIG_PUNISHMENTS = "punishments";
    private static final String CONFIG_DROP_INVENTORY = "drop-inventory-on-combat-log";
    private static final String CONFIG_PERMITTED_WORLDS = "permitted-worlds";
    private static final String CONFIG_TIMER_DISPLAY_MODE = "timer-display-mode";
    private static final String CONFIG_ACTIONBAR_FORMAT = "actionbar-format";
    private static final String CONFIG_BOSSBAR_FORMAT = "bossbar-format";
    private static final String CONFIG_BLOCKED_COMMANDS = "blocked-commands";
    
    private static final String CONFIG_MESSAGE_COMBAT_ENTER = "messages.enter-combat";
    private static final String CONFIG_MESSAGE_COMBAT_EXIT = "messages.exit-combat";
    private static final String CONFIG_MESSAGE_COMMAND_BLOCKED = "messages.command-blocked";

    /**
     * Maps a player to their remaining combat seconds; having an entry here is what isInCombat
     * treats as being tagged.
     */
    private final Map<UUID, Integer> combatTimers = new HashMap<>();
    /**
     * Holds a bar only for players tagged while the display mode was BOSS_BAR; every path that
     * ends a tag removes the bar from players before dropping it.
     */
    private final Map<UUID, BossBar> bossBars = new HashMap<>();
    /**
     * Exemptions are kept in memory only and are not written by saveCombatTags.
     */
    private final Set<UUID> exemptPlayers = new HashSet<>();
    private FileConfiguration config;
    private File combatTagFile;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        config = getConfig();
        
        
        // Runs before the listener and timer start, so both read a config that already has every
        // key set.
        validateConfig();
        
        getServer().getPluginManager().registerEvents(this, this);
        
        
        // Must be set before loadCombatTags, which reads and then deletes this file.
        combatTagFile = new File(getDataFolder(), "combat-tags.dat");
        loadCombatTags();
        
        startTimerTask();
        getLogger().info("CombatLog999 has been enabled!");
    }

    @Override
    public void onDisable() {
        
        // Runs before the bars are cleared, while combatTimers still holds every live countdown.
        saveCombatTags();
        
        
        for (BossBar bossBar : bossBars.values()) {
            bossBar.removeAll();
        }
        bossBars.clear();
        
        getLogger().info("CombatLog999 has been disabled!");
    }
    
    /**
     * Sets each missing key to its default, saving and reloading only when at least one key was
     * added, so a complete config file is never rewritten.
     */
    private void validateConfig() {
        boolean changed = false;
        
        
        if (!config.isSet(CONFIG_TIMER_DURATION)) {
            config.set(CONFIG_TIMER_DURATION, 20);
            changed = true;
        }
        if (!config.isSet(CONFIG_USE_CUSTOM_PUNISHMENTS)) {
            config.set(CONFIG_USE_CUSTOM_PUNISHMENTS, true);
            changed = true;
        }
        if (!config.isSet(CONFIG_PUNISHMENTS)) {
            config.set(CONFIG_PUNISHMENTS, Collections.singletonList("kill %player%"));
            changed = true;
        }
        if (!config.isSet(CONFIG_DROP_INVENTORY)) {
            config.set(CONFIG_DROP_INVENTORY, true);
            changed = true;
        }
        if (!config.isSet(CONFIG_PERMITTED_WORLDS)) {
            config.set(CONFIG_PERMITTED_WORLDS, Arrays.asList("world", "world_nether", "world_the_end"));
            changed = true;
        }
        if (!config.isSet(CONFIG_TIMER_DISPLAY_MODE)) {
            config.set(CONFIG_TIMER_DISPLAY_MODE, "BOSS_BAR");
            changed = true;
        }
        if (!config.isSet(CONFIG_ACTIONBAR_FORMAT)) {
            config.set(CONFIG_ACTIONBAR_FORMAT, "&eCombat: &6%time% &eseconds remaining");
            changed = true;
        }
        if (!config.isSet(CONFIG_BOSSBAR_FORMAT)) {
            config.set(CONFIG_BOSSBAR_FORMAT, "&eCombat: &6%time% &eseconds remaining");
            changed = true;
        }
        if (!config.isSet(CONFIG_BLOCKED_COMMANDS)) {
            config.set(CONFIG_BLOCKED_COMMANDS, Arrays.asList("home", "spawn", "tpa", "tpahere", "tpaall"));
            changed = true;
        }
        if (!config.isSet(CONFIG_MESSAGE_COMBAT_ENTER)) {
            config.set(CONFIG_MESSAGE_COMBAT_ENTER, "&cYou entered combat! Stay for %time% seconds.");
            changed = true;
        }
        if (!config.isSet(CONFIG_MESSAGE_COMBAT_EXIT)) {
            config.set(CONFIG_MESSAGE_COMBAT_EXIT, "&aCombat timer expired. You may now leave safely.");
            changed = true;
        }
        if (!config.isSet(CONFIG_MESSAGE_COMMAND_BLOCKED)) {
            config.set(CONFIG_MESSAGE_COMMAND_BLOCKED, "&cYou cannot use that command while in combat!");
            changed = true;
        }
        
        if (changed) {
            saveConfig();
            reloadConfig();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (cmd.getName().equalsIgnoreCase("combatlog")) {
            if (!sender.hasPermission("combatlog999.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission for this command!");
                return true;
            }
            
            // A single argument toggles the named online player's exemption. Any other argument
            // count falls through to the usage message.
            if (args.length == 1) {
                Player target = Bukkit.getPlayer(args[0]);
                if (target != null) {
                    // The old state is read first so the reply can report whether the exemption
                    // was granted or removed.
                    boolean wasExempt = exemptPlayers.contains(target.getUniqueId());
                    setExempt(target, !wasExempt);
                    sender.sendMessage(ChatColor.GREEN + target.getName() + "'s combat exemption: " + 
                                       (wasExempt ? "REMOVED" : "GRANTED"));
                } else {
                    sender.sendMessage(ChatColor.RED + "Player not found!");
                }
                return true;
            }
            
            sender.sendMessage(ChatColor.RED + "Usage: /combatlog <player>");
            return true;
        }
        
        if (cmd.getName().equalsIgnoreCase("combatlogreload")) {
            if (!sender.hasPermission("combatlog999.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission for this command!");
                return true;
            }
            
            // Reads the file from disk again and fills in any keys removed since the last load;
            // running countdowns keep their current values.
            reloadConfig();
            config = getConfig();
            validateConfig();
            sender.sendMessage(ChatColor.GREEN + "CombatLog999 config reloaded!");
            return true;
        }
        
        return false;
    }

    /**
     * MONITOR runs after the other handlers, and the cancel check means only hits that went
     * through start a tag.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerHit(EntityDamageByEntityEvent event) {
        if (event.isCancelled()) return;
        if (!(event.getEntity() instanceof Player) || 
            !(event.getDamager() instanceof Player)) return;
            
        Player victim = (Player) event.getEntity();
        Player attacker = (Player) event.getDamager();
        
        // One exempt participant spares both players from being tagged.
        if (exemptPlayers.contains(victim.getUniqueId()) || 
            exemptPlayers.contains(attacker.getUniqueId())) {
            return;
        }
        
        // Only the victim's world is checked against the permitted list.
        if (!isWorldPermitted(victim.getWorld().getName())) return;
        
        startCombat(victim);
        startCombat(attacker);
    }
    
    /**
     * A repeated hit resets the countdown to the full duration. The entry message and the boss bar
     * are sent only when the player was not already tagged, so a player never gets a second bar.
     */
    private void startCombat(Player player) {
        int duration = config.getInt(CONFIG_TIMER_DURATION, 20);
        // Read before the put below; after it, isInCombat would always return true.
        boolean wasInCombat = isInCombat(player);
        combatTimers.put(player.getUniqueId(), duration);
        
        if (!wasInCombat) {
            String msg = ChatColor.translateAlternateColorCodes('&', 
                config.getString(CONFIG_MESSAGE_COMBAT_ENTER, "&cYou entered combat! Stay for %time% seconds."))
                .replace("%time%", String.valueOf(duration));
            player.sendMessage(msg);
            
            if (getDisplayMode().equals("BOSS_BAR")) {
                BossBar bossBar = Bukkit.createBossBar("", BarColor.RED, BarStyle.SOLID);
                bossBar.addPlayer(player);
                bossBars.put(player.getUniqueId(), bossBar);
            }
        }
    }

    /**
     * The violation check runs before anything else, because it depends on the player's
     * combatTimers entry still being present.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        handleCombatViolation(event.getPlayer());
        
        
        BossBar bossBar = bossBars.remove(event.getPlayer().getUniqueId());
        if (bossBar != null) {
            bossBar.removeAll();
        }
    }

    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        // Only the destination world matters: a tagged player may still teleport within or between
        // permitted worlds.
        if (isInCombat(player) && !isWorldPermitted(event.getTo().getWorld().getName())) {
            player.sendMessage(ChatColor.RED + "You cannot teleport to that world while in combat!");
            event.setCancelled(true);
        }
    }

    /**
     * HIGHEST priority lets this cancel the command before MONITOR handlers see it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (isInCombat(player)) {
            // Takes the first word, lowercases it and drops the leading character. For example,
            // "/Home bed" becomes "home", which matches a "home" entry in blocked-commands.
            // Arguments and aliases are not checked.
            String command = event.getMessage().split(" ")[0].toLowerCase().substring(1);
            List<String> blockedCommands = config.getStringList(CONFIG_BLOCKED_COMMANDS);
            if (blockedCommands.stream().anyMatch(command::equalsIgnoreCase)) {
                event.setCancelled(true);
                String msg = ChatColor.translateAlternateColorCodes('&', 
                    config.getString(CONFIG_MESSAGE_COMMAND_BLOCKED, "&cYou cannot use that command while in combat!"));
                player.sendMessage(msg);
            }
        }
    }

    /**
     * Players who are not tagged are left alone. Custom punishments take precedence; the inventory
     * drop happens only when custom punishments are turned off and drop-inventory is on.
     */
    private void handleCombatViolation(Player player) {
        if (!isInCombat(player)) return;
        
        if (config.getBoolean(CONFIG_USE_CUSTOM_PUNISHMENTS, true)) {
            List<String> commands = config.getStringList(CONFIG_PUNISHMENTS);
            for (String command : commands) {
                // Each configured command runs as the console, with %player% replaced by the name.
                // For example, "kill %player%" becomes "kill Steve".
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), 
                    command.replace("%player%", player.getName()));
            }
        } else if (config.getBoolean(CONFIG_DROP_INVENTORY, true)) {
            // Empty inventory slots come back as null and are filtered out before dropping.
            Stream.of(player.getInventory().getContents())
                .filter(Objects::nonNull)
                .forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
            player.getInventory().clear();
        }
        
        // Clearing the tag here keeps the timer task from later sending the expiry message to a
        // player who has already been punished.
        combatTimers.remove(player.getUniqueId());
    }

    /**
     * The task runs with no delay and repeats every 20 server ticks, which is about once a second.
     * Each run lowers every countdown by one.
     */
    private void startTimerTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Uses an explicit iterator so entries can be removed safely while looping.
                Iterator<Map.Entry<UUID, Integer>> it = combatTimers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<UUID, Integer> entry = it.next();
                    Player player = Bukkit.getPlayer(entry.getKey());
                    
                    // Offline entries are dropped without punishment, together with their bar.
                    if (player == null || !player.isOnline()) {
                        it.remove();
                        
                        BossBar bossBar = bossBars.remove(entry.getKey());
                        if (bossBar != null) {
                            bossBar.removeAll();
                        }
                        continue;
                    }
                    
                    // For example, a fresh 20-second tag reads 19 after the first run and reaches
                    // 0 on the twentieth run, where it is removed and the expiry message is sent.
                    int remaining = entry.getValue() - 1;
                    
                    if (remaining <= 0) {
                        it.remove();
                        
                        String msg = ChatColor.translateAlternateColorCodes('&', 
                            config.getString(CONFIG_MESSAGE_COMBAT_EXIT, "&aCombat timer expired. You may now leave safely."));
                        player.sendMessage(msg);
                        
                        BossBar bossBar = bossBars.remove(entry.getKey());
                        if (bossBar != null) {
                            bossBar.removeAll();
                        }
                        continue;
                    }
                    
                    // Writes through the entry, so the map is updated without a second lookup.
                    entry.setValue(remaining);
                    
                    
                    updateTimerDisplay(player, remaining);
                }
            }
        }.runTaskTimer(this, 0L, 20L);
    }

    /**
     * The display mode is read again on every call, so a config reload changes how the timer is
     * shown on the next tick.
     */
    private void updateTimerDisplay(Player player, int remaining) {
        String displayMode = getDisplayMode();
        
        if (displayMode.equals("NONE")) return;
        
        if (displayMode.equals("BOSS_BAR")) {
            
            // Players tagged while the mode was something other than BOSS_BAR have no bar, so this
            // branch does nothing for them.
            BossBar bossBar = bossBars.get(player.getUniqueId());
            if (bossBar != null) {
                String bossBarFormat = config.getString(CONFIG_BOSSBAR_FORMAT, "&eCombat: &6%time% &eseconds remaining");
                String title = ChatColor.translateAlternateColorCodes('&', 
                    bossBarFormat.replace("%time%", String.valueOf(remaining)));
                
                bossBar.setTitle(title);
                
                // The remaining time is divided by the configured duration: 15 of 20 gives 0.75.
                // The clamp keeps the value within 0 to 1, which matters when a restored countdown
                // or a lowered duration would push it past 1.
                double progress = (double) remaining / config.getInt(CONFIG_TIMER_DURATION, 20);
                bossBar.setProgress(Math.max(0, Math.min(1, progress)));
            }
        } else if (displayMode.equals("ACTION_BAR")) {
            
            String actionBarFormat = config.getString(CONFIG_ACTIONBAR_FORMAT, "&eCombat: &6%time% &eseconds remaining");
            String message = ChatColor.translateAlternateColorCodes('&', 
                actionBarFormat.replace("%time%", String.valueOf(remaining)));
            
            // Sends the formatted text through ActionBarUtil.sendActionBar; this is sent on every
            // tick because nothing here keeps an action bar state.
            ActionBarUtil.sendActionBar(player, message);
        }
    }

    private String getDisplayMode() {
        // Uppercased so that lowercase modes in the config, such as "boss_bar", still match the
        // checks elsewhere.
        return config.getString(CONFIG_TIMER_DISPLAY_MODE, "BOSS_BAR").toUpperCase();
    }

    private boolean isInCombat(Player player) {
        return combatTimers.containsKey(player.getUniqueId());
    }

    private boolean isWorldPermitted(String worldName) {
        List<String> worlds = config.getStringList(CONFIG_PERMITTED_WORLDS);
        // An empty list allows every world.
        return worlds.isEmpty() || worlds.contains(worldName);
    }

    public void setExempt(Player player, boolean exempt) {
        if (exempt) {
            exemptPlayers.add(player.getUniqueId());
        } else {
            exemptPlayers.remove(player.getUniqueId());
        }
    }
    
    /**
     * Stores each countdown as a UUID string mapped to its remaining seconds. An empty map still
     * writes a file that contains only the header comment.
     */
    private void saveCombatTags() {
        try {
            if (!combatTagFile.exists()) {
                // Creates the data folder if it is missing, so the file can be created inside it.
                if (!combatTagFile.getParentFile().exists()) {
                    combatTagFile.getParentFile().mkdirs();
                }
                combatTagFile.createNewFile();
            }
            
            Properties props = new Properties();
            for (Map.Entry<UUID, Integer> entry : combatTimers.entrySet()) {
                props.setProperty(entry.getKey().toString(), entry.getValue().toString());
            }
            
            try (FileOutputStream fos = new FileOutputStream(combatTagFile)) {
                props.store(fos, "CombatLog999 Combat Timers");
            }
        } catch (IOException e) {
            getLogger().severe("Failed to save combat tag data: " + e.getMessage());
        }
    }
    
    /**
     * Restores only the players who are online when the plugin is enabled; saved entries for
     * anyone else are dropped when the file is deleted.
     */
    private void loadCombatTags() {
        if (!combatTagFile.exists()) return;
        
        try {
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(combatTagFile)) {
                props.load(fis);
            }
            
            for (String key : props.stringPropertyNames()) {
                try {
                    UUID uuid = UUID.fromString(key);
                    int time = Integer.parseInt(props.getProperty(key));
                    Player player = Bukkit.getPlayer(uuid);
                    if (player != null && player.isOnline()) {
                        
                        // startCombat sends the entry message and creates the bar, then the put
                        // below replaces its full duration with the saved remaining seconds.
                        startCombat(player);
                        combatTimers.put(uuid, time);
                    }
                } catch (IllegalArgumentException ignored) {
                    // malformed entries are skipped
                }
            }
            
            
            // The file is deleted after loading so the same tags are not applied again on a later
            // enable.
            if (!combatTagFile.delete()) {
                getLogger().warning("Could not delete combat tag data file after loading.");
            }
        } catch (IOException e) {
            getLogger().severe("Failed to load combat tag data: " + e.getMessage());
        }
    }
}
