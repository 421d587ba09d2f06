// Stand-in for Minecraft's formatted character sequence: one line of text as the font laid it out.
package net.minecraft.util;

public interface FormattedCharSequence {
    /** The line's characters, as the stand-in font measures and draws them. */
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
