/*
 * Holds the fixed catalogue of variables that rules can refer to, each with an id, a display
 * label, a kind and a note, in one immutable list. A second list picks some of those same entries
 * by position as presets, and get looks an entry up by exact id.
 */
package com.ixbevan.zqdnd;

import java.util.List;

public final class VariableRegistry {
    /**
     * Kind separates plain numbers, durations, entity references and text. Entries such as zq_buff
     * and delaytime are TIME, event_target and event_attacker are the only ENTITY entries, and
     * event_damage_type is the only TEXT one.
     */
    public enum Kind { NUMBER, TIME, ENTITY, TEXT }

    public record VariableDef(String id, String label, Kind kind, String note) {
    }

    /**
     * Order matters here: PRESETS takes entries by index, so inserting or removing an entry before
     * index 26 changes which variables become presets. The six ability modifier notes describe
     * rounding (score - 10) / 2 downward, so a score of 15 gives 2 and a score of 9 gives -1, not
     * 0.
     */
    public static final List<VariableDef> VARIABLES = List.of(
            new VariableDef("zq_health", "当前生命", Kind.NUMBER, "当前生命值"),
            new VariableDef("zq_enchant", "总附魔", Kind.NUMBER, "总附魔数量"),
            new VariableDef("zq_enchantevil", "诅咒附魔", Kind.NUMBER, "诅咒附魔数量"),
            new VariableDef("zq_buff", "Buff 时间", Kind.TIME, "所有 Buff 持续时间总和"),
            new VariableDef("zq_buffevil", "负面 Buff 时间", Kind.TIME, "负面 Buff 持续时间总和"),
            new VariableDef("zq_bufflevel", "Buff 等级", Kind.NUMBER, "Buff 等级总和"),
            new VariableDef("zq_bufflevelevil", "负面 Buff 等级", Kind.NUMBER, "负面 Buff 等级总和"),
            new VariableDef("height", "高度", Kind.NUMBER, "实体当前高度"),
            new VariableDef("lights", "亮度", Kind.NUMBER, "当前亮度"),
            new VariableDef("delaytime", "饰品间隔", Kind.TIME, "距上一次饰品效果的 0.5 秒间隔数"),
            new VariableDef("charge", "当前充能", Kind.NUMBER, "当前充能或计数资源"),
            new VariableDef("sacrifice", "献祭", Kind.NUMBER, "1 分钟内仆从死亡数量"),
            new VariableDef("kill", "杀戮", Kind.NUMBER, "3 分钟内击杀数量"),
            new VariableDef("zq_buff2", "上一目标 Buff 时间", Kind.TIME, "上一攻击目标的 Buff 时间统计"),
            new VariableDef("zq_buffevil2", "上一目标 Debuff 时间", Kind.TIME, "上一攻击目标的负面 Buff 时间统计"),
            new VariableDef("zq_bufflevel2", "上一目标 Buff 等级", Kind.NUMBER, "上一攻击目标的 Buff 等级统计"),
            new VariableDef("zq_bufflevelevil2", "上一目标 Debuff 等级", Kind.NUMBER, "上一攻击目标的负面 Buff 等级统计"),
            new VariableDef("zq_buff3", "指定 Buff 时间", Kind.TIME, "指定上一攻击目标 Buff"),
            new VariableDef("zq_bufftag3", "指定 Tag 时间", Kind.TIME, "指定 Tag Buff 持续时间"),
            new VariableDef("zq_bufflevel3", "指定 Buff 等级", Kind.NUMBER, "指定 Buff 等级"),
            new VariableDef("zq_buffleveltag3", "指定 Tag 等级", Kind.NUMBER, "指定 Tag Buff 等级"),
            new VariableDef("event_damage", "事件伤害", Kind.NUMBER, "当前事件伤害量"),
            new VariableDef("event_target", "事件目标", Kind.ENTITY, "当前事件目标"),
            new VariableDef("event_attacker", "事件攻击者", Kind.ENTITY, "当前事件攻击者"),
            new VariableDef("event_damage_type", "伤害类型", Kind.TEXT, "当前事件伤害类型"),
            new VariableDef("event_is_critical", "事件暴击", Kind.NUMBER, "是否暴击"),
            new VariableDef("event_health_after", "事件后生命", Kind.NUMBER, "事件处理后的生命"),
            new VariableDef("zq_enchant_level", "总附魔等级", Kind.NUMBER, "所有装备和持有物品的附魔等级总和"),
            new VariableDef("zq_enchantevil_level", "诅咒附魔总等级", Kind.NUMBER, "所有诅咒附魔等级总和"),
            new VariableDef("zq_li_liang_mod", "力量加值", Kind.NUMBER, "(力量 - 10) / 2 向下取整"),
            new VariableDef("zq_ti_zhi_mod", "体质加值", Kind.NUMBER, "(体质 - 10) / 2 向下取整"),
            new VariableDef("zq_zhi_li_mod", "智力加值", Kind.NUMBER, "(智力 - 10) / 2 向下取整"),
            new VariableDef("zq_min_jie_mod", "敏捷加值", Kind.NUMBER, "(敏捷 - 10) / 2 向下取整"),
            new VariableDef("zq_mei_li_mod", "魅力加值", Kind.NUMBER, "(魅力 - 10) / 2 向下取整"),
            new VariableDef("zq_gan_zhi_mod", "感知加值", Kind.NUMBER, "(感知 - 10) / 2 向下取整")
    );

    /**
     * The indices pick zq_health, zq_buff, zq_bufflevel, lights, charge, sacrifice, event_damage,
     * event_target, event_attacker, event_is_critical and event_health_after, skipping
     * event_damage_type at index 24.
     */
    public static final List<VariableDef> PRESETS = List.of(
            VARIABLES.get(0), VARIABLES.get(3), VARIABLES.get(5), VARIABLES.get(8), VARIABLES.get(10),
            VARIABLES.get(11), VARIABLES.get(21), VARIABLES.get(22), VARIABLES.get(23),
            VARIABLES.get(25), VARIABLES.get(26)
    );

    /**
     * Scans VARIABLES in order with a case-sensitive equals and returns the first match. A null or
     * unknown id gives null, so callers must check the result before using it.
     */
    public static VariableDef get(String id) {
        if (id == null) {
            return null;
        }
        for (VariableDef variable : VARIABLES) {
            if (variable.id().equals(id)) {
                return variable;
            }
        }
        return null;
    }

    private VariableRegistry() {
    }
}
