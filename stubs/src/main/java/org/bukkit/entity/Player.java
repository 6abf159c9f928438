// Stand-in for Paper 1.20.1's API, written for QualaviaAntiCheat; not Paper's code.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/** A connected player; the host server supplies the connection side. */
public abstract class Player extends HumanEntity implements CommandSender {
    private final String name;
    protected boolean flying;
    protected boolean allowFlight;
    protected boolean sprinting;
    protected int ping;

    protected Player(Location location, String name, UUID uuid) {
        super(location, uuid);
        this.name = name;
    }

    @Override
    public String getName() { return name; }
    public boolean isFlying() { return flying; }
    public boolean getAllowFlight() { return allowFlight; }
    public boolean isSprinting() { return sprinting; }
    public int getPing() { return ping; }

    public abstract boolean isOnline();

    public abstract void kickPlayer(String message);
}
