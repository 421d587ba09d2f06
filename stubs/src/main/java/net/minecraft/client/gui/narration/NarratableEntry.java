// Stand-in for Minecraft's narratable entry: a widget the narrator can read (the stand-in has no narrator).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
