// Stand-in for net.minecraftforge.fml.loading.LoadingModList: the mod files found at launch.
package net.minecraftforge.fml.loading;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    private LoadingModList() {
    }

    public static LoadingModList get() {
        return INSTANCE;
    }

    /** The file of a mod marked present through ModList.setLoaded, else null. */
    public ModFileInfo getModFileById(String modid) {
        return ModList.get().isLoaded(modid) ? new ModFileInfo(modid) : null;
    }
}
