// Stand-in for Minecraft's chat formatting: the colors the code gives its texts.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY,
    GRAY,
    GREEN,
    AQUA,
    RED,
    YELLOW
}
