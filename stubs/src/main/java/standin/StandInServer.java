// Stand-in of a Minecraft (Bukkit) server, not a real one: it loads plugins/*.jar as a server does and takes
// typed console lines (join, op, NAME: /command, /command, tab, click, stop), printing what each player gets.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.PluginClassLoader;

public class StandInServer implements Server, PluginManager {
    private final File pluginsFolder;
    private final PrintStream out;
    private final List<PluginClassLoader> plugins = new ArrayList<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<Object[]> handlers = new ArrayList<>();
    private final ConsoleCommandSender console = new Console();

    public StandInServer(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("plugins"), System.out);
        File[] jars = server.pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) server.load(jar);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) server.type(line);
        server.stop();
        System.exit(0);
    }

    // Loads a plug-in (its jar, or a folder holding plugin.yml and its classes) and enables it
    @SuppressWarnings("unchecked")
    public void load(File file) throws Exception {
        PluginClassLoader loader = new PluginClassLoader(file, getClass().getClassLoader());
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) loader.getDescription().get("permissions");
        if (permissions != null) permissions.forEach((name, permission) -> permissionDefaults.put(name, permission.get("default")));
        plugins.add(loader);
        loader.enable(pluginsFolder);
    }

    public void stop() {
        for (PluginClassLoader loader : plugins) loader.disable();
    }

    // One console line, in the forms the README lists
    public void type(String line) {
        String[] words = line.split(" ");
        if (line.isEmpty()) return;
        if (words[0].equals("join") && words.length == 2) {
            players.put(words[1].toLowerCase(), new StandInPlayer(words[1]));
            print("", words[1] + " joined the game");
        } else if (words[0].equals("op") && words.length == 2 && getPlayer(words[1]) != null) {
            ((StandInPlayer) getPlayer(words[1])).op = true;
            print("", "Made " + words[1] + " a server operator");
        } else if (words[0].equals("click") && (words.length == 3 || words.length == 4) && getPlayer(words[1]) != null) {
            click((StandInPlayer) getPlayer(words[1]), Integer.parseInt(words[2]), words.length == 4 && words[3].equals("right"));
        } else if (words[0].equals("tab") && line.contains(": /") && getPlayer(line.substring(4, line.indexOf(": /"))) != null) {
            CommandSender sender = getPlayer(line.substring(4, line.indexOf(": /")));
            print("[" + sender.getName() + "] ", "tab: " + tabComplete(sender, line.substring(line.indexOf(": /") + 3)));
        } else if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
        } else if (line.contains(": /") && getPlayer(line.substring(0, line.indexOf(": /"))) != null) {
            dispatch(getPlayer(line.substring(0, line.indexOf(": /"))), line.substring(line.indexOf(": /") + 3));
        } else {
            print("", "Unknown line. Lines: join NAME, op NAME, NAME: /command args, /command args, tab NAME: /command args, click NAME SLOT [left|right], stop");
        }
    }

    // The plug-in and command that a typed label names, by name or alias
    private Object[] findCommand(String label) {
        for (PluginClassLoader loader : plugins) {
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) loader.getDescription().get("commands");
            if (commands == null) continue;
            for (Map.Entry<String, Map<String, Object>> command : commands.entrySet()) {
                Map<String, Object> info = command.getValue() == null ? Map.of() : command.getValue();
                Object aliases = info.getOrDefault("aliases", List.of());
                if (command.getKey().equalsIgnoreCase(label) || (aliases instanceof List ? (List<?>) aliases : List.of(aliases)).contains(label)) {
                    return new Object[] {loader, new Command(command.getKey()) { }, info.getOrDefault("usage", "/<command>")};
                }
            }
        }
        return null;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase();
        Object[] found = findCommand(label);
        if (found == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            if (!((PluginClassLoader) found[0]).getPlugin().onCommand(sender, (Command) found[1], label, Arrays.copyOfRange(parts, 1, parts.length))) {
                sender.sendMessage(found[2].toString().replace("<command>", label));
            }
        } catch (RuntimeException e) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            e.printStackTrace();
        }
    }

    private List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        String label = parts[0].toLowerCase();
        Object[] found = findCommand(label);
        // With nothing after the label no completion is offered, and a null from the plug-in gives
        // an empty list; a Bukkit server instead suggests command names, and online player names
        // for null.
        if (found == null || parts.length == 1) return List.of();
        List<String> completions = ((PluginClassLoader) found[0]).getPlugin().onTabComplete(sender, (Command) found[1], label, Arrays.copyOfRange(parts, 1, parts.length));
        return completions == null ? List.of() : completions;
    }

    private void click(StandInPlayer player, int slot, boolean right) {
        if (player.view == null || slot < 0 || slot >= player.view.getTopInventory().getSize()) {
            print("[" + player.getName() + "] ", "has no chest open with slot " + slot);
            return;
        }
        // Nothing in the chest moves after the handlers run, cancelled or not, whereas a real
        // server moves the clicked item unless a handler cancels the event.
        InventoryClickEvent event = new InventoryClickEvent(player, player.view, slot, right ? ClickType.RIGHT : ClickType.LEFT);
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(handler[0], event);
            } catch (ReflectiveOperationException e) {
                System.err.println("Could not pass event InventoryClickEvent: " + e.getCause());
                e.getCause().printStackTrace();
            }
        }
    }

    // Prints a message, colour codes stripped, one whole line for each of its lines
    private void print(String prefix, String message) {
        synchronized (out) {
            for (String line : ChatColor.stripColor(message).split("\n", -1)) out.println(prefix + line);
            out.flush();
        }
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, and handlers run in registration order; Bukkit also
        // registers non-public declared handlers, orders them by EventPriority and honours
        // ignoreCancelled.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) handlers.add(new Object[] {listener, method});
        }
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer player : players.values()) {
            if (player.uuid.equals(id)) return player;
        }
        return new OfflinePlayer() {
            public String getName() {
                return null;
            }

            public UUID getUniqueId() {
                return id;
            }
        };
    }

    @Override
    public int broadcastMessage(String message) {
        // Only players receive the message; on a Bukkit server the console gets broadcasts too.
        for (StandInPlayer player : players.values()) player.sendMessage(message);
        return players.size();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is dropped and any size is accepted, while Bukkit rejects a chest size that is
        // not a multiple of 9.
        return new Chest(size, title);
    }

    // Plugin.yml's default for a permission: true, false, op, not op; one it does not declare is an operator's only
    private boolean permitted(String permission, boolean op) {
        // Child permissions are not expanded, and a default of "!op" counts as op-only here, while
        // Bukkit reads it as not op.
        String def = String.valueOf(permissionDefaults.get(permission)).toLowerCase().replace(" ", "");
        return def.equals("true") || (def.equals("notop") && !op) || (!def.equals("false") && !def.equals("notop") && op);
    }

    private class Console implements ConsoleCommandSender {
        public void sendMessage(String message) {
            print("", message);
        }

        public String getName() {
            return "CONSOLE";
        }

        public boolean hasPermission(String name) {
            // This is true for every permission, even one whose default is false, which Bukkit
            // denies to operators and the console alike.
            return true;
        }

        public boolean isOp() {
            return true;
        }
    }

    private class StandInPlayer implements Player {
        private final String name;
        private final UUID uuid;
        private boolean op;
        private InventoryView view;

        StandInPlayer(String name) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        public void sendMessage(String message) {
            print("[" + name + "] ", message);
        }

        public String getName() {
            return name;
        }

        public UUID getUniqueId() {
            return uuid;
        }

        public boolean hasPermission(String permission) {
            return permitted(permission, op);
        }

        public boolean isOp() {
            return op;
        }

        public InventoryView openInventory(Inventory inventory) {
            Chest chest = (Chest) inventory;
            view = new InventoryView() {
                public String getTitle() {
                    return chest.title;
                }

                public Inventory getTopInventory() {
                    return chest;
                }
            };
            StringBuilder shown = new StringBuilder("opens \"" + chest.title + "\"");
            for (int slot = 0; slot < chest.items.length; slot++) {
                if (chest.items[slot] == null) continue;
                ItemMeta meta = chest.items[slot].getItemMeta();
                shown.append("\n  ").append(slot).append(' ').append(chest.items[slot].getType()).append(" \"").append(meta.getDisplayName()).append('"');
                if (meta.getLore() != null) shown.append(" | ").append(String.join(" | ", meta.getLore()));
            }
            print("[" + name + "] ", shown.toString());
            return view;
        }

        public void closeInventory() {
            // No InventoryCloseEvent is fired here, unlike on a Bukkit server.
            view = null;
        }

        public void updateInventory() {
        }
    }

    private static class Chest implements Inventory {
        private final ItemStack[] items;
        private final String title;

        Chest(int size, String title) {
            this.items = new ItemStack[size];
            this.title = title;
        }

        public HashMap<Integer, ItemStack> addItem(ItemStack... added) {
            // Each added stack takes a whole empty slot, while Bukkit first merges stacks into
            // matching ones up to the maximum stack size.
            HashMap<Integer, ItemStack> left = new HashMap<>();
            for (int i = 0; i < added.length; i++) {
                int slot = Arrays.asList(items).indexOf(null);
                if (slot < 0) left.put(i, added[i]);
                else items[slot] = added[i];
            }
            return left;
        }

        public void setItem(int index, ItemStack item) {
            items[index] = item;
        }

        public ItemStack getItem(int index) {
            return items[index];
        }

        public int getSize() {
            return items.length;
        }

        public InventoryType getType() {
            return InventoryType.CHEST;
        }
    }
}
