// Stand-in for top.theillusivec4.curios.api.event.CurioChangeEvent: a curio slot's stack changed.
package top.theillusivec4.curios.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;

public class CurioChangeEvent extends LivingEvent {
    private final String identifier;
    private final int index;
    private final ItemStack from;
    private final ItemStack to;

    public CurioChangeEvent(LivingEntity wearer, String identifier, int index, ItemStack from, ItemStack to) {
        super(wearer);
        this.identifier = identifier;
        this.index = index;
        this.from = from;
        this.to = to;
    }

    /**
     * Only getIdentifier is readable here; Curios also has getSlotIndex, getFrom and getTo.
     */
    public String getIdentifier() { return identifier; }
}
