/*
 * A schema 5 common config is written before the host starts. On load, the test reads the file
 * back with NightConfig and checks the new schema version, the armor mod limit and the new
 * location of the vanilla equipment flag. It also checks that the external rules view allows
 * vanilla bows. A reload through ConfigTracker must leave the file byte for byte unchanged and
 * raise the global revision by exactly one.
 */
package net.solvolin.phantomequipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.FileConfig;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.testhost.GameHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A common config file of an older schema is migrated once as the host loads it. */
class PhantomEquipmentConfigMigrationTest {
    @TempDir
    Path run;

    @Test
    void migratesAnOlderCommonFileOnceWhenTheHostLoadsIt() throws IOException {
        Path file = run.resolve("config/phantom_equipment-common.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
                [rules]
                schemaVersion = 5
                [phantomEquipment]
                allowVanillaEquipment = true
                [phantomEquipment.armor]
                defaultModLimit = 8
                """);

        // Starting the host loads the common config, and the migration runs on that load.
        GameHost.start(run);
        String migrated = Files.readString(file);
        try (FileConfig config = FileConfig.of(file)) {
            config.load();
            assertEquals(16, config.<Integer>get("rules.schemaVersion"));
            // The old value 8 does not survive; after migration the armor mod limit reads 2.
            assertEquals(2, config.<Integer>get("phantomEquipment.armor.defaultModLimit"));
            // The old top-level allowVanillaEquipment is now found under the sword section.
            assertTrue(config.<Boolean>get("phantomEquipment.sword.allowVanillaEquipment"));
        }
        // The same migrated flag also shows up as vanilla bows being allowed in the rules view.
        assertTrue(PhantomEquipmentConfig.externalRulesView().allowVanillaBow());

        long revision = PhantomEquipmentConfig.globalRevision();
        ConfigTracker.INSTANCE.reload(ConfigTracker.INSTANCE.byFileName("phantom_equipment-common.toml"));
        // An unchanged file shows the reload found nothing left to migrate, while the revision
        // still counts the reload.
        assertEquals(migrated, Files.readString(file));
        assertEquals(revision + 1, PhantomEquipmentConfig.globalRevision());
    }
}
