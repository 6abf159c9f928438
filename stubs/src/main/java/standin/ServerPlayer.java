// Stand-in for the Paper server's player, written for QualaviaAntiCheat; not Paper's code.
package standin;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * A joined client. Its packets go through a Netty channel whose pipeline ends in the server's
 * "packet_handler"; the channel is reached as getHandle() -> connection -> connection -> channel.
 * The setters are the ones that the console's {@code set} line calls.
 */
public class ServerPlayer extends Player {

    private record Link(Object connection) {
    }

    private record NetworkConnection(Channel channel) {
    }

    private final StandInServer server;
    private final EmbeddedChannel channel = new EmbeddedChannel();
    private final Object handle = new Link(new Link(new NetworkConnection(channel)));
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();

    ServerPlayer(StandInServer server, String name, Location location) {
        // Offline-mode UUID: the same name always gets the same UUID.
        super(location, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.server = server;
        channel.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object packet) {
                server.handle(ServerPlayer.this, packet);
            }
        });
    }

    public Object getHandle() { return handle; }
    public EmbeddedChannel getChannel() { return channel; }

    @Override
    public boolean isOnline() { return server.getPlayerExact(getName()) == this; }

    @Override
    public void kickPlayer(String message) { server.kick(this, message); }

    @Override
    public void sendMessage(String message) { server.print("[to " + getName() + "] " + message); }

    @Override
    public boolean hasPermission(String node) { return permissions.contains(node.toLowerCase(Locale.ROOT)); }

    void grant(String node) { permissions.add(node.toLowerCase(Locale.ROOT)); }

    /**
     * Applies a move after its event: a landing is seen by the next move's event, so the fall
     * distance is kept through that event and reset after it.
     */
    void moveTo(Location to, boolean nowOnGround) {
        if (onGround) fallDistance = 0;
        double deltaY = to.getY() - location.getY();
        location = to;
        if (!nowOnGround && deltaY < 0) fallDistance -= deltaY;
        onGround = nowOnGround;
    }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public void setFlying(boolean flying) { this.flying = flying; }
    public void setAllowFlight(boolean allowFlight) { this.allowFlight = allowFlight; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public void setPing(int ping) { this.ping = ping; }
    public void setHandRaised(boolean handRaised) { this.handRaised = handRaised; }
    public void setFallDistance(float fallDistance) { this.fallDistance = fallDistance; }
}
