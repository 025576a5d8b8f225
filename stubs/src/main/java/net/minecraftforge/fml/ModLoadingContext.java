// Stand-in for net.minecraftforge.fml.ModLoadingContext: where a mod registers its configs.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ModConfig> configs = new ArrayList<>();
    private String activeModId;

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** The mod being constructed, "minecraft" when none (as Forge). */
    public String getActiveNamespace() {
        return activeModId == null ? "minecraft" : activeModId;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        configs.add(new ModConfig(type, spec, getActiveNamespace()));
    }

    /** Host: the loader sets the mod id before constructing the mod class. */
    public void setActiveModId(String modId) {
        this.activeModId = modId;
    }

    /** Host: every config registered so far, for the loader to load(). */
    public List<ModConfig> getConfigs() {
        return configs;
    }
}
