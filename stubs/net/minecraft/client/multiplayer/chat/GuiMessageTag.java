// Stand-in for the game's GuiMessageTag (plain stand-in: named by ChatComponent.addMessage only).
package net.minecraft.client.multiplayer.chat;

public final class GuiMessageTag {}
