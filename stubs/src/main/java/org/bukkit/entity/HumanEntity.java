// Stand-in for Paper 1.20.1's API, written for QualaviaAntiCheat; not Paper's code.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;

public class HumanEntity extends LivingEntity {
    protected GameMode gameMode = GameMode.SURVIVAL;

    protected HumanEntity(Location location, UUID uuid) {
        super(location, 0.6, 1.8, 1.62, uuid);
    }

    public GameMode getGameMode() {
        return gameMode;
    }
}
