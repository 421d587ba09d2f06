// Stand-in for LWJGL's GLFW: the key and mouse codes the code names, and the mouse buttons held down in a window (the
// host presses and releases them; there is no native window).
package org.lwjgl.glfw;

import java.util.HashSet;
import java.util.Set;

public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;

    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;

    public static final int GLFW_KEY_SPACE = 32;
    public static final int GLFW_KEY_G = 71;
    public static final int GLFW_KEY_P = 80;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_DELETE = 261;
    public static final int GLFW_KEY_RIGHT = 262;
    public static final int GLFW_KEY_LEFT = 263;
    public static final int GLFW_KEY_DOWN = 264;
    public static final int GLFW_KEY_UP = 265;
    public static final int GLFW_KEY_PAGE_UP = 266;
    public static final int GLFW_KEY_PAGE_DOWN = 267;
    public static final int GLFW_KEY_HOME = 268;
    public static final int GLFW_KEY_END = 269;
    public static final int GLFW_KEY_KP_ENTER = 335;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;
    public static final int GLFW_KEY_RIGHT_SHIFT = 344;

    private static final Set<Button> BUTTONS_DOWN = new HashSet<>();

    private GLFW() {}

    private record Button(long window, int button) {
    }

    /** GLFW_PRESS while the button is held down in the window, else GLFW_RELEASE. */
    public static synchronized int glfwGetMouseButton(long window, int button) {
        return BUTTONS_DOWN.contains(new Button(window, button)) ? GLFW_PRESS : GLFW_RELEASE;
    }

    /** Host side: a mouse button goes down or up in the window. */
    public static synchronized void setMouseButtonDown(long window, int button, boolean down) {
        if (down) {
            BUTTONS_DOWN.add(new Button(window, button));
        } else {
            BUTTONS_DOWN.remove(new Button(window, button));
        }
    }
}
