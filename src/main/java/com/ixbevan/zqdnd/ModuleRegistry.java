/*
 * Keeps a fixed catalogue of rule-module descriptors for the rule editor. Each descriptor holds an
 * id, a display label, a group, an RGB color, up to two typed input slots with their labels, and a
 * descriptive note. MODULES is written in the same group order as GROUPS. All lists are built once
 * by static initializers and never change afterwards. get and byGroup scan MODULES linearly.
 * maxCount and conflicts derive placement limits and mutual exclusions from id prefixes and
 * hard-coded id pairs, not from the catalogue fields. Whether a module can run is not stored here:
 * implemented() asks ModuleExecutors each time it is called.
 */
package com.ixbevan.zqdnd;

import com.ixbevan.zqdnd.engine.ModuleExecutors;

import java.util.ArrayList;
import java.util.List;

/**
 * 规则模块注册表：描述每个模块的键名、标签、分组、颜色与参数输入。
 *
 * 模块按 触发→条件→特殊(修饰器)→属性规则→效果→变量→资源→目标 八类排列。
 * 键名（id）用英文，标签（label/group）用中文。
 */
public final class ModuleRegistry {

    /** 参数输入类型。 */
    public enum InputKind {
        /**
         * Each ModuleDef has two slots, first and second, and each slot takes one of these kinds.
         * Every slot in MODULES that has no parameter uses NONE. The other four kinds say what
         * sort of value the slot's input expects: an integer, a floating-point number, an
         * attribute id, or free text.
         */
        NONE, INT, DOUBLE, ATTRIBUTE, TEXT
    }

    /** 单个模块的元数据。 */
    public record ModuleDef(
            String id,
            String label,
            String group,
            int color,
            InputKind first,
            String firstLabel,
            InputKind second,
            String secondLabel,
            String placeholderNote
    ) {
        /** 布尔参数不会被保存，直接忽略。 */
        public ModuleDef(String id, String label, String group, int color,
                         InputKind first, String firstLabel,
                         InputKind second, String secondLabel,
                         boolean ignored, String placeholderNote) {
            // The boolean is dropped before delegating to the canonical nine-field constructor, so
            // it leaves no trace in the record's state. Entries built directly with true are
            // therefore equal, field for field, to the same entry built through m, which passes
            // false. Anything that needs to tell those entries apart cannot do so from the record.
            this(id, label, group, color, first, firstLabel, second, secondLabel, placeholderNote);
        }

        /** 该模块是否已注册执行器。 */
        public boolean implemented() {
            // The answer is not cached in the record, so it reflects what ModuleExecutors reports
            // at the moment of the call, not at the moment the catalogue was built. Calling it on
            // every entry means one ModuleExecutors.has lookup per module.
            return ModuleExecutors.has(id);
        }
    }

    /** 模块分组顺序。 */
    public static final List<String> GROUPS = List.of(
            "触发", "条件", "特殊", "属性规则", "效果", "变量", "资源", "目标"
    );

