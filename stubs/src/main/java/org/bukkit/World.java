// Stand-in for Paper 1.20.1's API, written for QualaviaAntiCheat; not Paper's code.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/**
 * A flat world: STONE below y 64 and AIR from 64 up, unless a block was set. Spawned entities
 * are kept by id and reported to the host's printer.
 */
public class World {
    private final String name;
    private final Consumer<String> printer;
    private final Map<Block, Material> changed = new ConcurrentHashMap<>();
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();

    public World(String name, Consumer<String> printer) {
        this.name = name;
        this.printer = printer;
    }

    public String getName() { return name; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.AIR;
        Material set = changed.get(new Block(this, x, y, z));
        return set != null ? set : y < 64 ? Material.STONE : Material.AIR;
    }

    public void setType(Block block, Material type) {
        changed.put(block, type);
    }

    /** Creates the entity, lets the caller set it up, then adds it to the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        T entity;
        try {
            entity = type.getConstructor(Location.class).newInstance(location.clone());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
        if (setup != null) setup.accept(entity);
        entities.put(entity.getEntityId(), entity);
        printer.accept(String.format(java.util.Locale.ROOT, "[spawn #%d %s] %.2f %.2f %.2f", entity.getEntityId(),
                type.getSimpleName(), location.getX(), location.getY(), location.getZ()));
        return entity;
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getEntityId()) != null) printer.accept("[remove #" + entity.getEntityId() + "]");
    }
}
