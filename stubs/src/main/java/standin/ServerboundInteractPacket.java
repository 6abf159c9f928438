// Stand-in for the game's entity interaction packet, written for QualaviaAntiCheat; not the game's code.
package standin;

/** A client's attack on the entity with this id. */
public final class ServerboundInteractPacket {
    final int entityId;

    ServerboundInteractPacket(int entityId) {
        this.entityId = entityId;
    }
}
