// Stand-in for the game's in-game HUD (plain stand-in: the chat and the action bar, printed).
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private volatile Component overlayMessage;

    public ChatComponent getChat() {
        return chat;
    }

    public void setOverlayMessage(Component message) {
        overlayMessage = message;
        System.out.println("[action bar] " + message.getString());
    }

    public Component getOverlayMessage() {
        return overlayMessage;
    }
}
