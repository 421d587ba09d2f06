// Stand-in host's agent (-javaagent, the Premain-Class of the stubs jar): boots the real Mixin library with the mixin
// configs that the mods on the class path name in their META-INF/neoforge.mods.toml, and transforms each class as it loads,
// first by the transformers of the ICoreMod services (once the host has built the LoadingModList), then by Mixin. The
// classes Mixin generates for a class it transformed (its mixins' anonymous classes) are defined beside that class.
package net.neoforged.fml.testhost.agent;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.TransformerVoteResult;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import net.neoforged.neoforgespi.coremod.ICoreMod;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class HostAgent implements ClassFileTransformer {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /** The JDK, and the agent with the libraries it runs on, are not transformed. */
    private static final List<String> UNTRANSFORMED = List.of("java/", "javax/", "jdk/", "sun/", "com/sun/",
            "org/objectweb/asm/", "org/spongepowered/", "com/llamalad7/mixinextras/", "net/neoforged/fml/testhost/agent/");
    private static volatile HostAgent started;

    private final IMixinTransformer mixins;
    private final Method defineClass;
    private final Set<String> generated = ConcurrentHashMap.newKeySet();
    private volatile Map<String, List<ITransformer<ClassNode>>> coreModTransformers = Map.of();
    private volatile List<String> coreMods = List.of();

    private HostAgent(IMixinTransformer mixins) throws NoSuchMethodException {
        this.mixins = mixins;
        this.defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
        defineClass.setAccessible(true);
    }

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        // Generated classes are defined through ClassLoader.defineClass, which java.base opens to the agent here.
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(HostAgent.class.getModule())), Set.of(), Map.of());
        System.setProperty("mixin.service", HostMixinService.class.getName());
        MixinBootstrap.init();
        // The host runs the client and the server in one process, so the client mixins apply too.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        HostMixinService service = (HostMixinService) MixinService.getService();
        HostAgent agent = new HostAgent(service.createTransformer());
        // MixinExtras registers its injectors with the transformer, so that exists first.
        MixinExtrasBootstrap.init();
        service.enterDefaultPhase();
        started = agent;
        instrumentation.addTransformer(agent);
    }

    /** The configs named by [[mixins]] config="..." in each mods.toml on the class path. */
    private static List<String> mixinConfigs() throws IOException {
        List<String> configs = new ArrayList<>();
        for (URL modsToml : Collections.list(ClassLoader.getSystemClassLoader().getResources(MODS_TOML))) {
            try (InputStream in = modsToml.openStream()) {
                List<Config> mixins = TomlFormat.instance().createParser().parse(in).get("mixins");
                if (mixins != null) {
                    mixins.forEach(mixin -> configs.add(mixin.get("config")));
                }
            }
        }
        return configs;
    }

    /**
     * Called by the host once it has built the LoadingModList: gathers the transformers of the ICoreMod services on the
     * class path by the classes they target, and keeps the services' class names. Classes that loaded before are not
     * transformed by them.
     */
    @SuppressWarnings("unchecked")
    public static void loadCoreMods() {
        HostAgent agent = started;
        if (agent == null) {
            throw new IllegalStateException("The stand-in host needs its agent: start the JVM with -javaagent:<the stubs jar>");
        }
        Map<String, List<ITransformer<ClassNode>>> byClass = new HashMap<>();
        List<String> found = new ArrayList<>();
        for (ICoreMod coreMod : ServiceLoader.load(ICoreMod.class, ClassLoader.getSystemClassLoader())) {
            found.add(coreMod.getClass().getName());
            for (ITransformer<?> transformer : coreMod.getTransformers()) {
                for (ITransformer.Target<?> target : transformer.targets()) {
                    byClass.computeIfAbsent(target.className(), name -> new ArrayList<>()).add((ITransformer<ClassNode>) transformer);
                }
            }
        }
        agent.coreModTransformers = byClass;
        agent.coreMods = List.copyOf(found);
    }

    /** The class names of the ICoreMod services that loadCoreMods found (none before it ran). */
    public static List<String> coreMods() {
        HostAgent agent = started;
        return agent == null ? List.of() : agent.coreMods;
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || name == null || redefined != null || UNTRANSFORMED.stream().anyMatch(name::startsWith)) {
            return null;
        }
        try {
            byte[] coreModded = applyCoreMods(loader, name, bytes);
            byte[] mixed = mixins.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), coreModded);
            if (mixed != coreModded) {
                defineGeneratedClasses(loader, domain, mixed);
            }
            return mixed == bytes ? null : mixed;
        } catch (Throwable e) {
            // The JVM drops what a transformer throws and loads the class as it is, so the failure is reported here.
            System.err.println("The stand-in host's agent could not transform " + name + "; it loads untransformed:");
            e.printStackTrace();
            return null;
        }
    }

    private byte[] applyCoreMods(ClassLoader loader, String name, byte[] bytes) {
        List<ITransformer<ClassNode>> transformers = coreModTransformers.get(name.replace('/', '.'));
        if (transformers == null) {
            return bytes;
        }
        ClassNode node = new ClassNode(Opcodes.ASM9);
        new ClassReader(bytes).accept(node, 0);
        for (ITransformer<ClassNode> transformer : transformers) {
            if (transformer.castVote(null) == TransformerVoteResult.YES) {
                node = transformer.transform(node, null);
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            /** Reads the class files, so that no class loads (and comes back here) while this one is written. */
            @Override
            protected String getCommonSuperClass(String first, String second) {
                List<String> secondSupers = superClasses(loader, second);
                for (String candidate : superClasses(loader, first)) {
                    if (secondSupers.contains(candidate)) {
                        return candidate;
                    }
                }
                return "java/lang/Object";
            }
        };
        node.accept(writer);
        return writer.toByteArray();
    }

    /** The class and its superclasses up to java/lang/Object (an interface's superclass is java/lang/Object). */
    private static List<String> superClasses(ClassLoader loader, String name) {
        List<String> supers = new ArrayList<>();
        for (String current = name; current != null; current = new ClassReader(classBytesOrFail(loader, current)).getSuperName()) {
            supers.add(current);
        }
        return supers;
    }

    /** Defines the classes that the transformed class names and that have no class file but Mixin generates. */
    private void defineGeneratedClasses(ClassLoader loader, ProtectionDomain domain, byte[] transformed) throws ReflectiveOperationException {
        ClassReader reader = new ClassReader(transformed);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int item = 1; item < reader.getItemCount(); item++) {
            int offset = reader.getItem(item);
            if (offset == 0 || reader.readByte(offset - 1) != 7) { // 7: CONSTANT_Class
                continue;
            }
            String name = reader.readUTF8(offset, buffer);
            if (name.startsWith("[") || loader.getResource(name + ".class") != null || !generated.add(name)) {
                continue;
            }
            byte[] bytes = mixins.generateClass(MixinEnvironment.getCurrentEnvironment(), name.replace('/', '.'));
            if (bytes != null) {
                defineClass.invoke(loader, name.replace('/', '.'), bytes, 0, bytes.length, domain);
            }
        }
    }

    /** A class file from the loader's class path, as it is on disk. */
    static byte[] classBytes(ClassLoader loader, String internalName) throws ClassNotFoundException {
        try (InputStream in = loader.getResourceAsStream(internalName + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(internalName.replace('/', '.'));
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] classBytesOrFail(ClassLoader loader, String internalName) {
        try {
            return classBytes(loader, internalName);
        } catch (ClassNotFoundException e) {
            throw new TypeNotPresentException(e.getMessage(), e);
        }
    }
}
