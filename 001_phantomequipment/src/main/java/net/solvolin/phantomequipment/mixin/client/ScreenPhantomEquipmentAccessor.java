/*
 * Exposes Screen's narratables list and its addRenderableWidget and removeWidget methods through a
 * mixin accessor interface. Other code can then add or remove widgets on a screen it does not
 * subclass by casting the screen to this interface.
 */
package net.solvolin.phantomequipment.mixin.client;

import java.util.List;

import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Screen.class)
public interface ScreenPhantomEquipmentAccessor {
    @Accessor("narratables")
    List<NarratableEntry> phantomEquipment$getNarratables();

    @Invoker("addRenderableWidget")
    <T extends GuiEventListener & Renderable & NarratableEntry> T phantomEquipment$addRenderableWidget(T widget);

    @Invoker("removeWidget")
    void phantomEquipment$removeWidget(GuiEventListener widget);
}
