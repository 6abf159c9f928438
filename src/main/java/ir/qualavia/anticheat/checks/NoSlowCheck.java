package ir.qualavia.anticheat.checks;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Flags players who keep moving at full speed while using an item (hand raised), which
 * should force a slowdown.
 *
 * Flying, riding, gliding, swimming and riptiding players are skipped. A short, tapering
 * allowance is added during the first airborne ticks after leaving the ground.
 */
public class NoSlowCheck extends AbstractCheck {

    private final java.util.Map<UUID, Integer> raisedTicks = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<UUID, Integer> airborneTicks = new java.util.concurrent.ConcurrentHashMap<>();

    public NoSlowCheck(QualaviaAntiCheat plugin) {
        super(plugin, "NoSlow", "Movement");
    }

    public void check(Player player, double horizontalDistancePerTick, boolean onGround, int ticksElapsed) {
        UUID uuid = player.getUniqueId();

        // Updated before the hand-raised test, so airborne time keeps counting while no item is in
        // use.
        int ticksAirborne;
        if (onGround) {
            airborneTicks.remove(uuid);
            ticksAirborne = 0;
        } else {
            ticksAirborne = airborneTicks.merge(uuid, 1, Integer::sum);
        }

        if (!player.isHandRaised()) {
            raisedTicks.remove(uuid);
            return;
        }

        if (player.isFlying() || player.getAllowFlight()) return;
        if (player.isInsideVehicle()) return;
        if (player.isGliding()) return;
        if (player.isSwimming() || player.isRiptiding()) return;

        // Exempt ticks return early and neither advance nor reset this counter.
        int ticks = raisedTicks.merge(uuid, 1, Integer::sum);
        int graceTicks = plugin.getConfig().getInt("checks.NoSlow.grace-ticks", 2);
        if (ticks <= graceTicks) return;

        double maxSlowedSpeed = plugin.getConfig().getDouble("checks.NoSlow.max-speed-using-item", 0.15);
        // The budget scales with the ticks this event covers: 0.15 × 2 = 0.30. The jump allowance
        // below is added once, after scaling.
        maxSlowedSpeed *= ticksElapsed;

        // Jump allowance, tapering linearly to zero over the grace ticks.
        int jumpGraceTicks = plugin.getConfig().getInt("checks.NoSlow.jump-grace-ticks", 12);
        if (ticksAirborne > 0 && ticksAirborne <= jumpGraceTicks) {
            double baseAllowance = plugin.getConfig().getDouble("checks.NoSlow.jump-lunge-allowance", 0.3);
            // With 12 grace ticks: tick 1 gives the full 0.3, tick 12 gives 0.3 × 1/12 = 0.025,
            // and from tick 13 there is nothing. A grace of 0 never enters this branch, so there
            // is no division by zero.
            double taper = 1.0 - ((double) (ticksAirborne - 1) / jumpGraceTicks);
            maxSlowedSpeed += baseAllowance * taper;
        }

        if (horizontalDistancePerTick > maxSlowedSpeed) flag(player);
    }

    public void clear(Player player) {
        raisedTicks.remove(player.getUniqueId());
        airborneTicks.remove(player.getUniqueId());
    }
}
