// Stand-in for a Paper server, not part of the plug-in: loads the plug-in named by plugin.yml, enables
// it, plays what is typed one action a line (see the README), and disables it on stop.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private static final String USAGE = "Actions: join <name> | quit <name> | op <name> | <name>|console /<command> ..."
            + " | tab <name>|console /<command> ... | put <name> <slot> <item>|air [amount] | close <name> | stop";

    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
    private final Map<UUID, String> seenNames = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        public void sendMessage(Component message) {
            out.println("[console] " + plain(message));
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };

    /** Starts the server with its plugins folder in baseDir, printing all that happens to out. */
    public StandInServer(File baseDir, PrintStream out) throws Exception {
        this.out = out;
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
            commands.put(command.toString(), new Command(command.toString()));
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                out.println("[" + name + " " + record.getLevel() + "] " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        plugin.init(new File(baseDir, "plugins/" + name), logger);
        Bukkit.setServer(this);
        pluginManager.enablePlugin(plugin);
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File(System.getProperty("standin.dir", ".")), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.handle(line);
        }
        server.stop();
    }

    /** Plays one typed action. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "join" -> join(words[1]);
                // Fires no PlayerQuitEvent, unlike Paper; only the closing of an open inventory
                // reaches the plug-in as an event.
                case "quit" -> {
                    OnlinePlayer player = online(words[1]);
                    player.closeInventory();
                    players.remove(player.name.toLowerCase());
                    out.println(player.name + " left");
                }
                case "op" -> {
                    ops.add(words[1].toLowerCase());
                    out.println(words[1] + " is op");
                }
                case "tab" -> {
                    String[] typed = typed(line, words[2]);
                    out.println("[tab] " + plugin.onTabComplete(sender(words[1]), command(typed[0]), typed[0],
                            Arrays.copyOfRange(typed, 1, typed.length)));
                }
                case "put" -> online(words[1]).put(Integer.parseInt(words[2]), words[3],
                        words.length > 4 ? Integer.parseInt(words[4]) : 1);
                case "close" -> online(words[1]).closeInventory();
                default -> {
                    String[] typed = typed(line, words[1]);
                    // The result is ignored and no permission from plugin.yml is checked. Paper
                    // checks the command's permission first and sends its plugin.yml usage text
                    // when onCommand returns false.
                    plugin.onCommand(sender(words[0]), command(typed[0]), typed[0],
                            Arrays.stream(typed).skip(1).filter(arg -> !arg.isEmpty()).toArray(String[]::new));
                }
            }
        } catch (IndexOutOfBoundsException e) {
            out.println(USAGE);
        } catch (IllegalArgumentException e) {
            out.println(e.getMessage());
        }
    }

    public void stop() {
        pluginManager.disablePlugin(plugin);
    }

    private void join(String name) {
        if (players.containsKey(name.toLowerCase())) {
            throw new IllegalArgumentException(name + " is already online");
        }
        // The UUID that a server in offline mode gives this name.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        OnlinePlayer player = new OnlinePlayer(name, id);
        players.put(name.toLowerCase(), player);
        seenNames.put(id, name);
        out.println(name + " joined");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** The words after the slash in a typed command line: the command's label, then its arguments. */
    private static String[] typed(String line, String slashed) {
        if (!slashed.startsWith("/")) {
            throw new IndexOutOfBoundsException();
        }
        return line.substring(line.indexOf('/') + 1).split(" ", -1);
    }

    private Command command(String label) {
        Command command = commands.get(label.toLowerCase());
        if (command == null || !plugin.isEnabled()) {
            throw new IllegalArgumentException("Unknown command: /" + label);
        }
        return command;
    }

    private CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? console : online(name);
    }

    private OnlinePlayer online(String name) {
        OnlinePlayer player = players.get(name.toLowerCase());
        if (player == null) {
            throw new IllegalArgumentException("No player online named " + name);
        }
        return player;
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static String describe(Inventory inventory) {
        StringBuilder items = new StringBuilder();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                items.append(", ").append(slot).append('=').append(inventory.getItem(slot));
            }
        }
        return "\"" + plain(inventory.getTitle()) + "\" (" + inventory.getSize() + " slots): "
                + (items.length() == 0 ? "empty" : items.substring(2));
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        return exact != null ? exact : players.values().stream()
                .filter(player -> player.name.toLowerCase().startsWith(name.toLowerCase()))
                .min(Comparator.comparingInt(player -> player.name.length()))
                .orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.id.equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        // Names only players who joined since this server started, else null. Paper also finds
        // earlier players in its user cache, so there names survive a restart.
        return () -> seenNames.get(id);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Hands out the live view of the map; Paper returns an unmodifiable collection.
        return players.values();
    }

    private final class OnlinePlayer implements Player {
        private final String name;
        private final UUID id;
        private Inventory open;

        OnlinePlayer(String name, UUID id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(Component message) {
            // Prints plain text only, dropping the colours and styles that Paper would show.
            out.println("[" + name + "] " + plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            // Ops get every permission and other players get none. Paper also grants non-ops each
            // permission whose default is true and lets plug-ins set permissions per player.
            return ops.contains(name.toLowerCase());
        }

        @Override
        public void openInventory(Inventory inventory) {
            // Fires no InventoryOpenEvent, unlike Paper, though closing the earlier inventory does
            // fire InventoryCloseEvent.
            closeInventory();
            open = inventory;
            inventory.getViewers().add(this);
            out.println(name + " opens " + describe(inventory));
        }

        @Override
        public void closeInventory() {
            if (open != null) {
                Inventory closed = open;
                open = null;
                closed.getViewers().remove(this);
                out.println(name + " closes " + describe(closed));
                pluginManager.callEvent(new InventoryCloseEvent(this, closed));
            }
        }

        /** Sets a slot of the open inventory as a click would; air empties it. */
        void put(int slot, String item, int amount) {
            if (open == null) {
                throw new IllegalArgumentException(name + " has no inventory open");
            }
            open.setItem(slot, item.equalsIgnoreCase("air") ? null : new ItemStack(item, amount));
            out.println(name + " sees " + describe(open));
        }
    }
}
