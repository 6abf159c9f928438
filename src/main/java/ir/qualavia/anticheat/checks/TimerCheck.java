/*
 * Flags players who send movement calls faster than a configured rate per window. Each call is
 * counted, and a call that arrives 1000 ms or more after the window opened closes the window. The
 * count above max-packets is passed to MathUtils.stepViolationBuffer with the time since the
 * previous evaluation, the new buffer is stored and a flag is raised if the step says so. The
 * window then restarts from that call. A window closes only when a call arrives, so it may span
 * more than a second without the count being scaled.
 */
package ir.qualavia.anticheat.checks;

import ir.qualavia.anticheat.QualaviaAntiCheat;
import ir.qualavia.anticheat.utils.MathUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class TimerCheck extends AbstractCheck {

    private final Map<UUID, Long> windowStart = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> moveCount = new ConcurrentHashMap<>();
    // Accumulated violation buffer: see MathUtils.stepViolationBuffer.
    private final Map<UUID, Double> buffer = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastDecay = new ConcurrentHashMap<>();

    public TimerCheck(QualaviaAntiCheat plugin) {
        super(plugin, "Timer", "Movement");
    }

    public void check(Player player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long start = windowStart.computeIfAbsent(uuid, k -> now);

        int count = moveCount.merge(uuid, 1, Integer::sum);

        // Example: 30 calls by the time the window closes, with a maximum of 22, gives an excess
        // of 8; fewer calls give a negative excess.
        if (now - start < 1000L) return;

        int maxPackets = plugin.getConfig().getInt("checks.Timer.max-packets", 22);
        // put returns the previous decay time, so the first evaluation decays over 0 seconds.
        Long lastDecayAt = lastDecay.put(uuid, now);
        double elapsedSeconds = lastDecayAt == null ? 0.0 : (now - lastDecayAt) / 1000.0;
        double decayPerSecond = plugin.getConfig().getDouble("checks.Timer.buffer-decay-per-second", 1.0);
        double maxBuffer = plugin.getConfig().getDouble("checks.Timer.max-buffer", 6.0);
        double threshold = plugin.getConfig().getDouble("checks.Timer.violation-buffer-threshold", 3.0);

        double excess = count - maxPackets;
        MathUtils.BufferStep step = MathUtils.stepViolationBuffer(
                buffer.getOrDefault(uuid, 0.0), elapsedSeconds, decayPerSecond, excess, maxBuffer, threshold);
        buffer.put(uuid, step.buffer());
        if (step.flagged()) flag(player);

        windowStart.put(uuid, now);
        // Restarting at 1 counts the closing call again as the first call of the new window.
        moveCount.put(uuid, 1);
    }

    public void clear(Player player) {
        UUID uuid = player.getUniqueId();
        windowStart.remove(uuid);
        moveCount.remove(uuid);
        buffer.remove(uuid);
        lastDecay.remove(uuid);
    }
}
