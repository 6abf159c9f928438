/*
 * Detects landings where the server-side fall distance stayed near zero after a real drop. While
 * the player is off any safe surface, each call raises the stored peak Y and adds one to an
 * airborne counter. The next call on a safe surface judges the drop from that peak, then resets
 * both values. Only a landing on the ground, after enough airborne calls, can flag; clear drops a
 * player's state.
 */
package ir.qualavia.anticheat.checks;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public class NoFallCheck extends AbstractCheck {

    /**
     * Peak Y since the last safe-surface call; it starts at that call's Y, so a jump's rise counts
     * toward the drop.
     */
    private final Map<UUID, Double> highestY = new HashMap<>();
    private final Map<UUID, Integer> airborneTicks = new HashMap<>();

    public NoFallCheck(QualaviaAntiCheat plugin) {
        super(plugin, "NoFall", "Movement");
    }

    public void check(Player player, boolean isOnGround) {
        UUID uuid = player.getUniqueId();
        double y = player.getLocation().getY();

        boolean safeSurface = isOnGround
                || player.isInsideVehicle()
                || isOnClimbableOrInLiquid(player);

        if (!safeSurface) {
            highestY.merge(uuid, y, Math::max);
            airborneTicks.merge(uuid, 1, Integer::sum);
            return;
        }

        // Counts calls, not measured time.
        int ticks = airborneTicks.getOrDefault(uuid, 0);
        int minAirborneTicks = plugin.getConfig().getInt("checks.NoFall.min-airborne-ticks", 8);
        if (isOnGround && ticks >= minAirborneTicks) {
            double highest = highestY.getOrDefault(uuid, y);
            // Example: last ground at 70, peak 71.2, landing at 64 gives 7.2, above the 4.0
            // default.
            double fallDist = highest - y;

            if (fallDist > plugin.getConfig().getDouble("checks.NoFall.min-fall", 4.0)
                    && !player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                    && !player.isGliding()
                    // A real fall leaves the server-side fall distance set; a near-zero value after
                    // a long drop means the fall was never registered.
                    && player.getFallDistance() < 1.0) {
                flag(player);
            }
        }

        // Re-seeds the peak at the current height so the next drop is measured from here.
        highestY.put(uuid, y);
        airborneTicks.remove(uuid);
    }

    /**
     * Liquid is accepted at the feet block or the block below, but climbables only at the feet
     * block.
     */
    private boolean isOnClimbableOrInLiquid(Player player) {
        org.bukkit.block.Block feet = player.getLocation().getBlock();
        if (feet.isLiquid()) return true;
        org.bukkit.block.Block below = feet.getRelative(org.bukkit.block.BlockFace.DOWN);
        if (below.isLiquid()) return true;
        org.bukkit.Material type = feet.getType();
        return type == org.bukkit.Material.LADDER
                || type == org.bukkit.Material.VINE
                || type == org.bukkit.Material.SCAFFOLDING
                || type == org.bukkit.Material.TWISTING_VINES
                || type == org.bukkit.Material.TWISTING_VINES_PLANT
                || type == org.bukkit.Material.WEEPING_VINES
                || type == org.bukkit.Material.WEEPING_VINES_PLANT;
    }

    public void clear(Player player) {
        highestY.remove(player.getUniqueId());
        airborneTicks.remove(player.getUniqueId());
    }
}
