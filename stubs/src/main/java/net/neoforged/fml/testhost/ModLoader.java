// Stand-in host: FML's mod loading. Finds the mods on the class path by their META-INF/neoforge.mods.toml, builds the
// LoadingModList (over which the agent loads the coremods), constructs each @Mod class with its own event bus and
// ModContainer, registers the @EventBusSubscriber classes, and posts the registration, config and setup events, then the
// client's.
package net.neoforged.fml.testhost;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.fml.testhost.agent.HostAgent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_DESC = "L" + Mod.class.getName().replace('.', '/') + ";";
    private static final String SUBSCRIBER_DESC = "L" + EventBusSubscriber.class.getName().replace('.', '/') + ";";

    private ModLoader() {}

    /** One mod root (a folder or a jar's root) with the mod ids its mods.toml declares and their display names. */
    record ModRoot(Path root, List<String> modIds, List<String> displayNames) {
    }

    static List<ModRoot> discover(ClassLoader loader) {
        List<ModRoot> roots = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
                Path root = rootOf(url);
                List<Config> mods = mods(root.resolve(MODS_TOML));
                roots.add(new ModRoot(root, mods.stream().map(mod -> (String) mod.get("modId")).toList(),
                        mods.stream().map(mod -> (String) mod.getOrElse("displayName", (String) mod.get("modId"))).toList()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LoadingModList.of(roots.stream().map(root -> new ModFileInfo(root.root(), root.modIds(), root.displayNames())).toList());
        HostAgent.loadCoreMods();
        return roots;
    }

    private static Path rootOf(URL url) throws IOException {
        try {
            if (url.getProtocol().equals("jar")) {
                Path jar = Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
                return FileSystems.newFileSystem(jar).getPath("/");
            }
            return Path.of(url.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static List<Config> mods(Path modsToml) throws IOException {
        try (InputStream in = Files.newInputStream(modsToml)) {
            Config toml = TomlFormat.instance().createParser().parse(in);
            List<Config> mods = toml.get("mods");
            if (mods == null || mods.isEmpty()) {
                throw new IllegalStateException(modsToml + " declares no [[mods]]");
            }
            return mods;
        }
    }

    /** Constructs every mod and registers its subscribers; returns the containers by mod id. */
    static Map<String, ModContainer> construct(List<ModRoot> roots, ClassLoader loader, Dist dist) {
        Map<String, ModContainer> containers = new LinkedHashMap<>();
        for (ModRoot root : roots) {
            Map<String, List<Class<?>>> scanned = scan(root.root(), loader);
            for (String modId : root.modIds()) {
                IEventBus modBus = BusBuilder.builder().build();
                ModContainer container = new ModContainer(modId, modBus);
                containers.put(modId, container);
                for (Class<?> modClass : scanned.get(MOD_DESC)) {
                    // The @Mod annotation's dist is not consulted, so every class naming this mod
                    // id is constructed on either side, whereas FML skips an entry class whose
                    // dist leaves out the running side.
                    if (modClass.getAnnotation(Mod.class).value().equals(modId)) {
                        instantiate(modClass, modBus, container, dist);
                    }
                }
                for (Class<?> subscriber : scanned.get(SUBSCRIBER_DESC)) {
                    EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
                    if (annotation.modid().equals(modId) && Arrays.asList(annotation.value()).contains(dist)) {
                        (annotation.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(subscriber);
                    }
                }
            }
        }
        ModList.of(LoadingModList.get().getModFiles().stream().flatMap(file -> file.getMods().stream()).toList(), containers);
        return containers;
    }

    /** The classes of the root carrying @Mod or @EventBusSubscriber, found by reading their class files. */
    private static Map<String, List<Class<?>>> scan(Path root, ClassLoader loader) {
        Map<String, List<Class<?>>> found = new LinkedHashMap<>();
        found.put(MOD_DESC, new ArrayList<>());
        found.put(SUBSCRIBER_DESC, new ArrayList<>());
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                List<String> annotations = new ArrayList<>();
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        annotations.add(descriptor);
                        return null;
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                for (String descriptor : annotations) {
                    if (found.containsKey(descriptor)) {
                        String name = root.relativize(file).toString().replace('\\', '/').replace('/', '.');
                        found.get(descriptor).add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    /** Calls the @Mod class's constructor, handing it the mod bus, the container and the side as its parameters ask. */
    private static void instantiate(Class<?> modClass, IEventBus modBus, ModContainer container, Dist dist) {
        Constructor<?>[] constructors = modClass.getConstructors();
        if (constructors.length != 1) {
            throw new IllegalStateException(modClass + " needs exactly one public constructor");
        }
        Object[] args = Arrays.stream(constructors[0].getParameterTypes()).map(type -> {
            if (type == IEventBus.class) return modBus;
            if (type == ModContainer.class) return container;
            if (type == Dist.class) return dist;
            throw new IllegalStateException(modClass + " constructor asks for an unknown " + type);
        }).toArray();
        try {
            constructors[0].newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + container.getModId(), e);
        }
    }

    /** Posts the registration events (every registry, then payloads), loads the COMMON configs, then posts setup. */
    static void load(Map<String, ModContainer> mods, Path configDir) {
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            mods.values().forEach(mod -> mod.getEventBus().post(new RegisterEvent(registry)));
        }
        mods.values().forEach(mod -> mod.getEventBus().post(new RegisterPayloadHandlersEvent()));
        // Only COMMON configs are loaded here, and loadClient loads none, whereas FML also loads
        // the CLIENT configs on the client and the SERVER configs when a world's server starts.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, configDir);
        mods.values().forEach(mod -> mod.getEventBus().post(new FMLCommonSetupEvent()));
    }

    /**
     * The client's start: client setup, then the menu screens, key mappings, reload listeners and client extensions the
     * mods register, and the layers they add to the player renderers the client built.
     */
    static void loadClient(Map<String, ModContainer> mods, List<KeyMapping> keyMappings, List<PreparableReloadListener> reloadListeners) {
        mods.values().forEach(mod -> mod.getEventBus().post(new FMLClientSetupEvent()));
        mods.values().forEach(mod -> mod.getEventBus().post(new RegisterMenuScreensEvent()));
        mods.values().forEach(mod -> mod.getEventBus().post(new RegisterKeyMappingsEvent(keyMappings)));
        mods.values().forEach(mod -> mod.getEventBus().post(new RegisterClientReloadListenersEvent(reloadListeners)));
        mods.values().forEach(mod -> mod.getEventBus().post(new RegisterClientExtensionsEvent()));
        Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins = Minecraft.getInstance().getEntityRenderDispatcher().getSkinMap();
        mods.values().forEach(mod -> mod.getEventBus().post(new EntityRenderersEvent.AddLayers(skins)));
    }
}
