package ir.qualavia.anticheat.checks;

import ir.qualavia.anticheat.QualaviaAntiCheat;
import ir.qualavia.anticheat.utils.MathUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

/**
 * Flags rapid block placement on the DOWN face, counted in one-second windows and smoothed
 * by a violation buffer. Severity-weighted: a flag counts double when the highest pitch in the
 * window stayed below min-down-pitch.
 */
public class ScaffoldCheck extends AbstractCheck {

    private final Map<UUID, Long> windowStart = new ConcurrentHashMap<>(); // when the current rapid-click window started
    private final Map<UUID, Integer> rapidPlace = new ConcurrentHashMap<>();
    // Accumulated violation buffer: see MathUtils.stepViolationBuffer.
    private final Map<UUID, Double> buffer = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastDecay = new ConcurrentHashMap<>();
    // Highest pitch (furthest down) reached at any point within the current counting window.
    private final Map<UUID, Float> maxPitchThisWindow = new ConcurrentHashMap<>();

    public ScaffoldCheck(QualaviaAntiCheat plugin) {
        super(plugin, "Scaffold", "World");
    }

    public void check(Player player, BlockFace placedFace, float pitch) {
        if (placedFace != BlockFace.DOWN) return;
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // A window opens at the first DOWN placement. Placements on other faces neither count nor
        // close a window.
        long start = windowStart.computeIfAbsent(uuid, k -> now);
        int count = rapidPlace.merge(uuid, 1, Integer::sum);
        // Recorded before evaluation, so the placement that closes a window is included in that
        // window's maximum.
        maxPitchThisWindow.merge(uuid, pitch, Math::max);

        // Evaluate only once the one-second window has passed.
        if (now - start < 1000L) return;

        int maxPlace = plugin.getConfig().getInt("checks.Scaffold.max-place", 8);
        // The first evaluation has no previous time, so no decay is applied. Later ones decay over
        // the time since the previous evaluation, which is at least one second.
        Long lastDecayAt = lastDecay.put(uuid, now);
        double elapsedSeconds = lastDecayAt == null ? 0.0 : (now - lastDecayAt) / 1000.0;
        double decayPerSecond = plugin.getConfig().getDouble("checks.Scaffold.buffer-decay-per-second", 1.0);
        double maxBuffer = plugin.getConfig().getDouble("checks.Scaffold.max-buffer", 6.0);
        double threshold = plugin.getConfig().getDouble("checks.Scaffold.violation-buffer-threshold", 3.0);

        // Negative when under the limit: 5 placements against 8 passes −3.
        double excess = count - maxPlace;
        MathUtils.BufferStep step = MathUtils.stepViolationBuffer(
                buffer.getOrDefault(uuid, 0.0), elapsedSeconds, decayPerSecond, excess, maxBuffer, threshold);
        buffer.put(uuid, step.buffer());
        if (step.flagged()) {
            double minDownPitch = plugin.getConfig().getDouble("checks.Scaffold.min-down-pitch", 35.0);
            float windowMaxPitch = maxPitchThisWindow.getOrDefault(uuid, pitch);
            // Lower pitch means looking further up, so a window that never looked down as far as
            // min-down-pitch flags with weight 2.
            int weight = windowMaxPitch < minDownPitch ? 2 : 1;
            flag(player, weight);
        }

        // The placement that closed the old window opens the new one and counts as its first.
        windowStart.put(uuid, now);
        rapidPlace.put(uuid, 1);
        maxPitchThisWindow.put(uuid, pitch);
    }

    public void clear(Player player) {
        UUID uuid = player.getUniqueId();
        windowStart.remove(uuid);
        rapidPlace.remove(uuid);
        buffer.remove(uuid);
        lastDecay.remove(uuid);
        maxPitchThisWindow.remove(uuid);
    }
}
