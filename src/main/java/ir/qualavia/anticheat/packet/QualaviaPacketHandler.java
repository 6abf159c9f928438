package ir.qualavia.anticheat.packet;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * A lightweight Netty channel handler injected into each player's
 * connection pipeline (immediately before the vanilla {@code packet_handler}).
 * It fans every inbound packet out to the registered {@link PacketAnalyzer}s.
 *
 * <p><b>Thread-safety / crash safety:</b> {@link #channelRead} runs on the
 * channel's Netty worker thread. Every exception is caught and swallowed here
 * so a bug in an analyzer can never tear down the player's connection.
 */
public class QualaviaPacketHandler extends ChannelInboundHandlerAdapter {

    /**
     * The name under which PacketManager injects and looks up this handler.
     */
    public static final String HANDLER_NAME = "kac_pre_handler";

    private final QualaviaAntiCheat plugin;
    private final List<PacketAnalyzer> analyzers;

    /**
     * Volatile so a player set on another thread is seen by the Netty thread reading it.
     */
    private volatile Player player;

    public QualaviaPacketHandler(QualaviaAntiCheat plugin, List<PacketAnalyzer> analyzers) {
        this.plugin = plugin;
        this.analyzers = analyzers;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            // Read once so the null check and the analyzers see the same player.
            Player p = this.player;
            if (p != null && p.isOnline()) {
                // Analyzers match on substrings of this simple name, not on the packet class
                // itself.
                String simpleName = msg.getClass().getSimpleName();
                for (PacketAnalyzer analyzer : analyzers) {
                    analyzer.onPacket(p, simpleName, msg);
                }
            }
        } catch (Exception e) {
            // Swallow — must never propagate into the Netty pipeline.
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[KAC-Packet] Exception in packet analysis: " + e.getMessage());
            }
        }
        // Always forward the packet regardless of any errors above.
        super.channelRead(ctx, msg);
    }
}
