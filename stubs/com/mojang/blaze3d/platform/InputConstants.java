// Stand-in for the game's InputConstants (plain stand-in: the key type only).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public enum Type {
        KEYSYM
    }
}
