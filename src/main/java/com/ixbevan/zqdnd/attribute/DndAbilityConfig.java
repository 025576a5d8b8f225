/*
 * Declares the Forge common config for a D&D-style ability system and turns its text entries into
 * attribute-modifier mappings. A static block builds one spec with six ability sections, each
 * holding a hover description and a list of "attributeId:operation multiplier" lines, plus a
 * sure_shot section listing entity ids. register wires the attributes, the spec and the reload
 * listener onto the mod bus. mappings() parses every ability's lines once into an immutable list
 * and caches it; a reload of this spec clears that cache and then asks DndAbilityMappingManager to
 * refresh, so the next mappings() call reparses the reloaded values.
 */
package com.ixbevan.zqdnd.attribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

public final class DndAbilityConfig {
    /**
     * Built once at the end of the static block. The reload handler matches on this exact
     * instance, so it must be the same object that register passes to registerConfig.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.ConfigValue<Boolean> ENABLED;
    /**
     * Read live on every isLimitedSetHealthEntity call, so edits take effect after a reload with
     * no cache to clear.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> LIMITED_SET_HEALTH_ENTITY_IDS;
    /**
     * Scales positive percent_* multipliers in parse; bounded to 0..10 by the spec.
     */
    private static final ForgeConfigSpec.DoubleValue PERCENTAGE_MULTIPLIER_STEP;
    /**
     * Scales negative percent_* multipliers; percentageStep picks between this and the positive
     * step by the multiplier's sign.
     */
    private static final ForgeConfigSpec.DoubleValue NEGATIVE_PERCENTAGE_MULTIPLIER_STEP;

    /**
     * Each definition wraps live ConfigValues for one ability section. find and mappings refer to
     * them through the source ids "zqdnd:<section id>".
     */
    private static final AbilityDefinition LI_LIANG;
    private static final AbilityDefinition TI_ZHI;
    private static final AbilityDefinition ZHI_LI;
    private static final AbilityDefinition MIN_JIE;
    private static final AbilityDefinition MEI_LI;
    private static final AbilityDefinition GAN_ZHI;

    /** Parsed modifier mappings, rebuilt lazily after a config reload. */
    private static volatile List<Mapping> cachedMappings;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Every key until the pop below lands under the dnd_attributes section, and each
        // defineAbility call nests its own subsection inside it.
        builder.push("dnd_attributes");
        ENABLED = builder.comment("是否启用 D&D 属性加点系统与 Origins 联动 GUI。")
                .define("enabled", true);
        // Worked example: "percent_multiply_total 1.0" becomes multiply_total 1.0 × 0.1 = 0.1 per
        // ability modifier point.
        PERCENTAGE_MULTIPLIER_STEP = builder.comment(
                        "正向 percent_multiply_total 与 percent_multiply_base 的倍率转换值。",
                        "默认 0.1：配置倍率 1.0 时，每个 D&D 修正点产生 10% 倍率变化。")
                .defineInRange("percentage_multiplier_step", 0.1, 0.0D, 10.0D);
        // Worked example: "percent_multiply_total -1.0" becomes multiply_total -1.0 × 0.01 =
        // -0.01, so negative percent entries move ten times less than positive ones at the
        // defaults.
        NEGATIVE_PERCENTAGE_MULTIPLIER_STEP = builder.comment(
                        "负向 percent_multiply_total 与 percent_multiply_base 的倍率转换值。",
                        "默认 0.01：配置倍率 -1.0 时，每个 D&D 修正点产生 -1% 倍率变化。")
                .defineInRange("negative_percentage_multiplier_step", 0.01, 0.0D, 10.0D);

