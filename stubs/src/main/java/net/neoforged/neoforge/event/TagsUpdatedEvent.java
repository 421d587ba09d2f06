// Stand-in for NeoForge's event posted once tags have been (re)bound.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
}
