/*
 * Checks that after a player joins with an advanced armor core and a helmet in the first armor
 * storage slot, and twenty ticks pass, the player object exposes the carrier interface. Its
 * effective-equipment domain must then list that slot as the only HEAD provider.
 */
package net.solvolin.phantomequipment.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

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
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** The carrier mixin, applied by the host's agent: the game events of a player with an armor core and a stored helmet reach the domain it adds. */
class PhantomEquipmentCarrierTest {
    @TempDir
    Path run;

    @Test
    void aPlayerWithAnArmorCoreAndAStoredHelmetJoinsAndTicks() {
        // Unlike the other classes here, this test starts its own host in a per-test temporary
        // directory.
        GameHost host = GameHost.start(run);
        Item helmet = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), ArmorItem.Type.HELMET, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", "helmet"), helmet);
        ServerPlayer player = host.joinPlayer("Alex");
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get()));
        // ARMOR.start() is the first storage slot of the armor family, so the helmet lands in the
        // first armor set.
        PhantomEquipmentApi.storage(player).setStackInSlot(PhantomEquipmentKind.ARMOR.start(), new ItemStack(helmet));

        // Twenty ticks let the join, core and storage events reach the domain before it is read.
        host.tick(20);

        // assertInstanceOf fails unless the mixin made the player implement the carrier; it also
        // returns the cast player so the domain accessor can be called.
        PhantomEffectiveEquipmentDomain domain =
                assertInstanceOf(PhantomEffectiveEquipmentDomainCarrier.class, player).phantomEquipment$getEffectiveEquipmentDomain();
        assertNotNull(domain);
        assertEquals(List.of(PhantomEquipmentKind.ARMOR.start()),
                domain.descriptors(EquipmentSlot.HEAD).stream().map(PhantomEffectiveEquipmentDomain.ProviderDescriptor::absoluteSlot).toList());
    }
}
