package ir.qualavia.anticheat.checks;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import org.bukkit.entity.Player;

/**
 * Base for all checks. The name is used both as the config key under checks.<name> and as the
 * suffix of the per-check bypass permission.
 */
public abstract class AbstractCheck {

    protected final QualaviaAntiCheat plugin;

    private final String name;
    private final String category;

    public AbstractCheck(QualaviaAntiCheat plugin, String name, String category) {
        this.plugin   = plugin;
        this.name     = name;
        this.category = category;
    }

    /** Flag the player with the default weight of 1. */
    public void flag(Player player) {
        flag(player, 1);
    }

    /**
     * Flag the player with a custom weight.
     */
    public void flag(Player player, int weight) {
        // Gate order: global bypass, then per-check bypass, then checks.<name>.enabled. A missing
        // enabled key counts as true.
        if (player.hasPermission("kac.bypass")) return;
        if (player.hasPermission("kac.bypass." + name)) return;
        if (!plugin.getConfig().getBoolean("checks." + name + ".enabled", true)) return;

        plugin.getViolationManager().addViolation(player, name, weight);
    }

    /**
     * Flag with a custom weight AND a sub-label.
     * Use when the check has multiple detection paths (e.g. Fly's
     * "Jetpack" path) that should be distinguishable.
     */
    public void flag(Player player, int weight, String sublabel) {
        // Same gates as the two-argument form. Change both together, or the sub-label path will
        // behave differently.
        if (player.hasPermission("kac.bypass")) return;
        if (player.hasPermission("kac.bypass." + name)) return;
        if (!plugin.getConfig().getBoolean("checks." + name + ".enabled", true)) return;

        plugin.getViolationManager().addViolation(player, name, weight, sublabel);
    }

    public String getName() { return name; }
    public String getCategory() { return category; }

    /**
     * Called when the plugin is being disabled. Override if this check
     * holds per-player state that needs cleanup. Default no-op so simple
     * stateless checks don't have to bother.
     */
    public void shutdown() { /* no-op by default */ }
}
