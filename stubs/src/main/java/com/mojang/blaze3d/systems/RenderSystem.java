// Stand-in for Minecraft's render system: there is no renderer, so the state calls do nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;

public final class RenderSystem {
    private RenderSystem() {}

    public static void disableDepthTest() {
    }

    public static void enableDepthTest() {
    }

    public static VertexSorting getVertexSorting() {
        return VertexSorting.DISTANCE_TO_ORIGIN;
    }
}
