// Stand-in for the game's move packet, written for QualaviaAntiCheat; not the game's code.
package standin;

/** A client's position update, as the server's packet handler receives it. */
public final class ServerboundMovePlayerPacket {
    final double x;
    final double y;
    final double z;
    final float yaw;
    final float pitch;
    final boolean onGround;

    ServerboundMovePlayerPacket(double x, double y, double z, float yaw, float pitch, boolean onGround) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }
}
