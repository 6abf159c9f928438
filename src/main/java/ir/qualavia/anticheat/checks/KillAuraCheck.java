/*
 * Scores each attack for an implausibly high smoothed attack rate and for hitting a target outside
 * the attacker's view cone, flagging on either. Every third such flag per player asks
 * FakeEntityManager for a probe, and a hit on that probe adds a further violation under the
 * Fake-Entity sub-label. Attacks on probes go straight to the probe manager and skip both checks.
 * Per-player state sits in four maps that clearPlayer empties, together with any live probe.
 */
package ir.qualavia.anticheat.checks;

import ir.qualavia.anticheat.QualaviaAntiCheat;
import ir.qualavia.anticheat.utils.MathUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class KillAuraCheck extends AbstractCheck {

    /**
     * Preliminary flags needed before a probe spawns, and also the weight of the violation added
     * when the probe is hit.
     */
    private static final int    PROBE_TRIGGER_VL  = 3;

    /**
     * Smoothing factor passed to MathUtils.ema for the attack-interval average.
     */
    private static final double EMA_ALPHA            = 0.25;

    /**
     * Over-limit attacks in a row needed before a rate flag.
     */
    private static final int    CONSECUTIVE_REQUIRED = 4;

    private final FakeEntityManager fakeEntityManager;

    private final Map<UUID, Long>   lastAttack         = new ConcurrentHashMap<>();
    private final Map<UUID, Double> emaInterval        = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> overThreshold      = new ConcurrentHashMap<>();
    /**
     * Flags since the last probe request, counted from both the rate and angle paths.
     */
    private final Map<UUID, Integer> prelimFlags       = new ConcurrentHashMap<>();

    public KillAuraCheck(QualaviaAntiCheat plugin, FakeEntityManager fakeEntityManager) {
        super(plugin, "KillAura", "Combat");
        this.fakeEntityManager = fakeEntityManager;
    }

    public void onAttack(Player attacker, Entity target) {
        if (fakeEntityManager.isFakeEntity(target)) {
            fakeEntityManager.handleHit(attacker, target);
            return;
        }

        checkCps(attacker);
        checkAngle(attacker, target);
    }

    private void checkCps(Player player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Update the last-attack timestamp
        Long last = lastAttack.put(uuid, now);
        if (last == null) return; // first ever attack — nothing to measure yet

        long interval = Math.max(1, now - last);  // guard against zero-ms pathology

        // Update EMA. Seed with the first real interval we observe.
        double prevEma = emaInterval.getOrDefault(uuid, (double) interval);
        double newEma  = MathUtils.ema(prevEma, interval, EMA_ALPHA);
        emaInterval.put(uuid, newEma);

        // Convert interval back to "effective CPS" for the threshold check
        double smoothCps = MathUtils.rateFromInterval(newEma);

        // Read as an int and widened to double for the comparison with the smoothed rate.
        double maxCps = plugin.getConfig().getInt("checks.KillAura.max-cps", 20);

        if (smoothCps > maxCps) {
            // Over the smoothed threshold — count consecutive hits
            int consec = overThreshold.merge(uuid, 1, Integer::sum);
            // With four required, the fourth over-limit attack in a row flags and the streak
            // restarts from zero.
            if (consec >= CONSECUTIVE_REQUIRED) {
                flag(player);
                overThreshold.put(uuid, 0);
                triggerProbeIfNeeded(player);
            }
        } else {
            // A clean tick — reset the streak
            overThreshold.put(uuid, 0);
        }
    }

    private void checkAngle(Player attacker, Entity target) {
        if (!plugin.getConfig().getBoolean("checks.KillAura.angle-check-enabled", true)) return;
        Vector eyeDir = attacker.getEyeLocation().getDirection().normalize();
        BoundingBox box = target.getBoundingBox();
        Vector targetCenter = box.getCenter();
        Vector toTarget = targetCenter.subtract(attacker.getEyeLocation().toVector());

        // If the target's centre is essentially at the attacker's eye,
        // the angle is undefined; skip the check.
        if (toTarget.lengthSquared() < 1e-6) return;
        toTarget = toTarget.normalize();

        // Clamping keeps acos defined when rounding pushes the dot product just past plus or minus
        // one. A target straight ahead gives 0 degrees; one at a right angle gives 90, above the
        // default 65, and flags with weight 2.
        double dot = Math.max(-1.0, Math.min(1.0, eyeDir.dot(toTarget)));
        double angleDegrees = Math.toDegrees(Math.acos(dot));

        double maxAngle = plugin.getConfig().getDouble("checks.KillAura.max-angle-degrees", 65.0);
        if (angleDegrees > maxAngle) {
            flag(attacker, 2);
            triggerProbeIfNeeded(attacker);
        }
    }

    private void triggerProbeIfNeeded(Player player) {
        if (!plugin.getConfig().getBoolean("checks.KillAura.fake-entity-verification", true)) return;
        UUID uuid = player.getUniqueId();
        int prelim = prelimFlags.merge(uuid, 1, Integer::sum);
        // The counter resets on the third flag even if spawnProbe then declines because a probe is
        // already active or out of height range.
        if (prelim < PROBE_TRIGGER_VL) return;
        prelimFlags.put(uuid, 0);
        // The callback checks isOnline because it runs later, after the player may have left; it
        // adds the violation directly, without the bypass and enabled checks in flag.
        fakeEntityManager.spawnProbe(player, () -> {
            if (player.isOnline()) {
                plugin.getViolationManager().addViolation(player, "KillAura", PROBE_TRIGGER_VL,
                        "Fake-Entity");
            }
        });
    }

    /** Clear per-player state. */
    public void clearPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        lastAttack.remove(uuid);
        emaInterval.remove(uuid);
        overThreshold.remove(uuid);
        prelimFlags.remove(uuid);
        // Also removes any live probe and cancels its cleanup.
        fakeEntityManager.clearPlayer(player);
    }
}
