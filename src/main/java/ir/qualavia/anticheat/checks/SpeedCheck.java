/*
 * Flags movement faster than an allowance built up in this order: the base speed, plus a sprint
 * bonus, multiplied by 1 + 0.2 per Speed effect level, then multiplied by ticksElapsed, plus a
 * jump allowance that tapers over the airborne calls, plus a falling allowance. The airborne
 * counter updates before the flying, vehicle and swimming exemptions, so it keeps counting while
 * those players are skipped. Example: a sprinting player with Speed II on the first airborne call
 * gets 0.39 × 1.4 + 0.25 = 0.796.
 */
package ir.qualavia.anticheat.checks;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class SpeedCheck extends AbstractCheck {

    /**
     * Consecutive calls with onGround false; any grounded call removes the entry.
     */
    private final Map<UUID, Integer> airborneTicks = new ConcurrentHashMap<>();

    public SpeedCheck(QualaviaAntiCheat plugin) {
        super(plugin, "Speed", "Movement");
    }

    // ticksElapsed: scales the per-tick speed budget by how many server ticks this event covers.
    public void check(Player player, double distancePerTick, boolean onGround, int ticksElapsed, double deltaY) {
        UUID uuid = player.getUniqueId();
        int ticksAirborne;
        if (onGround) {
            airborneTicks.remove(uuid);
            ticksAirborne = 0;
        } else {
            ticksAirborne = airborneTicks.merge(uuid, 1, Integer::sum);
        }

        if (player.isFlying() || player.isInsideVehicle()) return;
        if (player.isSwimming()) return;

        double maxSpeed = plugin.getConfig().getDouble("checks.Speed.max-speed", 0.33);

        if (player.isSprinting()) {
            maxSpeed += plugin.getConfig().getDouble("checks.Speed.sprint-bonus", 0.06);
        }
        if (player.hasPotionEffect(org.bukkit.potion.PotionEffectType.SPEED)) {
            int level = player.getPotionEffect(org.bukkit.potion.PotionEffectType.SPEED).getAmplifier() + 1;
            // The amplifier is zero-based, so Speed II has an amplifier of 1, a level of 2 and a
            // factor of 1.4.
            maxSpeed *= 1.0 + (0.2 * level);
        }

        maxSpeed *= ticksElapsed;

        // Jump allowance, tapering linearly to zero over the grace ticks.
        int jumpGraceTicks = plugin.getConfig().getInt("checks.Speed.jump-grace-ticks", 12);
        if (ticksAirborne > 0 && ticksAirborne <= jumpGraceTicks) {
            double baseAllowance = plugin.getConfig().getDouble("checks.Speed.jump-lunge-allowance", 0.25);
            // The jump and falling allowances are added after the ticksElapsed scaling, so they
            // are not multiplied. Example: airborne call 4 of 12 adds 0.25 × (1 − 3/12) = 0.1875,
            // and call 13 adds nothing.
            maxSpeed += baseAllowance * (1.0 - ((double) (ticksAirborne - 1) / jumpGraceTicks));
        }

        // Extra allowance while falling.
        if (ticksAirborne > 0 && deltaY < 0) {
            maxSpeed += plugin.getConfig().getDouble("checks.Speed.falling-allowance", 0.05);
        }

        if (distancePerTick > maxSpeed) {
            flag(player);
        }
    }

    public void clear(Player player) {
        airborneTicks.remove(player.getUniqueId());
    }
}
