package ir.qualavia.anticheat.packet;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Packet-layer counterpart to {@link ir.qualavia.anticheat.checks.TimerCheck}:
 * counts serverbound movement packets received per second per player,
 * independent of Bukkit's {@code PlayerMoveEvent}.
 */
public class PacketTimerAnalyzer implements PacketAnalyzer {

    private static final String CHECK_NAME = "PacketTimer";

    private final QualaviaAntiCheat plugin;
    private final Map<UUID, AtomicInteger> packetCount = new ConcurrentHashMap<>();
    private final Map<UUID, AtomicLong> windowStart = new ConcurrentHashMap<>();

    public PacketTimerAnalyzer(QualaviaAntiCheat plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPacket(Player player, String packetClass, Object packet) {
        if (!plugin.getConfig().getBoolean("checks." + CHECK_NAME + ".enabled", true)) return;
        if (!isMovePacket(packetClass)) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        // A player's first move packet opens the window at that time and is not counted.
        AtomicLong start = windowStart.computeIfAbsent(uuid, k -> new AtomicLong(now));
        AtomicInteger count = packetCount.computeIfAbsent(uuid, k -> new AtomicInteger(0));

        long elapsed = now - start.get();
        // The packet that opens a new window is not counted. A window can also run past one second
        // if no packet arrives.
        if (elapsed >= 1_000L) {
            // New one-second window — reset rather than compare against the old count.
            count.set(0);
            start.set(now);
            return;
        }

        int current = count.incrementAndGet();
        int maxPackets = plugin.getConfig().getInt("checks." + CHECK_NAME + ".max-packets", 25);
        // Strictly greater, so with the default of 25 the 26th counted packet in one window flags.
        if (current > maxPackets) {
            // The count resets after a flag, so each further 26 packets in the same window flag
            // again.
            count.set(0);
            // Hop to the main thread before touching Bukkit state from this netty worker thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Online status and bypass are checked again on the main thread when the task
                // runs, not when the packet arrived.
                if (player.isOnline() && !player.hasPermission("kac.bypass")) {
                    plugin.getViolationManager().addViolation(player, CHECK_NAME, 1, "PacketLayer");
                }
            });
        }
    }

    /** Any packet whose class name marks it as carrying a movement payload. */
    private boolean isMovePacket(String name) {
        return name.contains("PacketPlayInFlying")
                || name.contains("ServerboundMovePlayer")
                || name.contains("Position");
    }

    @Override
    public void clearPlayer(Player player) {
        packetCount.remove(player.getUniqueId());
        windowStart.remove(player.getUniqueId());
    }
}
