// Stand-in for Paper 1.20.1's API, written for QualaviaAntiCheat; not Paper's code.
package org.bukkit.plugin;

/** A loaded plug-in: tasks, listeners and metadata are owned by one. */
public interface Plugin {
}
