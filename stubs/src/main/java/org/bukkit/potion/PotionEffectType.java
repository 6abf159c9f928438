// Stand-in for Paper 1.20.1's API, written for QualaviaAntiCheat; not Paper's code.
package org.bukkit.potion;

public enum PotionEffectType {
    SPEED, SLOW_FALLING, LEVITATION, INVISIBILITY
}
