// Stand-in for the game's MutableComponent (plain stand-in of the game client).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    /** %s, %n$s and %%; any other % makes the template not fit. */
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?s|%%|%");

    private final String text;
    private final String key;
    private final Object[] args;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text != null ? text : format(Language.getOrDefault(key), args));
        for (Component sibling : siblings) sb.append(sibling.getString());
        return sb.toString();
    }

    /** Fills %s and %n$s; a template that doesn't fit its arguments is shown unchanged. */
    private static String format(String template, Object[] args) {
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(template);
        int next = 0, last = 0;
        while (m.find()) {
            out.append(template, last, m.start());
            last = m.end();
            if (m.group().equals("%%")) {
                out.append('%');
                continue;
            }
            if (m.group().equals("%")) return template;
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) return template;
            out.append(args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]));
        }
        return out.append(template.substring(last)).toString();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    /**
     * Any ChatFormatting becomes the colour in this stub; in the game, a style code such as BOLD,
     * ITALIC or RESET sets that flag or clears the style instead.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        style = style.withColor(format);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }
}
