// Stand-in for NeoForge's client reload listener registration event, posted on each mod bus when the client starts.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<PreparableReloadListener> registered;

    /** Host side: the registered listeners go into this list (the client's resource manager). */
    public RegisterClientReloadListenersEvent(List<PreparableReloadListener> registered) {
        this.registered = registered;
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        registered.add(listener);
    }
}
