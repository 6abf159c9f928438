// Stand-in for Paper 1.20.1's API, written for QualaviaAntiCheat; not Paper's code.
package org.bukkit.entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.util.BoundingBox;

/** An entity with a position and a box of {@code width} x {@code height} standing on its feet. */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid;
    private final double width;
    private final double height;
    private final Map<String, MetadataValue> metadata = new ConcurrentHashMap<>();
    protected Location location;
    protected boolean onGround = true;
    protected float fallDistance;
    private volatile boolean dead;
    private boolean silent;
    private boolean invulnerable;
    private boolean gravity = true;

    protected Entity(Location location, double width, double height, UUID uuid) {
        this.location = location;
        this.width = width;
        this.height = height;
        this.uuid = uuid;
    }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean isOnGround() { return onGround; }
    public float getFallDistance() { return fallDistance; }

    public BoundingBox getBoundingBox() {
        double half = width / 2;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                location.getX() + half, location.getY() + height, location.getZ() + half);
    }

    /** The stand-in has no vehicles. */
    public boolean isInsideVehicle() { return false; }

    /**
     * Only the block at the feet is checked here, and only for WATER; Paper also counts bubble
     * columns and water touching the box.
     */
    public boolean isInWaterOrBubbleColumn() {
        return location.getBlock().getType() == Material.WATER;
    }

    public boolean isValid() { return !dead; }
    public boolean isDead() { return dead; }

    public void remove() {
        dead = true;
        getWorld().removeEntity(this);
    }

    /**
     * This keeps one value per key, whereas Bukkit keeps one per owning plugin, so other plugins'
     * values survive.
     */
    public void setMetadata(String key, MetadataValue value) { metadata.put(key, value); }
    public boolean hasMetadata(String key) { return metadata.containsKey(key); }
    public void setSilent(boolean silent) { this.silent = silent; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
}
