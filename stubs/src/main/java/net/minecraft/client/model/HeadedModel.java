// Stand-in for Minecraft's headed model: a model with a head that head items are drawn on.
package net.minecraft.client.model;

public interface HeadedModel {
}
