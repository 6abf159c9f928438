package ir.qualavia.anticheat.checks;

import ir.qualavia.anticheat.QualaviaAntiCheat;
import ir.qualavia.anticheat.utils.MathUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

/**
 * X-Ray check.
 *
 *   Every broken block increments the player's total-mined counter and is
 *   remembered in a bounded trail of self-dug blocks.
 *   When a tracked ore is broken, its open (air / water) faces are classified:
 *     * NATURAL  — at least one open face was not dug by the player; ignored.
 *     * SELF_DUG — every open face was dug by the player; counts towards the
 *                  dug-ore ratio and feeds the vein-directness check.
 *     * SEALED   — no open face at all; flagged immediately.
 *   The counters reset once `window-seconds` have passed.
 */
public class XrayCheck extends AbstractCheck {

/** The six face-adjacent directions. */
private static final BlockFace[] FACES = {
BlockFace.UP, BlockFace.DOWN,
BlockFace.NORTH, BlockFace.SOUTH,
BlockFace.EAST, BlockFace.WEST
};

private static final Map<Material, Integer> ORE_WEIGHTS = Map.ofEntries(
Map.entry(Material.DIAMOND_ORE, 3),
Map.entry(Material.DEEPSLATE_DIAMOND_ORE, 3),
Map.entry(Material.ANCIENT_DEBRIS, 3),
Map.entry(Material.EMERALD_ORE, 2),
Map.entry(Material.DEEPSLATE_EMERALD_ORE, 2),
Map.entry(Material.GOLD_ORE, 1),
Map.entry(Material.DEEPSLATE_GOLD_ORE, 1),
Map.entry(Material.REDSTONE_ORE, 1),
Map.entry(Material.DEEPSLATE_REDSTONE_ORE, 1),
Map.entry(Material.LAPIS_ORE, 1),
Map.entry(Material.DEEPSLATE_LAPIS_ORE, 1)
);

/** Flag weight for breaking an ore with no open face. */
private static final int SEALED_BREAK_WEIGHT = 5;

/** Flag weight when enough direct vein-to-vein links have accumulated. */
private static final int VEIN_LINK_BONUS_WEIGHT = 2;

private final Map<UUID, Long> windowStart = new ConcurrentHashMap<>();
private final Map<UUID, Integer> totalMined = new ConcurrentHashMap<>();
private final Map<UUID, Integer> dugOreFound = new ConcurrentHashMap<>();
// Blocks mined since the player's state was cleared; no window or flag resets it.
private final Map<UUID, Integer> lifetimeMined = new ConcurrentHashMap<>();

private enum Exposure { NATURAL, SELF_DUG, SEALED }

private record BlockKey(String world, int x, int y, int z) {}

/** Snapshot of a previous ore find used by the directness check. */
private record VeinFind(String world, double x, double y, double z, int totalMinedAtFind) {}

private final Map<UUID, Set<BlockKey>> trailSet = new ConcurrentHashMap<>();
private final Map<UUID, Deque<BlockKey>> trailOrder = new ConcurrentHashMap<>();

private final Map<UUID, Deque<VeinFind>> recentFinds = new ConcurrentHashMap<>();

private final Map<UUID, Integer> directVeinLinks = new ConcurrentHashMap<>();

public XrayCheck(QualaviaAntiCheat plugin) {
super(plugin, "Xray", "World");
}

/**
 * @param player the miner
 * @param block  the block they broke
 */
public void check(Player player, Block block) {
// Creative and spectator breaks are ignored entirely and do not advance any counter.
GameMode gm = player.getGameMode();
if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) return;

UUID uuid = player.getUniqueId();
long now = System.currentTimeMillis();
// With the default of 600 s, the window is 600000 ms.
long windowMs = plugin.getConfig().getLong("checks.Xray.window-seconds", 600L) * 1000L;

// The first break starts the window. Once it expires, the counters restart from the current break.
long start = windowStart.computeIfAbsent(uuid, k -> now);
if (now - start >= windowMs) {
windowStart.put(uuid, now);
totalMined.put(uuid, 0);
dugOreFound.put(uuid, 0);
}

totalMined.merge(uuid, 1, Integer::sum);
int mined = lifetimeMined.merge(uuid, 1, Integer::sum);
// Every broken block enters the trail, ores included, so later ores next to it count as self-dug.
recordTrail(uuid, block);

Material type = block.getType();
List<String> tracked = plugin.getConfig().getStringList("checks.Xray.tracked-ores");
// Only the ores listed in the config are checked. ORE_WEIGHTS only sets the flag weight, and
// unlisted types default to 1.
if (!tracked.contains(type.name())) return;

Exposure exposure = classify(uuid, block);

switch (exposure) {
case SELF_DUG -> {
// Ore reached only through the player's own tunnel: ratio gate and directness gate
int dug = dugOreFound.merge(uuid, 1, Integer::sum);
// totalMined was already incremented above, so it is at least 1 and the division below is never by
// zero.
int total = totalMined.getOrDefault(uuid, 1);
int minSample = plugin.getConfig().getInt("checks.Xray.min-sample", 60);
int minDugFinds = plugin.getConfig().getInt("checks.Xray.min-dug-ore-finds", 3);
double maxRatio = plugin.getConfig().getDouble("checks.Xray.max-dug-ore-ratio", 0.02);

// Counts with lifetimeMined, so finds from before a window or flag reset stay comparable.
checkVeinDirectness(uuid, player, block, mined);

// With the defaults, 3 dug ores in 100 blocks gives 0.03, which is above 0.02 and flags. The same
// 3 ores in 200 blocks (0.015) does not.
if (total >= minSample && dug >= minDugFinds
&& (double) dug / total > maxRatio) {
int weight = ORE_WEIGHTS.getOrDefault(type, 1);
flag(player, weight);
// Resetting after a flag means the next flag needs a fresh sample of at least min-sample blocks.
dugOreFound.put(uuid, 0);
totalMined.put(uuid, 0);
windowStart.put(uuid, now);
}
}
case NATURAL -> {
// Ore exposed to air the player did not dig is not counted
}
case SEALED -> {
// Ore with no open face at all; flag immediately.
flag(player, SEALED_BREAK_WEIGHT);
}
}
}

