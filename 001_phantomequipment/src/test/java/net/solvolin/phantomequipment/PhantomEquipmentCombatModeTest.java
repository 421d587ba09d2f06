/*
 * The test equips a sword core and has the simulated client open the phantom equipment menu. The
 * client then sends a combat-mode packet for the sword kind. The test checks that the server
 * stored MULTI in the player's combat settings attachment, that the latest state sync sent back
 * carries MULTI, and that the same value is read after the player leaves and joins again.
 */
package net.solvolin.phantomequipment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.attachment.PhantomEquipmentAttachments;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules.SwordDamageMode;
import net.solvolin.phantomequipment.network.packet.PacketOpenPhantomEquipment;
import net.solvolin.phantomequipment.network.packet.PacketSetPhantomCombatMode;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** The sword damage mode chosen in the open menu is stored in the player's combat settings and kept across a rejoin. */
class PhantomEquipmentCombatModeTest {
    @TempDir
    Path run;

    @Test
    void switchesTheSwordDamageModeFromTheOpenMenu() {
        GameHost host = GameHost.start(run);
        ServerPlayer player = host.joinPlayer("Alex");
        // The core is looked up in the item registry by the mod id and the primary_phantom_sword
        // path.
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(BuiltInRegistries.ITEM.get(
                        ResourceLocation.fromNamespaceAndPath(PhantomEquipment.MOD_ID, "primary_phantom_sword"))));
        host.tick(1); // the worn core counts from the tick that sees the curio change
        // Opening the menu first gives the player the containerMenu whose id the mode packet must
        // carry.
        host.client(player).send(new PacketOpenPhantomEquipment());

        // The packet sends the open menu's container id, the kind's numeric id and the enum
        // ordinal, which the server turns back into SwordDamageMode.MULTI.
        host.client(player).send(new PacketSetPhantomCombatMode(player.containerMenu.containerId,
                PhantomEquipmentKind.SWORD.id(), SwordDamageMode.MULTI.ordinal()));
        assertEquals(SwordDamageMode.MULTI, player.getData(PhantomEquipmentAttachments.PHANTOM_COMBAT_SETTINGS).swordDamageMode());
        // getLast takes the newest sync packet, which should be the one sent after the mode
        // change.
        PacketSyncPhantomEquipmentState synced = host.client(player).received(PacketSyncPhantomEquipmentState.class).getLast();
        assertEquals(SwordDamageMode.MULTI, synced.combatSettings().swordDamageMode());

        // Joining again under the same name yields a new ServerPlayer, so MULTI here can only come
        // from the saved player data.
        host.leave(player);
        ServerPlayer rejoined = host.joinPlayer("Alex");
        assertEquals(SwordDamageMode.MULTI, rejoined.getData(PhantomEquipmentAttachments.PHANTOM_COMBAT_SETTINGS).swordDamageMode());
    }
}
