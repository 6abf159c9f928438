// Stand-in for Paper 1.20.1's API, written for QualaviaAntiCheat; not Paper's code.
package org.bukkit.event;

/** Something that happened on the server, delivered to the {@link EventHandler} methods that take it. */
public abstract class Event {
}
