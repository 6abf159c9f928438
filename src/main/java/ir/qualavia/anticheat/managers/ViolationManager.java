package ir.qualavia.anticheat.managers;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Tracks per-player violation levels and applies punishments
 * when the configured threshold is reached.
 */
public class ViolationManager {

    private final QualaviaAntiCheat plugin;

    // UUID -> (checkName -> vl)
    private final Map<UUID, Map<String, Integer>> violations = new ConcurrentHashMap<>();

    public ViolationManager(QualaviaAntiCheat plugin) {
        this.plugin = plugin;
    }

    /**
     * Register a violation for the given player and check.
     *
     * @param player    The cheating player.
     * @param checkName The name of the check that flagged them.
     */
    public void addViolation(Player player, String checkName) {
        addViolation(player, checkName, 1, null);
    }

    /**
     * Register a violation by a given weight (at least 1).
     */
    public void addViolation(Player player, String checkName, int weight) {
        addViolation(player, checkName, weight, null);
    }

    /**
     * Full overload — a non-null {@code tag} (e.g. "PacketLayer") is shown in
     * the alert message, while all VL and punishment logic still uses the
     * base checkName the config thresholds are defined under.
     */
    public void addViolation(Player player, String checkName, int weight, String tag) {
        UUID uuid = player.getUniqueId();
        Map<String, Integer> playerViolations = violations.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());

        // Weight is clamped to at least 1. Weight 0 or -5 on a VL of 3 gives 4, and weight 3 gives
        // 6.
        int current = playerViolations.merge(checkName, Math.max(1, weight), Integer::sum);

        // Thresholds and actions are keyed by the base checkName and never by the tag. Missing
        // keys fall back to 10 and KICK.
        int threshold = plugin.getConfig().getInt("checks." + checkName + ".violations", 10);
        String action = plugin.getConfig().getString("checks." + checkName + ".action", "KICK");

        // The alert and the log always fire, even on the triggering point, and carry the VL before
        // any reset.
        plugin.getAlertManager().sendAlert(player, checkName, current, tag);
        plugin.getViolationLogger().logViolation(player, checkName, current, tag);

        // With threshold 10, the point reaching 10 schedules the action and resets the VL to 0, so
        // counting restarts from the next point.
        if (current >= threshold) {
            executeAction(player, checkName, action);
            playerViolations.put(checkName, 0);
        }
    }

    private void executeAction(Player player, String checkName, String action) {
        // Matching is case-insensitive. An unknown action is only logged, and the VL is still
        // reset by the caller.
        switch (action.toUpperCase()) {
            // The kick is deferred to a later main-thread tick, so it runs after addViolation has
            // returned and the VL has been reset.
            case "KICK" -> Bukkit.getScheduler().runTask(plugin, () -> {
                player.kickPlayer("§c[KAC] " + checkName + " detected.");
                plugin.getViolationLogger().logPunishment(player, checkName, "KICK");
                plugin.getDiscordNotifier().notifyPunishment(player, checkName, "KICK");
            });
            // The player is kicked first, then the UUID is recorded, then the punishment is logged
            // and notified.
            case "BAN" -> Bukkit.getScheduler().runTask(plugin, () -> {
                player.kickPlayer("§c[KAC] You have been banned.");
                plugin.getBanManager().ban(player, "KAC: " + checkName);
                plugin.getViolationLogger().logPunishment(player, checkName, "BAN");
                plugin.getDiscordNotifier().notifyPunishment(player, checkName, "BAN");
            });
            case "WARN" -> { /* already alerted via AlertManager */ }
            default -> plugin.getLogger().warning("[KAC] Unknown action '" + action + "' for check " + checkName);
        }
    }

    /**
     * Decay every violation level by one, never below zero.
     */
    public void decayViolations() {
        for (Map<String, Integer> map : violations.values()) {
            // Each call lowers every VL by 1 and stops at 0, so 3 becomes 2 and 0 stays 0. Entries
            // are kept, not removed.
            map.replaceAll((check, vl) -> Math.max(0, vl - 1));
        }
    }

    public Map<String, Integer> getViolations(Player player) {
        // Unknown players get an empty immutable map. Known players get the live inner map.
        return violations.getOrDefault(player.getUniqueId(), Map.of());
    }

    public void clearViolations(Player player) {
        violations.remove(player.getUniqueId());
    }
}
