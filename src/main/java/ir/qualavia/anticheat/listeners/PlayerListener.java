package ir.qualavia.anticheat.listeners;

import ir.qualavia.anticheat.QualaviaAntiCheat;
import ir.qualavia.anticheat.checks.AutoClickerCheck;
import ir.qualavia.anticheat.checks.FlyCheck;
import ir.qualavia.anticheat.checks.InventoryMoveCheck;
import ir.qualavia.anticheat.checks.KillAuraCheck;
import ir.qualavia.anticheat.checks.NoFallCheck;
import ir.qualavia.anticheat.checks.NoSlowCheck;
import ir.qualavia.anticheat.checks.ReachCheck;
import ir.qualavia.anticheat.checks.ScaffoldCheck;
import ir.qualavia.anticheat.checks.SpeedCheck;
import ir.qualavia.anticheat.checks.TimerCheck;
import ir.qualavia.anticheat.checks.VelocityCheck;
import ir.qualavia.anticheat.checks.XrayCheck;
import ir.qualavia.anticheat.managers.CheckManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Feeds the server's events into the checks.
 */
public class PlayerListener implements Listener {

    private final QualaviaAntiCheat plugin;

    private final SpeedCheck speed;
    private final FlyCheck fly;
    private final NoFallCheck noFall;
    private final TimerCheck timer;
    private final NoSlowCheck noSlow;
    private final KillAuraCheck killAura;
    private final AutoClickerCheck autoClicker;
    private final ReachCheck reach;
    private final ScaffoldCheck scaffold;
    private final XrayCheck xray;
    private final InventoryMoveCheck inventoryMove;
    private final VelocityCheck velocity;

    // Time of each player's previous move event, for the ticks that a move covers.
    private final Map<UUID, Long> lastMoveMillis = new ConcurrentHashMap<>();

    public PlayerListener(QualaviaAntiCheat plugin) {
        this.plugin = plugin;
        CheckManager checks = plugin.getCheckManager();
        speed = (SpeedCheck) checks.getCheck("Speed");
        fly = (FlyCheck) checks.getCheck("Fly");
        noFall = (NoFallCheck) checks.getCheck("NoFall");
        timer = (TimerCheck) checks.getCheck("Timer");
        noSlow = (NoSlowCheck) checks.getCheck("NoSlow");
        killAura = (KillAuraCheck) checks.getCheck("KillAura");
        autoClicker = (AutoClickerCheck) checks.getCheck("AutoClicker");
        reach = (ReachCheck) checks.getCheck("Reach");
        scaffold = (ScaffoldCheck) checks.getCheck("Scaffold");
        xray = (XrayCheck) checks.getCheck("Xray");
        inventoryMove = (InventoryMoveCheck) checks.getCheck("InventoryMove");
        velocity = (VelocityCheck) checks.getCheck("Velocity");
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        if (plugin.getBanManager().isBanned(event.getPlayer().getUniqueId())) {
            event.disallow(PlayerLoginEvent.Result.KICK_BANNED, "§c[KAC] You have been banned.");
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getPacketManager().onPlayerJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        plugin.getPacketManager().onPlayerQuit(player);
        speed.clear(player);
        fly.clear(player);
        noFall.clear(player);
        timer.clear(player);
        noSlow.clear(player);
        killAura.clearPlayer(player);
        autoClicker.clear(player);
        reach.clear(player);
        scaffold.clear(player);
        xray.clear(player);
        inventoryMove.clear(player);
        velocity.clear(player);
        plugin.getViolationManager().clearViolations(player);
        lastMoveMillis.remove(player.getUniqueId());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();

        double deltaY = to.getY() - from.getY();
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        boolean onGround = player.isOnGround();

        long now = System.currentTimeMillis();
        Long last = lastMoveMillis.put(player.getUniqueId(), now);
        int ticksElapsed = last == null ? 1 : (int) Math.max(1, (now - last) / 50);

        reach.recordPosition(player);
        speed.check(player, horizontal, onGround, ticksElapsed, deltaY);
        fly.check(player, deltaY, onGround);
        noFall.check(player, onGround);
        timer.check(player);
        noSlow.check(player, horizontal, onGround, ticksElapsed);
        inventoryMove.check(player, from, to);
    }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        Entity target = event.getEntity();
        if (event.getDamager() instanceof Player attacker) {
            killAura.onAttack(attacker, target);
            if (!plugin.getFakeEntityManager().isFakeEntity(target)) {
                reach.snapshotPreHit(target);
                reach.check(attacker, target);
            }
        }
        if (target instanceof Player victim) {
            velocity.onDamaged(victim, event.getDamager().getLocation());
        }
    }

    @EventHandler
    public void onAnimation(PlayerAnimationEvent event) {
        autoClicker.check(event.getPlayer());
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Location at = player.getLocation();
        scaffold.check(player, at.getBlock().getFace(event.getBlockPlaced()), at.getPitch());
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        xray.check(event.getPlayer(), event.getBlock());
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player) inventoryMove.onInventoryOpen(player);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) inventoryMove.onInventoryClose(player);
    }
}
