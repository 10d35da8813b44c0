/*
 * Runs a server plugin that gives each player a chest-style backpack that opens with /backpack,
 * and lets two players share one. Pairings are read from the plugin config and from backpacks.yml
 * at enable time, and can also be set by the assign subcommand or at login. They are held in a
 * two-way in-memory map and mirrored to each player's section in that file. Inventories are built
 * lazily and cached. Their contents are written back on close, on pairing changes, on a size
 * change at reload, and at disable. Every write to backpacks.yml saves the whole file straight
 * away.
 */
package de.zaltanex.AHpack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point and its own event listener. Pairings live in memory and under
 * "<uuid>.shared_with" in backpacks.yml. Contents reach "<uuid>.contents" when a backpack
 * inventory is closed and when the plugin is disabled.
 */
public class AHpack extends JavaPlugin implements Listener {

    /**
     * Inventory cache keyed by the UUID of its owner. A shared backpack appears once, under the
     * lower of the two partners' UUIDs.
     */
    private Map<UUID, Inventory> backpacks = new HashMap<>();
    /**
     * Pairings stored in both directions, so A maps to B and B maps to A. Every writer puts or
     * removes both entries together, and lookups from either side give the partner.
     */
    private Map<UUID, UUID> sharedBackpacks = new HashMap<>();
    private File backpacksFile;
    /**
     * In-memory view of backpacks.yml, with top-level keys that are player UUID strings. Each
     * section can hold "name", "shared_with" and "contents". It is also the name-to-UUID lookup
     * for offline players.
     */
    private FileConfiguration backpacksConfig;
    /**
     * Plugin config.yml, which holds "backpack-size" and the "shared-backpacks" name lists. The
     * reload subcommand replaces it.
     */
    private FileConfiguration config;
    /**
     * Slot count for newly created inventories. It is always one of 9, 18, 27, 36, 45 or 54 after
     * validation.
     */
    private int backpackSize;
    /**
     * Prepended to every log line and chat message the plugin sends.
     */
    private final String PREFIX = "§7[§ʀ§5§lᴀʜ-ᴘᴀᴄᴋs§ʀ§7]§ʀ ";

    /**
     * Startup order matters. The data file must be loaded before loadBackpacks and
     * loadPlayerAssignments run, because both read backpacksConfig, and name lookups in
     * getPlayerUUID depend on the stored "name" entries.
     */
    @Override
    public void onEnable() {
        // Create plugin folder if it doesn't exist
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        // Load configuration using Bukkit's config system
        saveDefaultConfig();
        this.config = getConfig();
        // A missing key falls back to 27, and any value outside the allowed set is also replaced
        // by 27.
        this.backpackSize = validateBackpackSize(config.getInt("backpack-size", 27));

        // Create backpacks.yml for storing backpack data if it doesn't exist
        backpacksFile = new File(getDataFolder(), "backpacks.yml");
        // Only an empty file is created here. YamlConfiguration then loads it as an empty
        // configuration.
        if (!backpacksFile.exists()) {
            try {
                backpacksFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe(PREFIX + "Could not create backpacks.yml: " + e.getMessage());
                getServer().getPluginManager().disablePlugin(this);
                // Returning early skips listener registration and all loading, so the plugin stays
                // disabled without touching the maps.
                return;
            }
        }
        // Listener registration, loading the pairings from the file, and then the config
        // assignments follow this point in that order. Config assignments therefore override
        // pairings from the file for the same players.
        backpacksConfig = YamlConfiguration.loadConfiguration(backpacksFile);

        // Register event listeners
        getServer().getPluginManager().registerEvents(this, this);

        // Load saved backpacks
        loadBackpacks();

        // Load player assignments from config
        loadPlayerAssignments();

        getLogger().info(PREFIX + "BackpackPlugin has been activated! Backpack size: " + backpackSize);
    }

    /**
     * Each cached inventory is saved under its map key. A shared inventory is stored under the
     * lower UUID of the pair, so that is where its contents land.
     */
    @Override
    public void onDisable() {
        // Save all backpacks when plugin is disabled
        backpacks.forEach(this::saveBackpackContents);
        // Pairings are written after the contents so the single final save in saveBackpacks
        // persists both.
        saveBackpacks();
        getLogger().info(PREFIX + "BackpackPlugin has been deactivated!");
    }

