// Stand-in for NeoForge's ClientChatReceivedEvent (plain stand-in: a chat or system message arriving).
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    /**
     * Final with no setter in this stub, so a listener can only cancel, unlike NeoForge, whose
     * setMessage replaces the message shown.
     */
    private final Component message;
    private final boolean system;

    public ClientChatReceivedEvent(Component message, boolean system) {
        this.message = message;
        this.system = system;
    }

    public Component getMessage() {
        return message;
    }

    public boolean isSystem() {
        return system;
    }
}
