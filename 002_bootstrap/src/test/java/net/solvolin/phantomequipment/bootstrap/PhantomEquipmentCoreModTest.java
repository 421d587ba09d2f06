/*
 * Tests the coremod that rewrites other mods' equipment checks so they call the lift runtime. The
 * index scans mod roots for classes that read equipment, skipping Minecraft, NeoForge and this
 * mod, with a budget on roots scanned. The transformer rewrites a candidate's reads into runtime
 * calls. The consumer classes are copied from test resources into temporary mod roots or read
 * straight into ASM trees. Each lifted class is written with computed frames and checked by ASM's
 * verifier.
 */
package net.solvolin.phantomequipment.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.consumer.GogglesCheck;
import com.example.consumer.HeadCache;
import com.example.consumer.VisorLabel;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.TargetType;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforgespi.coremod.ICoreMod;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.util.CheckClassAdapter;

/** The coremod finds another mod's equipment checks and lifts them onto the runtime. */
class PhantomEquipmentCoreModTest {
    /**
     * Internal name of the runtime class that lifted calls must target.
     */
    private static final String RUNTIME = "net/solvolin/phantomequipment/compat/semantic/EquipmentLiftRuntime";

    @TempDir
    Path temp;

    @Test
    void liftsAnotherModsArmorCheckThroughTheServiceLoader() throws IOException {
        // Places GogglesCheck's class file under a root named examplemod, then makes it the only
        // loaded mod file.
        Path root = modRoot("examplemod", GogglesCheck.class);
        LoadingModList.of(List.of(new ModFileInfo(root, List.of("examplemod"))));

        List<ITransformer<?>> transformers = new ArrayList<>();
        // ServiceLoader finds every ICoreMod on the classpath; their transformers are gathered
        // into one list.
        for (ICoreMod coreMod : ServiceLoader.load(ICoreMod.class)) {
            coreMod.getTransformers().forEach(transformers::add);
        }
        assertEquals(1, transformers.size());
        @SuppressWarnings("unchecked")
        ITransformer<ClassNode> transformer = (ITransformer<ClassNode>) transformers.get(0);
        // The index must have found exactly the one consumer class as the transformer's target.
        assertEquals(Set.of(ITransformer.Target.targetClass(GogglesCheck.class.getName())), transformer.targets());
        assertSame(TargetType.CLASS, transformer.getTargetType());

        ClassNode input = classNode(GogglesCheck.class);
        ClassNode lifted = transformer.transform(input, null);
        assertNotSame(input, lifted);
        List<MethodInsnNode> calls = calls(method(lifted, "wears"));
        // ItemStack.is(Item) after getItemBySlot becomes a static anyIsItem call taking the entity
        // as Object, the slot, the original stack and the item.
        assertTrue(calls.stream().anyMatch(call -> call.getOpcode() == Opcodes.INVOKESTATIC
                && call.owner.equals(RUNTIME) && call.name.equals("anyIsItem")
                && call.desc.equals("(Ljava/lang/Object;Lnet/minecraft/world/entity/EquipmentSlot;"
                        + "Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/Item;)Z")), calls::toString);
        assertFalse(calls.stream().anyMatch(call -> call.name.equals("is")));
        // Running again on lifted code finds nothing left to lift and returns the node unchanged.
        assertSame(lifted, transformer.transform(lifted, null));

        // COMPUTE_FRAMES rebuilds stack map frames, and the verifier prints nothing for a class
        // that passes.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        lifted.accept(writer);
        StringWriter problems = new StringWriter();
        CheckClassAdapter.verify(new ClassReader(writer.toByteArray()), false, new PrintWriter(problems));
        assertEquals("", problems.toString());
    }

