// Stand-in for net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: gives the mod its bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    private final IEventBus modEventBus = new EventBus();

    private FMLJavaModLoadingContext() {
    }

    /** One mod is loaded here, so one context and one mod bus serve it. */
    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
