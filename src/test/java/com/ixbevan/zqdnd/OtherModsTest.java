/*
 * Checks the bridges through which other mods' events and mixins reach the rule engine. It covers
 * spell cast events from several spell mods, a hurt mixin for sure-shot bullets and melee rebound,
 * a Curios slot-validity hook and equip refresh, BattleCorrection critical hits, Tinkers material
 * matching and catalogs, and the mixin plugin's mod gating. Most tests write rule files into
 * kubejs/zqd, tag a carried diamond with their ids, and reload the rules. cleanUp deletes those
 * files, reloads again, and empties slot 0 and the main hand. It also restores health, fire, the
 * critical flag and the loaded flags saved by rememberMods, so a test can switch a mod on without
 * affecting the others.
 */
package com.ixbevan.zqdnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.binaris.wizardry.core.event.WizardryEventBus;
import com.ixbevan.zqdnd.client.PickerScreen;
import com.ixbevan.zqdnd.client.TConstructPartCatalog;
import com.ixbevan.zqdnd.client.TConstructTraitCatalog;
import com.ixbevan.zqdnd.engine.AccessoryChecker;
import com.ixbevan.zqdnd.engine.PlayerRuleState;
import com.ixbevan.zqdnd.engine.RuleRegistry;
import com.ixbevan.zqdnd.mixin.BattleCorrectionCriticalHitMixin;
import com.ixbevan.zqdnd.mixin.CuriosImplMixinHooksMixin;
import com.ixbevan.zqdnd.mixin.LivingEntityHurtMixin;
import com.ixbevan.zqdnd.mixin.ZqDndMixinConfigPlugin;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import slimeknights.tconstruct.library.materials.MaterialRegistry;
import slimeknights.tconstruct.library.modifiers.Modifier;
import slimeknights.tconstruct.library.modifiers.ModifierId;
import slimeknights.tconstruct.library.modifiers.ModifierManager;
import slimeknights.tconstruct.library.tools.definition.ToolDefinition;
import slimeknights.tconstruct.library.tools.item.ModifiableItem;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.mixin.CuriosImplMixinHooks;

/** J10 (Tinkers), J17, J19, J25, J26 and the mixin plugin: the hooks other mods reach the rules through. */
class OtherModsTest {
    /**
     * Mods whose loaded flag a test may change with ModList.setLoaded. rememberMods saves each
     * flag at the same index in modsLoaded, and cleanUp writes it back.
     */
    private static final String[] MODS = {"curios", "origins", "battlecorrection", "tconstruct"};
    /**
     * Rule file ids written during the current test, deleted in cleanUp. Its size also numbers
     * each rule's name, so every file gets a distinct one.
     */
    private final List<String> rules = new ArrayList<>();
    private final boolean[] modsLoaded = new boolean[MODS.length];

    @BeforeEach
    void rememberMods() {
        for (int i = 0; i < MODS.length; i++) modsLoaded[i] = ModList.get().isLoaded(MODS[i]);
    }

    /**
     * Writes id.zqd with minecraft:diamond as its item. modules is a raw JSON member, the module
     * order, inserted as is. params is the body of the parameter object, keyed by module index:
     * "0" holds the first module's parameters, "1" the second's.
     */
    private void rule(String id, String modules, String params) throws Exception {
        Path dir = TestGame.gameDir().resolve("kubejs/zqd");
        Files.createDirectories(dir);
        // The name embeds the number of rules written so far, so the second rule of a test gets
        // suffix 1.
        Files.writeString(dir.resolve(id + ".zqd"), "{\"名字\":\"测试" + rules.size() + "\",\"物品\":\"minecraft:diamond\","
                + modules + ",\"模块参数索引\":{" + params + "}}", StandardCharsets.UTF_8);
        rules.add(id);
    }

    /** A diamond carrying the explicit accessory tag of every given rule, in inventory slot 0. */
    private static void carry(ServerPlayer player, String... ruleIds) {
        ItemStack stack = new ItemStack(Items.f_42415_); // DIAMOND
        // Every id is added to the same stack, so one diamond activates all the given rules at
        // once.
        for (String id : ruleIds) ZqDnd.tag(stack, id);
        player.m_150109_().f_35974_.set(0, stack); // getInventory, items
    }

