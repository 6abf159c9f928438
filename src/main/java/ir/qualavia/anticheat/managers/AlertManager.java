package ir.qualavia.anticheat.managers;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Sends in-game staff alerts when a violation is detected.
 */
public class AlertManager {

    private final QualaviaAntiCheat plugin;

    // Staff who have disabled alert messages for themselves
    private final Set<UUID> alertsDisabled = new HashSet<>();

    public AlertManager(QualaviaAntiCheat plugin) {
        this.plugin = plugin;
    }

    /**
     * Broadcast an alert to all online staff (players with kac.alerts).
     *
     * @param player    The violating player.
     * @param checkName Human-readable check name.
     * @param vl        Current total violation level for this check.
     */
    public void sendAlert(Player player, String checkName, int vl) {
        sendAlert(player, checkName, vl, null);
    }

    /** Variant with an optional sub-tag, e.g. "PacketLayer". */
    public void sendAlert(Player player, String checkName, int vl, String tag) {
        // With tag "PacketLayer" and check "PacketTimer" the label becomes "PacketTimer
        // §8(§dPacketLayer§8)". With a null tag it is just the check name.
        String label = checkName + (tag != null ? " §8(§d" + tag + "§8)" : "");
        String msg = "§8[§cKAC§8] §e" + player.getName()
                + " §7| §f" + label
                + " §7| VL: §c" + vl;

        for (Player staff : Bukkit.getOnlinePlayers()) {
            // A staff member needs both kac.alerts and not having opted out. Players without the
            // permission never see alerts whatever the toggle state.
            if (staff.hasPermission("kac.alerts") && !alertsDisabled.contains(staff.getUniqueId())) {
                staff.sendMessage(msg);
            }
        }

        // Also log to console if enabled
        if (plugin.getConfig().getBoolean("log-to-console", true)) {
            plugin.getLogger().warning("[ALERT] " + player.getName()
                    + " | " + label + " | VL:" + vl);
        }
    }

    /** Toggle own alerts on/off. */
    public void toggleAlerts(Player player) {
        if (alertsDisabled.contains(player.getUniqueId())) {
            alertsDisabled.remove(player.getUniqueId());
            player.sendMessage("§a[KAC] هشدارها روشن شد.");
        } else {
            alertsDisabled.add(player.getUniqueId());
            player.sendMessage("§c[KAC] هشدارها خاموش شد.");
        }
    }

    public boolean hasAlertsDisabled(Player player) {
        return alertsDisabled.contains(player.getUniqueId());
    }
}
