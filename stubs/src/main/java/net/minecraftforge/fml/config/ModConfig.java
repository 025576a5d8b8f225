// Stand-in for net.minecraftforge.fml.config.ModConfig: one registered config file of a mod.
package net.minecraftforge.fml.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final IConfigSpec<?> spec;
    private final String fileName;
    private final String modId;
    private CommentedFileConfig configData;

    public ModConfig(Type type, IConfigSpec<?> spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public ModConfig(Type type, IConfigSpec<?> spec, String modId) {
        this(type, spec, modId, String.format(Locale.ROOT, "%s-%s.toml", modId, type.extension()));
    }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    @SuppressWarnings("unchecked")
    public <T extends IConfigSpec<T>> IConfigSpec<T> getSpec() {
        return (IConfigSpec<T>) spec;
    }

    public String getModId() {
        return modId;
    }

    public Path getFullPath() {
        return FMLPaths.CONFIGDIR.get().resolve(fileName);
    }

    public void save() {
        if (configData != null) {
            configData.save();
        }
    }

    /**
     * Host: read config/<fileName> (written with defaults when missing or incomplete), hand it
     * to the spec and post ModConfigEvent.Loading on the mod bus.
     */
    public void load() {
        readFile();
        FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Loading(this));
    }

    /** Host: read the file again and post ModConfigEvent.Reloading on the mod bus. */
    public void reload() {
        readFile();
        FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Reloading(this));
    }

    /**
     * Every config type is read from the config folder, whereas Forge reads SERVER configs from
     * the world's serverconfig folder when a server starts.
     */
    private void readFile() {
        Path path = getFullPath();
        try {
            Files.createDirectories(path.getParent());
        } catch (java.io.IOException e) {
            throw new RuntimeException("Could not create config folder " + path.getParent(), e);
        }
        CommentedFileConfig data = CommentedFileConfig.builder(path, TomlFormat.instance())
                .sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE).build();
        data.load();
        if (!spec.isCorrect(data)) {
            spec.correct(data);
            data.save();
        }
        if (configData != null) {
            configData.close();
        }
        configData = data;
        spec.acceptConfig(data);
    }
}
