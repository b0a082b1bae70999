// Stand-in for the game's chat Component (plain stand-in of the game client).
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The plain text: its own contents, then its siblings'. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** Resolved through the game language's files when read, as the game does. */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
