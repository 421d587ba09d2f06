// Stand-in for Minecraft's key mapping: a named action bound to a key; each press of that key counts one click, which
// consumeClick uses up.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    /** Host side: a press of the key clicks each mapping bound to it once. */
    public static void click(InputConstants.Key key) {
        if (key == InputConstants.UNKNOWN) {
            return;
        }
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) {
                mapping.clickCount++;
            }
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** NeoForge: whether the key is this mapping's (an unbound mapping matches nothing). */
    public boolean isActiveAndMatches(InputConstants.Key key) {
        return key != InputConstants.UNKNOWN && key.equals(this.key);
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }
}