    @AfterEach
    void cleanUp() throws Exception {
        ServerPlayer player = TestGame.player();
        // The files are deleted before reloadRules, so the reload drops these rules from the
        // engine.
        for (String id : rules) Files.deleteIfExists(TestGame.gameDir().resolve("kubejs/zqd/" + id + ".zqd"));
        ZqDnd.reloadRules();
        player.m_150109_().f_35974_.set(0, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_); // setItemSlot
        player.m_21153_(player.m_21233_()); // setHealth(getMaxHealth)
        player.m_20095_(); // clearFire
        // Removes the critical flag set in the BattleCorrection test, so later hurt events are not
        // read as critical.
        player.getPersistentData().m_128473_("BattleCorrection_IsCritical");
        // Puts back each mod's loaded flag as rememberMods found it, undoing any setLoaded call
        // made by the test.
        for (int i = 0; i < MODS.length; i++) ModList.setLoaded(MODS[i], modsLoaded[i]);
    }

    /** Ticks once (a rule fires once per trigger and tick), runs the action and returns the health it gained from 10. */
    private static int healed(LivingEntity entity, ThrowingRunnable action) throws Exception {
        // The tick comes first, so a rule that fired during the previous call can fire again for
        // this action.
        TestGame.start().tick();
        // Health is fixed at 10, below the usual maximum of 20, so any heal shows up in full.
        entity.m_21153_(10.0F);
        action.run();
        // Rounds to whole points: health 13.0 after the action gives 3.
        return Math.round(entity.m_21223_() - 10.0F);
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    void i7_spellCastEventsFireSpellRulesFilteredByProviderSpellAndSchool() throws Exception {
        ServerPlayer player = TestGame.player();
        carry(player, "i7_spell_any", "i7_spell_fire");
        String order = "\"模块顺序\":[\"trigger.spell\",\"effect.heal\"]";
        // Any provider, empty spell, all schools, heal 1. This rule matches every cast below.
        rule("i7_spell_any", order, "\"0\":[\"any\",\"\",\"all\"],\"1\":[\"1\"]");
        // The irons provider only, with the fireball spell and the fire school, heal 2.
        rule("i7_spell_fire", order, "\"0\":[\"irons\",\"irons_spellbooks:fireball\",\"fire\"],\"1\":[\"2\"]");
        ZqDnd.reloadRules();
        ResourceLocation fireball = new ResourceLocation("irons_spellbooks", "fireball");

        // A fireball in the FIRE school matches both rules: 1 + 2 = 3.
        assertEquals(3, healed(player, () -> MinecraftForge.EVENT_BUS.post(
                new io.redspace.ironsspellbooks.api.events.SpellOnCastEvent(player, fireball.toString(), "FIRE"))));
        // The ICE school fails the fire rule, leaving only the any rule's 1.
        assertEquals(1, healed(player, () -> MinecraftForge.EVENT_BUS.post(
                new io.redspace.ironsspellbooks.api.events.SpellOnCastEvent(player, fireball.toString(), "ICE"))));
        // A different spell fails the fire rule even in the FIRE school.
        assertEquals(1, healed(player, () -> MinecraftForge.EVENT_BUS.post(
                new io.redspace.ironsspellbooks.api.events.SpellOnCastEvent(player, "irons_spellbooks:ice_spike", "FIRE"))));
        // The same spell and school reported by other mods' events heal only 1, because the fire
        // rule is tied to the irons provider.
        assertEquals(1, healed(player, () -> MinecraftForge.EVENT_BUS.post(new com.Polarice3.Goety.common.events.spell.CastMagicEvent(
                player, new com.Polarice3.Goety.common.events.spell.CastMagicEvent.Spell(fireball, "FIRE")))));
        assertEquals(1, healed(player, () -> MinecraftForge.EVENT_BUS.post(new elucent.eidolon.api.spells.SpellCastEvent.Post(
                player, new elucent.eidolon.api.spells.SpellCastEvent.Spell(fireball, "FIRE")))));
        // An event carrying no spell or school still fires the any rule.
        assertEquals(1, healed(player, () -> MinecraftForge.EVENT_BUS.post(new com.jerotes.jerotes.forge.JerotesUseSpellEvent(player))));
        // Wizardry posts on its own event bus rather than Forge's, and that bus is bridged as
        // well.
        assertEquals(1, healed(player, () -> WizardryEventBus.getInstance().post(new com.binaris.wizardry.api.content.event.SpellCastEvent.Post(
                player, new com.binaris.wizardry.api.content.event.SpellCastEvent.Spell(fireball, "FIRE")))));
    }

    /** The hurt mixin's handlers merged into a zombie subclass, as Mixin merges them into LivingEntity. */
    private static Class<?> zombieWithHurtMixin() throws Exception {
        // Reads the mixin's class bytes from the classpath, so its handler methods can be copied.
        ClassNode mixin = new ClassNode();
        try (InputStream in = LivingEntityHurtMixin.class.getResourceAsStream("LivingEntityHurtMixin.class")) {
            new ClassReader(in).accept(mixin, 0);
        }
        String zombie = "net/minecraft/world/entity/monster/Zombie";
        String ctor = "(Lnet/minecraft/world/entity/EntityType;Lnet/minecraft/world/level/Level;)V";
        ClassNode merged = new ClassNode();
        // A public Zombie subclass in this test's package. Lookup.defineClass below only defines
        // classes in the package of the lookup class, so the package must match.
        merged.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "com/ixbevan/zqdnd/I7HurtMixinZombie", null, zombie, null);
        // A constructor that passes (EntityType, Level) to Zombie's own, matching the
        // getConstructor call in the test.
        MethodVisitor init = merged.visitMethod(Opcodes.ACC_PUBLIC, "<init>", ctor, null, null);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitVarInsn(Opcodes.ALOAD, 1);
        init.visitVarInsn(Opcodes.ALOAD, 2);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, zombie, "<init>", ctor, false);
        init.visitInsn(Opcodes.RETURN);
        // Stack depth 3 for the three loads, and 3 locals: this plus the two arguments.
        init.visitMaxs(3, 3);
        for (MethodNode method : mixin.methods) {
            // Only the zqDnd$ handler methods are copied. Every other member of the mixin class is
            // left out.
            if (!method.name.startsWith("zqDnd$")) continue;
            // The access flags are set to exactly public, dropping any static or private flag. The
            // handlers become public instance methods of the zombie, which getMethod can find and
            // invoke with the target as receiver.
            method.access = Opcodes.ACC_PUBLIC;
            // The local variable table is dropped, because its entry for this names the mixin
            // class rather than the merged one.
            method.localVariables = null;
            merged.methods.add(method);
        }
        // COMPUTE_MAXS recomputes max stack and locals for the copied methods. Stack map frames
        // are kept as they were read.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        merged.accept(writer);
        return MethodHandles.lookup().defineClass(writer.toByteArray());
    }

    @Test
    void i7_sureShotHurtMixinForcesWindowHitsCountsBulletsAndReboundsMelee() throws Exception {
        // Confirms the mixin config lists LivingEntityHurtMixin, because this test applies its
        // handlers by hand rather than through Mixin.
        try (InputStream in = ZqDnd.class.getResourceAsStream("/zq_dnd.mixins.json")) {
            assertTrue(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("mixins").toString().contains("\"LivingEntityHurtMixin\""));
        }
        ServerPlayer player = TestGame.player();
        carry(player, "bizhong_de_zidan", "bizhong_de_zidan_bullet", "bizhong_de_zidan_melee_rebound");
        rule("bizhong_de_zidan", "\"模块顺序\":[\"effect.sure_hit\"]", "\"0\":[\"13t\",\"100t\"]");
        // The checks below show how bullets of type scgun:bullet are counted. The first leaves the
        // counter at 1. The second resets it to 0 and costs the shooter 3 health, from 20 down to
        // 17.
        rule("bizhong_de_zidan_bullet", "\"模块顺序\":[\"effect.deadeye_bullet\"]", "\"0\":[\"2\",\"3\",\"scgun:bullet\",\"300%\"]");
        // A landed melee attack sets the attacker on fire and costs 10% of max health. With a 20
        // point maximum that is 2, taking 17 down to 15.
        rule("bizhong_de_zidan_melee_rebound", "\"模块顺序\":[\"trigger.attack\",\"effect.melee_rebound\"]",
                "\"0\":[\"melee\",\"\"],\"1\":[\"10%\",\"2s\",\"30s\"]");
        ZqDnd.reloadRules();
        TestGame.start().tick(21); // the player tick re-reads the sure-shot accessory every 20 ticks

        Class<?> type = zombieWithHurtMixin();
        LivingEntity target = (LivingEntity) type.getConstructor(EntityType.class, Level.class)
                .newInstance(EntityType.f_20501_, player.m_9236_()); // ZOMBIE, level
        Method before = type.getMethod("zqDnd$beforeHurt", DamageSource.class, float.class, CallbackInfoReturnable.class);
        Method after = type.getMethod("zqDnd$afterHurt", DamageSource.class, float.class, CallbackInfoReturnable.class);
        // A damage source whose type key is scgun:bullet, built directly and credited to the
        // player, so the bullet rule's type filter matches it.
        DamageSource bullet = new DamageSource(new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_268580_, // create, DAMAGE_TYPE
                new ResourceLocation("scgun", "bullet")), new DamageType("bullet", 0.1F)), player);
        DamageSource melee = player.m_269291_().m_269075_(player); // damageSources, playerAttack
        // Wraps the real hurt call between the two copied handlers. before gets a fresh
        // cancellable callback; after gets the hurt result as its return value, as the mixin's
        // injections would receive around hurt.
        ThrowingHurt hurt = (source, amount) -> {
            before.invoke(target, source, amount, new CallbackInfoReturnable<Boolean>("m_6469_", true));
            boolean accepted = target.m_6469_(source, amount); // hurt
            after.invoke(target, source, amount, new CallbackInfoReturnable<>("m_6469_", true, accepted));
            return accepted;
        };

        target.m_6469_(player.m_269291_().m_269425_(), 4.0F); // magic: the target is now invulnerable to hits up to 4
        float health = target.m_21223_();
        assertTrue(hurt.hurt(bullet, 4.0F), "the sure-hit window lets the bullet through");
        assertTrue(target.m_21223_() < health);
        // After the first bullet, one has been counted.
        assertEquals(1, PlayerRuleState.get(player).get("bizhong_de_zidan_bullet").getResourceCounter());
        assertTrue(hurt.hurt(bullet, 4.0F));
        assertEquals(0, PlayerRuleState.get(player).get("bizhong_de_zidan_bullet").getResourceCounter());
        // Full health 20 minus the 3 charged for the second counted bullet gives 17.
        assertEquals(17.0F, player.m_21223_(), 1.0E-4F, "the second counted bullet costs the shooter 3");

        // Fire resistance makes the target refuse fire damage, which tests the deferral of refused
        // hits.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 200)); // addEffect FIRE_RESISTANCE
        DamageSource fire = new DamageSource(player.m_269291_().m_269549_().m_269150_(), player); // onFire type, by the player
        health = target.m_21223_();
        assertFalse(hurt.hurt(fire, 4.0F), "fire resistance refuses the hit");
        assertEquals(health, target.m_21223_());
        TestGame.start().tick();
        // The refused 4 is kept while the sure-hit window is open and delivered on the next tick,
        // so health drops by exactly 4.
        assertEquals(health - 4.0F, target.m_21223_(), 1.0E-4F, "a refused hit in the window lands on the next server tick");

        // Invulnerability is restored, so a 2 point melee hit would be refused. Unlike bullets,
        // melee hits get no window to pass.
        target.f_19802_ = 20; // invulnerableTime: hits up to the last 4 are refused again
        assertFalse(hurt.hurt(melee, 2.0F), "melee gets no sure hit");
        assertFalse(player.m_6060_()); // isOnFire
        // With invulnerability cleared the melee hit lands, which is what triggers the rebound.
        target.f_19802_ = 0; // invulnerableTime
        assertTrue(hurt.hurt(melee, 2.0F));
        assertTrue(player.m_6060_(), "a landed melee hit rebounds fire");
        // 17 minus 10% of the 20 point maximum gives 15.
        assertEquals(15.0F, player.m_21223_(), 1.0E-4F, "and 10% of max health");

        List<Entity> died = new ArrayList<>();
        // Records every entity whose death is posted on the Forge bus from here on.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingDeathEvent.class, e -> died.add(e.getEntity()));
        target.m_21153_(3.0F); // setHealth: less than the refused hit
        assertFalse(hurt.hurt(fire, 4.0F));
        TestGame.start().tick();
        // A health of 3 is below the deferred 4, so delivering the hit on the next tick kills.
        // Exactly one death, the target's, is recorded.
        assertEquals(List.of(target), died, "a deferred hit that takes the last health kills");
        // cleanUp runs early so the tick below happens with the accessory gone. It runs again as
        // the AfterEach step.
        cleanUp();
        TestGame.start().tick(21); // the sure-shot state sees the accessory gone
    }

    private interface ThrowingHurt {
        boolean hurt(DamageSource source, float amount) throws Exception;
    }

    @Test
    void i7_curiosAcceptsTaggedStackInItsRuleSlotAndCurioChangeRefreshesAccessories() throws Exception {
        ServerPlayer player = TestGame.player();
        Path dir = TestGame.gameDir().resolve("kubejs/zqd");
        Files.createDirectories(dir);
        // Written directly rather than through rule(), with Curios enabled and ring as its slot.
        // The checks use a diamond carrying the rule's tag, not the paper named here.
        Files.writeString(dir.resolve("i7_curio_ring.zqd"), "{\"名字\":\"戒指\",\"物品\":\"minecraft:paper\","
                + "\"Curios启用\":true,\"Curios槽位\":\"ring\"}", StandardCharsets.UTF_8);
        rules.add("i7_curio_ring");
        ZqDnd.reloadRules();
        ItemStack tagged = new ItemStack(Items.f_42415_);
        // Tags with the registered rule object. The stack on the next lines is tagged with an id
        // that has no rule file.
        ZqDnd.tag(tagged, RuleRegistry.get("i7_curio_ring"));
        ItemStack other = new ItemStack(Items.f_42415_);
        ZqDnd.tag(other, "i7_some_other_rule");

        // The handler is private and static, so it is opened with setAccessible and called with a
        // null receiver.
        Method handler = CuriosImplMixinHooksMixin.class.getDeclaredMethod("zqDnd$acceptVirtualCurio",
                SlotContext.class, ItemStack.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        SlotContext ring = new SlotContext("ring", player, 0, false, true);
        SlotContext necklace = new SlotContext("necklace", player, 0, false, true);
        // Only a stack whose rule names the ring slot is accepted. The wrong slot, an unregistered
        // rule id and an untagged diamond all end false, whichever of the hook or Curios' own
        // check decides.
        assertTrue(isStackValid(handler, ring, tagged));
        assertFalse(isStackValid(handler, necklace, tagged));
        assertFalse(isStackValid(handler, ring, other));
        assertFalse(isStackValid(handler, ring, new ItemStack(Items.f_42415_)));

        // With no tick in between, equipping and removing the tagged stack in ring slot 0 toggles
        // the rule in activeRuleIds. The curio change itself refreshes the active set.
        assertFalse(AccessoryChecker.activeRuleIds(player).contains("i7_curio_ring"));
        CuriosApi.getCuriosInventory(player).orElse(null).setEquippedCurio("ring", 0, tagged);
        assertTrue(AccessoryChecker.activeRuleIds(player).contains("i7_curio_ring"));
        CuriosApi.getCuriosInventory(player).orElse(null).setEquippedCurio("ring", 0, ItemStack.f_41583_);
        assertFalse(AccessoryChecker.activeRuleIds(player).contains("i7_curio_ring"));
    }

    /** Curios' isStackValid with the mixin's cancellable HEAD hook in front of it. */
    private static boolean isStackValid(Method handler, SlotContext slot, ItemStack stack) throws Exception {
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("isStackValid", true);
        handler.invoke(null, slot, stack, cir);
        // A cancelled callback means the hook decided and its value is returned. Otherwise Curios'
        // own check runs on the same slot and stack.
        return cir.isCancelled() ? cir.getReturnValue() : CuriosImplMixinHooks.isStackValid(slot, stack);
    }

    @Test
    void i7_battleCorrectionCriticalFiresCustomAndCriticalAndJumpRules() throws Exception {
        ServerPlayer player = TestGame.player();
        // Marks battlecorrection as loaded for this test. cleanUp restores the saved flag.
        ModList.setLoaded("battlecorrection", true);
        carry(player, "i7_bc_custom", "i7_bc_jump");
        // Fires on BattleCorrection's custom critical, heal 1.
        rule("i7_bc_custom", "\"模块顺序\":[\"trigger.custom_critical_hit\",\"effect.heal\"]", "\"1\":[\"1\"]");
        // Fires on critical_and_jump, heal 2.
        rule("i7_bc_jump", "\"模块顺序\":[\"trigger.critical_and_jump\",\"effect.heal\"]", "\"1\":[\"2\"]");
        ZqDnd.reloadRules();
        Zombie zombie = new Zombie(EntityType.f_20501_, player.m_9236_());
        DamageSource hit = player.m_269291_().m_269075_(player);
        // The private static bridge handler is called directly with a LivingHurtEvent on the
        // zombie, as the mixin's hook would pass it.
        Method handler = BattleCorrectionCriticalHitMixin.class.getDeclaredMethod("zqDnd$bridgeCustomCritical",
                LivingHurtEvent.class, CallbackInfo.class);
        handler.setAccessible(true);
        ThrowingRunnable onLivingHurt = () -> handler.invoke(null, new LivingHurtEvent(zombie, hit, 5.0F),
                new CallbackInfo("onLivingHurt", false));

        // Without the player's BattleCorrection_IsCritical flag, neither rule fires.
        assertEquals(0, healed(zombie, onLivingHurt), "no BattleCorrection critical flag");
        player.getPersistentData().m_128379_("BattleCorrection_IsCritical", true); // putBoolean
        // With the flag set, only the custom critical rule fires, for 1.
        assertEquals(1, healed(zombie, onLivingHurt));
        // Posting Forge's CriticalHitEvent before the hurt also fires the critical_and_jump rule:
        // 1 + 2 = 3.
        assertEquals(3, healed(zombie, () -> {
            MinecraftForge.EVENT_BUS.post(new CriticalHitEvent(player, zombie, 1.5F, true));
            onLivingHurt.run();
        }));
    }

    @Test
    void i7_tinkersMaterialsActivateAnyAndAllRulesAndCatalogsListEntries() throws Exception {
        ServerPlayer player = TestGame.player();
        // Marks tconstruct as loaded so the rule checks read the held tool's materials.
        ModList.setLoaded("tconstruct", true);
        ItemStack tool = new ItemStack(new ModifiableItem(new Item.Properties(), new ToolDefinition(true)));
        ListTag materials = new ListTag();
        materials.add(StringTag.m_129297_("tconstruct:iron")); // valueOf
        materials.add(StringTag.m_129297_("tconstruct:wood#oak"));
        // The tool's materials are iron and the oak variant of wood, stored as strings in the
        // tic_materials list.
        tool.m_41784_().m_128365_("tic_materials", materials); // getOrCreateTag, put
        player.m_8061_(EquipmentSlot.MAINHAND, tool);
        // The any rule matches through iron. The first all rule needs iron and wood#*, which the
        // oak variant satisfies. The second all rule fails because gold is missing.
        for (String[] r : new String[][]{{"i7_tic_any", "tconstruct:gold,tconstruct:iron", "ANY"},
                {"i7_tic_all", "tconstruct:iron,tconstruct:wood#*", "ALL"}, {"i7_tic_all_missing", "tconstruct:iron,tconstruct:gold", "ALL"}}) {
            // Each file holds only the Tinkers switch, the comma-separated materials and the match
            // mode, with no item or modules.
            Files.writeString(TestGame.gameDir().resolve("kubejs/zqd/" + r[0] + ".zqd"), "{\"名字\":\"匠魂" + r[2] + "\","
                    + "\"匠魂启用\":true,\"匠魂材料\":\"" + r[1] + "\",\"匠魂匹配\":\"" + r[2] + "\"}", StandardCharsets.UTF_8);
            rules.add(r[0]);
        }
        ZqDnd.reloadRules();
        // There is no tick after the reload; activeRuleIds reads the held tool directly.
        Set<String> active = AccessoryChecker.activeRuleIds(player);
        assertTrue(active.contains("i7_tic_any"), active.toString());
        assertTrue(active.contains("i7_tic_all"), active.toString());
        assertFalse(active.contains("i7_tic_all_missing"), active.toString());

        ResourceLocation part = new ResourceLocation("tconstruct", "i7_part");
        ModifierId shown = new ModifierId(new ResourceLocation("tconstruct", "i7_shown"));
        ModifierId hidden = new ModifierId(new ResourceLocation("tconstruct", "i7_hidden"));
        // Registers a part stat type and two modifiers for the catalogs. The finally block removes
        // all three even if an assertion fails.
        MaterialRegistry.getInstance().setStatType(part, true);
        ModifierManager.INSTANCE.set(shown, new Modifier(false));
        ModifierManager.INSTANCE.set(hidden, new Modifier(true));
        try {
            List<String> parts = TConstructPartCatalog.all();
            // The catalog lists the new part alongside the built-in head.
            assertTrue(parts.contains("tconstruct:i7_part") && parts.contains("tconstruct:head"), parts.toString());
            List<String> traits = TConstructTraitCatalog.entries().stream().map(PickerScreen.Entry::value).toList();
            // The modifier built with true is the one the trait catalog leaves out.
            assertTrue(traits.contains("tconstruct:i7_shown") && !traits.contains("tconstruct:i7_hidden"), traits.toString());
        } finally {
            MaterialRegistry.getInstance().setStatType(part, false);
            ModifierManager.INSTANCE.set(shown, null);
            ModifierManager.INSTANCE.set(hidden, null);
        }
    }

    @Test
    void i7_mixinPluginGatesEachOptionalModMixinByLoadingModList() throws Exception {
        ZqDndMixinConfigPlugin plugin = new ZqDndMixinConfigPlugin();
        String m = "com.ixbevan.zqdnd.mixin.";
        // Each row holds a target class, the mixin class and the mod id whose loaded flag gates
        // it.
        String[][] gated = {
                {"top.theillusivec4.curios.mixin.CuriosImplMixinHooks", m + "CuriosImplMixinHooksMixin", "curios"},
                {"io.github.apace100.origins.screen.ChooseOriginScreen", m + "ChooseOriginScreenMixin", "origins"},
                {"io.github.apace100.origins.screen.WaitForNextLayerScreen", m + "WaitForNextLayerScreenMixin", "origins"},
                {"pers.roinflam.battlecorrection.attributes.AttributeCustomCriticalDamage", m + "BattleCorrectionCriticalHitMixin", "battlecorrection"}};
        // For each row, the mixin is rejected with its mod unloaded and applied once the flag is
        // set.
        for (String[] g : gated) {
            ModList.setLoaded(g[2], false);
            assertFalse(plugin.shouldApplyMixin(g[0], g[1]), g[1]);
            ModList.setLoaded(g[2], true);
            assertTrue(plugin.shouldApplyMixin(g[0], g[1]), g[1]);
        }
        // LivingEntityHurtMixin targets a game class and has no row in the gated table. Here it
        // applies under whatever loaded flags the loop left in place.
        assertTrue(plugin.shouldApplyMixin("net.minecraft.world.entity.LivingEntity", m + "LivingEntityHurtMixin"));
    }
}
