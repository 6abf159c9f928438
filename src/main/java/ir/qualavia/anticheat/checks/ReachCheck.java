/*
 * Validates hit distance against recent positions rather than only current ones. recordPosition
 * keeps the last four eye and feet positions per player. snapshotPreHit stores the target's
 * position and combo streak at hit time and starts tracking that entity. A task running every tick
 * records tracked entities' positions until they time out or become invalid. check then consumes
 * the snapshot, builds an allowed reach from config, ping and streak, and compares it with the
 * smallest eye-to-hitbox distance over all recorded pairs. snapshotPreHit must run before check
 * for the same hit, or no snapshot or streak applies.
 */
package ir.qualavia.anticheat.checks;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import java.util.Deque;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Server-side reach validation. Measures the closest distance between the attacker's recent
 * eye positions and the target's recent hitboxes, capped to {@link #HISTORY_SIZE} entries each.
 * Recently hit entities are tracked every tick until they time out or become invalid.
 *
 * The allowed reach is the configured base plus a ping compensation (clamped ping, capped
 * buffer) plus an extra tolerance per consecutive hit within the combo window, up to
 * combo-max-streak hits.
 */
public class ReachCheck extends AbstractCheck {

    private static final int HISTORY_SIZE = 4;

    /**
     * Eye locations keyed by the player's id; read only for the attacker.
     */
    private final Map<UUID, Deque<Location>> attackerHistory = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Feet positions, written for players by recordPosition and for hit entities by trackTick.
     */
    private final Map<UUID, Deque<Location>> targetHistory = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * One entry per target; check removes it, so each snapshot serves a single check.
     */
    private final Map<UUID, TimedLocation> preHitSnapshot = new java.util.concurrent.ConcurrentHashMap<>();

    private final Map<UUID, org.bukkit.entity.Entity> trackedTargets = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Wall-clock time of the latest hit, used both for the combo window and for the tracking
     * timeout.
     */
    private final Map<UUID, Long> lastHitMillis = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Zero on a first hit, plus one for each further hit inside the combo window.
     */
    private final Map<UUID, Integer> comboStreak = new java.util.concurrent.ConcurrentHashMap<>();
    private BukkitTask trackingTask;

    /**
     * Nano time is used only to measure the snapshot's age in check.
     */
    private record TimedLocation(Location location, long capturedAtNanos, int comboStreakAtHit) {}

    public ReachCheck(QualaviaAntiCheat plugin) {
        super(plugin, "Reach", "Combat");
        // Runs trackTick on the server thread, starting after one tick and repeating every tick
        // until shutdown cancels it.
        trackingTask = Bukkit.getScheduler().runTaskTimer(plugin, this::trackTick, 1L, 1L);
    }

    public void recordPosition(Player player) {
        record(attackerHistory, player.getUniqueId(), player.getEyeLocation());
        record(targetHistory, player.getUniqueId(), player.getLocation());
    }

    /**
     * Captures the target's position at hit time and records when the hit happened to keep
     * track of the combo streak.
     */
    public void snapshotPreHit(org.bukkit.entity.Entity target) {
        UUID id = target.getUniqueId();
        long now = System.currentTimeMillis();
        long comboWindowMs = plugin.getConfig().getLong("checks.Reach.combo-window-ms", 500L);
        Long previousHit = lastHitMillis.get(id);
        // Example: a previous hit at 1000 ms and this one at 1400 ms with a 500 ms window
        // continues the combo, so a streak of 2 becomes 3. A 600 ms gap resets it to 0.
        boolean isComboContinuation = previousHit != null && (now - previousHit) <= comboWindowMs;

        int newStreak = isComboContinuation ? comboStreak.getOrDefault(id, 0) + 1 : 0;
        comboStreak.put(id, newStreak);

        // The clone keeps the snapshot fixed while the entity keeps moving.
        preHitSnapshot.put(id, new TimedLocation(target.getLocation().clone(), System.nanoTime(), newStreak));
        trackedTargets.put(id, target);
        lastHitMillis.put(id, now);
    }

