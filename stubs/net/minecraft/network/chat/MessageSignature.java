// Stand-in for the game's MessageSignature (plain stand-in: named by ChatComponent.addMessage only).
package net.minecraft.network.chat;

public final class MessageSignature {}
