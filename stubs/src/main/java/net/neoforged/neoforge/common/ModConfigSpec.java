// Stand-in for NeoForge's ModConfigSpec: values defined by a builder, kept in a TOML file read and written with night-config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    /** Holds the defaults until a file is loaded, then the loaded file itself. */
    private volatile CommentedConfig config;
    private volatile CommentedFileConfig file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        unload();
    }

    /** Host side: reads the file (created when missing), puts defaults back for missing or invalid values, writes it if anything changed, and binds the values to it. */
    public synchronized void load(Path path) {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig loaded = CommentedFileConfig.builder(path, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        loaded.load();
        if (correct(loaded)) {
            loaded.save();
        }
        file = loaded;
        config = loaded;
    }

    /** Host side: drops the loaded file; values read their defaults again. */
    public synchronized void unload() {
        CommentedConfig defaults = TomlFormat.newConfig();
        correct(defaults);
        file = null;
        config = defaults;
    }

    public synchronized void save() {
        CommentedFileConfig loaded = file;
        if (loaded == null) {
            throw new IllegalStateException("Config file is not loaded");
        }
        loaded.save();
    }

    private boolean correct(CommentedConfig target) {
        boolean changed = false;
        for (ConfigValue<?> value : values) {
            if (!value.validator.test(target.get(value.path))) {
                target.set(value.path, value.defaultValue);
                changed = true;
            }
            if (value.comment != null) {
                target.setComment(value.path, value.comment);
            }
        }
        return changed;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;
        private boolean gameRestart;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder gameRestart() {
            gameRestart = true;
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(this, path, defaultValue, value -> value != null && validator.test(value)));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(this, path, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(this, path, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, path, defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return define(path, defaultValue, value -> value instanceof List<?> list && list.stream().allMatch(elementValidator));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values));
            values.forEach(value -> value.spec = spec);
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            gameRestart = false;
            return value;
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T defaultValue;
        final Predicate<Object> validator;
        final String comment;
        /**
         * Nothing in this stub reads this flag, while NeoForge marks such values as needing a game
         * restart.
         */
        final boolean gameRestart;
        ModConfigSpec spec;

        ConfigValue(Builder builder, String path, T defaultValue, Predicate<Object> validator) {
            this.path = List.of(path.split("\\."));
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.comment = builder.comment;
            this.gameRestart = builder.gameRestart;
        }

        /**
         * NeoForge caches the value until the config reloads and throws before the config is
         * loaded; this stub reads the config on every call and gives the defaults until load.
         */
        public T get() {
            return getRaw();
        }

        @SuppressWarnings("unchecked")
        public T getRaw() {
            return (T) spec.config.get(path);
        }

        /**
         * Before load this writes into the defaults, which the next load or unload replaces;
         * NeoForge throws there instead.
         */
        public void set(T value) {
            spec.config.set(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, String path, boolean defaultValue) {
            super(builder, path, defaultValue, value -> value instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder builder, String path, int defaultValue, int min, int max) {
            super(builder, path, defaultValue, value -> (value instanceof Integer || value instanceof Long)
                    && ((Number) value).longValue() >= min && ((Number) value).longValue() <= max);
        }

        @Override
        public Integer get() {
            return ((Number) spec.config.get(path)).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder builder, String path, double defaultValue, double min, double max) {
            super(builder, path, defaultValue, value -> value instanceof Number number
                    && number.doubleValue() >= min && number.doubleValue() <= max);
        }

        @Override
        public Double get() {
            return ((Number) spec.config.get(path)).doubleValue();
        }
    }
}
