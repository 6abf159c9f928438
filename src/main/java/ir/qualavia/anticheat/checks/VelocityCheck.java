/*
 * After a player is hit, watches how far they move horizontally over a tick window stretched by
 * their ping, and flags them if they never move far enough. onDamaged cancels any earlier watch
 * for that player. It skips players in vehicles, swimming, gliding, or with the push blocked by
 * blocks, then starts a per-tick task. pendingCheck and activeTasks are keyed by UUID and are
 * emptied together by finish or clear.
 */
package ir.qualavia.anticheat.checks;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class VelocityCheck extends AbstractCheck {

private static final int TICK_MS = 50;

private final Map<UUID, VelocityState> pendingCheck = new ConcurrentHashMap<>();
private final Map<UUID, BukkitTask> activeTasks = new ConcurrentHashMap<>();

public VelocityCheck(QualaviaAntiCheat plugin) {
super(plugin, "Velocity", "Combat");
}

public void onDamaged(Player victim, Location attackerLoc) {
UUID uuid = victim.getUniqueId();

// A new hit restarts the window; without this cancel, two tasks would run against the one state
// entry.
BukkitTask existing = activeTasks.remove(uuid);
if (existing != null) existing.cancel();

if (victim.isInsideVehicle() || victim.isSwimming() || victim.isGliding()) {
return;
}

if (isKnockbackBlocked(victim, attackerLoc)) return;

// Cloned so the starting point stays fixed while the player's location changes.
Location start = victim.getLocation().clone();
int baseWindowTicks = plugin.getConfig().getInt("checks.Velocity.check-delay-ticks", 4);
int maxExtraTicks = plugin.getConfig().getInt("checks.Velocity.max-ping-extra-ticks", 12);
// The floor of 1 keeps the integer division below from dividing by zero.
int pingDivisor = Math.max(1, plugin.getConfig().getInt("checks.Velocity.ping-tick-divisor", TICK_MS));
// Example: ping 120 with divisor 50 gives 2 extra ticks, capped at 12; with the base of 4 the
// window is 6 ticks.
int pingExtraTicks = Math.min(maxExtraTicks, victim.getPing() / pingDivisor);
int windowTicks = Math.max(1, baseWindowTicks + pingExtraTicks);
double minMove = plugin.getConfig().getDouble("checks.Velocity.min-knockback-move", 0.1);

VelocityState state = new VelocityState(start, windowTicks);
pendingCheck.put(uuid, state);

// First runs one tick after the hit, then every tick until finish cancels it.
BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
VelocityState s = pendingCheck.get(uuid);
if (s == null) return;

if (!victim.isOnline() || victim.isDead() || victim.isInsideVehicle()
|| victim.isSwimming() || victim.isGliding()) {
finish(uuid, false);
return;
}

double moved = horizontalDistance(s.start, victim.getLocation());
if (moved > s.maxMoved) s.maxMoved = moved;

// Uses the peak distance, so moving far enough on any single tick clears the player.
if (s.maxMoved >= minMove) {
finish(uuid, false);
return;
}

s.ticksElapsed++;
// The window counts only ticks in which the player stayed under the threshold.
if (s.ticksElapsed >= s.windowTicks) {
finish(uuid, true);
}
}, 1L, 1L);

activeTasks.put(uuid, task);
}

private void finish(UUID uuid, boolean shouldFlag) {
pendingCheck.remove(uuid);
BukkitTask task = activeTasks.remove(uuid);
if (task != null) task.cancel();

if (shouldFlag) {
Player player = Bukkit.getPlayer(uuid);
if (player != null) flag(player);
}
}

private double horizontalDistance(Location a, Location b) {
double dx = a.getX() - b.getX();
double dz = a.getZ() - b.getZ();
return Math.sqrt(dx * dx + dz * dz);
}

private boolean isKnockbackBlocked(Player victim, Location attackerLoc) {
if (!plugin.getConfig().getBoolean("checks.Velocity.boxed-in-enabled", true)) return false;

Location loc = victim.getLocation();
World world = loc.getWorld();
if (world == null) return false;

if (attackerLoc == null || attackerLoc.getWorld() != world) {
return isSandwiched(world, loc);
}

double dx = loc.getX() - attackerLoc.getX();
double dz = loc.getZ() - attackerLoc.getZ();
// Offsets under 0.05 count as no direction, so an attacker almost straight above or below falls
// back to the sandwich test.
int dirX = Math.abs(dx) > 0.05 ? (int) Math.signum(dx) : 0;
int dirZ = Math.abs(dz) > 0.05 ? (int) Math.signum(dz) : 0;
if (dirX == 0 && dirZ == 0) return isSandwiched(world, loc);

int x = loc.getBlockX();
int y = loc.getBlockY();
int z = loc.getBlockZ();

boolean xBlocked = dirX == 0 || isSolidColumn(world, x + dirX, y, z);
boolean zBlocked = dirZ == 0 || isSolidColumn(world, x, y, z + dirZ);

// Each axis the hit pushes along must have a solid column ahead of the victim.
return xBlocked && zBlocked;
}

private boolean isSandwiched(World world, Location loc) {
int x = loc.getBlockX();
int y = loc.getBlockY();
int z = loc.getBlockZ();

boolean eastSolid = isSolidColumn(world, x + 1, y, z);
boolean westSolid = isSolidColumn(world, x - 1, y, z);
boolean southSolid = isSolidColumn(world, x, y, z + 1);
boolean northSolid = isSolidColumn(world, x, y, z - 1);

return (eastSolid && westSolid) || (northSolid && southSolid);
}

private boolean isSolidColumn(World world, int x, int y, int z) {
// A column counts as solid if the block at the victim's feet level or the one above it is solid.
return world.getBlockAt(x, y, z).getType().isSolid()
|| world.getBlockAt(x, y + 1, z).getType().isSolid();
}

public void clear(Player player) {
UUID uuid = player.getUniqueId();
pendingCheck.remove(uuid);
BukkitTask task = activeTasks.remove(uuid);
if (task != null) task.cancel();
}

private static final class VelocityState {
final Location start;
final int windowTicks;
double maxMoved = 0.0;
int ticksElapsed = 0;

VelocityState(Location start, int windowTicks) {
this.start = start;
this.windowTicks = windowTicks;
}
}
}
