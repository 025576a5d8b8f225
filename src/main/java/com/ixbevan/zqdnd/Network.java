/*
 * Sets up a versioned Forge SimpleChannel and the packet classes nested here, each with static
 * encode, decode and handle methods that init registers. Client-to-server packets drive rule
 * editing (create, save, delete, reload), item tagging, Tinkers material generation, key and click
 * triggers, and ability-score allocation. Server-side handlers first check the sender and, for
 * editing, canEditAccessories. Successful edits follow a fixed chain: RuleFileStore.write,
 * RuleRegistry.reload, AccessoryChecker.refreshAll, AttributeManager.refresh, and usually
 * sendRuleSnapshots. Server-to-client packets (snapshots, state sync, create results, ability
 * screens) run only on the client through DistExecutor and pass their data to client screens or
 * caches.
 */
package com.ixbevan.zqdnd;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.ixbevan.zqdnd.attribute.DndAbilityAllocation;
import com.ixbevan.zqdnd.attribute.DndAbilityConfig;
import com.ixbevan.zqdnd.attribute.OriginsBridge;
import com.ixbevan.zqdnd.client.ClientRuleState;
import com.ixbevan.zqdnd.client.DndAbilityScreen;
import com.ixbevan.zqdnd.client.RuleEditorScreen;
import com.ixbevan.zqdnd.client.RuleManagerScreen;
import com.ixbevan.zqdnd.client.ZqDndClient;
import com.ixbevan.zqdnd.engine.AccessoryChecker;
import com.ixbevan.zqdnd.engine.AttributeManager;
import com.ixbevan.zqdnd.engine.RuleEngine;
import com.ixbevan.zqdnd.engine.RuleEngineAccess;
import com.ixbevan.zqdnd.engine.RuleRegistry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * Static holder for the channel and its helpers; the private constructor stops instantiation, and
 * all state lives in the static CHANNEL.
 */
public final class Network {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Both sides must send the same string, because the channel accepts a peer only when its
     * version equals this one. Changing the packet list or any wire layout therefore calls for a
     * new value here.
     */
    private static final String PROTOCOL = "10";
    /**
     * Shares its cap with RuleFileStore so a rule the store can serialize also fits in one packet
     * string. Each JSON string field below is written and read with this same cap.
     */
    private static final int MAX_JSON_CHARS = RuleFileStore.MAX_SERIALIZED_CHARS;
    /**
     * The supplier reports PROTOCOL and both acceptance predicates need an exact match. A client
     * or server on another protocol string is refused instead of misreading packets.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("zq_dnd", "main"), () -> PROTOCOL, version -> PROTOCOL.equals(version), version -> PROTOCOL.equals(version));

    private Network() {
    }

    /**
     * Must run once on both sides before any packet is sent. Discriminator ids come from
     * registration order, starting at 0 for AttachAccessoryPacket.
     */
    public static void init() {
        int id = 0;
        // Ids increase by one per line, so inserting, removing or reordering a line shifts the ids
        // of every later packet. Both sides would then decode the wrong class unless they change
        // together.
        CHANNEL.registerMessage(id++, AttachAccessoryPacket.class, AttachAccessoryPacket::encode, AttachAccessoryPacket::decode, AttachAccessoryPacket::handle);
        CHANNEL.registerMessage(id++, GenerateAccessoryPacket.class, GenerateAccessoryPacket::encode, GenerateAccessoryPacket::decode, GenerateAccessoryPacket::handle);
        CHANNEL.registerMessage(id++, KeyTriggerPacket.class, KeyTriggerPacket::encode, KeyTriggerPacket::decode, KeyTriggerPacket::handle);
        CHANNEL.registerMessage(id++, RuleReloadPacket.class, RuleReloadPacket::encode, RuleReloadPacket::decode, RuleReloadPacket::handle);
        CHANNEL.registerMessage(id++, StateSyncPacket.class, StateSyncPacket::encode, StateSyncPacket::decode, StateSyncPacket::handle);
        CHANNEL.registerMessage(id++, SaveRulePacket.class, SaveRulePacket::encode, SaveRulePacket::decode, SaveRulePacket::handle);
        CHANNEL.registerMessage(id++, DeleteRulePacket.class, DeleteRulePacket::encode, DeleteRulePacket::decode, DeleteRulePacket::handle);
        CHANNEL.registerMessage(id++, CreateRulePacket.class, CreateRulePacket::encode, CreateRulePacket::decode, CreateRulePacket::handle);
        CHANNEL.registerMessage(id++, RequestRulesPacket.class, RequestRulesPacket::encode, RequestRulesPacket::decode, RequestRulesPacket::handle);
        CHANNEL.registerMessage(id++, RuleSnapshotPacket.class, RuleSnapshotPacket::encode, RuleSnapshotPacket::decode, RuleSnapshotPacket::handle);
        CHANNEL.registerMessage(id++, GenerateTConstructPacket.class, GenerateTConstructPacket::encode, GenerateTConstructPacket::decode, GenerateTConstructPacket::handle);
        CHANNEL.registerMessage(id++, DndAbilityOpenRequestPacket.class, DndAbilityOpenRequestPacket::encode, DndAbilityOpenRequestPacket::decode, DndAbilityOpenRequestPacket::handle);
        CHANNEL.registerMessage(id++, DndAbilityOpenPacket.class, DndAbilityOpenPacket::encode, DndAbilityOpenPacket::decode, DndAbilityOpenPacket::handle);
        CHANNEL.registerMessage(id++, DndAbilityConfirmPacket.class, DndAbilityConfirmPacket::encode, DndAbilityConfirmPacket::decode, DndAbilityConfirmPacket::handle);
        CHANNEL.registerMessage(id++, DndAbilityResultPacket.class, DndAbilityResultPacket::encode, DndAbilityResultPacket::decode, DndAbilityResultPacket::handle);
        CHANNEL.registerMessage(id++, DndAbilityChangePacket.class, DndAbilityChangePacket::encode, DndAbilityChangePacket::decode, DndAbilityChangePacket::handle);
        CHANNEL.registerMessage(id++, CreateRuleResultPacket.class, CreateRuleResultPacket::encode, CreateRuleResultPacket::decode, CreateRuleResultPacket::handle);
        CHANNEL.registerMessage(id++, ScgunClickPacket.class, ScgunClickPacket::encode, ScgunClickPacket::decode, ScgunClickPacket::handle);
    }

