// Stand-in for Minecraft's chat component: a literal text or a translation key with arguments, resolved through the
// loaded language (the mods' en_us.json) when read as a string.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
    /** The text: the literal, or the key's translation with its arguments filled in, followed by the appended parts. */
    String getString();

    MutableComponent copy();

    /** The text as one line for the font. */
    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString());
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