    private void record(Map<UUID, Deque<Location>> map, UUID uuid, Location loc) {
        // Keeps only the most recent HISTORY_SIZE positions.
        Deque<Location> deque = map.computeIfAbsent(uuid, k -> new java.util.ArrayDeque<>(HISTORY_SIZE + 1));
        // Writes lock the same deque that closestDistance locks while copying, so readers never
        // see a half-updated history.
        synchronized (deque) {
            deque.addLast(loc.clone());
            while (deque.size() > HISTORY_SIZE) deque.removeFirst();
        }
    }

    // Records positions of recently hit entities and drops those that timed out or are gone.
    private void trackTick() {
        if (trackedTargets.isEmpty()) return;
        long now = System.currentTimeMillis();
        long timeoutMs = plugin.getConfig().getLong("checks.Reach.mob-tracking-timeout-ms", 3000L);

        // An entry with no recorded hit time counts as expired. Removal also drops its history,
        // combo streak and hit time, including any history recordPosition stored for that id.
        trackedTargets.entrySet().removeIf(entry -> {
            UUID id = entry.getKey();
            org.bukkit.entity.Entity entity = entry.getValue();
            Long lastHit = lastHitMillis.get(id);
            boolean expired = lastHit == null || (now - lastHit) > timeoutMs;
            boolean gone = entity == null || !entity.isValid() || entity.isDead();
            if (expired || gone) {
                lastHitMillis.remove(id);
                targetHistory.remove(id);
                comboStreak.remove(id);
                return true;
            }
            // A still-valid target gets one feet position appended per tick, so its history covers
            // the latest four ticks.
            record(targetHistory, id, entity.getLocation());
            return false;
        });
    }

    public void check(Player player, org.bukkit.entity.Entity target) {
        double baseReach = plugin.getConfig().getDouble("checks.Reach.base-reach", 3.0);
        double compPerTick = plugin.getConfig().getDouble("checks.Reach.ping-compensation", 0.04); // blocks per ping tick (50ms)
        double maxComp = plugin.getConfig().getDouble("checks.Reach.max-ping-compensation", 1.0);
        int maxPingMs = plugin.getConfig().getInt("checks.Reach.max-ping-ms", 400);
        double comboTolerance = plugin.getConfig().getDouble("checks.Reach.combo-extra-tolerance", 0.12);
        int comboMaxStreak = plugin.getConfig().getInt("checks.Reach.combo-max-streak", 4);
        long snapshotMaxAgeMs = plugin.getConfig().getLong("checks.Reach.snapshot-max-age-ms", 250L);

        // Ping is clamped to between 0 and max-ping-ms before conversion. Example: 200 ms is 4
        // ticks, giving a buffer of 4 × 0.04 = 0.16 and a reach of 3.16. A ping of 1000 ms is
        // clamped to 400 ms, which is 8 ticks and 0.32.
        int ping = Math.max(0, Math.min(player.getPing(), maxPingMs));
        double pingTicks = ping / 50.0;
        double buffer = Math.min(pingTicks * compPerTick, maxComp);

        double maxReach = baseReach + buffer;

        // Removed, not read, so a second check for the same target finds no snapshot.
        TimedLocation snapshotEntry = preHitSnapshot.remove(target.getUniqueId());

        Location snapshot = null;
        int streak = 0;
        if (snapshotEntry != null) {
            // A stale snapshot is dropped as a position, but its combo streak still applies.
            long ageMs = (System.nanoTime() - snapshotEntry.capturedAtNanos()) / 1_000_000L;
            if (ageMs <= snapshotMaxAgeMs) snapshot = snapshotEntry.location();
            streak = snapshotEntry.comboStreakAtHit();
        }

        // The streak is capped. Example: a streak of 6 with a maximum of 4 adds 4 × 0.12 = 0.48.
        if (streak > 0) maxReach += comboTolerance * Math.min(streak, comboMaxStreak);

        if (closestDistance(player, target, snapshot) > maxReach) flag(player);
    }

