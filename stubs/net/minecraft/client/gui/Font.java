// Stand-in for the game's Font (plain stand-in: its line height; GuiGraphicsExtractor draws the text).
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;
}
