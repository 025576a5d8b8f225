// Stand-in for net.minecraftforge.event.entity.player.ItemTooltipEvent: lets listeners edit a
// stack's tooltip lines. Host constructor: Forge's TooltipFlag parameter is left out.
package net.minecraftforge.event.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ItemTooltipEvent extends PlayerEvent {
    private final ItemStack itemStack;
    private final List<Component> toolTip;

    public ItemTooltipEvent(ItemStack itemStack, Player player, List<Component> list) {
        super(player);
        this.itemStack = itemStack;
        this.toolTip = list;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** The mutable tooltip line list. */
    public List<Component> getToolTip() {
        return toolTip;
    }
}
