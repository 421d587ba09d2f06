/*
 * Serves as the NeoForge coremod entry point and supplies at most one transformer. getTransformers
 * reads the loading mod list, scans it with EquipmentConsumerIndex and wraps the found candidate
 * classes in an EquipmentConsumerTransformer. Each failure or empty result is logged and answered
 * with an empty list.
 */
package net.solvolin.phantomequipment.bootstrap;

import cpw.mods.modlauncher.api.ITransformer;

import java.util.List;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforgespi.coremod.ICoreMod;

/// Registers the equipment transformer for the indexed candidate classes.
public final class PhantomEquipmentCoreMod implements ICoreMod {
    /**
     * System.Logger formats messages with MessageFormat, so {0}-style placeholders are filled from
     * the trailing arguments.
     */
    private static final System.Logger LOGGER = System.getLogger("phantom_equipment.semantic_lifting");

    /// Returns the equipment transformer, or no transformers if the mod list cannot be read,
    /// no candidate classes are indexed, or the transformer cannot be created.
    @Override
    public Iterable<? extends ITransformer<?>> getTransformers() {
        final LoadingModList loadingModList;
        try {
            loadingModList = LoadingModList.get();
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.log(System.Logger.Level.WARNING, "Automatic effective-equipment semantics could not read the discovered mod list", exception);
            return List.of();
        }
        final var result = EquipmentConsumerIndex.scan(loadingModList);
        // With no candidates, no transformer is built. The warning reports roots, file count, byte
        // total and the budget flag to explain why.
        if (result.candidateClasses().isEmpty()) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Automatic effective-equipment semantics indexed no candidate classes across {0} SecureJar roots ({1} class files, {2} bytes, budget exhausted: {3})",
                    result.scannedRoots(), result.classFiles(), result.totalClassBytes(), result.budgetExhausted());
            return List.of();
        }
        try {
            final var transformer = new EquipmentConsumerTransformer(result.candidateClasses());
            LOGGER.log(System.Logger.Level.INFO,
                    "Automatic effective-equipment semantics active: {0} exact class targets indexed across {1} SecureJar roots ({2} class files, {3} bytes, budget exhausted: {4})",
                    transformer.targets().size(), result.scannedRoots(), result.classFiles(),
                    result.totalClassBytes(), result.budgetExhausted());
            return List.of(transformer);
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.log(System.Logger.Level.WARNING, "Automatic effective-equipment transformer registration failed", exception);
            return List.of();
        }
    }
}
