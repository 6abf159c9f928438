/*
 * Plugin entry point that validates config.yml, then builds the shared managers in a set order,
 * registers the packet listener, the player event listener and the kac and kacalerts commands, and
 * starts a repeating asynchronous violation decay task. Other classes reach the managers through
 * the static instance and the getters. If validation fails, onEnable returns before any manager is
 * built, so those getters return null. Shutdown reverses the flow: packet interception stops
 * first, live probes are removed for each online player, and each registered check gets its
 * shutdown call.
 */
package ir.qualavia.anticheat;

import ir.qualavia.anticheat.checks.AbstractCheck;
import ir.qualavia.anticheat.checks.FakeEntityManager;
import ir.qualavia.anticheat.commands.KACCommand;
import ir.qualavia.anticheat.listeners.PlayerListener;
import ir.qualavia.anticheat.managers.AlertManager;
import ir.qualavia.anticheat.managers.BanManager;
import ir.qualavia.anticheat.managers.CheckManager;
import ir.qualavia.anticheat.managers.ViolationManager;
import ir.qualavia.anticheat.packet.PacketManager;
import ir.qualavia.anticheat.packet.PacketTimerAnalyzer;
import ir.qualavia.anticheat.packet.PacketValidatorAnalyzer;
import ir.qualavia.anticheat.utils.ConfigValidator;
import ir.qualavia.anticheat.utils.DiscordNotifier;
import ir.qualavia.anticheat.utils.ViolationLogger;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class QualaviaAntiCheat extends JavaPlugin {

    /**
     * Assigned before anything else in onEnable, so getInstance already returns this plugin while
     * the managers below are being constructed.
     */
    private static QualaviaAntiCheat instance;

    private CheckManager    checkManager;
    private ViolationManager violationManager;
    private AlertManager    alertManager;
    private FakeEntityManager fakeEntityManager;
    private PacketManager   packetManager;
    private ViolationLogger violationLogger;
    private DiscordNotifier discordNotifier;
    private BanManager      banManager;
    private PacketTimerAnalyzer     packetTimerAnalyzer;
    private PacketValidatorAnalyzer packetValidatorAnalyzer;

    @Override
    public void onEnable() {
        instance = this;

        // Writes the bundled default config only when no config.yml exists yet, so the validation
        // below has a file to read on a first start.
        saveDefaultConfig();

        // --- Strict config validation ---
        // Runs before any manager reads values from the config; the plugin
        // refuses to start while problems are reported.
        List<String> configProblems = ConfigValidator.validate(this);
        // An empty list means no problems; any entry stops startup, with each problem logged on
        // its own line before the plugin disables itself.
        if (!configProblems.isEmpty()) {
            getLogger().severe("config.yml has " + configProblems.size() +
                " problem(s) - QualaviaAntiCheat will NOT start until these are fixed:");
            for (String problem : configProblems) {
                getLogger().severe("  - " + problem);
            }
            getLogger().severe("Fix config.yml and run /kac reload or restart the server.");
            // Disabling here runs onDisable, where the null checks keep shutdown from touching
            // managers that were never created.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        violationLogger = new ViolationLogger(this);
        discordNotifier = new DiscordNotifier(this);
        banManager      = new BanManager(this);

        violationManager = new ViolationManager(this);
        alertManager     = new AlertManager(this);
        fakeEntityManager = new FakeEntityManager(this);

        // Create packet analyzers before the manager, which takes them as input.
        packetTimerAnalyzer     = new PacketTimerAnalyzer(this);
        packetValidatorAnalyzer = new PacketValidatorAnalyzer(this);

        // List.of builds an immutable list and rejects null elements, so both analyzers must be
        // constructed before this line.
        packetManager = new PacketManager(this,
            List.of(packetTimerAnalyzer, packetValidatorAnalyzer));
        packetManager.register();

        checkManager = new CheckManager(this);

        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);

        KACCommand kacCommand = new KACCommand(this);
        getCommand("kac").setExecutor(kacCommand);
        getCommand("kac").setTabCompleter(kacCommand);

        // kacalerts shares the kac executor but gets no tab completer.
        getCommand("kacalerts").setExecutor(kacCommand);

        // Runs decayViolations off the main thread every 600 ticks, with the first run after the
        // same delay; at 20 ticks per second that is once every 30 seconds.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            violationManager.decayViolations();
        }, 600L, 600L);

        printBanner();
    }

    @Override
    public void onDisable() {
        // Unregister the packet listener first, before tearing down state.
        if (packetManager != null) {
            // Stopping packet interception first means no analyzer receives packets while the
            // remaining state is torn down.
            packetManager.unregister();
        }

        // The probes' cleanup tasks are cancelled with the plugin, so live probes are removed here.
        if (fakeEntityManager != null) {
            // clearPlayer cancels each pending probe cleanup task and removes the probe entity
            // itself.
            for (Player player : getServer().getOnlinePlayers()) fakeEntityManager.clearPlayer(player);
        }

        // Give every check a chance to shut down
        if (checkManager != null) {
            for (AbstractCheck check : checkManager.getChecks()) {
                check.shutdown();
            }
        }

        getLogger().info("Qualavia AntiCheat 3.3 disabled.");
    }

    /**
     * Logs a fixed startup banner; the § sequences are legacy chat colour codes.
     */
    private void printBanner() {
        getLogger().info("§a╔══════════════════════════════════╗");
        getLogger().info("§a║   Qualavia Anti Cheat v3.3          ║");
        getLogger().info("§a║   Made by: ExampleDev            ║");
        getLogger().info("§a║   Paper 1.20.1 Ready!            ║");
        getLogger().info("§a║   Packet-layer interception ON   ║");
        getLogger().info("§a╚══════════════════════════════════╝");
    }

    /**
     * Each manager getter returns null if onEnable stopped at config validation.
     */
    public static QualaviaAntiCheat getInstance()             { return instance; }
    public CheckManager     getCheckManager()              { return checkManager; }
    public ViolationManager getViolationManager()          { return violationManager; }
    public AlertManager     getAlertManager()              { return alertManager; }
    public FakeEntityManager getFakeEntityManager()        { return fakeEntityManager; }
    public PacketManager    getPacketManager()             { return packetManager; }
    public ViolationLogger  getViolationLogger()           { return violationLogger; }
    public DiscordNotifier  getDiscordNotifier()           { return discordNotifier; }
    public BanManager       getBanManager()                { return banManager; }
}
