// Stand-in for net.minecraftforge.fml.ModList: which mods are loaded (host-filled).
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private static final Set<String> LOADED = ConcurrentHashMap.newKeySet();

    static {
        LOADED.add("minecraft");
        LOADED.add("forge");
    }

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modTarget) {
        return LOADED.contains(modTarget);
    }

    /** Host: mark a mod id as present (true) or absent (false); also seen by LoadingModList. */
    public static void setLoaded(String modId, boolean loaded) {
        if (loaded) {
            LOADED.add(modId);
        } else {
            LOADED.remove(modId);
        }
    }
}
