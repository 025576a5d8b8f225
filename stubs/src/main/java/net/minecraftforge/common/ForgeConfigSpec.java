// Stand-in for net.minecraftforge.common.ForgeConfigSpec: a typed config layout read from a
// NightConfig TOML file (values from the file, missing or invalid entries reset to defaults).
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import net.minecraftforge.fml.config.IConfigSpec;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    /** One value's path, default, check and comment. */
    private record ValueSpec(List<String> path, Supplier<?> defaultSupplier, Predicate<Object> validator,
                             Predicate<Object> elementValidator, String comment) {
        Object correct(Object value) {
            if (elementValidator != null && value instanceof List<?> list) {
                List<Object> kept = new ArrayList<>();
                for (Object element : list) {
                    if (elementValidator.test(element)) {
                        kept.add(element);
                    }
                }
                // The filtered list is returned even when no element passes, while Forge falls
                // back to the default list in that case.
                return kept;
            }
            // Any value that is not a list and fails its check takes the default here. So an
            // out-of-range number from defineInRange is reset, whereas Forge clamps it to the
            // nearest bound.
            return defaultSupplier.get();
        }

        boolean test(Object value) {
            if (value == null || !validator.test(value)) {
                return false;
            }
            if (elementValidator != null) {
                for (Object element : (List<?>) value) {
                    if (!elementValidator.test(element)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    private final List<ValueSpec> values;
    private final Map<List<String>, String> levelComments;
    private CommentedConfig childConfig;

    private ForgeConfigSpec(List<ValueSpec> values, Map<List<String>, String> levelComments) {
        this.values = values;
        this.levelComments = levelComments;
    }

    @Override
    public void acceptConfig(CommentedConfig data) {
        // This only stores the data, while Forge also runs isCorrect on it and, if the data is
        // wrong, corrects it and saves the file.
        this.childConfig = data;
    }

    @Override
    public boolean isCorrect(CommentedConfig config) {
        // Only the defined values are checked, so entries in the file that the spec doesn't define
        // are ignored here, whereas Forge counts them as incorrect.
        for (ValueSpec spec : values) {
            if (!spec.test(config.get(spec.path()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int correct(CommentedConfig config) {
        int changed = 0;
        for (Map.Entry<List<String>, String> level : levelComments.entrySet()) {
            if (!config.contains(level.getKey())) {
                config.set(level.getKey(), config.createSubConfig());
            }
            config.setComment(level.getKey(), level.getValue());
        }
        // Entries the spec doesn't define stay in the config here, while Forge's correct removes
        // them and counts each removal.
        for (ValueSpec spec : values) {
            Object current = config.get(spec.path());
            if (!spec.test(current)) {
                config.set(spec.path(), current == null ? spec.defaultSupplier().get() : spec.correct(current));
                changed++;
            }
            if (spec.comment() != null && !spec.comment().isEmpty()) {
                config.setComment(spec.path(), spec.comment());
            }
        }
        return changed;
    }

    /** Writes the loaded data back to its file. */
    public void save() {
        if (childConfig instanceof FileConfig file) {
            file.save();
        }
    }

    private Object read(List<String> path) {
        if (childConfig == null) {
            throw new IllegalStateException("Cannot get config value before config is loaded.");
        }
        return childConfig.get(path);
    }

    public static class Builder {
        private final List<ValueSpec> values = new ArrayList<>();
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> created = new ArrayList<>();
        private String pendingComment;

        public Builder() {
        }

        public Builder comment(String comment) {
            pendingComment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            pendingComment = String.join("\n", comment);
            return this;
        }

        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (pendingComment != null) {
                levelComments.put(new ArrayList<>(currentPath), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        private <V, C extends ConfigValue<V>> C add(String path, Supplier<?> defaultSupplier, Predicate<Object> validator,
                Predicate<Object> elementValidator, String extraComment, java.util.function.BiFunction<List<String>, Supplier<V>, C> maker,
                Supplier<V> typedDefault) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            String comment = pendingComment;
            if (extraComment != null) {
                comment = comment == null ? extraComment : comment + "\n" + extraComment;
            }
            pendingComment = null;
            values.add(new ValueSpec(Collections.unmodifiableList(full), defaultSupplier, validator, elementValidator, comment));
            C value = maker.apply(full, typedDefault);
            created.add(value);
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Objects.requireNonNull(defaultValue, "Default value can not be null");
            Class<?> clazz = defaultValue.getClass();
            return define(path, defaultValue, o -> o != null && clazz.isAssignableFrom(o.getClass()));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            Supplier<T> supplier = () -> defaultValue;
            return add(path, supplier, validator, null, null, ConfigValue::new, supplier);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            Supplier<Boolean> supplier = () -> defaultValue;
            return add(path, supplier, o -> o instanceof Boolean || (o instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))),
                    null, null, BooleanValue::new, supplier);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            Supplier<Double> supplier = () -> defaultValue;
            return add(path, supplier, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max,
                    null, "Range: " + min + " ~ " + max, DoubleValue::new, supplier);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            Supplier<List<? extends T>> supplier = () -> defaultValue;
            return add(path, supplier, o -> o instanceof List<?>, elementValidator, null, ConfigValue::new, supplier);
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values), new LinkedHashMap<>(levelComments));
            for (ConfigValue<?> value : created) {
                value.spec = spec;
            }
            return spec;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        ForgeConfigSpec spec;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
        }

        /** The value in the loaded file (throws before the config is loaded, as Forge). */
        @Override
        public T get() {
            if (spec == null) {
                throw new IllegalStateException("Cannot get config value before spec is built");
            }
            return getRaw(spec.read(path));
        }

        @SuppressWarnings("unchecked")
        protected T getRaw(Object raw) {
            return raw == null ? defaultSupplier.get() : (T) raw;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public void set(T value) {
            if (spec == null || spec.childConfig == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded.");
            }
            spec.childConfig.set(path, value);
        }

        public void save() {
            spec.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> defaultSupplier) {
            super(path, defaultSupplier);
        }

        @Override
        protected Boolean getRaw(Object raw) {
            if (raw instanceof String s) {
                return Boolean.parseBoolean(s);
            }
            return super.getRaw(raw);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Supplier<Double> defaultSupplier) {
            super(path, defaultSupplier);
        }

        @Override
        protected Double getRaw(Object raw) {
            return raw instanceof Number n ? n.doubleValue() : getDefault();
        }
    }
}