    /**
     * Tries every attacker eye position against every target hitbox and keeps the minimum. One
     * matching pair within range is enough to avoid a flag.
     */
    private double closestDistance(Player attacker, org.bukkit.entity.Entity target, Location freshSnapshot) {
        // Join the hit-time snapshot with background history.
        Deque<Location> aHistory = attackerHistory.get(attacker.getUniqueId());
        Deque<Location> tHistory = targetHistory.get(target.getUniqueId());

        java.util.List<Location> targetPositions = new java.util.ArrayList<>();
        if (tHistory != null && !tHistory.isEmpty()) {
            synchronized (tHistory) { targetPositions.addAll(tHistory); }
        }
        if (freshSnapshot != null) targetPositions.add(freshSnapshot);
        // Falls back to the live location when there is neither history nor a fresh snapshot, so
        // the target list is never empty.
        if (targetPositions.isEmpty()) targetPositions.add(target.getLocation());

        java.util.List<Location> attackerPositions = new java.util.ArrayList<>();
        if (aHistory != null && !aHistory.isEmpty()) {
            synchronized (aHistory) { attackerPositions.addAll(aHistory); }
        }
        // The live eye position is always added, so the attacker list is never empty either.
        attackerPositions.add(attacker.getEyeLocation());

        double best = Double.MAX_VALUE;
        for (Location eye : attackerPositions) {
            for (Location tLoc : targetPositions) {
                BoundingBox box = boxAt(target, tLoc);
                double d = distanceToBoundingBox(eye, box);
                if (d < best) best = d;
                // Zero means the eye is inside a hitbox, and nothing can be closer, so the loop
                // stops early.
                if (best <= 0.0) return 0.0;
            }
        }
        return best;
    }

    // Historical hitbox: current hitbox dimensions (handles baby sizing, poses, etc.)
    // re-anchored to a historical feet position.
    private BoundingBox boxAt(org.bukkit.entity.Entity entity, Location historical) {
        BoundingBox live = entity.getBoundingBox();
        double halfW = (live.getMaxX() - live.getMinX()) / 2.0;
        double height = live.getMaxY() - live.getMinY();
        double halfZ = (live.getMaxZ() - live.getMinZ()) / 2.0;
        double cx = historical.getX();
        double cz = historical.getZ();
        double minY = historical.getY();
        return new BoundingBox(cx - halfW, minY, cz - halfZ,
                cx + halfW, minY + height, cz + halfZ);
    }

    /**
     * Clamping each axis gives the box point nearest the eye, so the result is 0 inside the box.
     * Example: an eye at x = 5 against a box spanning x 0 to 1 clamps to 1, giving a distance of 4
     * along x.
     */
    private double distanceToBoundingBox(Location point, BoundingBox box) {
        double x = clamp(point.getX(), box.getMinX(), box.getMaxX());
        double y = clamp(point.getY(), box.getMinY(), box.getMaxY());
        double z = clamp(point.getZ(), box.getMinZ(), box.getMaxZ());

        return point.toVector().distance(new Vector(x, y, z));
    }

    private double clamp(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }

    /**
     * Clears the player's state both as an attacker and as a hit target.
     */
    public void clear(Player player) {
        attackerHistory.remove(player.getUniqueId());
        targetHistory.remove(player.getUniqueId());
        preHitSnapshot.remove(player.getUniqueId());
        trackedTargets.remove(player.getUniqueId());
        lastHitMillis.remove(player.getUniqueId());
        comboStreak.remove(player.getUniqueId());
    }

    @Override
    public void shutdown() {
        // The task reference is set to null after cancelling, so a repeated call does nothing.
        if (trackingTask != null) { trackingTask.cancel(); trackingTask = null; }
    }
}
