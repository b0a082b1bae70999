// Stand-in for the game's local player (plain stand-in: its name and the messages shown to it).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    private final Component name;

    public LocalPlayer(String name) {
        this.name = Component.literal(name);
    }

    public Component getName() {
        return name;
    }

    /** Into the chat through ChatComponent.addMessage, as the game does. */
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.getChat().addMessage(message, null, GuiMessageSource.SYSTEM, null);
    }

    /** On the action bar. */
    public void sendOverlayMessage(Component message) {
        Minecraft.getInstance().gui.setOverlayMessage(message);
    }
}