        LI_LIANG = defineAbility(builder, "li_liang", "力量",
                "增加近战伤害和暴击伤害",
                List.of(
                        "puffish_attributes:melee_damage:percent_multiply_total 1.0",
                        "battlecorrection:custom_critical_damage:percent_multiply_total 1.0"
                ));
        TI_ZHI = defineAbility(builder, "ti_zhi", "体质",
                "增加最大生命值，减少负面buff持续时间",
                List.of(
                        "attributecore:max_health_percent:percent_multiply_total 1.0",
                        "tconstruct:generic.bad_effect_duration_multiplier:percent_multiply_total -1.0"
                ));
        // The max_mana line uses addition, so parse passes its 30 through unscaled: 30 per
        // modifier point.
        ZHI_LI = defineAbility(builder, "zhi_li", "智力",
                "增加铁魔法最大魔力值和法术暴击率和法术暴击伤害",
                List.of(
                        "irons_spellbooks:max_mana:addition 30",
                        "gtbcs_spell_lib:spell_crit_chance:percent_multiply_total 1.0",
                        "gtbcs_spell_lib:spell_crit_damage:percent_multiply_total 1.0"
                ));
        MIN_JIE = defineAbility(builder, "min_jie", "敏捷",
                "增加远程伤害和暴击率",
                List.of(
                        "puffish_attributes:ranged_damage:percent_multiply_total 1.0",
                        "battlecorrection:custom_critical_chance:percent_multiply_total 1.0"
                ));
        MEI_LI = defineAbility(builder, "mei_li", "魅力",
                "增加巫法强度乘区，仆从伤害和施法触发狂野魔法概率",
                buildCharismaDefaults());
        // The cast.cooldown line is an addition of 0.2 and is not scaled. The good_effect line is
        // a positive percent entry, so it becomes 0.1 × 0.1 = 0.01.
        GAN_ZHI = defineAbility(builder, "gan_zhi", "感知",
                "增加生命恢复效率，减少巫术学法术间隔，微小幅度提升buff持续时间",
                List.of(
                        "ebwizardry:cast.cooldown:addition 0.2",
                        "tconstruct:generic.good_effect_duration_multiplier:percent_multiply_total 0.1"
                ));

