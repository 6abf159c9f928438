package ir.qualavia.anticheat.checks;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public class FlyCheck extends AbstractCheck {
    public FlyCheck(QualaviaAntiCheat plugin) {
        super(plugin, "Fly", "Movement");
    }

    /**
     * Per-player state for tracking whether the player is still in free
     * fall vs actually climbing back up. Only populated while the player
     * is airborne.
     */
    private static final class AirState {
        /** Y coordinate when the player first left the ground. */
        final double startY;
        /** How many ticks the player has been airborne so far. */
        int ticksAirborne = 0;
        /** Minimum deltaY observed during this airborne window. */
        double minDeltaY = Double.MAX_VALUE;

        AirState(double startY) {
            this.startY = startY;
        }
    }

    private final Map<UUID, AirState> airState = new ConcurrentHashMap<>();

    public void check(Player player, double deltaY, boolean isOnGround) {
        UUID uuid = player.getUniqueId();

        // Any of these resets the airborne window, so time spent flying, riding, gliding, climbing
        // or in water never counts toward Jetpack.
        boolean exempt = player.isFlying()
            || player.getAllowFlight()
            || player.getGameMode() == GameMode.CREATIVE
            || player.getGameMode() == GameMode.SPECTATOR
            || player.isInsideVehicle()
            || player.isGliding()
            || player.hasPotionEffect(PotionEffectType.LEVITATION)
            || player.isClimbing()
            || player.isSwimming()
            || player.isInWaterOrBubbleColumn();

        if (exempt || isOnGround) {
            airState.remove(uuid);
            if (exempt) return;
            // On ground and not exempt: the air state is now clear, fall
            // through to the vertical check which will pass cleanly.
        }

        double maxRise = plugin.getConfig().getDouble("checks.Fly.max-rise", 0.5);
        // Runs even inside the jetpack grace period. Any single update rising more than 0.5
        // (default) while airborne flags.
        if (!isOnGround && deltaY > maxRise) {
            flag(player);
        }

        // -------- Jetpack detection below this line --------
        // Only runs when the player is NOT on the ground. Maintains per-tick
        // state about the airborne window. After a configurable grace period
        // (jetpack-grace-ticks), performs the check.
        if (isOnGround) return;
        if (!plugin.getConfig().getBoolean("checks.Fly.jetpack-enabled", true)) return;

        // The launch height is taken from the player's Y at the first airborne update that reaches
        // this point.
        AirState state = airState.computeIfAbsent(uuid,
                k -> new AirState(player.getLocation().getY()));

        state.ticksAirborne++;
        if (deltaY < state.minDeltaY) {
            state.minDeltaY = deltaY;
        }

        int graceTicks = plugin.getConfig().getInt("checks.Fly.jetpack-grace-ticks", 20);
        double fallThreshold = plugin.getConfig().getDouble(
            "checks.Fly.jetpack-fall-threshold", -0.3);
        double minRise = plugin.getConfig().getDouble("checks.Fly.jetpack-min-rise", 1.0);

        // With the defaults, nothing is judged until 20 airborne updates have passed.
        if (state.ticksAirborne < graceTicks) return;

        // Two independent signals — either one alone is enough to flag:
        //
        //   1) The player never had a real fall during the entire airborne
        //      window: min deltaY stayed above the fall threshold, so
        //      something kept holding them up.
        //
        //   2) Their current Y is significantly above their launch Y despite
        //      being airborne.
        double netRise = player.getLocation().getY() - state.startY;
        // Example: hovering with deltaY 0 every update leaves minDeltaY at 0, which is above -0.3,
        // so it flags. Launching at Y 64 and being at 65.5 gives a net rise of 1.5, which is above
        // 1.0.
        boolean neverReallyFell = state.minDeltaY > fallThreshold;

        if (neverReallyFell || netRise > minRise) {
            flag(player, 2, "Jetpack");
            // The next update starts a fresh window with a new launch Y, so sustained hovering
            // flags again after another grace period.
            airState.remove(uuid);
        }
    }

    /** Clear per-player air state. */
    public void clear(Player player) {
        airState.remove(player.getUniqueId());
    }
}
