// Stand-in for net.minecraftforge.fml.loading.moddiscovery.ModFileInfo: one present mod file.
package net.minecraftforge.fml.loading.moddiscovery;

public class ModFileInfo {
    private final String modId;

    public ModFileInfo(String modId) {
        this.modId = modId;
    }

    /** Host: the mod id this file stands for. */
    public String modId() {
        return modId;
    }
}