    /** 完整模块目录。 */
    public static final List<ModuleDef> MODULES = List.of(
            // ---------- 触发 ----------
            m("trigger.reaction", "反应", "触发", 0xD48BFF, InputKind.NONE, "", InputKind.NONE, "",
                    "有可用反应时尝试触发，成功后消耗反应并进入反应恢复状态"),
            m("trigger.counterattack", "反击", "触发", 0xC77DFF, InputKind.NONE, "", InputKind.NONE, "",
                    "受到攻击或满足反击条件后触发"),
            m("trigger.attack", "攻击", "触发", 0xFF8B8B, InputKind.TEXT, "攻击类型", InputKind.NONE, "",
                    "攻击事件触发，可按伤害类型进一步筛选"),
            m("trigger.critical_hit", "跳劈", "触发", 0xFFB300, InputKind.NONE, "", InputKind.NONE, "",
                    "仅监听原版 CriticalHitEvent 的真实跳劈/暴击"),
            m("trigger.custom_critical_hit", "自定义暴击", "触发", 0xF57C00, InputKind.NONE, "", InputKind.NONE, "",
                    "仅在安装 BattleCorrection 时监听其 custom critical hit；未安装时不触发"),
            m("trigger.critical_and_jump", "暴击且跳劈", "触发", 0xE53935, InputKind.NONE, "", InputKind.NONE, "",
                    "仅在同一次攻击同时满足原版跳劈与 BattleCorrection 自定义暴击时触发"),
            m("trigger.attack_tag", "攻击 Tag", "触发", 0xFF9F68, InputKind.TEXT, "伤害类型 Tag", InputKind.NONE, "",
                    "伤害来源具有指定 DamageType Tag 时触发"),
            m("trigger.attribute", "属性", "触发", 0xF28C8C, InputKind.ATTRIBUTE, "属性 ID", InputKind.DOUBLE, "阈值",
                    "属性达到指定条件时触发"),
            m("trigger.wild", "荒野", "触发", 0xD8A16E, InputKind.TEXT, "分支说明", InputKind.NONE, "",
                    "属性条件产生不同规则分支"),
            m("trigger.carry", "携带", "触发", 0x85C1E9, InputKind.NONE, "", InputKind.NONE, "",
                    "饰品处于有效持有状态时触发或维持效果"),
            new ModuleDef("trigger.unequip", "奇巧", "触发", 0xC77DFF, InputKind.NONE, "", InputKind.NONE, "",
                    true, "饰品失去持有状态时触发"),
            m("trigger.equip", "自动", "触发", 0x7ED6A5, InputKind.NONE, "", InputKind.NONE, "",
                    "获得或装备饰品后触发一次"),

            m("trigger.death", "死亡", "触发", 0x9B6B6B, InputKind.NONE, "", InputKind.NONE, "",
                    "收到致死事件时触发，不等同于玩家已经死亡"),
            m("trigger.hurt", "受伤", "触发", 0xE67E73, InputKind.DOUBLE, "生命阈值", InputKind.NONE, "",
                    "在真正扣血前，根据最终伤害后生命值是否低于阈值触发"),
            m("trigger.cooldown", "冷却", "触发", 0x8F8FAF, InputKind.INT, "冷却时间", InputKind.NONE, "",
                    "冷却结束这一状态成为触发条件"),
            m("trigger.key", "按键", "触发", 0x6FA8DC, InputKind.TEXT, "按键 ID", InputKind.NONE, "",
                    "按指定快捷键请求执行饰品"),

            m("trigger.minion_death", "仆从死亡", "触发", 0x78909C, InputKind.NONE, "", InputKind.NONE, "",
                    "玩家所属仆从死亡时触发"),
            m("trigger.spell", "法术", "触发", 0x9575CD, InputKind.TEXT, "法术类型", InputKind.NONE, "",
                    "通过统一 SpellProvider 接口监听施法"),
            m("trigger.gain_counter", "获得计数", "触发", 0xAB7DCE, InputKind.INT, "计数变化", InputKind.NONE, "",
                    "获得指定计数时触发"),
            m("trigger.airborne", "空中", "触发", 0x64B5F6, InputKind.NONE, "", InputKind.NONE, "",
                    "按预设空中状态判断并触发"),
            m("trigger.scgun_silent_aim", "SCGuns 静默瞄准", "触发", 0x90A4AE, InputKind.NONE, "", InputKind.NONE, "",
                    "手持 zqtcmagic:base/scguns 时，在静默点击后由 scgun:bullet 激活 3 tick 短暂伤害窗口"),
            m("trigger.riding", "骑乘", "触发", 0x81C784, InputKind.TEXT, "骑乘对象", InputKind.NONE, "",
                    "进入或处于骑乘状态时触发"),
            m("trigger.group_proximity", "群体接近", "触发", 0x4DB6AC, InputKind.DOUBLE, "半径", InputKind.INT, "数量",
                    "指定范围内达到目标数量时触发"),

            // ---------- 条件 ----------
            new ModuleDef("condition.attribute", "属性", "条件", 0xF28C8C, InputKind.ATTRIBUTE, "属性 ID", InputKind.DOUBLE, "数值",
                    true, "支持 > >= = <= < 的属性比较"),
            m("condition.reaction", "反应", "条件", 0xD48BFF, InputKind.INT, "所需反应", InputKind.NONE, "",
                    "检查当前是否拥有足够反应"),
            m("condition.counter", "计数", "条件", 0xB96BCE, InputKind.INT, "所需计数", InputKind.NONE, "",
                    "检查计数资源是否达到要求"),
            m("condition.charge", "充能检查", "条件", 0xFFD166, InputKind.DOUBLE, "充能", InputKind.TEXT, "比较",
                    "检查按饰品 CuriosTag 共享的持续充能资源，例如 >=13"),
            m("condition.tag", "Tag", "条件", 0x9CCC65, InputKind.TEXT, "Tag", InputKind.NONE, "",
                    "检查实体、物品、伤害或效果拥有指定 Tag"),
            m("condition.poison", "中毒", "条件", 0x7CB342, InputKind.TEXT, "效果 ID", InputKind.NONE, "",
                    "快捷检查目标是否拥有指定中毒或 Debuff"),
            m("condition.health", "生命", "条件", 0xEF9A9A, InputKind.DOUBLE, "生命数值", InputKind.NONE, "",
                    "检查当前生命、最大生命或生命百分比"),
            m("condition.target_health", "目标生命", "条件", 0xF48FB1, InputKind.DOUBLE, "生命数值", InputKind.NONE, "",
                    "检查当前目标生命、最大生命或百分比"),
            m("condition.distance", "距离", "条件", 0x90CAF9, InputKind.DOUBLE, "距离", InputKind.TEXT, "类型",
                    "支持水平距离或三维距离"),
            m("condition.dimension", "维度", "条件", 0x7986CB, InputKind.TEXT, "维度 ID", InputKind.NONE, "",
                    "检查当前维度或维度集合"),
            m("condition.time", "世界时间", "条件", 0xFFD54F, InputKind.INT, "时间", InputKind.TEXT, "时间段",
                    "检查白天、夜晚、指定世界时间等"),
            m("condition.weather", "天气", "条件", 0x90CAF9, InputKind.TEXT, "天气", InputKind.NONE, "",
                    "晴天、下雨、雷暴等天气条件"),
            m("condition.light", "光照", "条件", 0xFFF176, InputKind.INT, "亮度", InputKind.NONE, "",
                    "检查当前环境亮度"),
            m("condition.block", "方块环境", "条件", 0x81C784, InputKind.TEXT, "方块或 Tag", InputKind.TEXT, "位置",
                    "脚下、站立、头顶或附近方块条件"),
            m("condition.equipment", "装备", "条件", 0x80CBC4, InputKind.TEXT, "槽位", InputKind.TEXT, "物品",
                    "检查主手、副手、盔甲或 Curios 槽位"),
            m("condition.held_item", "手持", "条件", 0xA1887F, InputKind.TEXT, "物品 ID / Tag", InputKind.NONE, "",
                    "检查手中物品、空手、物品 Tag 或 NBT"),
            m("condition.durability", "耐久", "条件", 0xBCAAA4, InputKind.DOUBLE, "耐久", InputKind.TEXT, "比较方式",
                    "检查当前耐久、剩余百分比或是否即将损坏"),
            m("condition.buff", "Buff", "条件", 0x80CBC4, InputKind.TEXT, "效果 ID", InputKind.DOUBLE, "等级/时间",
                    "检查自身增益效果及其等级、持续时间"),
            m("condition.debuff", "Debuff", "条件", 0xE57373, InputKind.TEXT, "效果 ID", InputKind.DOUBLE, "等级/时间",
                    "检查自身负面效果及其等级、持续时间"),
            m("condition.status", "状态效果", "条件", 0x90A4AE, InputKind.TEXT, "效果 ID", InputKind.DOUBLE, "等级/时间",
                    "检查自身任意分类的状态效果，包括中立效果"),
            m("condition.target_buff", "目标 Buff", "条件", 0x4DB6AC, InputKind.TEXT, "效果 ID", InputKind.DOUBLE, "等级/时间",
                    "检查攻击目标的 Buff"),
            m("condition.target_debuff", "目标 Debuff", "条件", 0xEF5350, InputKind.TEXT, "效果 ID", InputKind.DOUBLE, "等级/时间",
                    "检查攻击目标的 Debuff"),
            m("condition.entity_type", "目标类型", "条件", 0x9FA8DA, InputKind.TEXT, "EntityType / Tag", InputKind.NONE, "",
                    "按玩家、亡灵、Boss、仆从或实体 Tag 筛选"),
            m("condition.entity_relation", "实体关系", "条件", 0x80DEEA, InputKind.TEXT, "关系", InputKind.NONE, "",
                    "自己、友方、敌方、主人、仆从、攻击者等"),
            m("condition.attacker", "攻击者", "条件", 0xFFAB91, InputKind.TEXT, "攻击者条件", InputKind.NONE, "",
                    "检查攻击者类型、Tag、Buff、属性或是否玩家"),
            m("condition.attack_source", "攻击来源", "条件", 0xFFCC80, InputKind.TEXT, "来源类型", InputKind.NONE, "",
                    "玩家、近战、投射物、法术、环境、实体等"),
            m("condition.attack_source_item", "攻击来源物品", "条件", 0xD7CCC8, InputKind.TEXT, "物品 ID / Tag", InputKind.NONE, "",
                    "检查攻击时实际使用的来源物品"),
            m("condition.player_state", "玩家状态", "条件", 0x64B5F6, InputKind.TEXT, "状态", InputKind.NONE, "",
                    "潜行、冲刺、游泳、飞行、着火、冻结、睡觉等"),
            m("condition.target_state", "目标状态", "条件", 0x5C6BC0, InputKind.TEXT, "状态", InputKind.NONE, "",
                    "检查目标的潜行、飞行、着火、冻结、骑乘等状态"),
            m("condition.target_count", "目标数量", "条件", 0x26A69A, InputKind.INT, "数量", InputKind.DOUBLE, "范围",
                    "检查附近敌人、友方、仆从或所有实体数量"),
            m("condition.event_damage", "本次伤害", "条件", 0xD32F2F, InputKind.DOUBLE, "伤害", InputKind.TEXT, "比较方式",
                    "检查本次造成或受到的伤害"),
            m("condition.attack_result", "攻击结果", "条件", 0xFFCC80, InputKind.TEXT, "结果", InputKind.NONE, "",
                    "命中、暴击、格挡、未命中、目标死亡等"),
            m("condition.critical", "暴击", "条件", 0xFFB300, InputKind.NONE, "", InputKind.NONE, "",
                    "检查本次攻击是否暴击"),
            m("condition.use_item", "使用物品", "条件", 0x8D6E63, InputKind.TEXT, "使用状态", InputKind.NONE, "",
                    "吃东西、拉弓、格挡、挖掘、使用药水等"),
            m("condition.history", "事件历史", "条件", 0x7E57C2, InputKind.TEXT, "历史类型", InputKind.INT, "次数/时间",
                    "第一次、连续满足、最近一次、距上次满足时间"),
            m("condition.has_enchantment", "附魔检查", "条件", 0x7E57C2, InputKind.TEXT, "附魔", InputKind.INT, "最低等级",
                    "检查目标、本体或虚拟附魔是否达到指定等级"),
            m("condition.and", "AND", "条件", 0x4CAF50, InputKind.NONE, "", InputKind.NONE, "",
                    "条件树操作符：所有子条件都满足"),
            m("condition.or", "OR", "条件", 0x42A5F5, InputKind.NONE, "", InputKind.NONE, "",
                    "条件树操作符：任意子条件满足"),
            m("condition.not", "NOT", "条件", 0xEF5350, InputKind.NONE, "", InputKind.NONE, "",
                    "条件树操作符：反转子条件结果"),

            // ---------- 特殊（修饰器）----------
            new ModuleDef("modifier.interval", "间隔", "特殊", 0x6EA8FE, InputKind.INT, "tick", InputKind.NONE, "",
                    true, "限制同一规则再次执行的最短间隔"),
            new ModuleDef("special.curios", "饰品兼容", "特殊", 0xB388FF, InputKind.TEXT, "槽位（可多个）",
                    InputKind.TEXT, "Tag", true,
                    "支持多个 Curios 槽位，例如 #curios:catalyst, #curios:talisman；自动将匹配物品视为这些槽位，无需 data/curios/tags/items 注册"),
            new ModuleDef("special.tconstruct_material", "匠魂材料", "特殊", 0xB07D62, InputKind.TEXT, "材料 ID", InputKind.TEXT, "匹配", true,
                    "材料匹配的匠魂物品获得对应规则的派生饰品 Tag，不注册为 Curios 槽位"),
            m("special.allow_chain", "允许连锁", "特殊", 0xFF7043, InputKind.NONE, "", InputKind.NONE, "",
                    "允许本规则的伤害效果生成下一层 LivingHurtEvent；普通伤害效果默认不会重新进入 DND 规则链"),
            m("modifier.count", "计数", "特殊", 0x4FC3F7, InputKind.INT, "次数", InputKind.TEXT, "模式",
                    "第 N 次或每 N 次满足时处理"),
            m("modifier.probability", "概率", "特殊", 0x64D8CB, InputKind.DOUBLE, "概率 %", InputKind.NONE, "",
                    "所有前置条件通过后按概率执行"),
            new ModuleDef("modifier.efficacy", "效力", "特殊", 0xFFB454, InputKind.INT, "效力等级", InputKind.NONE, "",
                    true, "乘算非 interval 类变量和数值"),
            new ModuleDef("modifier.swift", "迅捷", "特殊", 0x61D095, InputKind.INT, "迅捷等级", InputKind.NONE, "",
                    true, "加速 Reaction 恢复和 interval 时间"),
            m("modifier.charge", "充盈", "特殊", 0xFFD166, InputKind.INT, "次数", InputKind.DOUBLE, "倍率",
                    "接下来指定次数的伤害获得倍率"),
            m("modifier.charge_tag", "充盈 Tag", "特殊", 0xF6BD60, InputKind.TEXT, "Tag", InputKind.INT, "次数", "只增强指定 Tag 的下一定次数伤害"),

            // ---------- 属性规则 ----------
            m("attribute_rule.add", "加法", "属性规则", 0x81C784, InputKind.ATTRIBUTE, "目标属性", InputKind.DOUBLE, "数值", "属性加法 Modifier"),
            m("attribute_rule.subtract", "减法", "属性规则", 0xE57373, InputKind.ATTRIBUTE, "目标属性", InputKind.DOUBLE, "数值", "属性减法 Modifier"),
            m("attribute_rule.multiply", "乘法", "属性规则", 0x64B5F6, InputKind.ATTRIBUTE, "目标属性", InputKind.DOUBLE, "倍率", "属性乘法 Modifier"),
            m("attribute_rule.divide", "除法", "属性规则", 0x7986CB, InputKind.ATTRIBUTE, "目标属性", InputKind.DOUBLE, "倍率", "属性除法 Modifier"),
            m("attribute_rule.convert", "属性转换", "属性规则", 0x26A69A, InputKind.ATTRIBUTE, "来源属性", InputKind.ATTRIBUTE, "目标属性", "将一个属性按表达式或比例映射到另一个属性"),
            m("attribute_rule.minimum", "最低值", "属性规则", 0x4DB6AC, InputKind.ATTRIBUTE, "属性", InputKind.DOUBLE, "最低值", "将属性计算为 max(value, minimum)"),
            m("attribute_rule.maximum", "最高值", "属性规则", 0xFFB74D, InputKind.ATTRIBUTE, "属性", InputKind.DOUBLE, "最高值", "将属性计算为 min(value, maximum)"),
            m("attribute_rule.clamp", "范围", "属性规则", 0xFFA726, InputKind.ATTRIBUTE, "属性", InputKind.TEXT, "最小~最大", "将属性限制到指定范围"),
            m("attribute_rule.fixed", "固定值", "属性规则", 0xAB47BC, InputKind.ATTRIBUTE, "属性", InputKind.DOUBLE, "固定值", "将属性直接固定为指定值"),
            m("attribute_rule.override", "重写", "属性规则", 0x8D6E63, InputKind.ATTRIBUTE, "属性", InputKind.DOUBLE, "新值", "覆盖当前属性计算结果"),
            m("attribute_rule.expression", "表达式", "属性规则", 0x5E35B1, InputKind.TEXT, "表达式", InputKind.NONE, "", "使用受限制的数学表达式参与属性计算"),

            // ---------- 效果 ----------
            m("effect.temporary_attribute", "临时属性·加和", "效果", 0x66BB6A, InputKind.ATTRIBUTE, "属性 ID", InputKind.DOUBLE, "数值", "在指定时间内以 ADDITION 修饰符增加目标属性；每次触发都有独立修饰符和独立持续时间"),
            m("effect.temporary_attribute_multiply_total", "临时属性·总乘区", "效果", 0x4DB6AC, InputKind.ATTRIBUTE, "属性 ID", InputKind.DOUBLE, "修饰量", "在指定时间内以 MULTIPLY_TOTAL 修饰符乘算目标属性；0.01 表示 +1%；每次触发都有独立修饰符和独立持续时间"),
            new ModuleDef("effect.attribute_add", "增加属性", "效果", 0x8FD694, InputKind.ATTRIBUTE, "属性 ID", InputKind.DOUBLE, "增加数值", true, "给有效饰品持有者增加属性"),
            m("effect.attribute_consume", "属性消耗", "效果", 0xA5D6A7, InputKind.ATTRIBUTE, "属性 ID", InputKind.DOUBLE, "消耗数值", "临时消耗指定属性资源"),
            m("effect.summon", "召唤", "效果", 0x7986CB, InputKind.TEXT, "实体 ID", InputKind.INT, "数量", "召唤友方或玩家所属实体"),
            m("effect.hostile_summon", "招来", "效果", 0xE57373, InputKind.TEXT, "实体 ID", InputKind.INT, "数量", "专门召唤敌对实体"),
            m("effect.solid", "坚固", "效果", 0x90A4AE, InputKind.INT, "次数", InputKind.NONE, "", "忽略下一定次数的真正伤害事件"),
            m("effect.ethereal", "虚化", "效果", 0xB39DDB, InputKind.INT, "次数", InputKind.NONE, "", "忽略下一定次数的攻击事件"),
            m("effect.drop", "掉落", "效果", 0xFFB74D, InputKind.TEXT, "物品", InputKind.INT, "数量", "控制物品掉落、移动或返回容器"),
            m("effect.sort", "整理", "效果", 0x90CAF9, InputKind.TEXT, "整理类型", InputKind.NONE, "", "扫描并整理或装备饰品"),
            m("effect.container", "容器", "效果", 0x64B5F6, InputKind.TEXT, "容器类型", InputKind.NONE, "", "创建或操作指定大小容器"),
            m("effect.command", "指令", "效果", 0x78909C, InputKind.TEXT, "指令模板", InputKind.NONE, "",
                    "服务器命令；默认空黑名单，由执行权限决定"),
            m("effect.enemy_command", "敌方指令", "效果", 0xEF9A9A, InputKind.TEXT, "命令模板", InputKind.TEXT, "权限",
                    "让目标实体以自身身份执行命令；默认空黑名单"),
            m("effect.debuff", "毒 / Debuff", "效果", 0x7CB342, InputKind.TEXT, "效果 ID", InputKind.INT, "等级",
                    "施加指定负面状态效果"),
            m("effect.status", "状态效果", "效果", 0x26A69A, InputKind.TEXT, "效果 ID", InputKind.INT, "等级",
                    "施加任意 MobEffect，包括中性效果"),
            m("effect.black_flame", "黑焰", "效果", 0x6D4C41, InputKind.INT, "时间", InputKind.NONE, "",
                    "强制点燃并绕过普通火焰抗性"),
            m("effect.ignite", "强制点燃", "效果", 0xD97732, InputKind.TEXT, "持续时间", InputKind.NONE, "",
                    "仅点燃目标，不附带额外伤害"),
            m("effect.sure_hit", "弹无虚发", "效果", 0xD32F2F, InputKind.TEXT, "间隔", InputKind.TEXT, "窗口",
                    "由伤害钩子在 hurt 开始前打开不可闪避窗口；参数为间隔和窗口时长"),
            m("effect.deadeye_bullet", "死神之眼子弹计数", "效果", 0xD32F2F, InputKind.TEXT, "触发次数", InputKind.TEXT, "生命代价",
                    "由伤害钩子逐次统计实际命中的配置伤害类型，达到次数后获得一次充盈"),
            m("effect.melee_rebound", "近战反噬", "效果", 0xB71C1C, InputKind.TEXT, "生命比例", InputKind.TEXT, "点燃与冷却",
                    "在伤害返回后确认实际扣血，再应用自身伤害、点燃和冷却"),
            m("effect.sound", "音效", "效果", 0x9575CD, InputKind.TEXT, "声音 ID", InputKind.DOUBLE, "音量",
                    "播放指定声音，可后续增加音调和范围"),
            m("effect.buff", "Buff", "效果", 0x26A69A, InputKind.TEXT, "效果 ID", InputKind.INT, "等级",
                    "给予指定增益效果"),
            m("effect.enchantment", "附魔", "效果", 0x7E57C2, InputKind.TEXT, "附魔 ID", InputKind.INT, "等级",
                    "给予实际或虚拟附魔效果"),
            m("effect.teleport", "传送", "效果", 0x5C6BC0, InputKind.TEXT, "位置 / 维度", InputKind.NONE, "",
                    "传送到指定坐标、维度或目标位置"),
            m("effect.damage", "伤害", "效果", 0xD32F2F, InputKind.DOUBLE, "伤害表达式", InputKind.TEXT, "伤害类型",
                    "造成指定伤害，可使用表达式"),
            m("effect.damage_multiplier", "本次伤害倍率", "效果", 0xE65100, InputKind.DOUBLE, "倍率", InputKind.NONE, "",
                    "直接修改当前 LivingHurtEvent 的伤害数值，不创建属性修饰符，也不会持续到下一次攻击"),
            m("effect.scgun_silent_aim", "SCGuns", "效果", 0x8DB8C7, InputKind.DOUBLE, "倍率", InputKind.INT, "窗口",
                    "首次 scgun:bullet 激活专用 3 tick 窗口，并在窗口内将 scgun:bullet 伤害乘以指定倍率"),
            m("effect.heal", "治疗", "效果", 0x43A047, InputKind.DOUBLE, "治疗表达式", InputKind.NONE, "",
                    "恢复目标生命，可使用表达式"),
            m("effect.charge_add", "增加充能", "效果", 0xFFD166, InputKind.INT, "数量", InputKind.NONE, "",
                    "向当前饰品 CuriosTag 共享的持久充能资源增加指定数量，不覆盖已有充能；同 Tag 的不同规则共用此资源"),
            m("effect.charge", "充盈", "效果", 0xFFD166, InputKind.INT, "次数", InputKind.DOUBLE, "倍率",
                    "储存下一定次数伤害倍率"),
            m("effect.charge_tag", "充盈 Tag", "效果", 0xF6BD60, InputKind.TEXT, "Tag", InputKind.INT, "次数",
                    "储存指定 Tag 的下一定次数伤害倍率"),
            m("effect.summon_attribute", "召唤属性", "效果", 0x26A69A, InputKind.ATTRIBUTE, "属性 ID", InputKind.DOUBLE, "数值",
                    "让后续指定次数的召唤获得额外属性"),
            m("effect.area", "范围效果", "效果", 0x00ACC1, InputKind.DOUBLE, "范围", InputKind.TEXT, "效果",
                    "对范围目标统一执行指定效果"),

            // ---------- 变量 ----------
            m("variable.zq_health", "当前生命", "变量", 0xEF9A9A, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_health：当前生命值"),
            m("variable.zq_enchant", "总附魔数量", "变量", 0x9575CD, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_enchant：总附魔数量"),
            m("variable.zq_enchantevil", "诅咒附魔数量", "变量", 0x7E57C2, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_enchantevil：诅咒附魔数量"),
            m("variable.zq_buff", "Buff 总持续时间", "变量", 0x80CBC4, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_buff：所有 Buff 持续时间总和，单位秒"),
            m("variable.zq_buffevil", "负面 Buff 总持续时间", "变量", 0xE57373, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_buffevil：负面 Buff 持续时间总和"),
            m("variable.zq_bufflevel", "Buff 总等级", "变量", 0x4DB6AC, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_bufflevel：Buff 等级总和"),
            m("variable.zq_bufflevelevil", "负面 Buff 总等级", "变量", 0xEF5350, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_bufflevelevil：负面 Buff 等级总和"),
            m("variable.height", "高度", "变量", 0x64B5F6, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 height：实体当前高度"),
            m("variable.lights", "亮度", "变量", 0xFFD54F, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 lights：当前亮度"),
            m("variable.delaytime", "饰品间隔时间", "变量", 0x6EA8FE, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 delaytime：距离上一次饰品效果经过的 0.5 秒间隔数，最大 60"),
            m("variable.charge", "当前充能", "变量", 0xFFD166, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 charge：当前充能或计数资源"),
            m("variable.sacrifice", "献祭", "变量", 0x8D6E63, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 sacrifice：1 分钟内仆从死亡数量"),
            m("variable.kill", "杀戮", "变量", 0xB71C1C, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 kill：3 分钟内击杀数量"),
            m("variable.zq_buff2", "上一目标 Buff 时间", "变量", 0x4DB6AC, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_buff2：上一攻击目标的 Buff 持续时间统计"),
            m("variable.zq_buffevil2", "上一目标 Debuff 时间", "变量", 0xEF5350, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_buffevil2：上一攻击目标的负面 Buff 持续时间统计"),
            m("variable.zq_bufflevel2", "上一目标 Buff 等级", "变量", 0x26A69A, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_bufflevel2：上一攻击目标的 Buff 等级统计"),
            m("variable.zq_bufflevelevil2", "上一目标 Debuff 等级", "变量", 0xE53935, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_bufflevelevil2：上一攻击目标的负面 Buff 等级统计"),
            m("variable.zq_buff3", "指定 Buff 时间", "变量", 0x00897B, InputKind.TEXT, "Buff ID", InputKind.NONE, "",
                    "变量 zq_buff3：上一攻击目标指定 Buff 统计"),
            m("variable.zq_bufftag3", "指定 Tag Buff 时间", "变量", 0x558B2F, InputKind.TEXT, "Tag", InputKind.NONE, "",
                    "变量 zq_bufftag3：上一攻击目标指定 Tag Buff 持续时间"),
            m("variable.zq_bufflevel3", "指定 Buff 等级", "变量", 0x7E57C2, InputKind.TEXT, "Buff ID", InputKind.NONE, "",
                    "变量 zq_bufflevel3：上一攻击目标指定 Buff 等级"),
            m("variable.zq_buffleveltag3", "指定 Tag Buff 等级", "变量", 0x5E35B1, InputKind.TEXT, "Tag", InputKind.NONE, "",
                    "变量 zq_buffleveltag3：上一攻击目标指定 Tag Buff 等级"),
            m("variable.event_damage", "事件伤害", "变量", 0xD32F2F, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 event_damage：当前事件伤害量"),
            m("variable.event_target", "事件目标", "变量", 0xFF8A80, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 event_target：当前事件目标"),
            m("variable.event_attacker", "事件攻击者", "变量", 0xFFAB91, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 event_attacker：当前事件攻击者"),
            m("variable.event_damage_type", "事件伤害类型", "变量", 0xFFCC80, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 event_damage_type：当前事件伤害类型"),
            m("variable.event_is_critical", "事件暴击", "变量", 0xFFB300, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 event_is_critical：是否暴击"),
            m("variable.event_health_after", "事件后生命", "变量", 0xEF9A9A, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 event_health_after：事件处理后的预计或实际生命"),
            m("variable.zq_enchant_level", "总附魔等级", "变量", 0xAB47BC, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_enchant_level：所有附魔等级之和"),
            m("variable.zq_enchantevil_level", "诅咒附魔总等级", "变量", 0x6A1B9A, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_enchantevil_level：所有诅咒附魔等级之和"),
            m("variable.zq_li_liang_mod", "力量加值", "变量", 0xFF8A65, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_li_liang_mod：(力量 - 10) / 2 向下取整"),
            m("variable.zq_ti_zhi_mod", "体质加值", "变量", 0xFF7043, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_ti_zhi_mod：(体质 - 10) / 2 向下取整"),
            m("variable.zq_zhi_li_mod", "智力加值", "变量", 0x42A5F5, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_zhi_li_mod：(智力 - 10) / 2 向下取整"),
            m("variable.zq_min_jie_mod", "敏捷加值", "变量", 0x66BB6A, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_min_jie_mod：(敏捷 - 10) / 2 向下取整"),
            m("variable.zq_mei_li_mod", "魅力加值", "变量", 0xEC407A, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_mei_li_mod：(魅力 - 10) / 2 向下取整"),
            m("variable.zq_gan_zhi_mod", "感知加值", "变量", 0x26C6DA, InputKind.NONE, "", InputKind.NONE, "",
                    "变量 zq_gan_zhi_mod：(感知 - 10) / 2 向下取整"),

            // ---------- 资源 ----------
            m("resource.reaction", "反应", "资源", 0xD48BFF, InputKind.INT, "消耗数量", InputKind.NONE, "",
                    "hasReaction 与恢复时间状态"),
            m("resource.counter", "计数", "资源", 0xB96BCE, InputKind.INT, "数量", InputKind.INT, "窗口分钟",
                    "默认窗口 5 分钟，可达到要求后消费计数"),
            m("resource.charge", "充能", "资源", 0xFFD166, InputKind.INT, "数量", InputKind.NONE, "",
                    "当前饰品 CuriosTag 共享的 charge 资源"),
            m("resource.sacrifice", "献祭", "资源", 0x8D6E63, InputKind.INT, "数量", InputKind.NONE, "",
                    "第一个仆从死亡开始 60 秒窗口"),
            m("resource.kill", "杀戮", "资源", 0xB71C1C, InputKind.INT, "数量", InputKind.NONE, "",
                    "第一个敌人死亡开始 180 秒窗口"),
            m("resource.cooldown", "冷却", "资源", 0x8F8FAF, InputKind.INT, "tick", InputKind.NONE, "",
                    "饰品触发层面的冷却资源"),
            m("resource.interval", "间隔", "资源", 0x6EA8FE, InputKind.INT, "tick", InputKind.NONE, "",
                    "持续或重复效果内部的时间资源"),

            // ---------- 目标 ----------
            m("target.self", "自身", "目标", 0x90CAF9, InputKind.NONE, "", InputKind.NONE, "", "选择玩家自己"),
            m("target.current_attack", "当前攻击目标", "目标", 0xFF8A80, InputKind.NONE, "", InputKind.NONE, "", "选择当前攻击目标"),
            m("target.attacker", "攻击者", "目标", 0xFFAB91, InputKind.NONE, "", InputKind.NONE, "", "选择造成当前伤害的攻击者"),
            m("target.nearby_enemy", "附近敌人", "目标", 0xE57373, InputKind.DOUBLE, "半径", InputKind.INT, "数量", "选择范围内敌人"),
            m("target.nearby_ally", "附近友军", "目标", 0x81C784, InputKind.DOUBLE, "半径", InputKind.INT, "数量", "选择范围内友军"),
            m("target.nearby_living", "附近所有生物", "目标", 0x26A69A, InputKind.DOUBLE, "半径", InputKind.NONE, "",
                    "选择范围内所有 LivingEntity，不包含施法者自身"),
            m("target.minion", "随从", "目标", 0xA5D6A7, InputKind.NONE, "", InputKind.NONE, "", "选择玩家所属随从"),
            m("target.specified", "指定实体", "目标", 0xBA68C8, InputKind.TEXT, "EntityType / ID", InputKind.NONE, "",
                    "选择指定实体类型或实体"),
            m("target.range", "范围", "目标", 0x26A69A, InputKind.DOUBLE, "半径", InputKind.TEXT, "水平 / 三维",
                    "限制目标筛选范围"),
            m("target.selection", "数量选择", "目标", 0x5C6BC0, InputKind.TEXT, "一个/全部/随机/前N", InputKind.NONE, "",
                    "从候选目标中选择数量"),
            m("target.sort", "排序", "目标", 0x78909C, InputKind.TEXT, "排序方式", InputKind.NONE, "",
                    "按距离、生命值等排序目标")
    );

    /**
     * The private constructor blocks instantiation, because every member is static and the
     * catalogue is reached only through the class.
     */
    private ModuleRegistry() {}

    /** 某一类型模块允许的最大同时存在数量；Integer.MAX_VALUE 表示无限制。 */
    public static int maxCount(String id) {
        // A null id gets the strictest limit of one instead of throwing. This matches the
        // single-instance categories below.
        if (id == null) return 1;
        // Each prefix check caps a whole category at one, including ids that are not in MODULES.
        // For example, maxCount("trigger.hurt") and maxCount("target.range") both return 1.
        if (id.startsWith("trigger.")) return 1;
        // The modifier prefix covers every modifier.* id, such as interval, count, probability,
        // efficacy, swift, charge and charge_tag. These ids sit in the special group even though
        // their prefix differs.
        if (id.startsWith("modifier.")) return 1;
        if (id.startsWith("attribute_rule.")) return 1;
        if (id.startsWith("resource.")) return 1;
        if (id.startsWith("target.")) return 1;
        // Unlike the prefix checks above, these limits match exact ids. Only these three special
        // ids are capped; any other special.* id falls through to unlimited.
        if ("special.curios".equals(id) || "special.tconstruct_material".equals(id) || "special.allow_chain".equals(id)) return 1;
        // Only the three condition-tree operators are capped. Ordinary conditions such as
        // condition.health reach the final return and may be repeated.
        if ("condition.and".equals(id) || "condition.or".equals(id) || "condition.not".equals(id)) return 1;
        // This is reached by every condition other than the operators, and by effect.*, variable.*
        // and any unrecognised id. For example, maxCount("effect.damage") is Integer.MAX_VALUE.
        return Integer.MAX_VALUE;
    }

    /** 不能与指定模块共存的模块 ID 列表。 */
    public static List<String> conflicts(String id) {
        // A new mutable list is built on each call, so callers may change the result without
        // affecting later calls.
        var list = new ArrayList<String>();
        // A null id yields an empty list, never null, so callers can iterate over the result
        // without a null check.
        if (id == null) return list;
        // For any trigger id, every other trigger in MODULES is reported as conflicting, so only
        // one trigger kind can coexist with it. For example, trigger.hurt yields the other 22
        // catalogue triggers. An unknown trigger.* id yields all 23, because none of them equals
        // it.
        if (id.startsWith("trigger.")) {
            // Entries are added in catalogue order, and the id itself is left out by the equals
            // check.
            for (var d : MODULES) if (d.id().startsWith("trigger.") && !d.id().equals(id)) list.add(d.id());
        }
        // Each pair of ids below is written twice, once from each side, so the conflict holds
        // whichever module is checked. Changing one side without the other would make the check
        // depend on which module is placed first.
        if ("modifier.interval".equals(id)) {
            list.add("resource.interval");
        }
        if ("resource.interval".equals(id)) {
            list.add("modifier.interval");
        }
        // The modifier and effect forms of the charge multiplier exclude each other. The same
        // applies to their Tag variants further down.
        if ("modifier.charge".equals(id)) {
            list.add("effect.charge");
        }
        if ("effect.charge".equals(id)) {
            list.add("modifier.charge");
        }
        if ("modifier.charge_tag".equals(id)) {
            list.add("effect.charge_tag");
        }
        if ("effect.charge_tag".equals(id)) {
            list.add("modifier.charge_tag");
        }
        // trigger.cooldown also reaches the trigger loop above. Its result is the 22 other
        // triggers followed by resource.cooldown, 23 entries in total.
        if ("trigger.cooldown".equals(id)) list.add("resource.cooldown");
        if ("resource.cooldown".equals(id)) list.add("trigger.cooldown");
        // In the result, trigger peers come first in catalogue order, followed by the single pair
        // partner when there is one.
        return list;
    }

    /** 按 ID 查找模块；找不到时返回 null。 */
    public static ModuleDef get(String id) {
        // A null id returns at once instead of scanning the whole catalogue for a match that
        // cannot exist.
        if (id == null) return null;
        // This is a linear scan over the full list on each call, and the first entry whose id
        // equals the argument is returned. An unknown id ends the loop and falls through to null,
        // so callers must check before using the result.
        for (var d : MODULES) {
            if (d.id().equals(id)) return d;
        }
        return null;
    }

    /** 返回指定分组下的全部模块。 */
    public static List<ModuleDef> byGroup(String group) {
        // A new mutable list is built on each call, in MODULES order, so the editor shows modules
        // in catalogue order within each group.
        var list = new ArrayList<ModuleDef>();
        for (var d : MODULES) {
            // Matching uses the group field, not the id prefix. For example, byGroup("特殊") returns
            // the three special.* entries together with every modifier.* entry. A null or unknown
            // group matches nothing and yields an empty list, with no exception.
            if (d.group().equals(group)) list.add(d);
        }
        return list;
    }

    /**
     * This is shorthand used by most MODULES entries, so they can omit the boolean that the record
     * constructor discards.
     */
    private static ModuleDef m(
            String id, String label, String group, int color,
            InputKind first, String firstLabel, InputKind second, String secondLabel,
            String placeholderNote
    ) {
        // Passing false here or true in a direct constructor call gives the same record, because
        // the ten-argument constructor drops the flag.
        return new ModuleDef(id, label, group, color, first, firstLabel, second, secondLabel, false, placeholderNote);
    }

}
