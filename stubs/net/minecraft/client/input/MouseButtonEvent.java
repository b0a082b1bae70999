// Stand-in for the game's mouse click event (plain stand-in: position in GUI coordinates and button).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {}