        // Closes dnd_attributes before opening sure_shot. Without this pop, sure_shot would nest
        // inside the ability section.
        builder.pop();
        builder.push("sure_shot");
        // The validator only checks that each element is a String. Blank or padded entries are
        // accepted here and handled by the trim in isLimitedSetHealthEntity.
        LIMITED_SET_HEALTH_ENTITY_IDS = builder.comment(
                        "Entity type IDs whose forced setHealth damage from the 必中的子弹 Sure-Hit fallback is multiplied by 0.1.",
                        "For listed entities, the current forced damage amount is reduced to exactly 10% of its original value.",
                        "Edit this list to add or remove entity types; IDs not present here retain the original forced-health damage.")
                .defineList("limited_set_health_entities", List.of(
                                "goetyawaken:nameless_one",
                                "goetyawaken:nameless_one_servant",
                                "goetyawaken:wraith_necromancer",
                                "goetyawaken:parched_necromancer_servant",
                                "goetyawaken:parched_necromancer",
                                "goetyawaken:wraith_necromancer_servant",
                                "goetyiron:ironspell_necromancer_servant",
                                "goety_ladder:void_necromancer",
                                "goety_ladder:void_necromancer_servant",
                                "goety_cataclysm:draugr_necromancer",
                                "goety_cataclysm:draugr_necromancer_servant",
                                "goety:wither_necromancer",
                                "goety:wither_necromancer_servant",
                                "goety:necromancer",
                                "goety:necromancer_servant",
                                "goety:mossy_necromancer",
                                "goety:mossy_necromancer_servant",
                                "goety:drowned_necromancer_servant",
                                "goety:drowned_servant",
                                "goety:cairn_necromancer",
                                "goety:cairn_necromancer_servant",
                                "noixmodapi:apostle_servant",
                                "revelationfix:apostle_servant",
                                "goetyawaken:apostle_servant",
                                "goety:summon_apostle",
                                "fantasy_ending:ultimate_order_manager",
                                "long_horse:long_horse",
                                "long_horse:long_horse_floating",
                                "long_horse:long_horse_spawner",
                                "long_horse:long_horse_stalking",
                                "long_horse:long_horse_stalking_near",
                                "long_horse:long_horse_tamed",
                                "maelstromport:sacthoth",
                                "cataclysm:ignis",
                                "cataclysm:netherite_monstrosity",
                                "cataclysm:ender_guardian",
                                "cataclysm:the_harbinger",
                                "cataclysm:the_leviathan",
                                "cataclysm:ancient_remnant",
                                "cataclysm:maledictus",
                                "cataclysm:scylla",
                                "twilightforest:naga",
                                "twilightforest:lich",
                                "twilightforest:minoshroom",
                                "twilightforest:hydra",
                                "twilightforest:knight_phantom",
                                "twilightforest:ur_ghast",
                                "twilightforest:alpha_yeti",
                                "twilightforest:snow_queen",
                                "twilightforest:plateau_boss",
                                "twilightfinalexpansion:the_sunrise_and_moonset_of_twilight_forest",
                                "twilightfinalexpansion:techincal_sun_chain",
                                "twilightfinalexpansion:druid_the_proselytizer",
                                "twilightfinalexpansion:cube_of_the_apocalypse",
                                "twilightfinalexpansion:lord_of_plateau",
                                "twilightfinalexpansion:moon",
                                "iceandfire:ice_dragon",
                                "iceandfire:fire_dragon",
                                "iceandfire:lightning_dragon",
                                "blackknightarmor:storm_dragon",
                                "blackknightarmor:storm_whiter_dragon",
                                "saintsdragons:cindervane",
                                "saintsdragons:cindervane_magma_block",
                                "saintsdragons:dragon_water_wake",
                                "saintsdragons:ignivorus",
                                "saintsdragons:ignivorus_flame",
                                "saintsdragons:ignivorus_magma_block",
                                "saintsdragons:ignivorus_magma_pillar",
                                "saintsdragons:ignivorus_nova",
                                "saintsdragons:ignivorus_nova_ring",
                                "saintsdragons:ivy_oleander",
                                "saintsdragons:moop",
                                "saintsdragons:mossback",
                                "saintsdragons:nulljaw",
                                "saintsdragons:raevyx",
                                "saintsdragons:raevyx_ground_rend_trail",
                                "saintsdragons:raevyx_lightning_chain",
                                "saintsdragons:stegonaut",
                                "saintsdragons:stegonaut_amethyst_pillar",
                                "saintsdragons:stegonaut_ground_chunk",
                                "saintsdragons:stegonaut_ground_crack",
                                "saintsdragons:stegonaut_impact_ring",
                                "saintsdragons:varasuchus",
                                "saintsdragons:visual_falling_block",
                                "saintsdragons:volitans",
                                "saintsdragons:volitans_burrow_mound",
                                "saintsdragons:volitans_ground_chunk",
                                "saintsdragons:volitans_poison_ball",
                                "saintsdragons:volitans_spine",
                                "saintsdragons:volitans_water_breath",
                                "dragonmounts:dragon"
                        ),
                        value -> value instanceof String);

