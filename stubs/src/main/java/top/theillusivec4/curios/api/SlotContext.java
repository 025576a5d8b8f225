// Stand-in for top.theillusivec4.curios.api.SlotContext: where a curio sits (slot type, wearer, index, cosmetic, visible).
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
