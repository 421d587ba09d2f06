/*
 * Gives the world its own rules through the saved data and checks that the effective view follows
 * them while the external view stays unchanged. After the host stops, it reads the saved file to
 * check its layout. It then opens the same world folder with a new server and checks that the
 * override, its revision and the effective rules come back.
 */
package net.solvolin.phantomequipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A world's own rules take over from the global file and are loaded back from the world's saved data. */
class PhantomEquipmentWorldRulesTest {
    @TempDir
    Path run;

    @Test
    void theWorldOverrideGovernsAndIsLoadedBackWhenTheWorldOpensAgain() throws IOException {
        GameHost host = GameHost.start(run);
        ServerPlayer player = host.joinPlayer("Steve");
        PhantomEquipmentRules rules = PhantomEquipmentConfig.externalRules();
        rules.setMaxSwordSlots(12);
        rules.setKeepPhantomEquipmentOnDeath(false);
        // The rules are replaced on the saved data directly, without the packet path. They start
        // from the external rules and change two fields.
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);

        PhantomEquipmentRules effective = PhantomEquipmentConfig.effectiveRulesView(player);
        assertEquals(12, effective.maxSwordSlots());
        assertFalse(effective.keepPhantomEquipmentOnDeath());
        // The external view keeps 5, so a world override never writes back into the global values.
        assertEquals(5, PhantomEquipmentConfig.externalRulesView().maxSwordSlots());

        // Stopping saves the world. The file is compressed NBT with its content under "data",
        // marked with data version 10.
        host.stop();
        CompoundTag saved = NbtIo.readCompressed(run.resolve("world/data/phantom_equipment_rules.dat"),
                NbtAccounter.unlimitedHeap()).getCompound("data");
        assertEquals(10, saved.getInt("DataVersion"));
        assertTrue(saved.getBoolean("HasWorldOverride"));
        assertFalse(saved.getCompound("Rules").getBoolean("KeepPhantomEquipmentOnDeath"));

        // One game per JVM: the world is opened again the way the game does, by a new server on the same folder.
        MinecraftServer reopened = new MinecraftServer(run.resolve("world"), host.server().registryAccess());
        PhantomEquipmentRulesSavedData loaded = PhantomEquipmentRulesSavedData.get(reopened);
        assertTrue(loaded.hasWorldOverride());
        assertEquals(1, loaded.worldRevision());
        assertEquals(effective.fingerprint(), PhantomEquipmentConfig.effectiveRulesView(reopened).fingerprint());
    }
}
