// Stand-in for the game's ChatFormatting (plain stand-in: only the colours the mod uses).
package net.minecraft;

public enum ChatFormatting {
    GREEN(0x55FF55), RED(0xFF5555), YELLOW(0xFFFF55), GRAY(0xAAAAAA);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    /** RGB colour of the text. */
    public int getColor() {
        return color;
    }
}
