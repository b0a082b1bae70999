// Stand-in for the game's renderer (plain stand-in: draws with Java2D and records each text drawn).
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private final Graphics2D g;
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(Graphics2D g) {
        this.g = g;
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8));
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        String plain = text.getString().replaceAll("§.", "");
        var color = text.getStyle().color();
        if (shadow) {
            g.setColor(new Color(0x3F3F3F));
            g.drawString(plain, x + 1, y + 8);
        }
        g.setColor(color != null ? new Color(color.getColor()) : new Color(argb, true));
        g.drawString(plain, x, y + 7);
        texts.add(x + "," + y + " " + plain);
    }

    public void centeredText(Font font, Component text, int x, int y, int argb) {
        text(font, text, x - width(text) / 2, y, argb, true);
    }

    private int width(Component text) {
        return g.getFontMetrics().stringWidth(text.getString().replaceAll("§.", ""));
    }

    /** Each text drawn, as "x,y text". */
    public List<String> texts() {
        return texts;
    }
}
