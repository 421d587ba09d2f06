// Stand-in for Minecraft's input constants: a key is its type and GLFW code; UNKNOWN is no key.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private InputConstants() {}

    /** The key for a key code (a key without one, code -1, is UNKNOWN). */
    public static Key getKey(int keyCode, int scanCode) {
        return Type.KEYSYM.getOrCreate(keyCode);
    }

    public enum Type {
        KEYSYM;

        public Key getOrCreate(int value) {
            return value == -1 ? UNKNOWN : new Key(this, value);
        }
    }

    public record Key(Type getType, int getValue) {
    }
}