    /**
     * Streams every rule file to one player as a batch of RuleSnapshotPackets. Only the first
     * packet carries replaceCache=true and the language JSON, and only the last carries
     * complete=true. For example, three readable files give (true,false,a,json,lang),
     * (false,false,b,json,""), (false,true,c,json,""). Each file is read inside its own try, so an
     * unreadable one is logged and skipped, and the next readable file becomes the first packet.
     * Any outer failure, including in listRules, is logged and nothing is sent.
     */
    public static void sendRuleSnapshots(ServerPlayer player) {
        try {
            List<Path> files = ZqDnd.listRules();
            String langJson = readServerLang();
            List<RuleSnapshotPacket> packets = new ArrayList<>();

            for (Path file : files) {
                try {
                    // The rule id is the file name with only a trailing ".zqd" removed. For
                    // example "fire_ring.zqd" becomes "fire_ring", while "a.zqd.bak" keeps its
                    // full name.
                    String id = file.getFileName().toString().replaceFirst("\\.zqd$", "");
                    String json = Files.readString(file, StandardCharsets.UTF_8);
                    // packets.isEmpty() is evaluated before the add, so it is true only for the
                    // first packet that is actually kept. Only that packet tells the client to
                    // reset its cache and carries langJson.
                    packets.add(new RuleSnapshotPacket(packets.isEmpty(), false, id, json, packets.isEmpty() ? langJson : ""));
                } catch (Exception e) {
                    LOGGER.warn("同步规则失败：{}", file, e);
                }
            }

            // The last packet of the batch is flagged as complete
            if (packets.isEmpty()) {
                // With no rule files the client still receives one packet that both clears its
                // cache and ends the batch, so the cache ends up empty instead of stale.
                packets.add(new RuleSnapshotPacket(true, true, "", "", langJson));
            } else {
                RuleSnapshotPacket last = packets.get(packets.size() - 1);
                // Packet fields are final, so the last entry is rebuilt with complete=true while
                // its other values are kept. When only one file exists, that packet ends with both
                // replaceCache and complete set.
                packets.set(packets.size() - 1, new RuleSnapshotPacket(last.replaceCache, true, last.ruleId, last.ruleJson, last.langJson));
            }

            // Sends in list order, and the client relies on the first packet to reset its cache
            // and the last to finish the batch.
            for (RuleSnapshotPacket packet : packets) {
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
            }
        } catch (Exception e) {
            LOGGER.warn("发送规则快照失败：{}", player.m_20148_(), e);
        }
    }