    @Test
    void capturesALocalHoldingNullAsAnObjectNotAsTheNullPseudoType() throws IOException {
        ClassNode input = classNode(VisorLabel.class);
        ClassNode lifted = new EquipmentConsumerTransformer(Set.of("com/example/consumer/VisorLabel"))
                .transform(input, null);
        assertNotSame(input, lifted);
        for (String name : List.of("label", "note")) {
            assertTrue(calls(method(lifted, name)).stream().anyMatch(call -> call.owner.equals(RUNTIME)), name);
        }
        // No method descriptor in the lifted class may name the null type.
        for (MethodNode method : lifted.methods) {
            assertFalse(method.desc.contains("Lnull;"), method.name + method.desc);
        }

        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        lifted.accept(writer);
        StringWriter problems = new StringWriter();
        CheckClassAdapter.verify(new ClassReader(writer.toByteArray()), false, new PrintWriter(problems));
        assertEquals("", problems.toString());
    }

    @Test
    void skipsTheRootsOfMinecraftNeoForgeAndThisMod() throws IOException {
        List<ModFileInfo> files = new ArrayList<>();
        // Each root lists examplemod along with one excluded id, and the excluded id alone is
        // enough to skip the whole root.
        for (String modId : List.of("minecraft", "neoforge", "phantom_equipment")) {
            files.add(new ModFileInfo(modRoot(modId, GogglesCheck.class), List.of("examplemod", modId)));
        }
        EquipmentConsumerIndex.Result result = EquipmentConsumerIndex.scan(LoadingModList.of(files));
        assertTrue(result.candidateClasses().isEmpty());
        // Skipped roots are not counted as scanned.
        assertEquals(0, result.scannedRoots());
    }

    @Test
    void stopsTheScanWhenItsRootBudgetRunsOut() throws IOException {
        List<Path> roots = new ArrayList<>();
        // 1024 empty roots come before the one holding a consumer, and the budget runs out before
        // that root is reached.
        for (int index = 0; index < 1024; index++) {
            roots.add(Files.createDirectories(temp.resolve("empty" + index)));
        }
        roots.add(modRoot("late", GogglesCheck.class));
        EquipmentConsumerIndex.Result result = EquipmentConsumerIndex.scanRoots(roots);
        assertTrue(result.budgetExhausted());
        assertTrue(result.candidateClasses().isEmpty());
    }

    @Test
    void leavesAClassWhoseReadMatchesNoPlanShapeUntouched() throws IOException {
        Path root = modRoot("cachemod", HeadCache.class);
        EquipmentConsumerIndex.Result result = EquipmentConsumerIndex.scanRoots(List.of(root));
        // The scan lists HeadCache as a candidate, since it does read equipment.
        assertEquals(Set.of("com/example/consumer/HeadCache"), result.candidateClasses());

        ClassNode input = classNode(HeadCache.class);
        // Its stack escapes into a static field, which no plan covers, so the same node comes
        // back.
        assertSame(input, new EquipmentConsumerTransformer(result.candidateClasses()).transform(input, null));
    }

    private Path modRoot(String name, Class<?> consumer) throws IOException {
        // Mirrors the package as directories, so the root looks like a class-file tree.
        String path = consumer.getName().replace('.', '/') + ".class";
        Path target = temp.resolve(name).resolve(path);
        Files.createDirectories(target.getParent());
        Files.write(target, classBytes(consumer));
        return temp.resolve(name);
    }

    private static byte[] classBytes(Class<?> type) throws IOException {
        // The lookup is relative to the class's own package, so the simple name finds its class
        // file.
        try (InputStream input = type.getResourceAsStream(type.getSimpleName() + ".class")) {
            return input.readAllBytes();
        }
    }

    private static ClassNode classNode(Class<?> type) throws IOException {
        ClassNode node = new ClassNode(Opcodes.ASM9);
        // Flags 0 keep debug info, so local names stay in the tree.
        new ClassReader(classBytes(type)).accept(node, 0);
        return node;
    }

    private static MethodNode method(ClassNode owner, String name) {
        // Takes the first method with this name; overloads beyond it are not seen.
        return owner.methods.stream().filter(method -> method.name.equals(name)).findFirst().orElseThrow();
    }

    private static List<MethodInsnNode> calls(MethodNode method) {
        List<MethodInsnNode> calls = new ArrayList<>();
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof MethodInsnNode call) {
                calls.add(call);
            }
        }
        return calls;
    }
}
