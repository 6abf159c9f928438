package ir.qualavia.anticheat.packet;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.entity.Player;

/**
 * Injects {@link QualaviaPacketHandler} into each player's Netty channel pipeline.
 *
 * <p>The channel is located reflectively: player handle → connection →
 * network manager → channel. Several candidate field names are tried at each
 * step and the class hierarchy is walked, since names differ between server
 * versions. If discovery fails, injection is skipped and gameplay is unaffected.
 */
public class PacketManager {

    /**
     * The injected handler's name, which reuse and removal look up.
     */
    private static final String HANDLER_NAME = QualaviaPacketHandler.HANDLER_NAME;

    private final QualaviaAntiCheat plugin;
    private final List<PacketAnalyzer> analyzers;

    /** UUID → injected handler. */
    private final Map<UUID, QualaviaPacketHandler> handlerMap = new ConcurrentHashMap<>();

    public PacketManager(QualaviaAntiCheat plugin, List<PacketAnalyzer> analyzers) {
        this.plugin = plugin;
        this.analyzers = analyzers;
    }

    /**
     * Plugin-load-time registration. Actual per-player injection happens in
     * {@link #onPlayerJoin}.
     */
    public void register() {
        plugin.getLogger().info("[KAC] Packet-layer hook ready (per-player injection on join).");
    }

    public void unregister() {
        // Injected handlers live and die with each player's channel;
        // onPlayerQuit() removes them per player.
    }

    /**
     * Injects {@link QualaviaPacketHandler} into the player's Netty pipeline.
     */
    public void onPlayerJoin(Player player) {
        Channel channel = getChannel(player);
        // When no channel is found the player simply gets no packet-layer analysis.
        if (channel == null) return;

        // The pipeline is changed on the channel's own event loop so it does not race with packet
        // reads. The work runs after onPlayerJoin returns.
        channel.eventLoop().execute(() -> {
            ChannelPipeline pipeline = channel.pipeline();

            QualaviaPacketHandler handler;
            // The cast assumes whatever sits under this name is a QualaviaPacketHandler.
            if (pipeline.names().contains(HANDLER_NAME)) {
                // Already present — reuse existing.
                handler = (QualaviaPacketHandler) pipeline.get(HANDLER_NAME);
            } else {
                handler = new QualaviaPacketHandler(plugin, analyzers);
                try {
                    // Inserted before "packet_handler" so analyzers see each packet before the
                    // server handles it. If that name is absent, addBefore throws and nothing is
                    // injected.
                    pipeline.addBefore("packet_handler", HANDLER_NAME, handler);
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING,
                            "[KAC] Packet handler injection failed for " + player.getName() + ": " + e.getMessage());
                    return;
                }
            }
            // Until this runs, the handler's player is null and packets pass through unanalyzed.
            handler.setPlayer(player);
            handlerMap.put(player.getUniqueId(), handler);
        });
    }

    public void onPlayerQuit(Player player) {
        // Analyzer state is cleared immediately, while pipeline removal is queued on the event
        // loop and happens later.
        handlerMap.remove(player.getUniqueId());
        for (PacketAnalyzer analyzer : analyzers) {
            analyzer.clearPlayer(player);
        }

        Channel channel = getChannel(player);
        if (channel == null) return;
        channel.eventLoop().execute(() -> {
            try {
                // Checking the name first avoids the exception remove() throws for an absent
                // handler.
                if (channel.pipeline().names().contains(HANDLER_NAME)) {
                    channel.pipeline().remove(HANDLER_NAME);
                }
            } catch (Exception ignored) {
                // Channel may already be closed; safe to ignore.
            }
        });
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    /**
     * Walk Player.getHandle() → connection → network manager → Channel.
     *
     * <p>Candidate field names are tried in order at each step, and superclass
     * hierarchies are traversed so inherited fields are found too.
     * All exceptions are caught here — callers receive {@code null} on failure.
     */
    private Channel getChannel(Player player) {
        try {
            Object entityPlayer = player.getClass().getMethod("getHandle").invoke(player);

            // Candidate names are tried in order and the first non-null value wins. A null result
            // passes to the next findField, which returns null for a null target.
            Object connection = findField(entityPlayer, "connection", "b", "playerConnection");
            Object networkManager = findField(connection, "connection", "h", "networkManager");
            if (networkManager == null) return null;

            Object channelRaw = findField(networkManager, "channel", "k", "m", "i");
            // Any value that is not a Netty Channel counts as not found.
            if (!(channelRaw instanceof Channel c)) return null;
            return c;

        } catch (Exception e) {
            // Reflection failures are silent unless debug is on.
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().log(Level.WARNING,
                        "[KAC] getChannel reflection failed for " + player.getName() + ": " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Traverse the class hierarchy of {@code target} looking for a non-null field whose name
     * matches any entry in {@code names}. Returns null if not found after exhausting all classes.
     */
    private Object findField(Object target, String... names) {
        if (target == null) return null;
        // The outer loop runs over names, so the whole class chain is searched for the first name
        // before the second is tried.
        for (String name : names) {
            Class<?> cls = target.getClass();
            while (cls != null) {
                try {
                    Field f = cls.getDeclaredField(name);
                    f.setAccessible(true);
                    Object val = f.get(target);
                    // A field that exists but holds null does not stop the search. It continues up
                    // the superclass chain.
                    if (val != null) return val;
                } catch (NoSuchFieldException ignored) {
                    // Try next superclass.
                } catch (Exception ignored) {
                    // An access failure abandons this name entirely, including its superclasses.
                    break; // Can't read this field — try next candidate name.
                }
                cls = cls.getSuperclass();
            }
        }
        return null;
    }
}
