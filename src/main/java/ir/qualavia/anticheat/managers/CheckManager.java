/*
 * Builds a fixed set of twelve checks once, in the constructor, and serves them to the rest of the
 * plugin. The list is filled in a single pass and then only read. Lookups by name scan it in
 * registration order. KillAuraCheck takes whatever plugin.getFakeEntityManager() returns at
 * construction time, so that manager has to exist before this one is created.
 */
package ir.qualavia.anticheat.managers;

import ir.qualavia.anticheat.QualaviaAntiCheat;
import ir.qualavia.anticheat.checks.AbstractCheck;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Loads and provides access to all anti-cheat checks.
 */
public class CheckManager {

    private final QualaviaAntiCheat plugin;
    /**
     * Registration order is iteration order; if two checks share a name, getCheck returns the one
     * added first.
     */
    private final List<AbstractCheck> checks = new ArrayList<>();

    public CheckManager(QualaviaAntiCheat plugin) {
        this.plugin = plugin;
        registerChecks();
    }

    private void registerChecks() {
        checks.add(new SpeedCheck(plugin));
        checks.add(new FlyCheck(plugin));
        checks.add(new NoFallCheck(plugin));
        checks.add(new TimerCheck(plugin));
        checks.add(new NoSlowCheck(plugin));
        checks.add(new KillAuraCheck(plugin, plugin.getFakeEntityManager()));
        checks.add(new AutoClickerCheck(plugin));
        checks.add(new ReachCheck(plugin));
        checks.add(new ScaffoldCheck(plugin));
        checks.add(new XrayCheck(plugin));
        checks.add(new InventoryMoveCheck(plugin));
        checks.add(new VelocityCheck(plugin));
    }

    public List<AbstractCheck> getChecks() {
        // Returns the live list itself, so any change a caller makes alters the registry everyone
        // sees.
        return checks;
    }

    /**
     * Returns the check with the given name (case-insensitive), or null if not found.
     */
    public AbstractCheck getCheck(String name) {
        // Linear scan; a null name never matches, because equalsIgnoreCase(null) is false, so the
        // result is null.
        return checks.stream()
                .filter(c -> c.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }
}
