package ir.qualavia.anticheat.packet;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Validates raw packet field values using reflection to catch:
 * <ul>
 *   <li><b>Out-of-range coordinates</b> — packet sent with x/y/z beyond world limits</li>
 *   <li><b>NaN / Infinity positions</b></li>
 *   <li><b>Rapid attack packets</b> — too many use-entity packets in a row
 *       arriving less than 50ms apart</li>
 * </ul>
 *
 * <p>Several candidate field names are tried for each coordinate.
 * All field access is wrapped in try-catch so a version mismatch is a silent
 * miss, never an exception on the netty thread.
 */
public class PacketValidatorAnalyzer implements PacketAnalyzer {

    private static final String CHECK_NAME = "PacketValidator";

    /**
     * A packet is flagged when |x| or |z| exceeds 30,000,000 or y lies outside -4096..4096.
     */
    private static final double WORLD_LIMIT = 30_000_000.0;
    private static final double Y_MAX = 4096.0;
    private static final double Y_MIN = -4096.0;

    private final QualaviaAntiCheat plugin;
    /**
     * Both maps are written from Netty threads, so they are concurrent maps.
     */
    private final Map<UUID, Long> lastAttackPacket = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> rapidAttackCount = new ConcurrentHashMap<>();

    public PacketValidatorAnalyzer(QualaviaAntiCheat plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPacket(Player player, String packetClass, Object packet) {
        if (!plugin.getConfig().getBoolean("checks." + CHECK_NAME + ".enabled", true)) return;

        if (isMovePacket(packetClass)) {
            checkMovePacket(player, packet);
        } else if (isAttackPacket(packetClass)) {
            checkAttackRate(player);
        }
    }

    // ── move packet ─────────────────────────────────────────────────────────

    private void checkMovePacket(Player player, Object packet) {
        try {
            // Field names vary across versions; try each candidate name.
            double x = getDouble(packet, "x", "a");
            double y = getDouble(packet, "y", "b");
            double z = getDouble(packet, "z", "c");

            // NaN must be caught here because every comparison with NaN is false, so the bounds
            // test below would pass it.
            if (isInvalid(x) || isInvalid(y) || isInvalid(z)) {
                flagAsync(player, "NaN/Inf coords");
                return;
            }

            if (Math.abs(x) > WORLD_LIMIT || Math.abs(z) > WORLD_LIMIT
                    || y < Y_MIN || y > Y_MAX) {
                flagAsync(player, "Out-of-bounds coords");
            }
        } catch (Exception ignored) {
            // Field names may not match this version — silent miss is safe.
        }
    }

    private boolean isInvalid(double v) {
        return Double.isNaN(v) || Double.isInfinite(v);
    }

    // ── attack packet ───────────────────────────────────────────────────────

    private void checkAttackRate(Player player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        // The first attack packet compares against 0, so it never counts as rapid.
        long last = lastAttackPacket.getOrDefault(uuid, 0L);
        // The time is stored before comparing, so each gap is measured from the immediately
        // preceding packet.
        lastAttackPacket.put(uuid, now);

        // Count consecutive attack packets arriving less than 50ms apart.
        if (now - last < 50L) {
            int count = rapidAttackCount.merge(uuid, 1, Integer::sum);
            if (count >= plugin.getConfig().getInt("checks." + CHECK_NAME + ".max-rapid-attack", 6)) {
                rapidAttackCount.put(uuid, 0);
                flagAsync(player, "RapidAttack");
            }
        } else {
            // One gap of 50 ms or more ends the streak.
            rapidAttackCount.put(uuid, 0);
        }
    }

    private void flagAsync(Player player, String tag) {
        // Runs on the main thread next tick. Online status and bypass are checked at that time.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline() && !player.hasPermission("kac.bypass")) {
                plugin.getViolationManager().addViolation(player, CHECK_NAME, 1, tag);
            }
        });
    }

    // ── reflection helper ───────────────────────────────────────────────────

    /**
     * Reads a numeric field off {@code obj}, trying each candidate name in
     * order (walking the class hierarchy) before giving up.
     */
    private double getDouble(Object obj, String... fieldNames) throws Exception {
        // Classes form the outer loop, so every name is tried on a class before moving to its
        // superclass. Non-numeric values are skipped, and access errors propagate to the caller.
        Class<?> cls = obj.getClass();
        while (cls != null) {
            for (String name : fieldNames) {
                try {
                    Field f = cls.getDeclaredField(name);
                    f.setAccessible(true);
                    Object val = f.get(obj);
                    if (val instanceof Number number) return number.doubleValue();
                } catch (NoSuchFieldException ignored) {
                    // Try the next candidate name.
                }
            }
            cls = cls.getSuperclass();
        }
        // Reached when no class in the chain has a numeric field under any of the names.
        throw new NoSuchFieldException("none of: " + String.join(", ", fieldNames));
    }

    private boolean isMovePacket(String name) {
        return name.contains("PacketPlayInFlying") || name.contains("ServerboundMovePlayer");
    }

    private boolean isAttackPacket(String name) {
        // Entity-interaction packets under legacy and Mojang-mapped names.
        return name.contains("PacketPlayInUseEntity") || name.contains("ServerboundInteract");
    }

    @Override
    public void clearPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        lastAttackPacket.remove(uuid);
        rapidAttackCount.remove(uuid);
    }
}
