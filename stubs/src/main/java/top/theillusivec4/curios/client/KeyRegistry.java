// Stand-in for Curios' key registry: the key that opens the Curios screen (G).
package top.theillusivec4.curios.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import org.lwjgl.glfw.GLFW;

public final class KeyRegistry {
    public static final KeyMapping openCurios = new KeyMapping("key.curios.open.desc", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G,
            "key.categories.curios");

    private KeyRegistry() {}
}
