// Stand-in for net.minecraft.sounds.SoundEvent: only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final float range;

    /**
     * newSystem is dropped here, whereas vanilla keeps it as the fixed-range flag.
     */
    private SoundEvent(ResourceLocation location, float range, boolean newSystem) {
        this.location = location;
        this.range = range;
    }

    public static SoundEvent m_262824_(ResourceLocation location) { // createVariableRangeEvent
        return new SoundEvent(location, 16.0F, false);
    }

    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
