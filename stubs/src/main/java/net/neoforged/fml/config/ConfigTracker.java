// Stand-in for FML's ConfigTracker (stand-in host part): keeps the registered configs, loads, reloads and unloads their files and posts the config events.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.fml.event.config.ModConfigEvent;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public void register(ModConfig config) {
        configs.add(config);
    }

    /** Loads every config of this type from configDir/fileName, then posts Loading on its mod's bus. */
    public void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig config : configs) {
            if (config.getType() == type) {
                config.path = configDir.resolve(config.getFileName());
                config.getSpec().load(config.path);
                config.container().getEventBus().post(new ModConfigEvent.Loading(config));
            }
        }
    }

    /** Reads the file of a loaded config again from disk and posts Reloading. */
    public void reload(ModConfig config) {
        if (config.path == null) {
            throw new IllegalStateException("Config " + config.getFileName() + " is not loaded");
        }
        config.getSpec().load(config.path);
        config.container().getEventBus().post(new ModConfigEvent.Reloading(config));
    }

    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs) {
            if (config.getType() == type && config.path != null) {
                config.container().getEventBus().post(new ModConfigEvent.Unloading(config));
                config.getSpec().unload();
                config.path = null;
            }
        }
    }

    /** The last registered config with this file name, or null. */
    public ModConfig byFileName(String fileName) {
        ModConfig found = null;
        for (ModConfig config : configs) {
            if (config.getFileName().equals(fileName)) {
                found = config;
            }
        }
        return found;
    }
}