    /**
     * Sends only to the requesting player. On failure ruleJson is "", and on success it holds the
     * serialized new rule.
     */
    private static void sendCreateRuleResult(ServerPlayer player, String ruleId, boolean success, String message, String ruleJson) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
            new CreateRuleResultPacket(ruleId, success, message, ruleJson));
    }

    /**
     * Reads the language file at gamedir/kubejs/assets/zq_dnd/lang/zh_cn.json. Returns "{}" when
     * the file is missing or reading fails, so the client always gets parseable JSON.
     */
    private static String readServerLang() {
        try {
            Path file = FMLPaths.GAMEDIR.get()
                .resolve("kubejs")
                .resolve("assets")
                .resolve("zq_dnd")
                .resolve("lang")
                .resolve("zh_cn.json");
            // Files.exists is checked first to avoid an exception when the file is missing. Any
            // other I/O error still falls through to the catch.
            return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "{}";
        } catch (Exception ignored) {
            return "{}";
        }
    }

    /**
     * Chooses the stack location from the packet's targetType. Each branch reads only the packet
     * fields that location needs, such as slot for equipment and containers or entityId for
     * dropped items.
     */
    private static void attach(ServerPlayer player, Rule rule, Item item, AttachAccessoryPacket msg) {
        switch (msg.targetType) {
            case INVENTORY -> attachInventory(player, rule, item);
            case EQUIPMENT -> attachEquipment(player, rule, item, msg.slot);
            case CURIOS -> attachCurios(player, rule, item, msg.curiosSlot, msg.slot);
            case CONTAINER -> attachContainer(player, rule, item, msg.blockPos, msg.slot);
            case DROPPED -> attachDropped(player, rule, item, msg.entityId);
        }
    }

    /**
     * Tags only the first stack in f_35974_ for which m_41619_ is false and m_150930_(item) is
     * true, then stops. Later matching stacks are left untouched.
     */
    private static void attachInventory(ServerPlayer player, Rule rule, Item item) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_() && stack.m_150930_(item)) {
                ZqDnd.tag(stack, rule);
                player.m_150109_().m_6596_();
                return;
            }
        }
    }

    /**
     * Here the slot number is an EquipmentSlot ordinal. An out-of-range value, including the -1
     * from the two-argument constructor, makes the method do nothing.
     */
    private static void attachEquipment(ServerPlayer player, Rule rule, Item item, int ordinal) {
        EquipmentSlot target = equipmentFromOrdinal(ordinal);
        if (target == null) {
            return;
        }
        ItemStack stack = player.m_6844_(target);
        if (!stack.m_41619_() && stack.m_150930_(item)) {
            ZqDnd.tag(stack, rule);
            // Writes the tagged stack back into the same slot through m_8061_ after tagging.
            player.m_8061_(target, stack);
        }
    }

    /**
     * Exits unless the rule has curios enabled, its curios slot config matches slotId, and the
     * index is non-negative. The upper bound is checked later in attachCuriosStack once the
     * handler's size is known.
     */
    private static void attachCurios(ServerPlayer player, Rule rule, Item item, String slotId, int slotIndex) {
        if (!rule.curiosEnabled || !RuleModuleSync.curiosSlotMatches(rule, slotId) || slotIndex < 0) {
            return;
        }
        // Both Optionals must be present; a player without a curios inventory or without a handler
        // for slotId is silently skipped.
        CuriosApi.getCuriosInventory(player).ifPresent(handler ->
            handler.getStacksHandler(slotId).ifPresent(stacks -> attachCuriosStack(rule, item, stacks, slotIndex)));
    }

    /**
     * slotIndex is already non-negative here, so this check completes the range test against
     * getSlots().
     */
    private static void attachCuriosStack(Rule rule, Item item, ICurioStacksHandler stacks, int slotIndex) {
        if (slotIndex >= stacks.getSlots()) {
            return;
        }
        ItemStack stack = stacks.getStacks().getStackInSlot(slotIndex);
        if (!stack.m_41619_() && stack.m_150930_(item)) {
            ZqDnd.tag(stack, rule);
            // The stack is set back into the handler after tagging, so the handler records the
            // slot as changed.
            stacks.getStacks().setStackInSlot(slotIndex, stack);
        }
    }

    /**
     * Tags a stack inside a block entity at pos. The guard rejects a negative slot, a value from
     * m_123331_ against the player's position above 4096.0, and positions for which m_46749_ is
     * false.
     */
    private static void attachContainer(ServerPlayer player, Rule rule, Item item, BlockPos pos, int slot) {
        if (slot < 0 || player.m_20183_().m_123331_(pos) > 4096.0D || !player.m_9236_().m_46749_(pos)) {
            return;
        }
        // The block entity must implement Container, and the slot must be below m_6643_ so m_8020_
        // stays in range.
        if (player.m_9236_().m_7702_(pos) instanceof Container container && slot < container.m_6643_()) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_() && stack.m_150930_(item)) {
                ZqDnd.tag(stack, rule);
                // The stack is set back with m_6836_ and then m_6596_ is called, the same
                // write-back plus notify pattern used for the player inventory.
                container.m_6836_(slot, stack);
                container.m_6596_();
            }
        }
    }

    /**
     * Looks up the entity by network id in the player's level. The method does nothing when it is
     * not an ItemEntity or when m_20280_ is above 4096.0.
     */
    private static void attachDropped(ServerPlayer player, Rule rule, Item item, int entityId) {
        Entity entity = player.m_9236_().m_6815_(entityId);
        if (entity instanceof ItemEntity itemEntity && !(player.m_20280_(entity) > 4096.0D)) {
            ItemStack stack = itemEntity.m_32055_();
            if (!stack.m_41619_() && stack.m_150930_(item)) {
                ZqDnd.tag(stack, rule);
                // Sets the tagged stack back on the entity through m_32045_.
                itemEntity.m_32045_(stack);
            }
        }
    }

    /**
     * Maps a wire ordinal back to an EquipmentSlot, returning null outside 0..values().length-1.
     * Both sides must share the enum's declaration order.
     */
    private static EquipmentSlot equipmentFromOrdinal(int ordinal) {
        EquipmentSlot[] values = EquipmentSlot.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    /**
     * Editing is allowed when m_20310_(2) holds or when the player has a server whose m_129792_ is
     * true. Most rule-changing handlers here use this gate.
     */
    private static boolean canEditAccessories(ServerPlayer player) {
        return player.m_20310_(2) || player.m_20194_() != null && player.m_20194_().m_129792_();
    }

    /**
     * Returns null instead of throwing for an unparseable id (m_135820_ gives null) or an id the
     * item registry does not contain. Callers treat null as "do nothing".
     */
    private static Item getItem(String id) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        return location != null && BuiltInRegistries.f_257033_.m_7804_(location)
            ? BuiltInRegistries.f_257033_.m_7745_(location)
            : null;
    }

    /**
     * Sent by ordinal through m_130068_ and m_130066_, so reordering or inserting constants
     * changes what both sides decode.
     */
    public enum TargetType {
        INVENTORY,
        EQUIPMENT,
        CURIOS,
        CONTAINER,
        DROPPED
    }

    /**
     * Client request to tag an existing stack with a rule. The location comes from targetType plus
     * the slot, entityId, blockPos and curiosSlot fields, and only the fields relevant to that
     * type are used.
     */
    public static final class AttachAccessoryPacket {
        private final String ruleId;
        private final String itemId;
        private final TargetType targetType;
        private final int slot;
        private final int entityId;
        private final BlockPos blockPos;
        private final String curiosSlot;

        /**
         * Shortcut for the main inventory: slot and entityId are -1, the position is f_121853_,
         * and the curios slot is empty.
         */
        public AttachAccessoryPacket(String ruleId, String itemId) {
            this(ruleId, itemId, TargetType.INVENTORY, -1, -1, BlockPos.f_121853_, "");
        }

        /**
         * Null targetType, blockPos and curiosSlot are replaced with defaults so encode never
         * writes a null.
         */
        public AttachAccessoryPacket(String ruleId, String itemId, TargetType targetType, int slot,
                                     int entityId, BlockPos blockPos, String curiosSlot) {
            this.ruleId = ruleId;
            this.itemId = itemId;
            this.targetType = targetType == null ? TargetType.INVENTORY : targetType;
            this.slot = slot;
            this.entityId = entityId;
            this.blockPos = blockPos == null ? BlockPos.f_121853_ : blockPos;
            this.curiosSlot = curiosSlot == null ? "" : curiosSlot;
        }

        /**
         * Write order and string caps (128, 256, 128) must match decode exactly. Any change here
         * needs the same change there and usually a new PROTOCOL.
         */
        public static void encode(AttachAccessoryPacket msg, FriendlyByteBuf buf) {
            buf.m_130072_(msg.ruleId, 128);
            buf.m_130072_(msg.itemId, 256);
            buf.m_130068_(msg.targetType);
            buf.writeInt(msg.slot);
            buf.writeInt(msg.entityId);
            buf.m_130064_(msg.blockPos);
            buf.m_130072_(msg.curiosSlot, 128);
        }

        /**
         * Reads fields in the same order as encode; the constructor's null defaults do not come
         * into play because every read returns a value.
         */
        public static AttachAccessoryPacket decode(FriendlyByteBuf buf) {
            return new AttachAccessoryPacket(
                buf.m_130136_(128),
                buf.m_130136_(256),
                buf.m_130066_(TargetType.class),
                buf.readInt(),
                buf.readInt(),
                buf.m_130135_(),
                buf.m_130136_(128));
        }

        /**
         * The logic runs inside enqueueWork on the main thread, while setPacketHandled is called
         * right away on the network thread.
         */
        public static void handle(AttachAccessoryPacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null || !canEditAccessories(player)) {
                    return;
                }
                Rule rule = RuleRegistry.get(msg.ruleId);
                // Rules with tconstructEnabled are matched through Tinkers materials instead of
                // tags, so direct tagging is refused for them.
                if (rule == null || rule.tconstructEnabled) {
                    return;
                }
                Item item = getItem(msg.itemId);
                if (item != null) {
                    attach(player, rule, item, msg);
                    // Attributes are refreshed whenever the item id resolves, even when attach
                    // found no matching stack.
                    AttributeManager.refreshNow(player, RuleRegistry.all());
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Client request to create a new tagged item for a rule. It can optionally carry the rule JSON
     * so the server saves that version first.
     */
    public static final class GenerateAccessoryPacket {
        private final String ruleId;
        private final String itemId;
        private final String ruleJson;
        private final String langJson;

        /**
         * Fills ruleJson from the local rule file when it can be read, so the server saves the
         * sender's copy before giving the item. On failure ruleJson is "", and the server falls
         * back to its registry.
         */
        public GenerateAccessoryPacket(String ruleId, String itemId) {
            this(ruleId, itemId, readLocalRuleJson(ruleId), "");
        }

        public GenerateAccessoryPacket(String ruleId, String itemId, String ruleJson) {
            this(ruleId, itemId, ruleJson, "");
        }

        public GenerateAccessoryPacket(String ruleId, String itemId, String ruleJson, String langJson) {
            this.ruleId = ruleId;
            this.itemId = itemId;
            this.ruleJson = ruleJson == null ? "" : ruleJson;
            this.langJson = langJson == null ? "" : langJson;
        }

        /**
         * Reads through RuleFileStore and re-serializes, so the sent JSON is in the store's
         * normalized form. Any failure is logged at debug level and returns "".
         */
        private static String readLocalRuleJson(String ruleId) {
            try {
                Rule rule = RuleFileStore.read(ruleId);
                return RuleFileStore.toJson(rule).toString();
            } catch (Exception e) {
                LOGGER.debug("读取本地规则失败：{}", ruleId, e);
                return "";
            }
        }

        /**
         * langJson is sent but handle does not read it. The order and caps must still match
         * decode.
         */
        public static void encode(GenerateAccessoryPacket msg, FriendlyByteBuf buf) {
            buf.m_130072_(msg.ruleId, 128);
            buf.m_130072_(msg.itemId, 256);
            buf.m_130072_(msg.ruleJson, MAX_JSON_CHARS);
            buf.m_130072_(msg.langJson, MAX_JSON_CHARS);
        }

        public static GenerateAccessoryPacket decode(FriendlyByteBuf buf) {
            return new GenerateAccessoryPacket(
                buf.m_130136_(128),
                buf.m_130136_(256),
                buf.m_130136_(MAX_JSON_CHARS),
                buf.m_130136_(MAX_JSON_CHARS));
        }

        /**
         * Requires editing rights. A non-blank ruleJson is parsed, checked, saved and reloaded
         * before the item is built; a blank one uses the rule already in RuleRegistry.
         */
        public static void handle(GenerateAccessoryPacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null || !canEditAccessories(player)) {
                    return;
                }
                try {
                    Rule rule;
                    // The JSON path saves the rule to disk, so these checks must pass before
                    // RuleFileStore.write.
                    if (!msg.ruleJson.isBlank()) {
                        JsonObject json = JsonParser.parseString(msg.ruleJson).getAsJsonObject();
                        rule = RuleParser.parse(msg.ruleId, json);
                        // Rejects JSON whose parsed id or item differs from the packet's fields,
                        // and Tinkers-matched rules. A packet cannot overwrite another rule id or
                        // swap the item under an existing id.
                        if (!msg.ruleId.equals(rule.id) || !msg.itemId.equals(rule.itemId) || rule.tconstructEnabled) {
                            return;
                        }
                        // Write first, then reload, so the registry and the refreshes below see
                        // the new file. generateCache then runs against the written path.
                        RuleFileStore.write(rule);
                        RuleRegistry.reload();
                        AccessoryChecker.refreshAll(player, RuleRegistry.all());
                        AttributeManager.refresh(player, RuleRegistry.all());
                        ZqDnd.generateCache(RuleFileStore.path(rule.id));
                    } else {
                        // May be null for an unknown id; the shared check below handles both
                        // paths.
                        rule = RuleRegistry.get(msg.ruleId);
                    }
                    if (rule == null) {
                        return;
                    }
                    Item item = getItem(rule.itemId);
                    if (item == null) {
                        return;
                    }
                    // A fresh one-item stack is tagged. If m_36054_ on the inventory returns
                    // false, the same stack goes to m_36176_ instead.
                    ItemStack stack = new ItemStack(item);
                    ZqDnd.tag(stack, rule);
                    if (!player.m_150109_().m_36054_(stack)) {
                        player.m_36176_(stack, false);
                    }
                } catch (Exception e) {
                    LOGGER.warn("生成饰品规则失败：{}", msg.ruleId, e);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Tells the server that a rule key was pressed; the key id is forwarded to
     * RuleEngineAccess.triggerKey without checks.
     */
    public static final class KeyTriggerPacket {
        private final String keyId;

        /**
         * The no-argument form sends key id "O". A null id is stored as "" so encode always has a
         * string.
         */
        public KeyTriggerPacket() {
            this("O");
        }

        public KeyTriggerPacket(String keyId) {
            this.keyId = keyId == null ? "" : keyId;
        }

        public static void encode(KeyTriggerPacket msg, FriendlyByteBuf buf) {
            buf.m_130072_(msg.keyId, 128);
        }

        public static KeyTriggerPacket decode(FriendlyByteBuf buf) {
            return new KeyTriggerPacket(buf.m_130136_(128));
        }

        public static void handle(KeyTriggerPacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player != null) {
                    RuleEngineAccess.triggerKey(player, msg.keyId);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Carries two client click flags. The server only needs to know whether either was set.
     */
    public static final class ScgunClickPacket {
        private final boolean attack;
        private final boolean useItem;

        public ScgunClickPacket() {
            this(false, false);
        }

        public ScgunClickPacket(boolean attack, boolean useItem) {
            this.attack = attack;
            this.useItem = useItem;
        }

        public static void encode(ScgunClickPacket msg, FriendlyByteBuf buf) {
            buf.writeBoolean(msg.attack);
            buf.writeBoolean(msg.useItem);
        }

        public static ScgunClickPacket decode(FriendlyByteBuf buf) {
            return new ScgunClickPacket(buf.readBoolean(), buf.readBoolean());
        }

        public static void handle(ScgunClickPacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                // Packets with both flags false are ignored. Either flag alone produces the same
                // single notifyScgunClick call.
                if (player != null && (msg.attack || msg.useItem)) {
                    RuleEngine.notifyScgunClick(player);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Has no fields, so encode writes nothing and decode returns a new instance. The packet's
     * arrival is the whole message.
     */
    public static final class RuleReloadPacket {
        public static void encode(RuleReloadPacket msg, FriendlyByteBuf buf) {
        }

        public static RuleReloadPacket decode(FriendlyByteBuf buf) {
            return new RuleReloadPacket();
        }

        public static void handle(RuleReloadPacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                // Requires m_20310_(2) or the server's m_129792_, the same two conditions as
                // canEditAccessories. The reload then refreshes only the sending player.
                if (player != null && (player.m_20310_(2) || player.m_20194_().m_129792_())) {
                    RuleRegistry.reload();
                    AccessoryChecker.refreshAll(player, RuleRegistry.all());
                    AttributeManager.refresh(player, RuleRegistry.all());
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client copy of one rule's runtime counters, timers and charge values for one
     * player. The client stores it in ClientRuleState.
     */
    public static final class StateSyncPacket {
        private final String ruleId;
        private final long cooldown;
        private final int counter;
        private final int modifierCount;
        private final boolean modifierOnceTriggered;
        private final int charge;
        private final double chargeMultiplier;
        private final int chargeTagRemaining;
        private final int solidRemaining;
        private final int etherealRemaining;
        private final int reaction;
        private final long reactionRecoverAt;
        private final int kill;
        private final int sacrifice;

        public StateSyncPacket(String ruleId, long cooldown, int counter, int modifierCount,
                               boolean modifierOnceTriggered, int charge, double chargeMultiplier,
                               int chargeTagRemaining,
                               int solidRemaining, int etherealRemaining, int reaction, long reactionRecoverAt,
                               int kill, int sacrifice) {
            this.ruleId = ruleId;
            this.cooldown = cooldown;
            this.counter = counter;
            this.modifierCount = modifierCount;
            this.modifierOnceTriggered = modifierOnceTriggered;
            this.charge = charge;
            this.chargeMultiplier = chargeMultiplier;
            this.chargeTagRemaining = chargeTagRemaining;
            this.solidRemaining = solidRemaining;
            this.etherealRemaining = etherealRemaining;
            this.reaction = reaction;
            this.reactionRecoverAt = reactionRecoverAt;
            this.kill = kill;
            this.sacrifice = sacrifice;
        }

        /**
         * Fourteen fields in a fixed order; decode reads them back in exactly this order and
         * types, so adding a field means editing both and the constructor.
         */
        public static void encode(StateSyncPacket msg, FriendlyByteBuf buf) {
            buf.m_130072_(msg.ruleId, 128);
            buf.writeLong(msg.cooldown);
            buf.writeInt(msg.counter);
            buf.writeInt(msg.modifierCount);
            buf.writeBoolean(msg.modifierOnceTriggered);
            buf.writeInt(msg.charge);
            buf.writeDouble(msg.chargeMultiplier);
            buf.writeInt(msg.chargeTagRemaining);
            buf.writeInt(msg.solidRemaining);
            buf.writeInt(msg.etherealRemaining);
            buf.writeInt(msg.reaction);
            buf.writeLong(msg.reactionRecoverAt);
            buf.writeInt(msg.kill);
            buf.writeInt(msg.sacrifice);
        }

        public static StateSyncPacket decode(FriendlyByteBuf buf) {
            return new StateSyncPacket(buf.m_130136_(128), buf.readLong(), buf.readInt(), buf.readInt(),
                    buf.readBoolean(), buf.readInt(), buf.readDouble(), buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readInt(), buf.readLong(), buf.readInt(), buf.readInt());
        }

        /**
         * DistExecutor runs the body only on the physical client, so server code can load this
         * class without touching ClientRuleState.
         */
        public static void handle(StateSyncPacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientRuleState.put(
                msg.ruleId, msg.cooldown, msg.counter, msg.modifierCount, msg.modifierOnceTriggered,
                msg.charge, msg.chargeMultiplier, msg.chargeTagRemaining,
                msg.solidRemaining, msg.etherealRemaining, msg.reaction, msg.reactionRecoverAt, msg.kill, msg.sacrifice)));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Client upload of an edited rule, optionally bound to an item id. The server parses, saves
     * and returns a fresh snapshot batch.
     */
    public static final class SaveRulePacket {
        private final String ruleId;
        private final String itemId;
        private final String ruleJson;
        private final String langJson;

        public SaveRulePacket(String ruleId, String itemId, String ruleJson, String langJson) {
            this.ruleId = ruleId == null ? "" : ruleId;
            this.itemId = itemId == null ? "" : itemId;
            this.ruleJson = ruleJson == null ? "" : ruleJson;
            this.langJson = langJson == null ? "" : langJson;
        }

        public static void encode(SaveRulePacket msg, FriendlyByteBuf buf) {
            buf.m_130072_(msg.ruleId, 128);
            buf.m_130072_(msg.itemId, 256);
            buf.m_130072_(msg.ruleJson, MAX_JSON_CHARS);
            buf.m_130072_(msg.langJson, MAX_JSON_CHARS);
        }

        public static SaveRulePacket decode(FriendlyByteBuf buf) {
            return new SaveRulePacket(
                buf.m_130136_(128),
                buf.m_130136_(256),
                buf.m_130136_(MAX_JSON_CHARS),
                buf.m_130136_(MAX_JSON_CHARS));
        }

        /**
         * Blank JSON is rejected before parsing. Parse errors and store failures are caught and
         * logged, and no reply is sent.
         */
        public static void handle(SaveRulePacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null || !canEditAccessories(player) || msg.ruleJson.isBlank()) {
                    return;
                }
                try {
                    JsonObject json = JsonParser.parseString(msg.ruleJson).getAsJsonObject();
                    Rule rule = RuleParser.parse(msg.ruleId, json);
                    // The parsed id must equal the packet id. A blank itemId skips the item check,
                    // so any item is accepted; a non-blank one must match the rule's item.
                    if (!msg.ruleId.equals(rule.id) || !msg.itemId.isBlank() && !msg.itemId.equals(rule.itemId)) {
                        return;
                    }
                    RuleFileStore.write(rule);
                    RuleRegistry.reload();
                    AccessoryChecker.refreshAll(player, RuleRegistry.all());
                    AttributeManager.refresh(player, RuleRegistry.all());
                    // Resends the whole rule set to the editor so the client cache matches what
                    // was written.
                    sendRuleSnapshots(player);
                } catch (Exception e) {
                    LOGGER.warn("保存规则失败：{}", msg.ruleId, e);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Client request to delete a rule by id. The server removes its file and generated artifacts,
     * then resyncs the sender.
     */
    public static final class DeleteRulePacket {
        private final String ruleId;

        public DeleteRulePacket(String ruleId) {
            this.ruleId = ruleId == null ? "" : ruleId;
        }

        public static void encode(DeleteRulePacket msg, FriendlyByteBuf buf) {
            buf.m_130072_(msg.ruleId, 128);
        }

        public static DeleteRulePacket decode(FriendlyByteBuf buf) {
            return new DeleteRulePacket(buf.m_130136_(128));
        }

        public static void handle(DeleteRulePacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null || !canEditAccessories(player) || msg.ruleId.isBlank()) {
                    return;
                }
                // validateRuleId returns "" for a valid id and an error message otherwise, so any
                // non-blank result stops the delete before any file is touched.
                if (!RuleValidator.validateRuleId(msg.ruleId).isBlank()) {
                    return;
                }
                try {
                    // The rule file is deleted before its generated artifacts, and the reload
                    // comes after both, so the registry no longer lists the rule.
                    RuleFileStore.delete(msg.ruleId);
                    ZqDnd.deleteGeneratedArtifacts(msg.ruleId);
                    RuleRegistry.reload();
                    AccessoryChecker.refreshAll(player, RuleRegistry.all());
                    AttributeManager.refresh(player, RuleRegistry.all());
                    sendRuleSnapshots(player);
                } catch (Exception e) {
                    LOGGER.warn("删除规则失败：{}", msg.ruleId, e);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Client request to create an empty rule. Unlike the other editors it always answers with a
     * CreateRuleResultPacket, except when the sender is null.
     */
    public static final class CreateRulePacket {
        private final String ruleId;
        private final String name;

        public CreateRulePacket(String ruleId, String name) {
            this.ruleId = ruleId == null ? "" : ruleId;
            this.name = name == null ? "" : name;
        }

        public static void encode(CreateRulePacket msg, FriendlyByteBuf buf) {
            buf.m_130072_(msg.ruleId, 128);
            buf.m_130072_(msg.name, 256);
        }

        public static CreateRulePacket decode(FriendlyByteBuf buf) {
            return new CreateRulePacket(buf.m_130136_(128), buf.m_130136_(256));
        }

        /**
         * Each failure (permission, bad id, bad name, existing file, exception) sends a result
         * with success=false and a message. Only a full success includes the rule JSON.
         */
        public static void handle(CreateRulePacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                // Ids and names are trimmed before validation and use, so "  ring " is checked and
                // stored as "ring".
                String cleanId = msg.ruleId == null ? "" : msg.ruleId.trim();
                String cleanName = msg.name == null ? "" : msg.name.trim();
                // A null sender gets no reply because there is no player to send it to.
                if (player == null) {
                    return;
                }
                if (!canEditAccessories(player)) {
                    sendCreateRuleResult(player, cleanId, false, "没有规则编辑权限。", "");
                    return;
                }
                String idError = RuleValidator.validateRuleId(cleanId);
                if (!idError.isBlank()) {
                    sendCreateRuleResult(player, cleanId, false, idError, "");
                    return;
                }
                String nameError = RuleValidator.validateRuleName(cleanName);
                if (!nameError.isBlank()) {
                    sendCreateRuleResult(player, cleanId, false, nameError, "");
                    return;
                }
                try {
                    // Refuses to overwrite: an existing file for the id gives an error result, and
                    // the stored rule stays as it is.
                    if (Files.exists(RuleFileStore.path(cleanId))) {
                        sendCreateRuleResult(player, cleanId, false, "规则 ID 已存在：" + cleanId, "");
                        return;
                    }
                    // New rules default to minecraft:paper with acquisition mode "special". A
                    // blank name falls back to the id, so id "ring" with an empty name gets name
                    // "ring".
                    Rule created = new Rule();
                    created.id = cleanId;
                    created.name = cleanName.isBlank() ? cleanId : cleanName;
                    created.itemId = "minecraft:paper";
                    created.acquisitionMode = "special";
                    // For id "ring" this gives name key "item.zq_dnd.ring" and one lore key
                    // "item.zq_dnd.ring.desc.1".
                    created.langNameKey = "item.zq_dnd." + created.id;
                    created.langLoreKeys.add(created.langNameKey + ".desc.1");
                    RuleFileStore.write(created);
                    RuleRegistry.reload();
                    AccessoryChecker.refreshAll(player, RuleRegistry.all());
                    AttributeManager.refresh(player, RuleRegistry.all());
                    // The result carries the serialized new rule, and the client screen uses it
                    // directly.
                    sendCreateRuleResult(player, cleanId, true, "", RuleFileStore.toJson(created).toString());
                } catch (Exception e) {
                    LOGGER.warn("新建规则失败：{}", cleanId, e);
                    // The exception message is passed to the client, falling back to a fixed text
                    // when getMessage() is null.
                    sendCreateRuleResult(player, cleanId, false, e.getMessage() == null ? "服务器创建规则失败。" : e.getMessage(), "");
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Server reply to CreateRulePacket. The message is capped at 512 and ruleJson at
     * MAX_JSON_CHARS.
     */
    public static final class CreateRuleResultPacket {
        private final String ruleId;
        private final boolean success;
        private final String message;
        private final String ruleJson;

        public CreateRuleResultPacket(String ruleId, boolean success, String message, String ruleJson) {
            this.ruleId = ruleId == null ? "" : ruleId;
            this.success = success;
            this.message = message == null ? "" : message;
            this.ruleJson = ruleJson == null ? "" : ruleJson;
        }

        public static void encode(CreateRuleResultPacket msg, FriendlyByteBuf buf) {
            buf.m_130072_(msg.ruleId, 128);
            buf.writeBoolean(msg.success);
            buf.m_130072_(msg.message, 512);
            buf.m_130072_(msg.ruleJson, MAX_JSON_CHARS);
        }

        public static CreateRuleResultPacket decode(FriendlyByteBuf buf) {
            return new CreateRuleResultPacket(
                buf.m_130136_(128),
                buf.readBoolean(),
                buf.m_130136_(512),
                buf.m_130136_(MAX_JSON_CHARS));
        }

        /**
         * Delivered to whichever of RuleManagerScreen or RuleEditorScreen is open. With any other
         * screen, or none, the result is dropped.
         */
        public static void handle(CreateRuleResultPacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                Minecraft minecraft = Minecraft.m_91087_();
                Screen screen = minecraft.f_91080_;
                if (screen instanceof RuleManagerScreen manager) {
                    manager.acceptCreatedRule(msg.ruleId, msg.success, msg.message, msg.ruleJson);
                } else if (screen instanceof RuleEditorScreen editor) {
                    editor.acceptCreatedRule(msg.ruleId, msg.success, msg.message, msg.ruleJson);
                }
            }));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Empty request; any connected player that sends it receives a full snapshot batch, with no
     * permission check.
     */
    public static final class RequestRulesPacket {
        public static void encode(RequestRulesPacket msg, FriendlyByteBuf buf) {
        }

        public static RequestRulesPacket decode(FriendlyByteBuf buf) {
            return new RequestRulesPacket();
        }

        public static void handle(RequestRulesPacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player != null) {
                    sendRuleSnapshots(player);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * One rule in a snapshot batch. replaceCache marks the first packet and complete marks the
     * last, as set by sendRuleSnapshots.
     */
    public static final class RuleSnapshotPacket {
        private final boolean replaceCache;
        private final boolean complete;
        private final String ruleId;
        private final String ruleJson;
        private final String langJson;

        /**
         * Null strings become "" so encode never writes null. An empty ruleId with complete=true
         * is what an empty rule set sends.
         */
        public RuleSnapshotPacket(boolean replaceCache, boolean complete, String ruleId, String ruleJson, String langJson) {
            this.replaceCache = replaceCache;
            this.complete = complete;
            this.ruleId = ruleId == null ? "" : ruleId;
            this.ruleJson = ruleJson == null ? "" : ruleJson;
            this.langJson = langJson == null ? "" : langJson;
        }

        public static void encode(RuleSnapshotPacket msg, FriendlyByteBuf buf) {
            buf.writeBoolean(msg.replaceCache);
            buf.writeBoolean(msg.complete);
            buf.m_130072_(msg.ruleId, 128);
            buf.m_130072_(msg.ruleJson, MAX_JSON_CHARS);
            buf.m_130072_(msg.langJson, MAX_JSON_CHARS);
        }

        public static RuleSnapshotPacket decode(FriendlyByteBuf buf) {
            return new RuleSnapshotPacket(
                buf.readBoolean(),
                buf.readBoolean(),
                buf.m_130136_(128),
                buf.m_130136_(MAX_JSON_CHARS),
                buf.m_130136_(MAX_JSON_CHARS));
        }

        public static void handle(RuleSnapshotPacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ZqDndClient.acceptRuleSnapshot(
                msg.replaceCache, msg.complete, msg.ruleId, msg.ruleJson, msg.langJson)));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Client request to generate a Tinkers material from a draft JSON and optionally link it to a
     * rule's material list. matchMode selects ANY or ALL matching.
     */
    public static final class GenerateTConstructPacket {
        private final String draftJson;
        private final String linkedRuleId;
        private final String linkedTag;
        private final String matchMode;

        public GenerateTConstructPacket(String draftJson, String linkedRuleId, String linkedTag, String matchMode) {
            this.draftJson = draftJson == null ? "" : draftJson;
            this.linkedRuleId = linkedRuleId == null ? "" : linkedRuleId;
            this.linkedTag = linkedTag == null ? "" : linkedTag;
            // Null matchMode defaults to "ANY". The field is sent with a cap of 16, which covers
            // both accepted values.
            this.matchMode = matchMode == null ? "ANY" : matchMode;
        }

        public static void encode(GenerateTConstructPacket msg, FriendlyByteBuf buf) {
            buf.m_130072_(msg.draftJson, MAX_JSON_CHARS);
            buf.m_130072_(msg.linkedRuleId, 128);
            buf.m_130072_(msg.linkedTag, 256);
            buf.m_130072_(msg.matchMode, 16);
        }

        public static GenerateTConstructPacket decode(FriendlyByteBuf buf) {
            return new GenerateTConstructPacket(
                buf.m_130136_(MAX_JSON_CHARS),
                buf.m_130136_(128),
                buf.m_130136_(256),
                buf.m_130136_(16));
        }

        /**
         * The material is always generated first. Linking happens only when a rule id or tag was
         * given, and exceptions thrown while linking are only logged, so a generated material can
         * remain unlinked.
         */
        public static void handle(GenerateTConstructPacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player != null && canEditAccessories(player) && !msg.draftJson.isBlank()) {
                    try {
                        TConstructKubeJsGenerator.MaterialDraft draft = TConstructKubeJsGenerator.fromJson(
                            JsonParser.parseString(msg.draftJson).getAsJsonObject());
                        TConstructKubeJsGenerator.generate(draft);
                        // With neither a linked id nor a linked tag, only the generation step runs
                        // and no rule or snapshot changes.
                        if (!msg.linkedRuleId.isBlank() || !msg.linkedTag.isBlank()) {
                            String id = msg.linkedRuleId.trim();
                            String tag = msg.linkedTag.trim();
                            // An explicit rule id wins. Otherwise a tag such as
                            // "zq_dnd_accessories.fire_ring" gives id "fire_ring"; any other tag
                            // prefix leaves the id blank.
                            if (id.isBlank() && tag.startsWith("zq_dnd_accessories.")) {
                                id = tag.substring("zq_dnd_accessories.".length());
                            }
                            // These IllegalArgumentExceptions reach the catch below and are
                            // logged, and no reply goes to the client.
                            if (id.isBlank()) {
                                throw new IllegalArgumentException("没有选择已有 ZqDE 饰品 Tag");
                            }
                            Rule rule = RuleRegistry.get(id);
                            if (rule == null) {
                                throw new IllegalArgumentException("规则不存在：" + id);
                            }
                            List<String> materials = new ArrayList<>(rule.tconstructMaterials);
                            String material = draft.materialId().trim();
                            String partId = draft.customPartId() == null ? "" : draft.customPartId().trim();
                            // The entry is "material" or "material#part". For example materialId
                            // "mod:iron" with custom part "blade" gives "mod:iron#blade".
                            String matchMaterial = partId.isBlank() ? material : material + "#" + partId;
                            // Skips duplicates, so repeating the same generation does not grow the
                            // list.
                            if (!materials.contains(matchMaterial)) {
                                materials.add(matchMaterial);
                            }
                            rule.tconstructEnabled = true;
                            rule.tconstructMaterials.clear();
                            rule.tconstructMaterials.addAll(materials);
                            // Normalizes case, so "all" becomes "ALL". Any value other than ANY or
                            // ALL falls back to "ANY".
                            String mode = msg.matchMode.trim().toUpperCase();
                            rule.tconstructMatchMode = "ANY".equals(mode) || "ALL".equals(mode) ? mode : "ANY";
                            // Reuses the first "special.tconstruct_material" module if present.
                            // Otherwise one is appended and its index is the last position.
                            int moduleIndex = rule.firstModuleIndex("special.tconstruct_material");
                            if (moduleIndex < 0) {
                                rule.moduleOrder.add("special.tconstruct_material");
                                moduleIndex = rule.moduleOrder.size() - 1;
                            }
                            // The module's params become the comma-joined materials and the mode,
                            // for example "mod:iron,mod:gold#blade" and "ANY". syncFromModules
                            // then derives the rule's fields from its modules before the write.
                            rule.setParamsAt(moduleIndex, List.of(String.join(",", rule.tconstructMaterials), rule.tconstructMatchMode));
                            RuleModuleSync.syncFromModules(rule);
                            RuleFileStore.write(rule);
                            RuleRegistry.reload();
                            AccessoryChecker.refreshAll(player, RuleRegistry.all());
                            AttributeManager.refresh(player, RuleRegistry.all());
                            sendRuleSnapshots(player);
                        }
                    } catch (Exception e) {
                        LOGGER.warn("生成匠魂材料失败", e);
                    }
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Empty client request to open the ability allocation screen. The server handles it by running
     * its own command.
     */
    public static final class DndAbilityOpenRequestPacket {
        public static void encode(DndAbilityOpenRequestPacket msg, FriendlyByteBuf buf) {
        }

        public static DndAbilityOpenRequestPacket decode(FriendlyByteBuf buf) {
            return new DndAbilityOpenRequestPacket();
        }

        public static void handle(DndAbilityOpenRequestPacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null || !DndAbilityConfig.enabled()) {
                    return;
                }
                // The player's source from m_20203_ is adjusted by m_81325_(4) and m_81324_, then
                // "zq_dnd ability" is dispatched through the server's m_129892_. The command's
                // handler does the actual opening.
                CommandSourceStack source = player.m_20203_().m_81325_(4).m_81324_();
                player.m_20194_().m_129892_().m_230957_(source, "zq_dnd ability");
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client data for opening the ability screen: current values, total points and the
     * race bonus.
     */
    public static final class DndAbilityOpenPacket {
        private final int[] values;
        private final int totalPoints;
        private final int raceExtraPoints;

        public DndAbilityOpenPacket(int[] values, int totalPoints, int raceExtraPoints) {
            // The array is cloned so later changes to the caller's array cannot change what gets
            // encoded.
            this.values = values == null ? new int[0] : values.clone();
            this.totalPoints = totalPoints;
            this.raceExtraPoints = raceExtraPoints;
        }

        public static void encode(DndAbilityOpenPacket msg, FriendlyByteBuf buf) {
            buf.writeInt(msg.values.length);
            for (int value : msg.values) {
                buf.writeInt(value);
            }
            buf.writeInt(msg.totalPoints);
            buf.writeInt(msg.raceExtraPoints);
        }

        public static DndAbilityOpenPacket decode(FriendlyByteBuf buf) {
            // The length read from the buffer is clamped to 0..16 before allocating, so a negative
            // or huge count cannot size the array. For example -3 gives an empty array.
            int length = Math.max(0, Math.min(buf.readInt(), 16));
            int[] values = new int[length];
            for (int i = 0; i < length; i++) {
                values[i] = buf.readInt();
            }
            return new DndAbilityOpenPacket(values, buf.readInt(), buf.readInt());
        }

        public static void handle(DndAbilityOpenPacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                DndAbilityScreen.open(msg.values, msg.totalPoints, msg.raceExtraPoints)));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Client submission of a final ability allocation. The server validates it and always replies
     * with a closing result.
     */
    public static final class DndAbilityConfirmPacket {
        private final int[] values;

        public DndAbilityConfirmPacket(int[] values) {
            this.values = values == null ? new int[0] : values.clone();
        }

        public static void encode(DndAbilityConfirmPacket msg, FriendlyByteBuf buf) {
            buf.writeInt(msg.values.length);
            for (int value : msg.values) {
                buf.writeInt(value);
            }
        }

        public static DndAbilityConfirmPacket decode(FriendlyByteBuf buf) {
            int length = Math.max(0, Math.min(buf.readInt(), 16));
            int[] values = new int[length];
            for (int i = 0; i < length; i++) {
                values[i] = buf.readInt();
            }
            return new DndAbilityConfirmPacket(values);
        }

        /**
         * The reply always carries the server's current base values. When the change is refused,
         * the client gets the unchanged values back.
         */
        public static void handle(DndAbilityConfirmPacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null) {
                    return;
                }
                boolean success = false;
                // Read before any checks so a reply can be built even when allocation is disabled
                // or fails.
                int[] authoritative = DndAbilityAllocation.readBaseValues(player);
                if (DndAbilityConfig.enabled()) {
                    boolean alreadyAllocated = DndAbilityAllocation.isAllocated(player);
                    OriginsBridge.Snapshot snapshot = OriginsBridge.inspectWithFallback(player);
                    // Proceeds when the player was already allocated or the origins snapshot
                    // reports complete. Otherwise success stays false.
                    if (alreadyAllocated || snapshot.complete()) {
                        int totalPoints = DndAbilityAllocation.totalPointsForPlayer(player, snapshot);
                        if (DndAbilityAllocation.validate(totalPoints, msg.values)) {
                            success = DndAbilityAllocation.applyBaseValues(player, msg.values);
                            if (success) {
                                DndAbilityAllocation.markAllocated(player, totalPoints);
                                authoritative = DndAbilityAllocation.readBaseValues(player);
                            }
                        }
                    }
                }
                // closeScreen is true and revision is -1 on both success and failure. The result
                // handler closes the screen when it receives six values.
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new DndAbilityResultPacket(success, true, -1, authoritative));
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Client live edit of ability values while the screen is open. revision lets the client tell
     * which edit a reply answers.
     */
    public static final class DndAbilityChangePacket {
        private final int[] values;
        private final int revision;

        public DndAbilityChangePacket(int[] values, int revision) {
            this.values = values == null ? new int[0] : values.clone();
            this.revision = revision;
        }

        public static void encode(DndAbilityChangePacket msg, FriendlyByteBuf buf) {
            // Revision comes before the length here, unlike the other array packets, and decode
            // reads them in that same order.
            buf.writeInt(msg.revision);
            buf.writeInt(msg.values.length);
            for (int value : msg.values) {
                buf.writeInt(value);
            }
        }

        public static DndAbilityChangePacket decode(FriendlyByteBuf buf) {
            int revision = buf.readInt();
            int length = Math.max(0, Math.min(buf.readInt(), 16));
            int[] values = new int[length];
            for (int i = 0; i < length; i++) {
                values[i] = buf.readInt();
            }
            return new DndAbilityChangePacket(values, revision);
        }

        /**
         * Applies the edit when accepted and always replies to a non-null sender with
         * closeScreen=false, the echoed revision and the server's values.
         */
        public static void handle(DndAbilityChangePacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                boolean success = false;
                // With a null sender this is an empty array; the reply below is then skipped
                // anyway.
                int[] authoritative = player == null ? new int[0] : DndAbilityAllocation.readBaseValues(player);
                if (player != null && DndAbilityConfig.enabled()) {
                    boolean alreadyAllocated = DndAbilityAllocation.isAllocated(player);
                    OriginsBridge.Snapshot snapshot = OriginsBridge.inspectWithFallback(player);
                    int totalPoints = DndAbilityAllocation.totalPointsForPlayer(player, snapshot);
                    boolean currentAllocationValid = DndAbilityAllocation.validate(totalPoints, authoritative);
                    // A player not yet allocated, whose stored values are valid for the total,
                    // must submit a fully valid allocation. Otherwise canAcceptLiveEdit decides,
                    // given the current values.
                    boolean accepted = !alreadyAllocated && currentAllocationValid
                        ? DndAbilityAllocation.validate(totalPoints, msg.values)
                        : DndAbilityAllocation.canAcceptLiveEdit(totalPoints, authoritative, msg.values);
                    if (accepted) {
                        success = DndAbilityAllocation.applyBaseValues(player, msg.values);
                        if (success) {
                            authoritative = DndAbilityAllocation.readBaseValues(player);
                        }
                    }
                }
                // No reply for a null sender, because PacketDistributor needs a target player.
                if (player != null) {
                    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new DndAbilityResultPacket(success, false, msg.revision, authoritative));
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Server reply to a confirm or a live edit, carrying success, whether to close the screen, the
     * echoed revision and the server's values.
     */
    public static final class DndAbilityResultPacket {
        private final boolean success;
        private final boolean closeScreen;
        private final int revision;
        private final int[] values;

        public DndAbilityResultPacket(boolean success, boolean closeScreen, int revision, int[] values) {
            this.success = success;
            this.closeScreen = closeScreen;
            this.revision = revision;
            this.values = values == null ? new int[0] : values.clone();
        }

        public static void encode(DndAbilityResultPacket msg, FriendlyByteBuf buf) {
            buf.writeBoolean(msg.success);
            buf.writeBoolean(msg.closeScreen);
            buf.writeInt(msg.revision);
            buf.writeInt(msg.values.length);
            for (int value : msg.values) {
                buf.writeInt(value);
            }
        }

        public static DndAbilityResultPacket decode(FriendlyByteBuf buf) {
            boolean success = buf.readBoolean();
            boolean closeScreen = buf.readBoolean();
            int revision = buf.readInt();
            int length = Math.max(0, Math.min(buf.readInt(), 16));
            int[] values = new int[length];
            for (int i = 0; i < length; i++) {
                values[i] = buf.readInt();
            }
            return new DndAbilityResultPacket(success, closeScreen, revision, values);
        }

        public static void handle(DndAbilityResultPacket msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                Minecraft minecraft = Minecraft.m_91087_();
                // The client closes only an open DndAbilityScreen, and only when closeScreen is
                // set and exactly six values arrived. Live-edit replies carry closeScreen=false
                // and leave the screen open.
                if (minecraft.f_91080_ instanceof DndAbilityScreen screen && msg.values.length == 6 && msg.closeScreen) {
                    minecraft.m_91152_(null);
                }
            }));
            ctx.setPacketHandled(true);
        }
    }
}
