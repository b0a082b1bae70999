// Stand-in for the game's command source (plain stand-in: the local player's client commands carry nothing more).
package net.minecraft.commands;

public class CommandSourceStack {}
