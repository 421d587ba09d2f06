// Stand-in for Minecraft's unit value (a component that is only present or absent).
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
