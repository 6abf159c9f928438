// Stand-in for Paper 1.20.1's API, written for QualaviaAntiCheat; not Paper's code.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Zombie extends LivingEntity {
    public Zombie(Location location) {
        super(location, 0.6, 1.95, 1.74, UUID.randomUUID());
    }
}
