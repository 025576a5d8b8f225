/*
 * Registers a Forge-bus command tree under "zq_dnd ability" that lets a player open the ability
 * allocation screen, reset every score to 10, lock the allocation, edit one score, or apply all
 * six scores at once. Each handler first resolves the executing player through requirePlayer, and
 * returns 0 with no other effect when that yields null. The point budget always comes from
 * DndAbilityAllocation.totalPointsForPlayer with an OriginsBridge snapshot. The screen is opened
 * by sending a DndAbilityOpenPacket to that one player. The set and apply handlers check requested
 * values against that budget before writing them, and apply and lock record the budget through
 * markAllocated.
 */
package com.ixbevan.zqdnd.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.ixbevan.zqdnd.Network;
import com.ixbevan.zqdnd.attribute.DndAbilityAllocation;
import com.ixbevan.zqdnd.attribute.DndAbilityMappingManager;
import com.ixbevan.zqdnd.attribute.OriginsBridge;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "zq_dnd", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DndAbilityCommand {
    private DndAbilityCommand() {
    }

    /**
     * Every numeric argument shares the allocation bounds, so out-of-range input is rejected by
     * argument parsing before any handler runs.
     */
    private static IntegerArgumentType abilityValueArg() {
        return IntegerArgumentType.integer(DndAbilityAllocation.MIN_ALLOCATION_VALUE, DndAbilityAllocation.MAX_ALLOCATION_VALUE);
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The bare "ability" node opens the screen; "apply" executes only once all six values are
        // given, and they reach applyAll as one array in the order v0 to v5.
        dispatcher.register(Commands.m_82127_("zq_dnd")
                .then(Commands.m_82127_("ability")
                        .executes(DndAbilityCommand::open)
                        .then(Commands.m_82127_("lock").executes(DndAbilityCommand::lock))
                        .then(Commands.m_82127_("reset").executes(DndAbilityCommand::resetAndOpen))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("attr", StringArgumentType.word())
                                        .then(Commands.m_82129_("value", abilityValueArg())
                                                .executes(DndAbilityCommand::setOne))))
                        .then(Commands.m_82127_("apply")
                                .then(Commands.m_82129_("v0", abilityValueArg())
                                        .then(Commands.m_82129_("v1", abilityValueArg())
                                                .then(Commands.m_82129_("v2", abilityValueArg())
                                                        .then(Commands.m_82129_("v3", abilityValueArg())
                                                                .then(Commands.m_82129_("v4", abilityValueArg())
                                                                        .then(Commands.m_82129_("v5", abilityValueArg())
                                                                                .executes(DndAbilityCommand::applyAll))))))))));
    }

    /**
     * Returns null after sending a failure message to the source when asking it for a player
     * throws, so callers must test for null and return 0.
     */
    private static ServerPlayer requirePlayer(CommandContext<CommandSourceStack> context) {
        try {
            return context.getSource().m_81375_();
        } catch (Exception ignored) {
            context.getSource().m_81352_(Component.m_237113_("该指令只能由玩家执行。"));
            return null;
        }
    }

    private static int open(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = requirePlayer(context);
        if (player == null) {
            return 0;
        }
        // Shows the stored base values as they are; nothing is written here.
        return openScreen(player, DndAbilityAllocation.readBaseValues(player));
    }

    private static int resetAndOpen(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = requirePlayer(context);
        if (player == null) {
            return 0;
        }
        // The six 10s are shown only after applyBaseValues reports success, so the screen never
        // displays reset values that were not stored.
        int[] values = new int[]{10, 10, 10, 10, 10, 10};
        if (!DndAbilityAllocation.applyBaseValues(player, values)) {
            context.getSource().m_81352_(Component.m_237113_("无法将 D&D 属性重置为 10。"));
            return 0;
        }
        return openScreen(player, values);
    }

    private static int openScreen(ServerPlayer player, int[] values) {
        OriginsBridge.Snapshot snapshot = OriginsBridge.inspectWithFallback(player);
        // Race bonus points are sent only from a complete snapshot and fall back to 0 otherwise,
        // while the total is still computed from whatever snapshot was returned.
        int raceExtra = snapshot.complete() ? snapshot.raceExtraPoints() : 0;
        int totalPoints = DndAbilityAllocation.totalPointsForPlayer(player, snapshot);
        Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Network.DndAbilityOpenPacket(values, totalPoints, raceExtra));
        return 1;
    }

    private static int lock(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = requirePlayer(context);
        if (player == null) {
            return 0;
        }
        // Records the current budget as allocated without reading or changing any base value.
        OriginsBridge.Snapshot snapshot = OriginsBridge.inspectWithFallback(player);
        int totalPoints = DndAbilityAllocation.totalPointsForPlayer(player, snapshot);
        DndAbilityAllocation.markAllocated(player, totalPoints);
        return 1;
    }

    private static int setOne(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = requirePlayer(context);
        if (player == null) {
            return 0;
        }
        // Input is trimmed and lowercased and a "zqdnd:" prefix is dropped, so for example "STR"
        // becomes "str" and matches an entry whose path is "str" or whose id is "zqdnd:str".
        String attr = StringArgumentType.getString(context, "attr").trim().toLowerCase();
        if (attr.startsWith("zqdnd:")) {
            attr = attr.substring("zqdnd:".length());
        }
        int value = IntegerArgumentType.getInteger(context, "value");
        DndAbilityAllocation.RegistryEntry[] entries = DndAbilityAllocation.entries();
        // Stays -1 when no entry matches; otherwise the first matching entry wins.
        int index = -1;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].path().equals(attr) || entries[i].id().equals("zqdnd:" + attr)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            context.getSource().m_81352_(Component.m_237113_("未知 D&D 属性：" + attr));
            return 0;
        }
        AttributeInstance instance = player.m_21051_(entries[index].attribute());
        if (instance == null) {
            context.getSource().m_81352_(Component.m_237113_("玩家缺少属性实例：" + entries[index].id()));
            return 0;
        }
        // One value may change only within the point budget, as a live edit from the screen.
        int[] current = DndAbilityAllocation.readBaseValues(player);
        // A copy is edited so that current still holds the old values for the budget comparison.
        int[] requested = current.clone();
        requested[index] = value;
        int totalPoints = DndAbilityAllocation.totalPointsForPlayer(player, OriginsBridge.inspectWithFallback(player));
        if (!DndAbilityAllocation.canAcceptLiveEdit(totalPoints, current, requested)) {
            context.getSource().m_81352_(Component.m_237113_("D&D 属性点不足。"));
            return 0;
        }
        // The new value is written to the attribute's base directly; the update packet goes out
        // only when f_8906_ is non-null, and forceRefresh then recomputes whatever
        // DndAbilityMappingManager derives from these scores.
        instance.m_22100_(value);
        if (player.f_8906_ != null) {
            player.f_8906_.m_9829_(new ClientboundUpdateAttributesPacket(player.m_19879_(), List.of(instance)));
        }
        DndAbilityMappingManager.forceRefresh(player);
        return 1;
    }

    private static int applyAll(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = requirePlayer(context);
        if (player == null) {
            return 0;
        }
        int[] values = new int[]{
                IntegerArgumentType.getInteger(context, "v0"),
                IntegerArgumentType.getInteger(context, "v1"),
                IntegerArgumentType.getInteger(context, "v2"),
                IntegerArgumentType.getInteger(context, "v3"),
                IntegerArgumentType.getInteger(context, "v4"),
                IntegerArgumentType.getInteger(context, "v5")
        };
        // The order is validate against the budget, then write, then mark allocated, so
        // markAllocated runs only after both earlier steps succeed.
        OriginsBridge.Snapshot snapshot = OriginsBridge.inspectWithFallback(player);
        int totalPoints = DndAbilityAllocation.totalPointsForPlayer(player, snapshot);
        if (!DndAbilityAllocation.validate(totalPoints, values)) {
            context.getSource().m_81352_(Component.m_237113_("D&D 属性点不足。"));
            return 0;
        }
        if (!DndAbilityAllocation.applyBaseValues(player, values)) {
            context.getSource().m_81352_(Component.m_237113_("无法应用 D&D 属性。"));
            return 0;
        }
        DndAbilityAllocation.markAllocated(player, totalPoints);
        return 1;
    }
}
