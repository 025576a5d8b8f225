/*
 * Runs a point-buy budget for six ability attributes: each value lies in 8..200, values under 10
 * give points back, values over 10 cost a growing amount, and the budget is BASE_POINTS plus the
 * race's extra points from an OriginsBridge snapshot. The array helpers (spentForValue, remaining,
 * canIncrease, validate, canAcceptLiveEdit) check a proposed array against that budget. The
 * ServerPlayer methods read and write the real attributes and keep an allocated flag and the last
 * known total in the player's persistent data. Every int[] follows ENTRIES order.
 */
package com.ixbevan.zqdnd.attribute;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public final class DndAbilityAllocation {
    public static final int MIN_ALLOCATION_VALUE = 8;
    public static final int MAX_ALLOCATION_VALUE = 200;
    public static final int BASE_POINTS = 2;
    private static final String ALLOCATED_KEY = "zq_dnd:dnd_ability_allocated";
    private static final String TOTAL_POINTS_KEY = "zq_dnd:dnd_ability_total_points";

    /**
     * Fixed order shared by every int[] in this class; the .get() calls run during class
     * initialisation, so this class must not load before the attributes are registered.
     */
    private static final RegistryEntry[] ENTRIES = {
            new RegistryEntry("zqdnd:li_liang", "li_liang", DndAbilityAttributes.LI_LIANG.get()),
            new RegistryEntry("zqdnd:ti_zhi", "ti_zhi", DndAbilityAttributes.TI_ZHI.get()),
            new RegistryEntry("zqdnd:zhi_li", "zhi_li", DndAbilityAttributes.ZHI_LI.get()),
            new RegistryEntry("zqdnd:min_jie", "min_jie", DndAbilityAttributes.MIN_JIE.get()),
            new RegistryEntry("zqdnd:mei_li", "mei_li", DndAbilityAttributes.MEI_LI.get()),
            new RegistryEntry("zqdnd:gan_zhi", "gan_zhi", DndAbilityAttributes.GAN_ZHI.get())
    };

    private DndAbilityAllocation() {
    }

    public static RegistryEntry[] entries() {
        return ENTRIES.clone();
    }

    public static int totalPoints(OriginsBridge.Snapshot origins) {
        return BASE_POINTS + origins.raceExtraPoints();
    }

    // Raising to 10 or below is free; above that the cost grows by one every two steps.
    public static int increaseCost(int value) {
        if (value <= 10) {
            return 0;
        }
        // 11 and 12 cost 1 each, 13 and 14 cost 2, 15 costs 3; the max keeps any step above 10 at
        // a cost of at least 1.
        return Math.max(1, (value - 9) / 2);
    }

    // Values below 10 give points back, so the result is negative for them.
    public static int spentForValue(int value) {
        // Out-of-range inputs are priced at their nearest bound, and each step below 10 gives back
        // one point: 8 gives -2, 9 gives -1.
        int clamped = Math.max(MIN_ALLOCATION_VALUE, Math.min(MAX_ALLOCATION_VALUE, value));
        if (clamped < 10) {
            return clamped - 10;
        }
        if (clamped == 10) {
            return 0;
        }

        // Sums the step costs from 11 upward: 14 gives 1+1+2+2 = 6.
        int spent = 0;
        for (int current = 11; current <= clamped; current++) {
            spent += increaseCost(current);
        }
        return spent;
    }

    public static int spentForValues(int[] values) {
        // A missing array is priced as unaffordable, so remaining() goes far negative and validate
        // fails.
        if (values == null) {
            return Integer.MAX_VALUE;
        }

        // Summed in a long and capped at Integer.MAX_VALUE; each value adds at least -2, so the
        // sum cannot fall low enough to underflow.
        long spent = 0L;
        for (int value : values) {
            spent += spentForValue(value);
            if (spent > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
        }
        return (int) spent;
    }

    public static int remaining(int totalPoints, int[] values) {
        // Clamped to int range; with a total of 2 and all values at 10 except one at 14, the
        // result is 2 - 6 = -4.
        long remaining = (long) totalPoints - spentForValues(values);
        if (remaining > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (remaining < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) remaining;
    }

    public static int costToIncrease(int[] values, int index) {
        if (values == null || index < 0 || index >= values.length) {
            return Integer.MAX_VALUE;
        }

        int oldValue = values[index];
        if (oldValue >= MAX_ALLOCATION_VALUE) {
            return Integer.MAX_VALUE;
        }

        // Priced as the difference of cumulative spend, so a step below 10 also costs a point: 9
        // to 10 gives 0 - (-1) = 1, and 14 to 15 costs 3.
        int newValue = Math.min(MAX_ALLOCATION_VALUE, oldValue + 1);
        return Math.max(0, spentForValue(newValue) - spentForValue(oldValue));
    }

    public static boolean canIncrease(int totalPoints, int[] values, int index) {
        if (values == null || index < 0 || index >= values.length) {
            return false;
        }

        int oldValue = values[index];
        if (oldValue < MIN_ALLOCATION_VALUE || oldValue >= MAX_ALLOCATION_VALUE) {
            return false;
        }

        // The current array must already be within budget before the step's cost is compared with
        // what is left.
        int available = remaining(totalPoints, values);
        int cost = costToIncrease(values, index);
        return available >= 0 && cost <= available;
    }

    public static boolean canDecrease(int[] values, int index) {
        return values != null && index >= 0 && index < values.length && values[index] > MIN_ALLOCATION_VALUE;
    }

    public static boolean validateRange(int[] values) {
        // The length must match ENTRIES so that each index lines up with its attribute.
        if (values == null || values.length != ENTRIES.length) {
            return false;
        }

        for (int value : values) {
            if (value < MIN_ALLOCATION_VALUE || value > MAX_ALLOCATION_VALUE) {
                return false;
            }
        }

        return true;
    }

    public static boolean validate(int totalPoints, int[] values) {
        return validateRange(values) && remaining(totalPoints, values) >= 0;
    }

    // An over-budget request is still accepted if it only lowers values and spends less than before.
    public static boolean canAcceptLiveEdit(int totalPoints, int[] currentValues, int[] requestedValues) {
        if (!validateRange(requestedValues)) {
            return false;
        }
        if (validate(totalPoints, requestedValues)) {
            return true;
        }
        // Fallback for a player already over budget, for example after their total shrank. Each
        // requested value must be no higher than the current one, clamped to 8..200, and total
        // spend must fall strictly, so lowering a 14 to 13 is accepted but resending an unchanged
        // array is not.
        if (currentValues == null || currentValues.length != ENTRIES.length) {
            return false;
        }

        int[] normalizedCurrent = currentValues.clone();
        for (int i = 0; i < normalizedCurrent.length; i++) {
            normalizedCurrent[i] = Math.max(MIN_ALLOCATION_VALUE, Math.min(MAX_ALLOCATION_VALUE, normalizedCurrent[i]));
            if (requestedValues[i] > normalizedCurrent[i]) {
                return false;
            }
        }
        return spentForValues(requestedValues) < spentForValues(normalizedCurrent);
    }

    public static boolean isAllocated(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_(ALLOCATED_KEY);
    }

    public static int totalPointsForPlayer(ServerPlayer player, OriginsBridge.Snapshot origins) {
        if (player == null) {
            // Without a player, a complete snapshot decides the total; anything else gives
            // BASE_POINTS.
            return origins != null && origins.complete() ? totalPoints(origins) : BASE_POINTS;
        }

        CompoundTag data = player.getPersistentData();
        if (origins != null && origins.complete()) {
            int resolved = totalPoints(origins);
            // Only allocated players get the resolved total stored, so it can still be used later
            // when the snapshot is incomplete.
            if (isAllocated(player)) {
                data.m_128405_(TOTAL_POINTS_KEY, resolved);
            }
            return resolved;
        }

        if (isAllocated(player)) {
            // A stored total below BASE_POINTS is ignored and recomputed below.
            if (data.m_128425_(TOTAL_POINTS_KEY, Tag.TAG_INT)) {
                int stored = data.m_128451_(TOTAL_POINTS_KEY);
                if (stored >= BASE_POINTS) {
                    return stored;
                }
            }

            // With no usable stored total, the spend of the current attribute values, but at least
            // BASE_POINTS, becomes the total and is stored, so the existing allocation counts as
            // affordable.
            int resolved = Math.max(BASE_POINTS, spentForValues(readBaseValues(player)));
            data.m_128405_(TOTAL_POINTS_KEY, resolved);
            return resolved;
        }

        return BASE_POINTS;
    }

    public static void markAllocated(ServerPlayer player, int totalPoints) {
        if (player == null) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        data.m_128379_(ALLOCATED_KEY, true);
        // The total is floored at BASE_POINTS, which matches the check totalPointsForPlayer makes
        // on read.
        data.m_128405_(TOTAL_POINTS_KEY, Math.max(BASE_POINTS, totalPoints));
    }

    public static void markAllocated(ServerPlayer player) {
        if (player == null) {
            return;
        }
        OriginsBridge.Snapshot snapshot = OriginsBridge.inspectWithFallback(player);
        // The total is resolved before the flag is set, so a first-time player with an incomplete
        // snapshot gets BASE_POINTS.
        markAllocated(player, totalPointsForPlayer(player, snapshot));
    }

    public static int[] readBaseValues(ServerPlayer player) {
        int[] result = new int[ENTRIES.length];
        for (int i = 0; i < ENTRIES.length; i++) {
            AttributeInstance instance = player.m_21051_(ENTRIES[i].attribute());
            // A missing attribute instance reads as the default 10; any other value is rounded to
            // the nearest int.
            result[i] = instance == null ? 10 : (int) Math.round(instance.m_22115_());
        }
        return result;
    }

    public static boolean applyBaseValues(ServerPlayer player, int[] values) {
        if (player == null || values == null || values.length != ENTRIES.length) {
            return false;
        }

        // All values and instances are checked before any value is written, so a call that fails
        // leaves every attribute unchanged.
        AttributeInstance[] instances = new AttributeInstance[ENTRIES.length];
        for (int i = 0; i < ENTRIES.length; i++) {
            if (values[i] < MIN_ALLOCATION_VALUE || values[i] > MAX_ALLOCATION_VALUE) {
                return false;
            }
            instances[i] = player.m_21051_(ENTRIES[i].attribute());
            if (instances[i] == null) {
                return false;
            }
        }

        for (int i = 0; i < ENTRIES.length; i++) {
            instances[i].m_22100_(values[i]);
        }
        DndAbilityMappingManager.forceRefresh(player);
        // After forceRefresh, an attribute update packet holding the six instances goes to the
        // player, but only when f_8906_ is non-null.
        if (player.f_8906_ != null) {
            player.f_8906_.m_9829_(new ClientboundUpdateAttributesPacket(player.m_19879_(), Arrays.asList(instances)));
        }
        return true;
    }

    public record RegistryEntry(String id, String path, Attribute attribute) {
    }
}