        builder.pop();
        // build() must run after every define call. All the static finals above are assigned in
        // this block, so they exist before any other method can run.
        SPEC = builder.build();
    }

    private DndAbilityConfig() {
    }

    /**
     * Call once with the mod event bus during construction. Only Reloading events are listened
     * for; the first load needs no hook because mappings() builds its cache lazily on first use.
     */
    public static void register(IEventBus bus) {
        DndAbilityAttributes.ATTRIBUTES.register(bus);
        bus.addListener(DndAbilityAttributes::addPlayerAttributes);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC);
        bus.addListener(DndAbilityConfig::onConfigReload);
    }

    /**
     * Other mods' configs, or another spec from this mod, also fire Reloading, so both the mod id
     * and the spec identity are checked. invalidate runs before refreshAll, so any mappings() call
     * made during the refresh reparses the new values instead of returning the stale list.
     */
    public static void onConfigReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getModId().equals("zq_dnd") && event.getConfig().getSpec() == SPEC) {
            invalidate();
            DndAbilityMappingManager.refreshAll();
        }
    }
    /** Checks whether a target entity uses the exact forced-health damage reduction. */
    public static boolean isLimitedSetHealthEntity(LivingEntity entity) {
        // Null entities and entities whose registry key comes back null are treated as not listed.
        if (entity == null) return false;
        ResourceLocation entityKey = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        if (entityKey == null) return false;
        // ResourceLocation.toString yields "namespace:path", the same form used in the configured
        // list.
        String targetId = entityKey.toString();
        // A linear scan per call. Configured entries are trimmed, so " goety:necromancer " still
        // matches, and null entries are skipped. Duplicates are harmless because the first hit
        // returns true.
        for (String configuredId : LIMITED_SET_HEALTH_ENTITY_IDS.get()) {
            if (configuredId != null && targetId.equals(configuredId.trim())) {
                return true;
            }
        }
        return false;
    }

    public static boolean enabled() {
        // Boolean.TRUE.equals treats a null value as disabled.
        return Boolean.TRUE.equals(ENABLED.get());
    }

    public static double percentageMultiplierStep() {
        return PERCENTAGE_MULTIPLIER_STEP.get();
    }

    /**
     * Returns the configured hover text for a known source id such as "zqdnd:li_liang". Any other
     * id is echoed back unchanged, so callers always get a displayable string.
     */
    public static String description(String sourceId) {
        AbilityDefinition definition = find(sourceId);
        return definition == null ? sourceId : definition.description().get();
    }

    /**
     * Double-checked lazy build: the unsynchronized read of the volatile field serves the common
     * case, and the second read inside the lock stops two threads from both parsing.
     */
    public static List<Mapping> mappings() {
        List<Mapping> result = cachedMappings;
        if (result != null) {
            return result;
        }

        synchronized (DndAbilityConfig.class) {
            result = cachedMappings;
            if (result != null) {
                return result;
            }

            // The output order is fixed: abilities in this order, then each ability's lines in
            // config order. Lines that fail to parse are dropped silently.
            result = new ArrayList<>();
            parse("zqdnd:li_liang", LI_LIANG.modifiers().get(), result);
            parse("zqdnd:ti_zhi", TI_ZHI.modifiers().get(), result);
            parse("zqdnd:zhi_li", ZHI_LI.modifiers().get(), result);
            parse("zqdnd:min_jie", MIN_JIE.modifiers().get(), result);
            parse("zqdnd:mei_li", MEI_LI.modifiers().get(), result);
            parse("zqdnd:gan_zhi", GAN_ZHI.modifiers().get(), result);
            // List.copyOf makes the cached list unmodifiable. The volatile write publishes it only
            // after it is fully built.
            cachedMappings = List.copyOf(result);
            return cachedMappings;
        }
    }

    /**
     * The next mappings() call rebuilds the list. A thread already holding the old list keeps
     * using it.
     */
    public static void invalidate() {
        cachedMappings = null;
    }

    /**
     * Creates one subsection named by id, with the label as its comment, holding the two keys
     * description and modifiers. It returns live ConfigValues, so reading them later gives the
     * current, post-reload values.
     */
    private static AbilityDefinition defineAbility(
            ForgeConfigSpec.Builder builder,
            String id,
            String label,
            String description,
            List<String> defaults
    ) {
        // The comment must come before push so that it attaches to the section itself.
        builder.comment(label).push(id);
        ForgeConfigSpec.ConfigValue<String> descriptionValue = builder
                .comment("鼠标移动到 D&D 属性 GUI 的该属性行时显示的描述。")
                .define("description", description);
        ForgeConfigSpec.ConfigValue<List<? extends String>> modifiers = builder
                .comment(
                        "格式：attributeId:operation multiplier",
                        "多个目标可写多行。",
                        "operation：addition、subtract、decrease、multiply_base、multiply_total、percent_multiply_base、percent_multiply_total。",
                        "subtract/decrease 会转换为减法。百分比操作会乘以 percentage_multiplier_step。",
                        "例如 ebwizardry:cast.cooldown:addition -1.0 表示属性修正值每提高 1，冷却属性减少 1。"
                )
                .defineList("modifiers", defaults, value -> value instanceof String);
        builder.pop();
        return new AbilityDefinition(id, label, descriptionValue, modifiers);
    }

    /**
     * Charisma defaults: a tamed_damage percent line, a spell_potency addition, and a block of
     * "case:*" lines. Because parse splits at the last colon, "case:all:percent_multiply_total
     * 1.0" yields targetId "case:all", multiply_total 0.1.
     */
    private static List<String> buildCharismaDefaults() {
        List<String> result = new ArrayList<>();
        result.add("puffish_attributes:tamed_damage:percent_multiply_total 1.0");
        result.add("goety:spell_potency:addition 2");
        result.addAll(List.of(
                "case:all:percent_multiply_total 1.0",
                "case:goety_void:percent_multiply_total 1.0",
                "case:goety_wild:percent_multiply_total 1.0",
                "case:goety_abyss:percent_multiply_total 1.0",
                "case:goety_storm:percent_multiply_total 1.0",
                "case:goety_wind:percent_multiply_total 1.0",
                "case:goety_geomancy:percent_multiply_total 1.0",
                "case:goety_frost:percent_multiply_total 1.0",
                "case:goety_ill:percent_multiply_total 1.0",
                "case:goety_nether:percent_multiply_total 1.0",
                "case:goety_necromancy:percent_multiply_total 1.0",
                "case:goety_none:percent_multiply_total 1.0",
                "case:ebw_necromancy:percent_multiply_total 1.0",
                "case:ebw_healing:percent_multiply_total 1.0",
                "case:ebw_fire:percent_multiply_total 1.0",
                "case:ebw_ice:percent_multiply_total 1.0",
                "case:ebw_lightning:percent_multiply_total 1.0",
                "case:ebw_nature:percent_multiply_total 1.0",
                "case:ebw_sorcery:percent_multiply_total 1.0",
                "case:iron_fire:percent_multiply_total 1.0",
                "case:iron_ice:percent_multiply_total 1.0",
                "case:iron_blood:percent_multiply_total 1.0",
                "case:iron_technomancy:percent_multiply_total 1.0",
                "case:iron_aqua:percent_multiply_total 1.0",
                "case:iron_nature:percent_multiply_total 1.0",
                "case:iron_evocation:percent_multiply_total 1.0",
                "case:iron_ender:percent_multiply_total 1.0",
                "case:iron_holy:percent_multiply_total 1.0",
                "case:iron_lightning:percent_multiply_total 1.0",
                "case:iron_abyssal:percent_multiply_total 1.0",
                "case:iron_wind:percent_multiply_total 1.0",
                "case:iron_eldritch:percent_multiply_total 1.0",
                "case:iron_sound:percent_multiply_total 1.0",
                "case:iron_symmetry:percent_multiply_total 1.0",
                "case:iron_spirit:percent_multiply_total 1.0",
                "case:iron_dune:percent_multiply_total 1.0",
                "case:iron_shadow:percent_multiply_total 1.0",
                "case:iron_unstable:percent_multiply_total 1.0",
                "case:eidolon:percent_multiply_total 1.0",
                "case:jerotes:percent_multiply_total 1.0"
        ));
        return result;
    }

    /**
     * Maps a full source id to its definition and returns null for anything unrecognised, which
     * description turns into its echo fallback.
     */
    private static AbilityDefinition find(String id) {
        return switch (id) {
            case "zqdnd:li_liang" -> LI_LIANG;
            case "zqdnd:ti_zhi" -> TI_ZHI;
            case "zqdnd:zhi_li" -> ZHI_LI;
            case "zqdnd:min_jie" -> MIN_JIE;
            case "zqdnd:mei_li" -> MEI_LI;
            case "zqdnd:gan_zhi" -> GAN_ZHI;
            default -> null;
        };
    }

    /**
     * Appends one Mapping per valid line and skips malformed ones without error. Trace for
     * "ebwizardry:cast.cooldown:addition 0.2": the last colon splits off targetId
     * "ebwizardry:cast.cooldown", and the right side "addition 0.2" splits into ["addition",
     * "0.2"].
     */
    private static void parse(String sourceId, List<? extends String> rawValues, List<Mapping> result) {
        if (rawValues == null) {
            return;
        }

        for (String raw : rawValues) {
            if (raw == null || raw.isBlank()) {
                continue;
            }

            String line = raw.trim();
            // Splitting at the last colon keeps namespaced ids intact. A colon missing, first or
            // last leaves an empty side, so the line is skipped.
            int separator = line.lastIndexOf(':');
            if (separator <= 0 || separator >= line.length() - 1) {
                continue;
            }

            String targetId = line.substring(0, separator).trim();
            String right = line.substring(separator + 1).trim();
            // Exactly one operation and one number are required. Extra tokens such as "addition 1
            // 2", or a missing number, skip the line.
            String[] parts = right.split("\\s+");
            if (parts.length != 2) {
                continue;
            }

            double multiplier;
            try {
                multiplier = Double.parseDouble(parts[1]);
            } catch (NumberFormatException ignored) {
                continue;
            }

            // Operation names are case-insensitive, with Locale.ROOT so lowercasing does not
            // depend on the system locale. The spelling mutiply_total is accepted as
            // multiply_total.
            String operation = parts[0].toLowerCase(Locale.ROOT);
            if (operation.equals("mutiply_total")) {
                operation = "multiply_total";
            }
            // All three subtract spellings become addition of a negative value whatever sign was
            // written: "subtract 5" and "subtract -5" both give addition -5.
            if (operation.equals("subtract") || operation.equals("decrease") || operation.equals("subtraction")) {
                operation = "addition";
                multiplier = -Math.abs(multiplier);
            }
            // Percent operations become their plain counterparts scaled by the sign-chosen step. A
            // multiplier of 2.0 gives 0.2 and -1.0 gives -0.01 at the defaults. Plain
            // multiply_base and multiply_total are not scaled.
            if (operation.equals("percent_multiply_total")) {
                multiplier *= percentageStep(multiplier);
                operation = "multiply_total";
            } else if (operation.equals("percent_multiply_base")) {
                multiplier *= percentageStep(multiplier);
                operation = "multiply_base";
            }
            // Only these three operations survive. Any other name drops the line.
            if (!operation.equals("addition")
                    && !operation.equals("multiply_base")
                    && !operation.equals("multiply_total")) {
                continue;
            }

            result.add(new Mapping(sourceId, targetId, operation, multiplier));
        }
    }

    /**
     * Zero counts as positive, but 0 times either step is 0 anyway.
     */
    private static double percentageStep(double multiplier) {
        return multiplier < 0
                ? NEGATIVE_PERCENTAGE_MULTIPLIER_STEP.get()
                : PERCENTAGE_MULTIPLIER_STEP.get();
    }

    /**
     * A parsed line: sourceId is the ability id, for example "zqdnd:min_jie". operation is always
     * addition, multiply_base or multiply_total, and multiplier has already been negated and
     * scaled as needed.
     */
    public record Mapping(String sourceId, String targetId, String operation, double multiplier) {
    }

    /**
     * Holds the live ConfigValues rather than copies of their values, which is why mappings() must
     * be invalidated and rebuilt after a reload while description() reflects changes at once.
     */
    private record AbilityDefinition(
            String id,
            String label,
            ForgeConfigSpec.ConfigValue<String> description,
            ForgeConfigSpec.ConfigValue<List<? extends String>> modifiers
    ) {
    }
}