    // Validates if the backpack size is valid (must be multiple of 9, between 9 and 54)
    private int validateBackpackSize(int size) {
        // Accepts only multiples of 9 from 9 to 54. For example, 30 gives a remainder of 3 and 63
        // exceeds 54, so both return 27. Zero and -9 pass the remainder test but fail the lower
        // bound.
        if (size % 9 != 0 || size < 9 || size > 54) {
            getLogger().warning(PREFIX + "Invalid backpack size: " + size + ". Using default size 27.");
            return 27; // Default value if invalid
        }
        return size;
    }

    // Loads player assignments from config
    private void loadPlayerAssignments() {
        // Applies the config's "shared-backpacks" entries, each of which is a list of exactly two
        // player names. Both names must resolve to UUIDs now, or the entry is left for
        // checkPendingAssignments at login. It is called at enable and again on reload.
        ConfigurationSection assignmentSection = config.getConfigurationSection("shared-backpacks");
        if (assignmentSection == null) {
            // Create empty section if it doesn't exist
            config.createSection("shared-backpacks");
            // Writes the new empty section to config.yml, so the key exists for admins to fill in.
            saveConfig();
            getLogger().info(PREFIX + "No backpack assignments found in the config.");
            return;
        }

        int assignmentCount = 0;
        for (String key : assignmentSection.getKeys(false)) {
            // Non-list values are skipped with a warning, and the remaining entries are still
            // processed.
            if (!assignmentSection.isList(key)) {
                getLogger().warning(PREFIX + "Invalid format for backpack assignment: " + key);
                continue;
            }

            List<String> players = assignmentSection.getStringList(key);
            // A list with one name or three names is rejected, because a pairing is strictly
            // between two players.
            if (players.size() != 2) {
                getLogger().warning(PREFIX + "A backpack assignment must contain exactly 2 players: " + key);
                continue;
            }

            String player1Name = players.get(0);
            String player2Name = players.get(1);

            // Try to find UUID for player names
            UUID player1Id = getPlayerUUID(player1Name);
            UUID player2Id = getPlayerUUID(player2Name);

            // Both names must resolve, either online or from stored names. If only one resolves,
            // nothing is assigned, so a half-known pair does not remove either player's existing
            // pairing.
            if (player1Id != null && player2Id != null) {
                // Players found, assign backpack
                assignSharedBackpackByUUID(player1Id, player2Id);
                assignmentCount++;
                getLogger().info(PREFIX + "Shared backpack for " + player1Name + " and " + player2Name + " has been assigned from config.");
            } else {
                // At least one player not found, will be applied on login
                getLogger().info(PREFIX + "Cannot apply backpack assignment between " +
                        player1Name + " and " + player2Name + " yet. Will try at player login.");
            }
        }

        if (assignmentCount > 0) {
            getLogger().info(PREFIX + assignmentCount + " backpack assignments from config have been applied.");
        }
    }

    // Helper method to get UUID from player name (online or offline)
    private UUID getPlayerUUID(String playerName) {
        // Check if player is online first
        Player player = Bukkit.getPlayerExact(playerName);
        // Exact, case-sensitive match against online players first. The fallback below compares
        // names case-insensitively.
        if (player != null) {
            return player.getUniqueId();
        }

        // Check if we have the player name in our backpacks config
        for (UUID uuid : backpacksConfig.getKeys(false)
                .stream()
                .filter(key -> {
                    try {
                        UUID.fromString(key);
                        return true;
                    } catch (IllegalArgumentException e) {
                        return false;
                    }
                })
                .map(UUID::fromString)
                .toList()) {

            // Linear scan over every stored UUID section. A player becomes findable by name only
            // after joining once, because onPlayerJoin writes the ".name" entry.
            if (playerName.equalsIgnoreCase(backpacksConfig.getString(uuid.toString() + ".name", ""))) {
                return uuid;
            }
        }

        // Null tells callers that the name is unknown. loadPlayerAssignments then defers the
        // entry, checkPendingAssignments skips it, and the delete subcommand reports "not found".
        return null;
    }

    // Called when a player joins
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // The name is stored before checking assignments. The player's own name therefore resolves
        // in later lookups, for example when their partner logs in while this player is offline.
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        String playerName = player.getName();

        // Store player names for reference
        backpacksConfig.set(playerId.toString() + ".name", playerName);
        try {
            // The file is saved on every join, even when the stored name is unchanged.
            backpacksConfig.save(backpacksFile);
        } catch (IOException e) {
            getLogger().warning(PREFIX + "Could not save player name: " + e.getMessage());
        }

