package com.ixbevan.zqdnd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class ParameterRegistry {
    public enum Kind {
        INTEGER, NUMBER, TIME, TEXT, ATTRIBUTE, TAG, DAMAGE_TYPE, ENTITY, OPERATION, PERCENT, EXPRESSION
    }

    public record ParamDef(String key, String label, Kind kind, String hint, boolean allowVariable, String defaultValue) {
        public ParamDef(String key, String label, Kind kind, String hint, boolean allowVariable) {
            this(key, label, kind, hint, allowVariable, "");
        }
    }

    private static final Pattern NUMBER = Pattern.compile("[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)");
    private static final Pattern VARIABLE = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Pattern SAFE_EXPRESSION = Pattern.compile("[0-9A-Za-z_+\\-*/().% ,<>!=&|]+");

    private static ParamDef p(String key, String label, Kind kind, String hint, boolean allowVariable) {
        return new ParamDef(key, label, kind, hint, allowVariable);
    }
    private static ParamDef p(String key, String label, Kind kind, String hint, boolean allowVariable, String defaultValue) {
        return new ParamDef(key, label, kind, hint, allowVariable, defaultValue);
    }

    public static List<ParamDef> schema(String moduleId) {
        List<ParamDef> result = new ArrayList<>();
        if (moduleId == null) return result;
        switch (moduleId) {
            // 触发器
            case "trigger.attack" -> {
                result.add(p("attackType", "攻击类型", Kind.TEXT, "any / melee / projectile / magic / environment", false, "any"));
                result.add(p("damageType", "伤害类型", Kind.DAMAGE_TYPE, "例如 minecraft:generic，留空表示任意", false, ""));
            }
            case "trigger.attack_tag" -> {
                result.add(p("tag", "伤害类型 Tag", Kind.TAG, "例如 #minecraft:is_projectile", false, ""));
            }
            case "trigger.attribute" -> {
                result.add(p("attribute", "属性 ID", Kind.ATTRIBUTE, "Minecraft 属性 ID", false, "minecraft:generic.attack_damage"));
                result.add(p("compare", "比较方式", Kind.OPERATION, "> >= = <= <", false, ">="));
                result.add(p("threshold", "阈值", Kind.EXPRESSION, "例如 10、zq_health * 0.5", true, "0"));
            }
            case "trigger.wild" -> result.add(p("branch", "分支", Kind.TEXT, "荒野分支 ID", false, "all"));
            case "trigger.hurt" -> {
                result.add(p("health", "生命阈值", Kind.EXPRESSION, "扣血后预计生命，例如 <=10", true, "<=10"));
                result.add(p("compare", "比较方式", Kind.OPERATION, "< <= = >= >", false, "<="));
                result.add(p("damageType", "伤害类型", Kind.DAMAGE_TYPE, "留空表示任意", false, ""));
            }
            case "trigger.cooldown" -> result.add(p("duration", "冷却时间", Kind.TIME, "例如 20t、2s", true, "20t"));
            case "trigger.key" -> result.add(p("keyId", "按键 ID", Kind.TEXT, "例如 O、SPACE、F1", false, "O"));
            case "trigger.spell" -> {
                result.add(p("provider", "施法来源", Kind.TEXT, "any / irons / goety / ebw / eidolon / jerotes", false, "any"));
                result.add(p("spellId", "法术 ID", Kind.TEXT, "留空表示任意具体法术", false, ""));
                result.add(p("school", "法术类型 / 学派", Kind.TEXT, "留空或 all 表示任意", false, "all"));
            }
            case "trigger.gain_counter" -> {
                result.add(p("delta", "计数变化", Kind.INTEGER, "例如 1、5", true, "1"));
                result.add(p("minimum", "最低变化", Kind.INTEGER, "可选阈值", true, "1"));
            }
            case "trigger.riding" -> result.add(p("ridingTarget", "骑乘对象", Kind.ENTITY, "EntityType / ID，留空表示任意", false, ""));
            case "trigger.group_proximity" -> {
                result.add(p("range", "半径", Kind.NUMBER, "常数或变量", true, "8"));
                result.add(p("count", "数量", Kind.INTEGER, "常数或变量", true, "1"));
            }

            // 条件
            case "condition.attribute" -> {
                result.add(p("attribute", "属性 ID", Kind.ATTRIBUTE, "Minecraft 属性 ID", false, "minecraft:generic.attack_damage"));
                result.add(p("compare", "比较方式", Kind.OPERATION, "> >= = <= <", false, ">="));
                result.add(p("value", "数值", Kind.EXPRESSION, "例如 10、zq_health * 0.5", true, "0"));
            }
            case "condition.reaction", "condition.counter" -> result.add(p("required", "所需数量", Kind.INTEGER, "整数或变量", true, "1"));
            case "condition.charge" -> {
                result.add(p("value", "充能数值", Kind.EXPRESSION, "例如 13、10+3；同一 CuriosTag 的规则共享同一个 charge", true, "1"));
                result.add(p("compare", "比较方式", Kind.OPERATION, "> >= = <= <", false, ">="));
            }
            case "condition.tag" -> {
                result.add(p("tag", "Tag", Kind.TAG, "entity tag / item:#tag / damage:#tag / effect:#tag", false, ""));
                result.add(p("source", "来源", Kind.TEXT, "entity / item / damage / effect", false, "entity"));
            }
            case "condition.poison" -> {
                result.add(p("effect", "效果 ID", Kind.TEXT, "留空表示任意负面效果", false, ""));
                result.add(p("compare", "比较方式", Kind.OPERATION, "> >= = <= <", false, ">="));
                result.add(p("level", "等级", Kind.EXPRESSION, "例如 >=1", true, ">=1"));
            }
            case "condition.health", "condition.target_health" -> {
                result.add(p("value", "生命数值", Kind.EXPRESSION, "例如 <=10、percent:<20", true, ">=0"));
                result.add(p("mode", "数值类型", Kind.TEXT, "current / max / percent", false, "current"));
            }
            case "condition.distance" -> {
                result.add(p("distance", "距离", Kind.EXPRESSION, "例如 <=8", true, "<=8"));
                result.add(p("type", "距离类型", Kind.TEXT, "horizontal / 3d", false, "3d"));
            }
            case "condition.dimension" -> result.add(p("dimension", "维度 ID", Kind.TEXT, "例如 minecraft:overworld", false, "minecraft:overworld"));
            case "condition.time" -> {
                result.add(p("value", "世界时间", Kind.TEXT, "day / night / dawn / dusk / 6000", false, "day"));
                result.add(p("mode", "时间比较", Kind.TEXT, "point / range / named", false, "named"));
            }
            case "condition.weather" -> result.add(p("weather", "天气", Kind.TEXT, "clear / rain / thunder", false, "clear"));
            case "condition.light" -> result.add(p("value", "亮度", Kind.EXPRESSION, "例如 >=10", true, ">=0"));
            case "condition.block" -> {
                result.add(p("block", "方块 / Tag", Kind.TEXT, "minecraft:stone 或 #minecraft:logs", false, "minecraft:stone"));
                result.add(p("location", "位置", Kind.TEXT, "feet / below / head / nearby", false, "feet"));
            }
            case "condition.equipment" -> {
                result.add(p("slot", "槽位", Kind.TEXT, "mainhand / offhand / head / chest / legs / feet / curios:ring", false, "mainhand"));
                result.add(p("item", "物品", Kind.TEXT, "物品 ID 或 #Tag", false, ""));
                result.add(p("match", "匹配", Kind.TEXT, "exact / tag / empty", false, "exact"));
            }
            case "condition.held_item" -> {
                result.add(p("item", "物品 ID / Tag", Kind.TEXT, "物品 ID、#Tag 或 air", false, "air"));
                result.add(p("match", "匹配", Kind.TEXT, "exact / tag / empty", false, "exact"));
            }
            case "condition.durability" -> {
                result.add(p("value", "耐久", Kind.EXPRESSION, "例如 <=10、<=20%", true, "<=100%"));
                result.add(p("mode", "模式", Kind.TEXT, "current / percent / max / broken", false, "percent"));
            }
            case "condition.buff", "condition.debuff", "condition.target_buff", "condition.target_debuff" -> {
                result.add(p("effect", "效果 ID", Kind.TEXT, "例如 minecraft:speed", false, ""));
                result.add(p("level", "等级", Kind.EXPRESSION, "例如 >=2", true, ">=1"));
                result.add(p("duration", "持续", Kind.TIME, "例如 5s", true, ">=0t"));
                result.add(p("check", "检查", Kind.TEXT, "exist / level / duration", false, "exist"));
            }
            case "condition.status" -> {
                result.add(p("effect", "效果 ID", Kind.TEXT, "支持任意分类，例如 abyssalcraft:antimatter", false, ""));
                result.add(p("level", "等级", Kind.EXPRESSION, "例如 >=1", true, ">=1"));
                result.add(p("duration", "持续", Kind.TIME, "例如 5s", true, ">=0t"));
                result.add(p("check", "检查", Kind.TEXT, "exist / level / duration", false, "exist"));
            }
            case "condition.entity_type" -> result.add(p("type", "EntityType / Tag", Kind.TEXT, "例如 minecraft:zombie 或 #forge:bosses", false, ""));
            case "condition.entity_relation" -> result.add(p("relation", "关系", Kind.TEXT, "self / ally / enemy / owner / minion / attacker", false, "enemy"));
            case "condition.attacker" -> {
                result.add(p("type", "攻击者类型", Kind.TEXT, "player / mob / projectile / any / EntityType", false, "player"));
                result.add(p("tag", "攻击者 Tag", Kind.TAG, "可空，实体 Tag", false, ""));
                result.add(p("buff", "攻击者 Buff", Kind.TEXT, "效果 ID，可空", false, ""));
            }
            case "condition.attack_source" -> result.add(p("source", "来源类型", Kind.TEXT, "player / melee / projectile / magic / environment / entity", false, "entity"));
            case "condition.attack_source_item" -> result.add(p("item", "物品 ID / Tag", Kind.TEXT, "攻击时实际使用的物品", false, ""));
            case "condition.player_state", "condition.target_state" -> result.add(p("state", "状态", Kind.TEXT, "sneaking / sprinting / swimming / flying / burning / frozen / sleeping / riding", false, ""));
            case "condition.target_count" -> {
                result.add(p("count", "数量", Kind.INTEGER, "目标数量", true, "1"));
                result.add(p("range", "范围", Kind.NUMBER, "半径", true, "8"));
            }
            case "condition.event_damage" -> {
                result.add(p("damage", "伤害", Kind.EXPRESSION, "纯数值表达式，例如 10、event_damage * 2", true, "0"));
                result.add(p("compare", "比较方式", Kind.OPERATION, "> >= = <= <", false, ">="));
                result.add(p("damageType", "伤害类型", Kind.DAMAGE_TYPE, "可空", false, ""));
            }
            case "condition.attack_result" -> result.add(p("result", "结果", Kind.TEXT, "hit / crit / blocked / miss / killed", false, "hit"));
            case "condition.critical" -> result.add(p("required", "是否暴击", Kind.TEXT, "true / false", false, "true"));
            case "condition.use_item" -> result.add(p("state", "使用状态", Kind.TEXT, "eat / drink / bow / block / mine / use", false, "use"));
            case "condition.history" -> {
                result.add(p("type", "历史类型", Kind.TEXT, "first / recent / since / same_trigger", false, "recent"));
                result.add(p("count", "次数/时间", Kind.INTEGER, "tick 或次数", true, "1"));
            }
            case "condition.has_enchantment" -> {
                result.add(p("enchantment", "附魔", Kind.TEXT, "例如 minecraft:sharpness", false, "minecraft:sharpness"));
                result.add(p("level", "最低等级", Kind.INTEGER, "整数或变量", true, "1"));
            }
            case "special.curios" -> {
                result.add(p("slot", "槽位", Kind.TEXT, "从 Curios 槽位下拉选择", false, ""));
                result.add(p("tag", "Tag", Kind.TEXT, "留空时自动使用当前规则同名 Tag", false, ""));
            }
            case "special.tconstruct_material" -> {
                result.add(p("materials", "材料 ID", Kind.TEXT, "多个材料用逗号分隔", false, ""));
                result.add(p("mode", "匹配", Kind.TEXT, "ANY / ALL", false, "ANY"));
            }

            // 数值 / 目标 / 效果
            case "modifier.interval", "resource.interval", "resource.cooldown" -> result.add(p("duration", "时间", Kind.TIME, "例如 20t、2s", true, "20t"));
            case "modifier.count" -> {
                result.add(p("count", "次数", Kind.INTEGER, "整数或变量", true, "1"));
                result.add(p("mode", "模式", Kind.TEXT, "once / every", false, "every"));
            }
            case "modifier.probability" -> result.add(p("probability", "概率 %", Kind.PERCENT, "例如 25%", true, "100%"));
            case "modifier.choice" -> {
                result.add(p("mode", "选择方式", Kind.TEXT, "random / sequential / conditional / all", false, "random"));
                result.add(p("count", "数量", Kind.INTEGER, "random / firstN 时使用", true, "1"));
            }
            case "modifier.poison_target" -> result.add(p("target", "目标", Kind.ENTITY, "self / current / nearby_enemy / attacker", false, "current"));
            case "modifier.tag" -> {
                result.add(p("tag", "Tag", Kind.TAG, "规则或目标筛选 Tag", false, ""));
                result.add(p("target", "附加对象", Kind.TEXT, "rule / target / attack", false, "target"));
            }
            case "modifier.efficacy" -> result.add(p("level", "效力等级", Kind.INTEGER, "整数或变量", true, "1"));
            case "modifier.swift" -> result.add(p("level", "迅捷等级", Kind.INTEGER, "整数或变量", true, "0"));
            case "modifier.charge", "effect.charge" -> {
                result.add(p("count", "次数", Kind.INTEGER, "接下来多少次攻击", true, "1"));
                result.add(p("value", "倍率", Kind.NUMBER, "例如 2", true, "2"));
                result.add(p("operation", "运算", Kind.OPERATION, "set / add / multiply", false, "multiply"));
            }
            case "modifier.charge_tag", "effect.charge_tag" -> {
                result.add(p("tag", "伤害 Tag", Kind.TAG, "例如 #minecraft:is_projectile", false, ""));
                result.add(p("damageType", "伤害类型", Kind.DAMAGE_TYPE, "留空表示任意", false, ""));
                result.add(p("count", "次数", Kind.INTEGER, "例如 3", true, "1"));
                result.add(p("value", "倍率", Kind.NUMBER, "例如 2", true, "2"));
                result.add(p("operation", "运算", Kind.OPERATION, "set / add / multiply", false, "multiply"));
            }
            case "attribute_rule.add", "attribute_rule.subtract", "attribute_rule.multiply", "attribute_rule.divide" -> {
                result.add(p("attribute", "属性", Kind.ATTRIBUTE, "Minecraft 属性 ID", false, "minecraft:generic.attack_damage"));
                result.add(p("value", "数值", Kind.NUMBER, "常数或变量", true, "1"));
            }
            case "attribute_rule.convert" -> {
                result.add(p("source", "来源属性", Kind.ATTRIBUTE, "来源属性", false, "minecraft:generic.max_health"));
                result.add(p("target", "目标属性", Kind.ATTRIBUTE, "目标属性", false, "minecraft:generic.attack_damage"));
                result.add(p("value", "比例 / 表达式", Kind.EXPRESSION, "例如 0.5 或 zq_health * 0.1", true, "1"));
                result.add(p("operation", "运算", Kind.OPERATION, "add / multiply", false, "add"));
            }
            case "attribute_rule.minimum", "attribute_rule.maximum", "attribute_rule.fixed", "attribute_rule.override" -> {
                result.add(p("attribute", "属性", Kind.ATTRIBUTE, "Minecraft 属性 ID", false, "minecraft:generic.attack_damage"));
                result.add(p("value", "数值", Kind.NUMBER, "常数或变量", true, "0"));
            }
            case "attribute_rule.clamp" -> {
                result.add(p("attribute", "属性", Kind.ATTRIBUTE, "Minecraft 属性 ID", false, "minecraft:generic.attack_damage"));
                result.add(p("minimum", "最低", Kind.NUMBER, "常数或变量", true, "0"));
                result.add(p("maximum", "最高", Kind.NUMBER, "常数或变量", true, "100"));
            }
            case "attribute_rule.expression" -> {
                result.add(p("attribute", "目标属性", Kind.ATTRIBUTE, "要写入结果的属性", false, "minecraft:generic.attack_damage"));
                result.add(p("expression", "表达式", Kind.EXPRESSION, "例如 zq_health * 0.5 + 10", true, "0"));
            }
            case "effect.temporary_attribute" -> {
                result.add(p("attribute", "属性 ID", Kind.ATTRIBUTE, "Minecraft / 模组属性 ID", false, "minecraft:generic.attack_damage"));
                result.add(p("value", "增加数值", Kind.NUMBER, "ADDITION 修饰量，例如 0.5 表示属性 +0.5", true, "1"));
                result.add(p("duration", "持续", Kind.TIME, "例如 3s", true, "5s"));
            }
            case "effect.temporary_attribute_multiply_total" -> {
                result.add(p("attribute", "属性 ID", Kind.ATTRIBUTE, "Minecraft / 模组属性 ID", false, "minecraft:generic.attack_damage"));
                result.add(p("value", "总乘区修饰量", Kind.NUMBER, "MULTIPLY_TOTAL 修饰量，例如 0.01 表示 +1%，0.5 表示 +50%", true, "0.01"));
                result.add(p("duration", "持续", Kind.TIME, "例如 3s", true, "5s"));
            }
            case "effect.attribute_add" -> {
                result.add(p("attribute", "属性 ID", Kind.ATTRIBUTE, "Minecraft 属性 ID", false, "minecraft:generic.attack_damage"));
                result.add(p("value", "增加数值", Kind.NUMBER, "常数或变量", true, "1"));
            }
            case "effect.attribute_consume" -> {
                result.add(p("attribute", "属性 ID", Kind.ATTRIBUTE, "Minecraft 属性 ID", false, "minecraft:generic.attack_damage"));
                result.add(p("value", "消耗数值", Kind.NUMBER, "常数或变量", true, "1"));
                result.add(p("duration", "持续", Kind.TIME, "例如 5s", true, "5s"));
            }
            case "effect.summon", "effect.hostile_summon" -> {
                result.add(p("entity", "实体 ID", Kind.ENTITY, "例如 minecraft:zombie", false, "minecraft:zombie"));
                result.add(p("count", "数量", Kind.INTEGER, "数量", true, "1"));
                result.add(p("nbt", "实体 NBT", Kind.TEXT, "可空的 SNBT，例如 {Health:40f}", false, ""));
            }
            case "effect.solid", "effect.ethereal" -> {
                result.add(p("count", "次数", Kind.INTEGER, "取消下一 N 次事件", true, "1"));
                result.add(p("duration", "持续", Kind.TIME, "例如 5s", true, "5s"));
            }
            case "effect.drop" -> {
                result.add(p("item", "物品", Kind.TEXT, "Item ID", false, "minecraft:diamond"));
                result.add(p("count", "数量", Kind.INTEGER, "数量", true, "1"));
                result.add(p("nbt", "物品 NBT", Kind.TEXT, "可空的 SNBT，例如 {display:{Name:'{\"text\":\"测试\"}'}}", false, ""));
            }
            case "effect.sort" -> result.add(p("mode", "整理", Kind.TEXT, "inventory / accessory / all", false, "inventory"));
            case "effect.container" -> result.add(p("type", "容器", Kind.TEXT, "chest", false, "chest"));
            case "effect.command" -> result.add(p("command", "命令", Kind.TEXT, "服务器命令模板（默认空黑名单）", false, ""));
            case "effect.enemy_command" -> {
                result.add(p("command", "命令", Kind.TEXT, "命令模板，@s 为目标自身（默认空黑名单）", false, ""));
                result.add(p("target", "目标", Kind.ENTITY, "self / current / attacker / player / all", false, "self"));
                result.add(p("permission", "权限", Kind.INTEGER, "0-4", false, "0"));
            }
            case "effect.buff", "effect.debuff", "effect.status" -> {
                result.add(p("effect", "效果 ID", Kind.TEXT, "例如 minecraft:poison 或 abyssalcraft:antimatter", false, "minecraft:poison"));
                result.add(p("level", "等级", Kind.INTEGER, "整数或变量", true, "1"));
                result.add(p("duration", "持续", Kind.TIME, "例如 5s", true, "5s"));
            }
            case "effect.black_flame" -> result.add(p("duration", "时间", Kind.TIME, "例如 5s", true, "5s"));
            case "effect.ignite" -> result.add(p("duration", "持续时间", Kind.TIME, "例如 20s", true, "20s"));
            case "effect.sure_hit" -> {
                result.add(p("interval", "机会间隔", Kind.TIME, "例如 13t", true, "13t"));
                result.add(p("window", "生效窗口", Kind.TIME, "例如 1t", true, "1t"));
            }
            case "effect.deadeye_bullet" -> {
                result.add(p("count", "子弹命中次数", Kind.INTEGER, "例如 7", true, "7"));
                result.add(p("selfDamage", "达到次数后的生命代价", Kind.NUMBER, "例如 6", true, "6"));
                result.add(p("damageType", "计数伤害类型", Kind.DAMAGE_TYPE, "例如 scgun:bullet", false, "scgun:bullet"));
                result.add(p("multiplier", "充盈倍率", Kind.NUMBER, "例如 3.0 表示 300%", true, "3.0"));
            }
            case "effect.melee_rebound" -> {
                result.add(p("fraction", "最大生命伤害比例", Kind.PERCENT, "0.8 或 80%", true, "0.8"));
                result.add(p("fireDuration", "强制点燃", Kind.TIME, "例如 20s", true, "20s"));
                result.add(p("cooldown", "触发冷却", Kind.TIME, "例如 30s", true, "30s"));
            }
            case "effect.sound" -> {
                result.add(p("sound", "声音 ID", Kind.TEXT, "例如 minecraft:block.amethyst_block.chime", false, "minecraft:block.amethyst_block.chime"));
                result.add(p("volume", "音量", Kind.NUMBER, "数字或变量", true, "1"));
                result.add(p("pitch", "音调", Kind.NUMBER, "数字或变量", true, "1"));
            }
            case "effect.enchantment" -> {
                result.add(p("enchantment", "附魔 ID", Kind.TEXT, "视为拥有，不修改物品 NBT", false, "minecraft:sharpness"));
                result.add(p("level", "等级", Kind.INTEGER, "整数或变量", true, "1"));
                result.add(p("duration", "持续", Kind.TIME, "0 = 持久于本次世界运行", true, "0t"));
            }
            case "effect.teleport" -> {
                result.add(p("x", "X", Kind.EXPRESSION, "坐标或表达式", true, "0"));
                result.add(p("y", "Y", Kind.EXPRESSION, "坐标或表达式", true, "0"));
                result.add(p("z", "Z", Kind.EXPRESSION, "坐标或表达式", true, "0"));
                result.add(p("dimension", "维度", Kind.TEXT, "例如 minecraft:overworld", false, "minecraft:overworld"));
            }
            case "effect.damage" -> {
                result.add(p("amount", "伤害数值", Kind.EXPRESSION, "可填写 10、event_damage * 2", true, "1"));
                result.add(p("damageType", "伤害类型", Kind.DAMAGE_TYPE, "例如 minecraft:generic", false, "minecraft:generic"));
                result.add(p("operation", "运算", Kind.OPERATION, "set / add / multiply", false, "set"));
            }
            case "effect.damage_multiplier" -> result.add(p("multiplier", "倍率", Kind.EXPRESSION, "当前这一次伤害乘以该值，例如 1.5", true, "1"));
            case "effect.scgun_silent_aim" -> {
                result.add(p("multiplier", "倍率", Kind.EXPRESSION, "SCGun 伤害倍率；400% 额外加成对应 5.0 倍总伤害", true, "5.0"));
                result.add(p("duration", "窗口", Kind.TIME, "首次 scgun:bullet 后持续，例如 3t", true, "3t"));
            }
            case "effect.heal" -> result.add(p("amount", "治疗数值", Kind.EXPRESSION, "例如 10、zq_health * 0.5", true, "1"));
            case "effect.charge_add" -> result.add(p("amount", "增加充能", Kind.INTEGER, "正整数，例如 1、2、5；写入当前饰品 CuriosTag 的共享 charge", true, "1"));
            case "effect.summon_attribute" -> {
                result.add(p("count", "次数", Kind.INTEGER, "后续多少次召唤", true, "1"));
                result.add(p("attribute", "属性 ID", Kind.ATTRIBUTE, "Minecraft 属性 ID", false, "minecraft:generic.attack_damage"));
                result.add(p("value", "数值", Kind.NUMBER, "常数或变量", true, "1"));
            }
            case "effect.area" -> {
                result.add(p("range", "范围", Kind.NUMBER, "半径", true, "8"));
                result.add(p("target", "目标", Kind.TEXT, "enemy / ally / all", false, "all"));
                result.add(p("effect", "效果", Kind.TEXT, "当前规则中的 effect.* 模块 ID", false, ""));
                result.add(p("effectIndex", "实例索引", Kind.INTEGER, "同一 effect 重复出现时使用 0 起始索引", false, "0"));
            }
            case "target.minion" -> result.add(p("range", "半径", Kind.NUMBER, "常数或变量", true, "16"));
            case "target.nearby_enemy", "target.nearby_ally" -> {
                result.add(p("range", "半径", Kind.NUMBER, "常数或变量", true, "8"));
                result.add(p("count", "数量", Kind.INTEGER, "常数或变量", true, "1"));
            }
            case "target.nearby_living" -> result.add(p("range", "范围", Kind.NUMBER, "常数或变量", true, "8"));
            case "target.specified" -> result.add(p("entity", "EntityType / ID", Kind.ENTITY, "例如 minecraft:zombie", false, "minecraft:zombie"));
            case "target.range" -> {
                result.add(p("range", "半径", Kind.NUMBER, "常数或变量", true, "8"));
                result.add(p("type", "距离", Kind.TEXT, "horizontal / 3d", false, "3d"));
            }
            case "target.selection" -> {
                result.add(p("mode", "选择", Kind.TEXT, "one / all / random / firstN", false, "one"));
                result.add(p("count", "数量", Kind.INTEGER, "firstN / random 时使用", true, "1"));
            }
            case "target.sort" -> {
                result.add(p("mode", "排序方式", Kind.TEXT, "distance / health / reverse_distance / reverse_health", false, "distance"));
                result.add(p("direction", "方向", Kind.TEXT, "ascending / descending", false, "ascending"));
            }

            // 状态、资源与变量补齐。触发器、事件目标与修饰型模块本身不需要运行前填写参数。
            case "trigger.reaction", "trigger.critical_hit", "trigger.carry", "trigger.unequip",
                    "trigger.equip", "trigger.counterattack", "trigger.death", "trigger.minion_death",
                    "trigger.critical_and_jump", "trigger.airborne", "trigger.custom_critical_hit",
                    "trigger.scgun_silent_aim",
                    "condition.and", "condition.or", "condition.not", "special.allow_chain",
                    "target.self", "target.current_attack", "target.attacker",
                    "variable.zq_health", "variable.zq_enchant", "variable.zq_enchantevil",
                    "variable.zq_buff", "variable.zq_buffevil", "variable.zq_bufflevel", "variable.zq_bufflevelevil",
                    "variable.height", "variable.lights", "variable.delaytime", "variable.charge", "variable.sacrifice", "variable.kill",
                    "variable.zq_buff2", "variable.zq_buffevil2", "variable.zq_bufflevel2", "variable.zq_bufflevelevil2",
                    "variable.event_damage", "variable.event_target", "variable.event_attacker",
                    "variable.event_damage_type", "variable.event_is_critical", "variable.event_health_after",
                    "variable.zq_enchant_level", "variable.zq_enchantevil_level",
                    "variable.zq_li_liang_mod", "variable.zq_ti_zhi_mod", "variable.zq_zhi_li_mod",
                    "variable.zq_min_jie_mod", "variable.zq_mei_li_mod", "variable.zq_gan_zhi_mod" -> {}
            case "variable.zq_buff3" -> result.add(p("effect", "Buff ID", Kind.TEXT, "例如 minecraft:speed", false, "minecraft:speed"));
            case "variable.zq_bufflevel3" -> result.add(p("effect", "Buff ID", Kind.TEXT, "例如 minecraft:speed", false, "minecraft:speed"));
            case "variable.zq_bufftag3", "variable.zq_buffleveltag3" -> result.add(p("tag", "Tag", Kind.TAG, "Buff 的 MobEffect Tag", false, ""));
            case "resource.reaction" -> result.add(p("count", "消耗数量", Kind.INTEGER, "整数或变量", true, "1"));
            case "resource.counter" -> {
                result.add(p("count", "数量", Kind.INTEGER, "例如 3", true, "1"));
                result.add(p("window", "窗口", Kind.TIME, "例如 5m", true, "5m"));
            }
            case "resource.charge" -> result.add(p("count", "数量", Kind.INTEGER, "当前饰品 CuriosTag 共享的充能资源", true, "1"));
            case "resource.sacrifice" -> {
                result.add(p("count", "数量", Kind.INTEGER, "例如 3", true, "1"));
                result.add(p("window", "窗口", Kind.TIME, "默认 60s", true, "60s"));
            }
            case "resource.kill" -> {
                result.add(p("count", "数量", Kind.INTEGER, "例如 3", true, "1"));
                result.add(p("window", "窗口", Kind.TIME, "默认 180s", true, "180s"));
            }

            default -> {
                ModuleRegistry.ModuleDef module = ModuleRegistry.get(moduleId);
                if (module == null) return result;
                if (module.first() != ModuleRegistry.InputKind.NONE) {
                    result.add(fromLegacy("value1", module.firstLabel(), module.first()));
                }
                if (module.second() != ModuleRegistry.InputKind.NONE) {
                    result.add(fromLegacy("value2", module.secondLabel(), module.second()));
                }
            }
        }
        return result;
    }

    public static List<String> defaults(String moduleId) {
        List<String> result = new ArrayList<>();
        for (ParamDef def : schema(moduleId)) {
            result.add(def.defaultValue());
        }
        return result;
    }

    private static ParamDef fromLegacy(String key, String label, ModuleRegistry.InputKind kind) {
        return switch (kind) {
            case INT -> p(key, label, Kind.INTEGER, "整数或变量", true, "0");
            case DOUBLE -> p(key, label, Kind.NUMBER, "数字或变量", true, "0");
            case ATTRIBUTE -> p(key, label, Kind.ATTRIBUTE, "Minecraft 属性 ID", false, "minecraft:generic.attack_damage");
            case TEXT -> p(key, label, Kind.TEXT, "文本", false, "");
            case NONE -> p(key, label, Kind.TEXT, "", false, "");
        };
    }

    public static String toKubeExpression(Kind kind, String raw) {
        return toKubeExpression(kind, raw, "");
    }

    public static String toKubeExpression(Kind kind, String raw, String helperSuffix) {
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty()) return "0";
        String suffix = helperSuffix == null || helperSuffix.isBlank() ? "" : "_" + helperSuffix;
        return switch (kind) {
            case INTEGER -> kubeNumber(text, true, suffix);
            case NUMBER -> kubeNumber(text, false, suffix);
            case TIME -> kubeTime(text, suffix);
            case PERCENT -> kubePercent(text, suffix);
            case EXPRESSION -> kubeExpression(text, suffix);
            case TEXT, ATTRIBUTE, TAG, DAMAGE_TYPE, ENTITY, OPERATION -> quote(text);
        };
    }

    private static String kubeNumber(String text, boolean integer, String suffix) {
        if (NUMBER.matcher(text).matches()) {
            double value = Double.parseDouble(text);
            if (!Double.isFinite(value)) return "0";
            if (integer) {
                double rounded = Math.rint(value);
                if (rounded < Integer.MIN_VALUE || rounded > Integer.MAX_VALUE) return "0";
                return Long.toString((long) rounded);
            }
            return normalizeNumber(value);
        }
        if (VARIABLE.matcher(text).matches()) return "zqVar" + suffix + "(ctx, \"" + text + "\")";
        if (isSafeExpression(text)) return "zqExpression" + suffix + "(\"" + escape(text) + "\", ctx)" + (integer ? " | 0" : "");
        return "0";
    }

    private static String kubeTime(String text, String suffix) {
        if (NUMBER.matcher(text).matches()) return Integer.toString((int) Math.round(Double.parseDouble(text)));
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.endsWith("ms") && NUMBER.matcher(lower.substring(0, lower.length() - 2)).matches()) {
            return Integer.toString(Math.max(0, (int) Math.round(Double.parseDouble(lower.substring(0, lower.length() - 2)) / 50.0)));
        }
        if (lower.endsWith("s") && NUMBER.matcher(lower.substring(0, lower.length() - 1)).matches()) {
            return Integer.toString(Math.max(0, (int) Math.round(Double.parseDouble(lower.substring(0, lower.length() - 1)) * 20.0)));
        }
        if (lower.endsWith("m") && NUMBER.matcher(lower.substring(0, lower.length() - 1)).matches()) {
            return Integer.toString(Math.max(0, (int) Math.round(Double.parseDouble(lower.substring(0, lower.length() - 1)) * 1200.0)));
        }
        if (lower.endsWith("t") && NUMBER.matcher(lower.substring(0, lower.length() - 1)).matches()) {
            return Integer.toString(Math.max(0, (int) Math.round(Double.parseDouble(lower.substring(0, lower.length() - 1)))));
        }
        if (VARIABLE.matcher(text).matches()) return "zqTimeVar" + suffix + "(ctx, \"" + text + "\")";
        if (isSafeExpression(text)) return "zqExpression" + suffix + "(\"" + escape(text) + "\", ctx)";
        return "0";
    }

    private static String kubePercent(String text, String suffix) {
        if (text.endsWith("%")) {
            String number = text.substring(0, text.length() - 1).trim();
            if (NUMBER.matcher(number).matches()) return normalizeNumber(Double.parseDouble(number) / 100.0);
            if (VARIABLE.matcher(number).matches()) return "zqVar" + suffix + "(ctx, \"" + number + "\") / 100";
        }
        if (NUMBER.matcher(text).matches()) {
            double value = Double.parseDouble(text);
            return normalizeNumber(value > 1.0 ? value / 100.0 : value);
        }
        if (VARIABLE.matcher(text).matches()) return "zqVar" + suffix + "(ctx, \"" + text + "\")";
        if (isSafeExpression(text)) return "zqExpression" + suffix + "(\"" + escape(text) + "\", ctx)";
        return "0";
    }

    private static String kubeExpression(String text, String suffix) {
        if (NUMBER.matcher(text).matches()) return normalizeNumber(Double.parseDouble(text));
        if (VARIABLE.matcher(text).matches()) return "zqVar" + suffix + "(ctx, \"" + text + "\")";
        if (isSafeExpression(text)) return "zqExpression" + suffix + "(\"" + escape(text) + "\", ctx)";
        return "0";
    }

    private static boolean isSafeExpression(String text) {
        if (!SAFE_EXPRESSION.matcher(text).matches()) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&' || c == '|') {
                if (i + 1 >= text.length() || text.charAt(i + 1) != c) return false;
                i++;
            }
        }
        return true;
    }

    private static String normalizeNumber(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    private static String quote(String value) {
        return "\"" + escape(value) + "\"";
    }

    private static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '"' -> out.append("\\\"");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\u000B' -> out.append("\\u000B");
                case '\u2028' -> out.append("\\u2028");
                case '\u2029' -> out.append("\\u2029");
                default -> {
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.toString();
    }

    private ParameterRegistry() {}
}
