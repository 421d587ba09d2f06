// Stand-in for Minecraft's vertex sorting: the order translucent quads are drawn in.
package com.mojang.blaze3d.vertex;

public enum VertexSorting {
    DISTANCE_TO_ORIGIN
}
