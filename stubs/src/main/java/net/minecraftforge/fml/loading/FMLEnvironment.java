// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment: the physical side this JVM runs as.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** CLIENT by default (integrated server and client in one JVM); the host may set it. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
