// Stand-in for Paper 1.20.1's API, written for QualaviaAntiCheat; not Paper's code.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, SPECTATOR
}
