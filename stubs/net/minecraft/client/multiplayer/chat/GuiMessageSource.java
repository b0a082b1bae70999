// Stand-in for the game's GuiMessageSource (plain stand-in: where a chat line came from).
package net.minecraft.client.multiplayer.chat;

public enum GuiMessageSource {
    PLAYER, SYSTEM
}
