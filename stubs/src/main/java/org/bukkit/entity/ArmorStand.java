// Stand-in for Paper 1.20.1's API, written for QualaviaAntiCheat; not Paper's code.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class ArmorStand extends LivingEntity {
    private boolean visible = true;
    private boolean small;

    public ArmorStand(Location location) {
        super(location, 0.5, 1.975, 1.7775, UUID.randomUUID());
    }

    public void setVisible(boolean visible) { this.visible = visible; }
    public void setSmall(boolean small) { this.small = small; }
}