private void checkVeinDirectness(UUID uuid, Player player, Block block, int totalMinedNow) {
double sepDistance =
plugin.getConfig().getDouble("checks.Xray.vein-separation-distance", 8.0);
double directThreshold =
plugin.getConfig().getDouble("checks.Xray.direct-path-ratio-threshold", 1.5);
int minLinks = plugin.getConfig().getInt("checks.Xray.min-vein-links", 2);
int maxTracked = plugin.getConfig().getInt("checks.Xray.vein-history-size", 20);

VeinFind current = new VeinFind(
block.getWorld().getName(),
block.getX() + 0.5, block.getY() + 0.5, block.getZ() + 0.5,
totalMinedNow);

Deque<VeinFind> history = recentFinds.computeIfAbsent(uuid, k -> new ArrayDeque<>());
// ArrayDeque is not thread-safe, so the history is read and trimmed under its own lock.
synchronized (history) {
for (VeinFind prior : history) {
if (!prior.world().equals(current.world())) continue;
double straightLine = MathUtils.distance3D(
prior.x(), prior.y(), prior.z(),
current.x(), current.y(), current.z());
// Finds closer together than the separation distance are treated as the same vein and skipped.
if (straightLine < sepDistance) continue;

int blocksBetween = totalMinedNow - prior.totalMinedAtFind();
double ratio = MathUtils.directnessRatio(blocksBetween, straightLine);
// Written as a negated comparison so that a NaN ratio is also skipped.
if (!(ratio <= directThreshold)) continue;
int links = directVeinLinks.merge(uuid, 1, Integer::sum);
if (links >= minLinks) {
flag(player, VEIN_LINK_BONUS_WEIGHT);
directVeinLinks.put(uuid, 0);
}
// Each new find adds at most one link, even if several earlier finds qualify.
break; 
}

// The current find is added only after the scan, so it is never compared with itself. The oldest
// finds are dropped beyond vein-history-size.
history.addLast(current);
while (history.size() > maxTracked) history.pollFirst();
}
}

private Exposure classify(UUID uuid, Block block) {
Set<BlockKey> trail = trailSet.get(uuid);
String world = block.getWorld().getName();

boolean anyOpenFace = false;
for (BlockFace face : FACES) {
Block neighbor = block.getRelative(face);
if (!isPassable(neighbor.getType())) continue;
anyOpenFace = true;
BlockKey key = new BlockKey(world, neighbor.getX(), neighbor.getY(), neighbor.getZ());
boolean selfDug = trail != null && trail.contains(key);
// A single open face that the player did not dig makes the ore NATURAL, whatever the other faces
// are.
if (!selfDug) return Exposure.NATURAL;
}
return anyOpenFace ? Exposure.SELF_DUG : Exposure.SEALED;
}

private static boolean isPassable(Material m) {
// Only air and water count as open. Lava and other non-solid blocks do not.
return m.isAir() || m == Material.WATER;
}

private void recordTrail(UUID uuid, Block block) {
Set<BlockKey> set = trailSet.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet());
Deque<BlockKey> order = trailOrder.computeIfAbsent(uuid, k -> new ArrayDeque<>());
BlockKey key = new BlockKey(block.getWorld().getName(),
block.getX(), block.getY(), block.getZ());

synchronized (order) {
// The set and the deque are changed together under the deque's lock. A duplicate block returns
// early, so the deque never holds the same key twice.
if (!set.add(key)) return;
order.addLast(key);

int maxTrail = plugin.getConfig().getInt("checks.Xray.trail-size", 400);
// The oldest blocks are evicted first, keeping at most trail-size entries (default 400).
while (order.size() > maxTrail) {
BlockKey evicted = order.pollFirst();
if (evicted != null) set.remove(evicted);
}
}
}

public void clear(Player player) {
UUID uuid = player.getUniqueId();
windowStart.remove(uuid);
totalMined.remove(uuid);
dugOreFound.remove(uuid);
lifetimeMined.remove(uuid);
trailSet.remove(uuid);
trailOrder.remove(uuid);
recentFinds.remove(uuid);
directVeinLinks.remove(uuid);
}
}
