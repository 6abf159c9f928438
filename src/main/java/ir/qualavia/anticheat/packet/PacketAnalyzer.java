package ir.qualavia.anticheat.packet;

import org.bukkit.entity.Player;

/**
 * Callback interface for reacting to raw serverbound packets.
 * Implementations are invoked on the player's Netty channel thread,
 * not on Bukkit's main thread — any {@code Player} API use from here must
 * be scheduled back onto the main thread via {@code runTask} if it mutates
 * state.
 */
public interface PacketAnalyzer {

    /**
     * @param player      the online player this packet came from.
     * @param packetClass the simple class name of the packet, e.g.
     *                    {@code "PacketPlayInFlying"}.
     * @param packet      the raw packet object (reflective field access
     *                    is the caller's responsibility).
     */
    void onPacket(Player player, String packetClass, Object packet);

    /** Called when a player quits, so per-player buffers can be freed. */
    default void clearPlayer(Player player) {}
}
