// Stand-in for the game's ClickEvent (plain stand-in: the run-command action only).
package net.minecraft.network.chat;

public interface ClickEvent {
    /** Runs the command as if the player typed it. */
    record RunCommand(String command) implements ClickEvent {}
}
