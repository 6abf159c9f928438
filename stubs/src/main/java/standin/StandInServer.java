// Stand-in for the Paper 1.20.1 server, written for QualaviaAntiCheat; not Paper's code.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads plug-ins, runs 20 ticks a second on the thread that calls {@link #run} (the main thread)
 * and plays the console lines given to {@link #input} between ticks, in order, as the README's
 * console lines say. {@code stop} disables the plug-ins and ends {@link #run}.
 */
public final class StandInServer implements Server, PluginManager {

    private record RegisteredHandler(Plugin plugin, Listener listener, Method method) {
    }

    private final File root;
    private final PrintStream out;
    private final Scheduler scheduler = new Scheduler(this::report);
    private final World world = new World("world", this::print);
    private final Map<String, ServerPlayer> players = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public void sendMessage(String message) { print("[to CONSOLE] " + message); }

        @Override
        public boolean hasPermission(String node) { return true; }
    };

    /** Plug-ins get their data folders under {@code root/plugins}; everything printed goes to {@code out}. */
    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    private void report(Throwable e) {
        synchronized (out) {
            out.println("[SEVERE] " + e);
            e.printStackTrace(out);
        }
    }

    /** Reads plugin.yml through the loader, creates the main class and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<?, ?> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("no plugin.yml");
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Collection<String> commandNames = description.get("commands") instanceof Map<?, ?> m
                ? m.keySet().stream().map(String::valueOf).toList() : List.of();
        plugin.init(this, name, new File(root, "plugins/" + name), logger, commandNames);
        commandNames.forEach(c -> commands.put(c.toLowerCase(Locale.ROOT), plugin.getCommand(c)));
        plugins.add(plugin);
        logger.info("Enabling " + name + " v" + description.get("version"));
        plugin.setEnabled(true);
        return plugin;
    }

    /** Queues a console line. */
    public void input(String line) {
        input.add(line);
    }

    /** The main loop: returns after {@code stop}, with the plug-ins disabled. */
    public void run() throws InterruptedException {
        long nextTick = System.nanoTime();
        int waiting = 0;
        while (true) {
            while (waiting == 0) {
                String line = input.poll();
                if (line == null) break;
                line = line.trim();
                if (line.equals("stop")) {
                    plugins.forEach(this::disablePlugin);
                    scheduler.shutdown();
                    return;
                }
                waiting = execute(line);
            }
            scheduler.tick();
            if (waiting > 0) waiting--;
            nextTick = Math.max(nextTick, System.nanoTime()) + 50_000_000L;
            long sleep = nextTick - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
    }

    /** Runs one console line; returns the ticks to wait before the next. */
    private int execute(String line) {
        if (line.isEmpty() || line.startsWith("#")) return 0;
        String[] a = line.split("\\s+");
        try {
            switch (a[0]) {
                case "join" -> join(a[1], a.length >= 5
                        ? new Location(world, num(a[2]), num(a[3]), num(a[4])) : new Location(world, 0.5, 64, 0.5));
                case "quit" -> quit(player(a[1]));
                case "perm" -> player(a[1]).grant(a[2]);
                case "set" -> set(player(a[1]), a[2], a[3]);
                case "effect" -> player(a[1]).addPotionEffect(new PotionEffect(
                        PotionEffectType.valueOf(a[2].toUpperCase(Locale.ROOT)), Integer.MAX_VALUE, Integer.parseInt(a[3])));
                case "move" -> {
                    ServerPlayer p = player(a[1]);
                    Location at = p.getLocation();
                    float yaw = a.length > 7 ? Float.parseFloat(a[6]) : at.getYaw();
                    float pitch = a.length > 7 ? Float.parseFloat(a[7]) : at.getPitch();
                    receive(p, new ServerboundMovePlayerPacket(num(a[2]), num(a[3]), num(a[4]), yaw, pitch,
                            Boolean.parseBoolean(a[5])));
                }
                case "attack" -> {
                    ServerPlayer p = player(a[1]);
                    int id = a[2].startsWith("#") ? Integer.parseInt(a[2].substring(1)) : player(a[2]).getEntityId();
                    receive(p, new ServerboundInteractPacket(id));
                }
                case "swing" -> callEvent(new PlayerAnimationEvent(player(a[1])));
                case "place" -> {
                    Block block = block(a, 2);
                    // The event runs before the block changes, so getBlockPlaced() still has the
                    // old type; Paper calls BlockPlaceEvent after placing, with the new type
                    // already in the world.
                    callEvent(new BlockPlaceEvent(block, player(a[1])));
                    world.setType(block, Material.valueOf(a[5]));
                }
                case "break" -> {
                    Block block = block(a, 2);
                    callEvent(new BlockBreakEvent(block, player(a[1])));
                    world.setType(block, Material.AIR);
                }
                case "setblock" -> world.setType(block(a, 1), Material.valueOf(a[4]));
                case "inv" -> callEvent(a[2].equals("open")
                        ? new InventoryOpenEvent(player(a[1])) : new InventoryCloseEvent(player(a[1])));
                case "cmd" -> dispatch(player(a[1]), line.split("\\s+", 3)[2]);
                case "wait" -> {
                    return Integer.parseInt(a[1]);
                }
                default -> dispatch(console, line);
            }
        } catch (RuntimeException | ReflectiveOperationException e) {
            print("[error] " + line + ": " + e);
        }
        return 0;
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    /** The block at the three coordinates from {@code a[from]}. */
    private Block block(String[] a, int from) {
        return world.getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }

    /** Calls the player's setter for the property with the value converted to its type. */
    private static void set(ServerPlayer player, String property, String value) throws ReflectiveOperationException {
        for (Method m : ServerPlayer.class.getMethods()) {
            if (!m.getName().equals("set" + property) || m.getParameterCount() != 1) continue;
            Class<?> type = m.getParameterTypes()[0];
            Object arg = type == boolean.class ? Boolean.parseBoolean(value)
                    : type == int.class ? Integer.parseInt(value)
                    : type == float.class ? Float.parseFloat(value)
                    : Enum.valueOf(type.asSubclass(Enum.class), value.toUpperCase(Locale.ROOT));
            m.invoke(player, arg);
            return;
        }
        throw new IllegalArgumentException("no property " + property);
    }

    private void join(String name, Location spawn) {
        ServerPlayer player = new ServerPlayer(this, name, spawn);
        PlayerLoginEvent login = new PlayerLoginEvent(player);
        callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print("[refused " + name + "] " + login.getKickMessage());
            return;
        }
        players.put(name.toLowerCase(Locale.ROOT), player);
        callEvent(new PlayerJoinEvent(player));
        // An EmbeddedChannel has no thread of its own: tasks queued on its event loop run only
        // when the channel is driven, here on the main thread, where on Paper the connection's
        // Netty thread runs them.
        player.getChannel().runPendingTasks();
    }

    private void quit(ServerPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        // The channel stays open after a quit; on Paper a disconnect closes it, so channelInactive
        // handlers fire there and not here.
        player.getChannel().runPendingTasks();
    }

    void kick(ServerPlayer player, String reason) {
        if (!player.isOnline()) return;
        print("[kick " + player.getName() + "] " + reason);
        // No PlayerKickEvent is raised first, unlike Paper's kick.
        quit(player);
    }

    private void receive(ServerPlayer player, Object packet) {
        player.getChannel().writeInbound(packet);
    }

    /** The server's own packet handler, at the end of each player's pipeline. */
    void handle(ServerPlayer player, Object packet) {
        if (packet instanceof ServerboundMovePlayerPacket move) {
            // A non-finite coordinate only drops the packet; Paper disconnects the player for an
            // invalid move.
            if (!Double.isFinite(move.x) || !Double.isFinite(move.y) || !Double.isFinite(move.z)) return;
            Location to = new Location(world, move.x, move.y, move.z, move.yaw, move.pitch);
            // A move event is raised for every finite packet and cannot be cancelled; Paper raises
            // it only when position or view change beyond a small threshold, and a cancelled one
            // sends the player back.
            callEvent(new PlayerMoveEvent(player, player.getLocation(), to));
            player.moveTo(to, move.onGround);
        } else if (packet instanceof ServerboundInteractPacket attack) {
            Entity target = world.getEntity(attack.entityId);
            for (ServerPlayer p : players.values()) {
                if (p.getEntityId() == attack.entityId) target = p;
            }
            // The event is raised at any distance; Paper ignores an attack on an entity out of
            // interaction range.
            if (target != null && target.isValid()) callEvent(new EntityDamageByEntityEvent(player, target));
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null || !((JavaPlugin) command.getPlugin()).isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // The command's permission is not checked and the executor's return value is ignored;
        // Paper's PluginCommand checks the permission first and sends the usage message when the
        // executor returns false.
        command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public void callEvent(Event event) {
        // Each handler whose parameter type the event is an instance of runs, in registration
        // order, and an exception is only reported; Paper orders handlers by EventPriority and
        // delivers through each event class's HandlerList.
        for (RegisteredHandler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                report(e.getCause());
            } catch (IllegalAccessException e) {
                report(e);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, so a private @EventHandler method is never
        // registered; Paper also scans the listener's declared methods and makes them accessible.
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new RegisteredHandler(plugin, listener, m));
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        JavaPlugin p = (JavaPlugin) plugin;
        if (!p.isEnabled()) return;
        p.getLogger().info("Disabling " + p.getName());
        p.setEnabled(false);
        scheduler.cancelTasks(p);
        handlers.removeIf(h -> h.plugin() == p);
    }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
}
