/*
 * Spawns a hidden probe entity behind a suspected player and reports a confirmation when that same
 * player hits it within a configured window. spawnProbe fills three maps keyed by probe or player
 * UUID and schedules a cleanup task. handleHit, the cleanup task and clearPlayer each drop the
 * session and call despawnProbeEntity, which removes the entity and its reverse mapping. A player
 * has at most one active session, and the confirmation callback runs on the main thread through
 * the scheduler.
 */
package ir.qualavia.anticheat.checks;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class FakeEntityManager {

    /**
     * Marks an entity as a probe; the stored value is the owning player's UUID string.
     */
    public static final String METADATA_KEY = "kac_probe";

    private final QualaviaAntiCheat plugin;

    /**
     * Probe entity UUID to owning player UUID; handleHit uses it to ignore hits on a probe by any
     * other player.
     */
    private final Map<UUID, UUID> probeToPlayer = new ConcurrentHashMap<>();

    /**
     * Keyed by player UUID; an entry here blocks spawning a second probe for the same player.
     */
    private final Map<UUID, ProbeSession> activeSessions = new ConcurrentHashMap<>();

    /**
     * Player UUID to the spawned entity, so despawning needs no lookup in the world.
     */
    private final Map<UUID, Entity> probeEntities = new ConcurrentHashMap<>();

    public FakeEntityManager(QualaviaAntiCheat plugin) {
        this.plugin = plugin;
    }

    public void spawnProbe(Player player, Runnable onConfirmed) {
        if (!plugin.getConfig().getBoolean("checks.KillAura.fake-entity-verification", true)) return;
        if (activeSessions.containsKey(player.getUniqueId())) return;

        Location playerLoc = player.getLocation().clone();
        // Reversed look direction scaled to 2.8 blocks, then Y zeroed to keep the probe level.
        // Looking 60 degrees down leaves a horizontal part of cos 60 = 0.5, so the probe lands 1.4
        // blocks behind; looking straight down it lands at the player's own position.
        Vector behind = playerLoc.getDirection().multiply(-2.8);
        behind.setY(0);

        Location spawnLoc = playerLoc.clone().add(behind);

        // No probe and no session are created when the spawn block lies outside the world's height
        // range.
        if (spawnLoc.getBlockY() < player.getWorld().getMinHeight() ||
            spawnLoc.getBlockY() > player.getWorld().getMaxHeight()) return;

        // With the mob variant enabled, each probe is a zombie about half the time; otherwise it
        // is always an armor stand.
        boolean useMobVariant = plugin.getConfig().getBoolean(
                "checks.KillAura.probe-use-mob-variant", true)
                && ThreadLocalRandom.current().nextBoolean();

        UUID playerUUID = player.getUniqueId();

        // Spawn the probe entity — either an ArmorStand or a hidden mob
        // depending on config and a coin flip. The returned Entity handle
        // is what we track.
        Entity probe = useMobVariant
                ? spawnMobProbe(player, spawnLoc, playerUUID)
                : spawnArmorStandProbe(player, spawnLoc, playerUUID);

        UUID probeUUID = probe.getUniqueId();
        probeToPlayer.put(probeUUID, playerUUID);
        probeEntities.put(playerUUID, probe);

        int windowTicks = plugin.getConfig().getInt("checks.KillAura.probe-window-ticks", 40);
        // The window is in ticks: the default 40 removes an unhit probe after two seconds.
        BukkitTask cleanup = plugin.getServer().getScheduler()
            .runTaskLater(plugin, () -> despawnForPlayer(playerUUID), windowTicks);

        activeSessions.put(playerUUID, new ProbeSession(probeUUID, onConfirmed, cleanup));
    }

    // Invisible, small, invulnerable ArmorStand probe.
    private ArmorStand spawnArmorStandProbe(Player player, Location spawnLoc, UUID playerUUID) {
        // The consumer applies these settings before the entity is added to the world, so it never
        // appears visible or with gravity.
        return player.getWorld().spawn(spawnLoc, ArmorStand.class, stand -> {
            stand.setVisible(false);
            stand.setSmall(true);
            stand.setGravity(false);
            stand.setInvulnerable(true);
            stand.setSilent(true);
            stand.setMetadata(METADATA_KEY, new FixedMetadataValue(plugin, playerUUID.toString()));
        });
    }

    // Real Zombie with AI disabled, made invulnerable and invisible.
    private LivingEntity spawnMobProbe(Player player, Location spawnLoc, UUID playerUUID) {
        return player.getWorld().spawn(spawnLoc, Zombie.class, mob -> {
            mob.setAI(false);
            mob.setSilent(true);
            mob.setInvulnerable(true);
            mob.setCollidable(false);
            mob.setGravity(false);
            mob.setCanPickupItems(false);
            mob.setRemoveWhenFarAway(true);

            // Invisibility without particles or icon.
            mob.addPotionEffect(new PotionEffect(
                PotionEffectType.INVISIBILITY,
                600, 0, false, false));

            mob.setMetadata(METADATA_KEY, new FixedMetadataValue(plugin, playerUUID.toString()));
        });
    }

    /**
     * Returns true only when the entity carries the probe metadata, belongs to this attacker and
     * its session is still active; the session is removed first, so a second hit on the same probe
     * returns false.
     */
    public boolean handleHit(Player attacker, Entity hitEntity) {
        if (!hitEntity.hasMetadata(METADATA_KEY)) return false;

        UUID probeUUID = hitEntity.getUniqueId();
        UUID playerUUID = probeToPlayer.get(probeUUID);

        if (playerUUID == null || !playerUUID.equals(attacker.getUniqueId())) return false;

        ProbeSession session = activeSessions.remove(playerUUID);
        if (session == null) return false;

        session.cleanupTask().cancel();
        despawnProbeEntity(playerUUID, hitEntity);

        // runTask defers the callback to a later main-thread tick instead of running it inside the
        // hit handling.
        plugin.getServer().getScheduler().runTask(plugin, session.onConfirmed());
        return true;
    }

    public void clearPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        ProbeSession session = activeSessions.remove(uuid);
        if (session != null) session.cleanupTask().cancel();
        despawnProbeEntity(uuid, null);
    }

    /**
     * Runs from the scheduled cleanup when the window ends without a hit.
     */
    private void despawnForPlayer(UUID playerUUID) {
        activeSessions.remove(playerUUID);
        despawnProbeEntity(playerUUID, null);
    }

    private void despawnProbeEntity(UUID playerUUID, Entity known) {
        Entity stored = probeEntities.remove(playerUUID);
        // Prefers the entity passed in, so the reverse mapping of the entity actually hit is the
        // one removed.
        Entity toRemove = known != null ? known : stored;
        if (toRemove != null) probeToPlayer.remove(toRemove.getUniqueId());
        if (toRemove != null && !toRemove.isDead()) {
            toRemove.remove();
        }
    }

    /**
     * Judges by metadata only, so any entity carrying the key counts, even one absent from the
     * maps.
     */
    public boolean isFakeEntity(Entity entity) {
        return entity.hasMetadata(METADATA_KEY);
    }

    // --- Internal types ---

    private record ProbeSession(UUID probeEntityUUID, Runnable onConfirmed, BukkitTask cleanupTask) {}
}
