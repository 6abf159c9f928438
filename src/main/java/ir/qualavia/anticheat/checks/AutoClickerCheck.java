/*
 * Counts attacks per player in a sliding one-second window of timestamps. It flags when the count
 * exceeds a configured clicks-per-second limit, or, once enough samples exist, when their
 * intervals are so regular that the standard deviation falls below a configured bound. Each
 * player's timestamps live in one list, which clear removes.
 */
package ir.qualavia.anticheat.checks;

import ir.qualavia.anticheat.QualaviaAntiCheat;
import ir.qualavia.anticheat.utils.MathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public class AutoClickerCheck extends AbstractCheck {

    /**
     * Attack times in milliseconds per player, oldest first, because check appends them in call
     * order.
     */
    private final Map<UUID, List<Long>> clickTimes = new HashMap<>();

    public AutoClickerCheck(QualaviaAntiCheat plugin) {
        super(plugin, "AutoClicker", "Combat");
    }

    public void check(Player player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        List<Long> times = clickTimes.computeIfAbsent(uuid, k -> new ArrayList<>());
        times.add(now);

        // Drops stamps older than 1000 ms; with the default max-cps of 18, a 19th attack inside
        // one second flags.
        times.removeIf(t -> now - t > 1000);

        int maxCps = plugin.getConfig().getInt("checks.AutoClicker.max-cps", 18);
        if (times.size() > maxCps) {
            flag(player);
            // Clearing after a flag means the next flag needs a fresh run of attacks rather than
            // re-using this window.
            times.clear();
            return;
        }

        // Pattern detection: only inspect when we have enough samples.
        // Very regular click intervals (low stddev) suggest a macro.
        // Threshold is configurable.
        int minSampleSize = plugin.getConfig().getInt("checks.AutoClicker.min-pattern-sample", 8);
        if (times.size() >= minSampleSize) {
            double stdDev = MathUtils.intervalStdDev(toLongArray(times));
            double maxStdDev = plugin.getConfig().getDouble(
                    "checks.AutoClicker.max-pattern-stddev-ms", 8.0);
            if (stdDev < maxStdDev) {
                // The regularity test only runs when the count test did not flag, because that
                // branch returns.
                flag(player, 3);  // extra weight for the pattern-based detection
                times.clear();
            }
        }
    }

    /**
     * Unboxes the list for MathUtils.intervalStdDev, keeping the oldest-first order.
     */
    private long[] toLongArray(List<Long> times) {
        long[] arr = new long[times.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = times.get(i);
        }
        return arr;
    }

    public void clear(Player player) {
        clickTimes.remove(player.getUniqueId());
    }
}
