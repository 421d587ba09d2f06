// Stand-in for Minecraft's chat component: a literal text or a translation key with arguments (no language is loaded).
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The literal text, or the translation key. */
    String getString();

    static Component literal(String text) {
        return new Literal(text);
    }

    static Component translatable(String key, Object... args) {
        return new Translatable(key, List.of(args));
    }

    record Literal(String text) implements Component {
        @Override
        public String getString() {
            return text;
        }
    }

    record Translatable(String key, List<Object> args) implements Component {
        @Override
        public String getString() {
            return key;
        }
    }
}