        // Check for pending backpack assignments for this player
        checkPendingAssignments(player);
    }

    // Check if this player has a pending backpack assignment
    private void checkPendingAssignments(Player player) {
        // Covers config entries that could not be resolved at enable or reload time. A player who
        // already has a partner is left alone, so login never replaces an existing pairing.
        ConfigurationSection assignmentSection = config.getConfigurationSection("shared-backpacks");
        if (assignmentSection == null) {
            return;
        }

        String playerName = player.getName();
        UUID playerId = player.getUniqueId();

        // Only check if this player doesn't already have a shared backpack assigned
        if (sharedBackpacks.containsKey(playerId)) {
            return;
        }

        for (String key : assignmentSection.getKeys(false)) {
            // Unlike loadPlayerAssignments, no list type check is made here. Any value that does
            // not give exactly two names is skipped.
            List<String> players = assignmentSection.getStringList(key);
            if (players.size() != 2) {
                continue;
            }

            String player1Name = players.get(0);
            String player2Name = players.get(1);

            // Check if this player is part of the assignment
            if (playerName.equalsIgnoreCase(player1Name) || playerName.equalsIgnoreCase(player2Name)) {
                // Picks the other name in the pair. For the list [Alex, Sam], a player named
                // "alex" matches case-insensitively and gets Sam as the partner.
                String partnerName = playerName.equalsIgnoreCase(player1Name) ? player2Name : player1Name;
                UUID partnerId = getPlayerUUID(partnerName);

                if (partnerId != null) {
                    // Partner is online or we have their UUID, can now assign
                    assignSharedBackpackByUUID(playerId, partnerId);
                    getLogger().info(PREFIX + "Shared backpack for " + playerName + " and " +
                            partnerName + " has been assigned at login.");

                    // Notify players
                    player.sendMessage(Component.text(PREFIX + "You now share a backpack with " +
                            partnerName + "!").color(NamedTextColor.GREEN));

                    Player partner = Bukkit.getPlayer(partnerId);
                    if (partner != null) {
                        partner.sendMessage(Component.text(PREFIX + "You now share a backpack with " +
                                playerName + "!").color(NamedTextColor.GREEN));
                    }

                    // Stops at the first entry whose partner resolves, so a player listed in
                    // several entries is paired only once per login.
                    break;
                }
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // All subcommands and opening a backpack need a Player. The console and command blocks
        // only get this message.
        if (!(sender instanceof Player)) {
            sender.sendMessage(Component.text(PREFIX + "This command can only be used by players.").color(NamedTextColor.RED));
            return true;
        }

        Player player = (Player) sender;

        // Handle subcommands
        if (args.length > 0) {
            // Subcommands are matched case-insensitively. With no argument, control falls through
            // to opening the backpack.
            String subCommand = args[0].toLowerCase();

            switch (subCommand) {
                case "assign":
                    if (!player.hasPermission("backpack.assign")) {
                        player.sendMessage(Component.text(PREFIX + "You don't have permission for that.").color(NamedTextColor.RED));
                        return true;
                    }

                    if (args.length < 3) {
                        player.sendMessage(Component.text(PREFIX + "Usage: /backpack assign <player1> <player2>").color(NamedTextColor.RED));
                        return true;
                    }

                    // Both players must be online for this path. Offline pairs can only be set
                    // through the config lists.
                    Player player1 = Bukkit.getPlayer(args[1]);
                    Player player2 = Bukkit.getPlayer(args[2]);

                    if (player1 == null || player2 == null) {
                        player.sendMessage(Component.text(PREFIX + "One or both players are not online.").color(NamedTextColor.RED));
                        return true;
                    }

                    // Rejects pairing a player with themselves, which would otherwise store a
                    // self-mapping in sharedBackpacks.
                    if (player1.equals(player2)) {
                        player.sendMessage(Component.text(PREFIX + "You cannot specify the same player twice.").color(NamedTextColor.RED));
                        return true;
                    }

                    // The assignment replaces any earlier partner of either player. That former
                    // partner is unpaired silently, without a message.
                    assignSharedBackpack(player1, player2);
                    player.sendMessage(Component.text(PREFIX + "Shared backpack for " + player1.getName() + " and " + player2.getName() + " created!")
                            .color(NamedTextColor.GREEN));

                    player1.sendMessage(Component.text(PREFIX + "You now share a backpack with " + player2.getName() + "!")
                            .color(NamedTextColor.GREEN));
                    player2.sendMessage(Component.text(PREFIX + "You now share a backpack with " + player1.getName() + "!")
                            .color(NamedTextColor.GREEN));

                    return true;

                case "delete":
                    if (!player.hasPermission("backpack.delete")) {
                        player.sendMessage(Component.text(PREFIX + "You don't have permission for that.").color(NamedTextColor.RED));
                        return true;
                    }

                    if (args.length < 2) {
                        player.sendMessage(Component.text(PREFIX + "Usage: /backpack delete <player>").color(NamedTextColor.RED));
                        return true;
                    }

                    // Versuche, den Spieler zu finden, egal ob online oder offline
                    Player targetPlayer = Bukkit.getPlayer(args[1]);
                    // The target is resolved to a UUID either from an online player or from the
                    // stored names in backpacks.yml. In the offline case, the name is echoed as
                    // typed.
                    UUID targetId;
                    String targetName;

                    if (targetPlayer != null) {
                        // Spieler ist online
                        targetId = targetPlayer.getUniqueId();
                        targetName = targetPlayer.getName();
                    } else {
                        // Spieler ist offline, versuche aus Cache zu laden
                        targetId = getPlayerUUID(args[1]);
                        // Offline players who never joined while the plugin ran have no stored
                        // name, so they cannot be found here.
                        if (targetId == null) {
                            player.sendMessage(Component.text(PREFIX + "Player not found: " + args[1])
                                    .color(NamedTextColor.RED));
                            return true;
                        }
                        targetName = args[1];
                    }

                    // Check if it's a shared backpack
                    UUID partnerId = getSharedBackpackPartner(targetId);
                    // Unpairing happens before the section is removed, so the partner's
                    // "shared_with" entry in their own section is cleared too.
                    if (partnerId != null) {
                        String partnerName = getPlayerName(partnerId);

                        // Remove shared backpack assignment
                        sharedBackpacks.remove(targetId);
                        sharedBackpacks.remove(partnerId);

                        // Both sides are cleared in memory and in the file. Unlike
                        // removeSharedBackpacks, the save happens below together with the section
                        // removal.
                        backpacksConfig.set(targetId.toString() + ".shared_with", null);
                        backpacksConfig.set(partnerId.toString() + ".shared_with", null);

                        // Notify the partner if online
                        Player partnerPlayer = Bukkit.getPlayer(partnerId);
                        if (partnerPlayer != null) {
                            partnerPlayer.sendMessage(Component.text(PREFIX + "Your shared backpack with " +
                                            targetName + " has been deleted!")
                                    .color(NamedTextColor.YELLOW));
                        }
                    }

                    // COMPLETELY delete the target's backpack from config
                    backpacksConfig.set(targetId.toString(), null);

                    // Remove from memory cache
                    backpacks.remove(targetId);

                    // At this point, the target's whole section is gone, including name, contents
                    // and pairing, and its cache entry is dropped. If the partner holds the lower
                    // UUID, the shared inventory lives under the partner's key and is kept.
                    // Because onInventoryClose saves only inventories it finds in the cache, a
                    // copy the target still has open is not written back.
                    try {
                        backpacksConfig.save(backpacksFile);
                    } catch (IOException e) {
                        getLogger().severe(PREFIX + "Error saving after deleting backpack: " + e.getMessage());
                    }

                    player.sendMessage(Component.text(PREFIX + targetName + "'s backpack has been completely deleted!")
                            .color(NamedTextColor.GREEN));

                    // Notify the target player if online
                    if (targetPlayer != null) {
                        targetPlayer.sendMessage(Component.text(PREFIX + "Your backpack has been deleted by " +
                                        player.getName() + "!")
                                .color(NamedTextColor.YELLOW));
                    }

                    return true;

                case "dataclear":
                    if (!player.hasPermission("backpack.admin")) {
                        player.sendMessage(Component.text(PREFIX + "You don't have permission for that.").color(NamedTextColor.RED));
                        return true;
                    }

                    // Extra check for confirmation
                    if (args.length < 2 || !args[1].equalsIgnoreCase("confirm")) {
                        // Without the literal "confirm" as the second argument, only the warning
                        // is shown and nothing is removed.
                        player.sendMessage(Component.text(PREFIX + "§4§lWARNING§r§4: This action will delete ALL backpack data!")
                                .color(NamedTextColor.RED));
                        player.sendMessage(Component.text(PREFIX + "To confirm, type: /backpack dataclear confirm")
                                .color(NamedTextColor.GOLD));
                        return true;
                    }

                    // COMPLETELY clear all data
                    backpacks.clear();
                    // Only in-memory state and backpacks.yml are cleared. The "shared-backpacks"
                    // lists in config.yml remain, so they can re-pair players at the next reload
                    // or login.
                    sharedBackpacks.clear();

                    // Clear complete config
                    for (String key : backpacksConfig.getKeys(false)) {
                        // Removes every top-level section, including stored names. Offline name
                        // lookups therefore fail until players rejoin.
                        backpacksConfig.set(key, null);
                    }

                    try {
                        backpacksConfig.save(backpacksFile);
                    } catch (IOException e) {
                        getLogger().severe(PREFIX + "Error saving after deleting all data: " + e.getMessage());
                    }

                    player.sendMessage(Component.text(PREFIX + "All backpack data has been deleted!")
                            .color(NamedTextColor.GREEN));
                    return true;

                case "reload":
                    if (!player.hasPermission("backpack.admin")) {
                        player.sendMessage(Component.text(PREFIX + "You don't have permission for that.").color(NamedTextColor.RED));
                        return true;
                    }

                    // Speichere alle Daten, bevor die Konfiguration neu geladen wird
                    saveBackpacks();

                    // Lade die Konfiguration neu
                    reloadConfig();
                    // getConfig is fetched again because reloadConfig replaces the configuration
                    // object, and the old reference would keep the old values.
                    this.config = getConfig();

                    // Aktualisiere die Backpack-Größe, wenn sie geändert wurde
                    int oldSize = backpackSize;
                    // The new size applies only to inventories created after this point. Cached
                    // ones keep their old size unless the size changed.
                    this.backpackSize = validateBackpackSize(config.getInt("backpack-size", 27));

                    // Wenn sich die Größe geändert hat, leere die aktuellen Inventare
                    // Diese werden beim nächsten Öffnen mit der neuen Größe neu erstellt
                    if (oldSize != backpackSize) {
                        // Offene Inventare zuerst schließen, damit sie noch gespeichert werden
                        backpacks.values().forEach(Inventory::close);
                        // Closing happens while the inventories are still cached, so each close
                        // event can find and save them before the cache is cleared. When an
                        // inventory is rebuilt smaller, items saved in slots at or beyond the new
                        // size are logged and left out. The next save of that inventory then
                        // writes only what it holds.
                        backpacks.clear();
                        getLogger().info(PREFIX + "Backpack size changed from " + oldSize + " to " + backpackSize);
                    }

                    // Lade die Spielerzuweisungen neu
                    loadPlayerAssignments();

                    // Re-applying an existing pairing keeps the cached inventories, because
                    // assignSharedBackpackByUUID drops them only when the partner changes.
                    player.sendMessage(Component.text(PREFIX + "Backpack configuration reloaded! Backpack size: " + backpackSize)
                            .color(NamedTextColor.GREEN));
                    return true;

                case "help":
                    player.sendMessage(Component.text(PREFIX + "=== Backpack Commands ===")
                            .color(NamedTextColor.GOLD));
                    player.sendMessage(Component.text(PREFIX + "/backpack - Open your backpack")
                            .color(NamedTextColor.YELLOW));
                    // The help text lists only the subcommands the sender has permission for,
                    // matching the permission checks in each case above.
                    if (player.hasPermission("backpack.assign")) {
                        player.sendMessage(Component.text(PREFIX + "/backpack assign <player1> <player2> - Create a shared backpack")
                                .color(NamedTextColor.YELLOW));
                    }
                    if (player.hasPermission("backpack.delete")) {
                        player.sendMessage(Component.text(PREFIX + "/backpack delete <player> - Delete a player's backpack")
                                .color(NamedTextColor.YELLOW));
                    }
                    if (player.hasPermission("backpack.admin")) {
                        player.sendMessage(Component.text(PREFIX + "/backpack reload - Reload the backpack configuration")
                                .color(NamedTextColor.YELLOW));
                        player.sendMessage(Component.text(PREFIX + "/backpack dataclear - Delete ALL backpack data")
                                .color(NamedTextColor.YELLOW));
                    }
                    player.sendMessage(Component.text(PREFIX + "/backpack help - Show this help")
                            .color(NamedTextColor.YELLOW));
                    return true;

                // Any unmatched first argument gets this message and returns true, so Bukkit's
                // usage text is never shown.
                default:
                    player.sendMessage(Component.text(PREFIX + "Unknown subcommand. Use /backpack help for help.")
                            .color(NamedTextColor.RED));
                    return true;
            }
        }

        // Open backpack (default action)
        Inventory backpack = getBackpack(player);
        // The same cached Inventory instance is opened for both partners, so two players viewing
        // at once see each other's changes live.
        player.openInventory(backpack);
        return true;
    }

    /**
     * Builds suggestions by argument position and filters them by the typed prefix. Each
     * suggestion is offered only when the sender has the permission the subcommand requires. Any
     * position or subcommand not handled returns an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // First tab parameter - subcommands
        if (args.length == 1) {
            completions.add("help");

            if (sender.hasPermission("backpack.assign")) {
                completions.add("assign");
            }

            if (sender.hasPermission("backpack.delete")) {
                completions.add("delete");
            }

            if (sender.hasPermission("backpack.admin")) {
                completions.add("reload");
                completions.add("dataclear");
            }

            return filterCompletions(completions, args[0]);
        }

        // Second tab parameter
        if (args.length == 2) {
            // The first player for "assign" must be online, because the command itself only
            // accepts online players.
            if (args[0].equalsIgnoreCase("assign") && sender.hasPermission("backpack.assign")) {
                // Online players for assign
                for (Player player : Bukkit.getOnlinePlayers()) {
                    completions.add(player.getName());
                }
                return filterCompletions(completions, args[1]);
            }
            else if (args[0].equalsIgnoreCase("delete") && sender.hasPermission("backpack.delete")) {
                // Online players for delete
                for (Player player : Bukkit.getOnlinePlayers()) {
                    completions.add(player.getName());
                }

                // Offline players with backpacks
                for (String key : backpacksConfig.getKeys(false)) {
                    // Offline names come from the stored ".name" entries. Top-level keys that are
                    // not UUIDs are skipped through the caught exception.
                    try {
                        UUID.fromString(key);
                        String name = backpacksConfig.getString(key + ".name");
                        if (name != null && !name.isEmpty()) {
                            completions.add(name);
                        }
                    } catch (IllegalArgumentException e) {
                        // Ignore non-UUID keys
                    }
                }

                return filterCompletions(completions, args[1]);
            }
            else if (args[0].equalsIgnoreCase("dataclear") && sender.hasPermission("backpack.admin")) {
                // "confirm" for dataclear
                completions.add("confirm");
                return filterCompletions(completions, args[1]);
            }
        }
        // Third tab parameter
        else if (args.length == 3) {
            if (args[0].equalsIgnoreCase("assign") && sender.hasPermission("backpack.assign")) {
                // Online players (not the same as the first)
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // Hides the name typed as the first player, so the same player is not
                    // suggested twice.
                    if (!player.getName().equalsIgnoreCase(args[1])) {
                        completions.add(player.getName());
                    }
                }
                return filterCompletions(completions, args[2]);
            }
        }

        // Reached for "help", "reload", unknown subcommands, missing permissions and four or more
        // arguments. The list is still empty in all these cases.
        return completions;
    }

    // Helper method to filter suggestions based on partial input
    private List<String> filterCompletions(List<String> completions, String partialArg) {
        // Empty input returns every candidate. Otherwise the match is a case-insensitive prefix
        // match, so "As" matches "assign" and "Alex".
        if (partialArg.isEmpty()) {
            return completions;
        }

        String lowerPartialArg = partialArg.toLowerCase();
        List<String> filteredCompletions = new ArrayList<>();

        for (String completion : completions) {
            if (completion.toLowerCase().startsWith(lowerPartialArg)) {
                filteredCompletions.add(completion);
            }
        }

        return filteredCompletions;
    }

    /**
     * A shared inventory is cached under the lower UUID of the pair, which is either the closing
     * player's or the partner's. Both keys are therefore checked, and exactly one of them can hold
     * it. Other inventories, such as chests, match neither key and are ignored.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Check if this is a player's backpack
        if (backpacks.containsKey(playerId) &&
                event.getInventory().equals(backpacks.get(playerId))) {

            // Save the contents of the backpack after closing
            saveBackpackContents(playerId, event.getInventory());
        }

        // Save for shared backpacks
        UUID sharedWith = getSharedBackpackPartner(playerId);
        // The contents are saved under the partner's key when the partner holds the lower UUID,
        // which is the same key createBackpack reads them from.
        if (sharedWith != null && backpacks.containsKey(sharedWith) &&
                event.getInventory().equals(backpacks.get(sharedWith))) {

            saveBackpackContents(sharedWith, event.getInventory());
        }
    }

    /**
     * Writes one map per occupied slot, each tagged with its slot index. An inventory with items
     * in slots 0 and 5 produces two entries carrying slot 0 and slot 5. The list replaces the
     * previous contents, and an empty inventory stores an empty list.
     */
    private void saveBackpackContents(UUID playerId, Inventory inventory) {
        List<Map<String, Object>> serializedItems = new ArrayList<>();

        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) {
                Map<String, Object> serializedItem = item.serialize();
                // The "slot" entry is added to the serialized map so createBackpack can put each
                // item back at its original position.
                serializedItem.put("slot", i);
                serializedItems.add(serializedItem);
            }
        }

        backpacksConfig.set(playerId.toString() + ".contents", serializedItems);
        try {
            // The file is saved on every call, which includes each close event that matches a
            // cached backpack.
            backpacksConfig.save(backpacksFile);
        } catch (IOException e) {
            getLogger().severe(PREFIX + "Failed to save backpack contents: " + e.getMessage());
        }
    }

    /**
     * Fills sharedBackpacks from the "shared_with" entries in backpacks.yml. Inventories are not
     * created here, because getBackpack builds them on first open.
     */
    private void loadBackpacks() {
        // Here, only linkages between players will be loaded
        // Backpack contents are loaded when creating the inventory.
        for (String key : backpacksConfig.getKeys(false)) {
            try {
                UUID playerId = UUID.fromString(key);

                // Load shared backpacks
                if (backpacksConfig.contains(key + ".shared_with")) {
                    String sharedWithStr = backpacksConfig.getString(key + ".shared_with");
                    if (sharedWithStr != null && !sharedWithStr.isEmpty()) {
                        try {
                            UUID sharedWith = UUID.fromString(sharedWithStr);
                            // Both directions are stored, so a file that lists the link on only
                            // one side still produces a full pair in memory.
                            sharedBackpacks.put(playerId, sharedWith);
                            sharedBackpacks.put(sharedWith, playerId);
                        } catch (IllegalArgumentException e) {
                            getLogger().warning(PREFIX + "Invalid UUID for shared_with in backpacks.yml: " + sharedWithStr);
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                getLogger().warning(PREFIX + "Invalid UUID in backpacks.yml: " + key);
            }
        }
    }

    /**
     * Writes only the current pairings. Entries for removed pairs were cleared when they were
     * removed, so nothing stale is added here.
     */
    private void saveBackpacks() {
        // Save shared backpacks
        for (Map.Entry<UUID, UUID> entry : sharedBackpacks.entrySet()) {
            backpacksConfig.set(entry.getKey().toString() + ".shared_with", entry.getValue().toString());
        }

        try {
            backpacksConfig.save(backpacksFile);
        } catch (IOException e) {
            getLogger().severe(PREFIX + "Error saving backpacks: " + e.getMessage());
        }
    }

    /**
     * Returns the cached inventory or builds one. A pair's inventory is cached, filled and saved
     * under the lower of the two UUIDs, so both players get the same instance and contents,
     * whoever opens it first.
     */
    public Inventory getBackpack(Player player) {
        UUID playerId = player.getUniqueId();
        UUID sharedWith = getSharedBackpackPartner(playerId);

        // If player has a shared backpack with someone
        if (sharedWith != null) {
            // Both partners compute the same ownerId, because the comparison gives the same lower
            // UUID from either side. This makes them share one cache entry and one contents
            // section.
            UUID ownerId = playerId.compareTo(sharedWith) < 0 ? playerId : sharedWith;
            // Check whether the inventory already exists
            if (backpacks.containsKey(ownerId)) {
                return backpacks.get(ownerId);
            }

            // If not, create new
            Inventory backpack = createBackpack(player, ownerId, true, getPlayerName(sharedWith));
            // The first opener's name is used only in the unshared title. The shared title uses
            // the partner's name as seen by whoever opened it first, and it stays that way while
            // the inventory is cached.
            backpacks.put(ownerId, backpack);
            return backpack;
        }
        else {
            // Check whether the player already has an inventory
            if (backpacks.containsKey(playerId)) {
                return backpacks.get(playerId);
            }

            // If not, create new
            Inventory backpack = createBackpack(player, playerId, false, null);
            backpacks.put(playerId, backpack);
            return backpack;
        }
    }

    /**
     * Builds an empty inventory of the current backpackSize with no holder, then restores saved
     * items for ownerId slot by slot. Entries that are not maps are ignored.
     */
    private Inventory createBackpack(Player player, UUID ownerId, boolean isShared, String partnerName) {
        String title = isShared ?
                "Backpack with " + partnerName :
                "Backpack of " + player.getName();

        // With no holder, the backpack is identified only by comparing instances against the cache
        // in onInventoryClose.
        Inventory backpack = Bukkit.createInventory(null, backpackSize, Component.text(title));

        // If saved contents exist, load them
        if (backpacksConfig.contains(ownerId.toString() + ".contents")) {
            List<?> serializedItems = backpacksConfig.getList(ownerId.toString() + ".contents");

            if (serializedItems != null) {
                for (Object obj : serializedItems) {
                    if (obj instanceof Map) {
                        try {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> map = (Map<String, Object>) obj;
                            ItemStack item = ItemStack.deserialize(map);

                            // Check if slot number is valid
                            int slot = (int) map.get("slot");
                            // Items whose saved slot is at or beyond the current size are skipped
                            // with a warning, for example slot 30 when the size is 27.
                            if (slot < backpack.getSize()) {
                                backpack.setItem(slot, item);
                            } else {
                                getLogger().warning(PREFIX + "Slot " + slot +
                                        " is larger than backpack size " +
                                        backpack.getSize() + ". Item from " +
                                        player.getName() + " could not be loaded.");
                            }
                        } catch (Exception e) {
                            // A missing "slot" value or a failed deserialization skips only that
                            // item, and the remaining entries still load.
                            getLogger().warning(PREFIX + "Error loading an item from backpacks.yml: " + e.getMessage());
                        }
                    }
                }
            }
        }

        return backpack;
    }

    /**
     * Public entry point for online players. It forwards to the UUID-based assignment.
     */
    public void assignSharedBackpack(Player player1, Player player2) {
        assignSharedBackpackByUUID(player1.getUniqueId(), player2.getUniqueId());
    }

    /**
     * Pairs two players and replaces any earlier partner of either one. If A was paired with B and
     * A is now paired with C, B ends up unpaired. Contents saved under the higher UUID of the new
     * pair stay in the file but are not shown while the pair lasts.
     */
    private void assignSharedBackpackByUUID(UUID player1Id, UUID player2Id) {
        // A new pair closes, which saves, and drops both cached inventories, so both open the one
        // shared inventory.
        if (!player2Id.equals(sharedBackpacks.get(player1Id))) {
            // Inventories are closed before the cache entries are removed and before the old
            // pairing is cleared. The close event can then still match each inventory in the cache
            // and save it under its key.
            for (UUID playerId : new UUID[] {player1Id, player2Id}) {
                if (backpacks.containsKey(playerId)) {
                    backpacks.get(playerId).close();
                    backpacks.remove(playerId);
                }
            }
        }

        // Remove old associations
        removeSharedBackpacks(player1Id);
        // Both players are unlinked first so that neither keeps a one-way link to a former
        // partner.
        removeSharedBackpacks(player2Id);

        // Save new association in memory
        sharedBackpacks.put(player1Id, player2Id);
        sharedBackpacks.put(player2Id, player1Id);

        // Save data in config file
        backpacksConfig.set(player1Id.toString() + ".shared_with", player2Id.toString());
        backpacksConfig.set(player2Id.toString() + ".shared_with", player1Id.toString());
        // This single save also persists the "shared_with" removals that removeSharedBackpacks
        // made in memory.
        try {
            backpacksConfig.save(backpacksFile);
        } catch (IOException e) {
            getLogger().severe(PREFIX + "Error saving backpack assignment: " + e.getMessage());
        }
    }

    /**
     * Removes a pairing in both directions, in memory and in backpacksConfig. It does not save the
     * file, so callers must save it for the change to persist.
     */
    public void removeSharedBackpacks(UUID playerId) {
        UUID partner = sharedBackpacks.remove(playerId);
        if (partner != null) {
            sharedBackpacks.remove(partner);
            // Runs only when a partner existed, so an unpaired player causes no writes.
            backpacksConfig.set(playerId.toString() + ".shared_with", null);
            backpacksConfig.set(partner.toString() + ".shared_with", null);
        }
    }

    /**
     * Returns null for a player with no pairing. This is the check getBackpack and
     * onInventoryClose use to choose between the shared and the single path.
     */
    public UUID getSharedBackpackPartner(UUID playerId) {
        return sharedBackpacks.get(playerId);
    }

    /**
     * Resolves a display name in three steps: the online player, then the name stored in
     * backpacks.yml, then the server's offline player record.
     */
    private String getPlayerName(UUID playerId) {
        // Use the name of the online player if available
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            return player.getName();
        }

        // Fallback if the player is not online
        String cachedName = backpacksConfig.getString(playerId.toString() + ".name");
        // An empty stored name is treated like a missing one, and the lookup moves on to the
        // server record.
        if (cachedName != null && !cachedName.isEmpty()) {
            return cachedName;
        }

        // Check whether the player is in the server's cache
        return Bukkit.getOfflinePlayer(playerId).getName();
    }
}
