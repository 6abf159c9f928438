/*
 * Flags horizontal movement while a player's inventory is open. The open and close hooks start and
 * end tracking, and each move in between adds its horizontal distance to a running total that
 * flags once it passes a configured maximum. Single steps longer than a configured bound are
 * skipped rather than counted.
 */
package ir.qualavia.anticheat.checks;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class InventoryMoveCheck extends AbstractCheck {

    private final Map<UUID, Location> openedAt    = new ConcurrentHashMap<>();
    /**
     * Horizontal distance walked since the inventory opened or since the last flag.
     */
    private final Map<UUID, Double>   accumulated = new ConcurrentHashMap<>();

    public InventoryMoveCheck(QualaviaAntiCheat plugin) {
        super(plugin, "InventoryMove", "Combat");
    }

    public void onInventoryOpen(Player player) {
        openedAt.put(player.getUniqueId(), player.getLocation());
        accumulated.put(player.getUniqueId(), 0.0);
    }

    public void onInventoryClose(Player player) {
        openedAt.remove(player.getUniqueId());
        accumulated.remove(player.getUniqueId());
    }

    public void check(Player player, Location from, Location to) {
        UUID uuid = player.getUniqueId();
        // Only a key in openedAt enables checking; the stored location itself is not read here.
        if (!openedAt.containsKey(uuid)) return;

        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Vertical movement is ignored: a step of 0.3 on X and 0.4 on Z counts as 0.5.
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        double singleTickIgnoreAbove =
                plugin.getConfig().getDouble("checks.InventoryMove.ignore-above", 1.0);
        if (horizontal > singleTickIgnoreAbove) return; // teleport etc., not walking

        // merge adds this step to the running total; with the default max-move of 0.4, three steps
        // of 0.15 reach 0.45 and flag on the third.
        double total = accumulated.merge(uuid, horizontal, Double::sum);
        double maxMove = plugin.getConfig().getDouble("checks.InventoryMove.max-move", 0.4);

        if (total > maxMove) {
            flag(player);
            // Reset so one flag event doesn't re-trigger on every subsequent
            // tick — give the player another accumulation window before
            // flagging again.
            accumulated.put(uuid, 0.0);
        }
    }

    /** Clear per-player state. */
    public void clear(Player player) {
        openedAt.remove(player.getUniqueId());
        accumulated.remove(player.getUniqueId());
    }
}
