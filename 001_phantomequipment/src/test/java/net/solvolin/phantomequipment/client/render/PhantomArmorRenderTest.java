package net.solvolin.phantomequipment.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentPart;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomVisualSettings;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** Job C28: another player's visible phantom armor is drawn on them in the world, and the worn pieces they hide are not. */
class PhantomArmorRenderTest {
    @TempDir
    static Path run;
    static GameHost host;
    static Item helmet, chestplate, crown;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        helmet = armor("testmod:helmet", ArmorItem.Type.HELMET);
        chestplate = armor("testmod:chestplate", ArmorItem.Type.CHESTPLATE);
        crown = armor("crownmod:crown", ArmorItem.Type.HELMET);
    }

    @Test
    void anotherPlayersPhantomHelmetIsDrawnOnThemAndTheirHiddenWornHelmetIsNot() {
        host.joinPlayer("Viewer");
        ServerPlayer wearer = host.joinPlayer("Wearer");
        wearer.setPos(3.0, 0.0, 0.0);
        wearArmorCore(wearer);
        wearer.setItemSlot(EquipmentSlot.HEAD, new ItemStack(helmet));
        wearer.setItemSlot(EquipmentSlot.CHEST, new ItemStack(chestplate));
        PhantomEquipmentApi.storage(wearer).setStackInSlot(0, new ItemStack(crown));
        PhantomEquipmentVisualSettings settings = new PhantomEquipmentVisualSettings();
        settings.setWornArmorPartVisible(PhantomEquipmentPart.HEAD, false);
        host.client(wearer).send(new PacketUpdatePhantomVisualSettings(settings));
        host.tick(20);

        // Worn chestplate first, then the phantom pass's crown; the hidden worn helmet not at all. Both on the wearer, 3
        // blocks east of the viewer's eyes.
        List<RenderTarget.Item> drawn = items(frame());
        assertEquals(List.of(chestplate, crown), drawn.stream().map(item -> item.stack().getItem()).toList());
        Vector3f wearerSeen = new Vector3f(3.0F, (float) -host.minecraft().player.getEyeY(), 0.0F);
        drawn.forEach(item -> assertEquals(0.0F, item.position().distance(wearerSeen), 1.0E-5F));
    }

    private static List<RenderTarget.Drawn> frame() {
        host.input().renderFrame(1.0F);
        return host.minecraft().getMainRenderTarget().drawn();
    }

    private static List<RenderTarget.Item> items(List<RenderTarget.Drawn> drawn) {
        return drawn.stream().filter(RenderTarget.Item.class::isInstance).map(RenderTarget.Item.class::cast).toList();
    }

    private static void wearArmorCore(ServerPlayer player) {
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get()));
    }

    private static Item armor(String id, ArmorItem.Type type) {
        Item item = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), type, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.parse(id), item);
        return item;
    }
}
