// Stand-in for top.theillusivec4.curios.api.CuriosApi: the slot type catalog and each player's curio inventory.
package top.theillusivec4.curios.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.capability.CurioInventory;
import top.theillusivec4.curios.common.slottype.SlotType;

public final class CuriosApi {
    public static final String MODID = "curios";
    private static final Map<String, ISlotType> SLOTS = new LinkedHashMap<>();
    private static final Map<LivingEntity, CurioInventory> INVENTORIES = new WeakHashMap<>();

    static {
        // The common slot presets a pack usually enables; the host may change them with registerSlot/removeSlot.
        String[] ids = {"head", "necklace", "back", "body", "bracelet", "hands", "ring", "belt", "charm", "curio"};
        for (int i = 0; i < ids.length; i++) SLOTS.put(ids[i], new SlotType(ids[i], "ring".equals(ids[i]) ? 2 : 1, i * 10));
    }

    private CuriosApi() {
    }

    /** Slot id to slot type, in catalog order; the same on both sides here. */
    public static Map<String, ISlotType> getSlots(boolean isClient) {
        synchronized (SLOTS) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(SLOTS));
        }
    }

    public static Optional<ISlotType> getSlot(String id, boolean isClient) {
        synchronized (SLOTS) {
            return Optional.ofNullable(SLOTS.get(id));
        }
    }

    /** The curio inventory of a player (made on first ask); empty for other entities and null. */
    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (!(entity instanceof Player)) return LazyOptional.empty();
        CurioInventory inventory;
        synchronized (SLOTS) {
            inventory = INVENTORIES.computeIfAbsent(entity, e -> new CurioInventory(e, SLOTS));
        }
        return LazyOptional.of(() -> inventory);
    }
}
