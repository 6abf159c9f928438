// Stand-in for Paper 1.20.1's API, written for QualaviaAntiCheat; not Paper's code.
package org.bukkit.metadata;

/** A value attached to an entity under a key. */
public interface MetadataValue {
}
