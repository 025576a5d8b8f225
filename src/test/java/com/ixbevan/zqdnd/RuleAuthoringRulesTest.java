/*
 * Exercises RuleValidator, RuleFileStore and RuleModuleSync directly, without the network or a
 * running world except where the rule directory is needed. The validator test builds rules by hand
 * and compares the exact error lists, so the order of messages is part of what it checks. The
 * file-store test calls TestGame.start() first so that ZqDnd.getRuleDir() resolves, and it shows
 * that a bad id, an oversized JSON or an invalid rule throws before the stored file changes. The
 * sync test goes from legacy fields to modules and from modules to fields, then round-trips
 * through RuleFileStore.toJson and RuleParser.parse.
 */
package com.ixbevan.zqdnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the authoring packets rest on: RuleValidator, RuleFileStore's checks, RuleModuleSync. */
class RuleAuthoringRulesTest {
    /**
     * Gives a rule whose display name equals its id and whose module order is the given modules,
     * with no parameters set; every other field keeps Rule's default.
     */
    private static Rule rule(String id, String... modules) {
        Rule rule = new Rule();
        rule.id = id;
        rule.name = id;
        rule.moduleOrder.addAll(List.of(modules));
        return rule;
    }

    /**
     * Uses a prefix match because some messages carry a suffix after the fixed text, such as the
     * offending module name.
     */
    private static boolean has(List<String> errors, String start) {
        return errors.stream().anyMatch(e -> e.startsWith(start));
    }

    @Test
    void validatorReportsEachBrokenRule() {
        // A blank id counts as empty, an empty result means valid, and a blank name is accepted.
        assertEquals("规则 ID 不能为空", RuleValidator.validateRuleId(" "));
        assertEquals("规则 ID 只能包含字母、数字、下划线、点和短横线", RuleValidator.validateRuleId("../x"));
        assertEquals("", RuleValidator.validateRuleId("i4_A-1.b"));
        assertEquals("", RuleValidator.validateRuleName(" "));
        // 256 emoji are 512 chars but 256 code points and pass, while 257 single-char ideographs
        // fail, so the name limit counts code points.
        assertEquals("", RuleValidator.validateRuleName("\uD83D\uDE00".repeat(256)), "code points, not chars");
        assertEquals("显示名称不能超过 256 个字符", RuleValidator.validateRuleName("名".repeat(257)));
        assertEquals("显示名称不能包含控制字符", RuleValidator.validateRuleName("a\tb"));

        Rule fields = rule("i4_fields", "trigger.attack");
        fields.itemId = " ";
        fields.interval = 0;
        fields.efficacy = 0;
        fields.swift = -1;
        // The errors come in field order: item, interval, efficacy, swift; 0 fails both interval
        // (must be above 0) and efficacy (at least 1).
        assertEquals(List.of("物品 ID 不能为空", "间隔必须大于 0", "效力必须至少为 1", "迅捷不能小于 0"), RuleValidator.validate(fields));

        Rule tinkers = rule("i4_tic");
        tinkers.itemId = "";
        tinkers.tconstructEnabled = true;
        tinkers.tconstructMatchMode = "SOME";
        List<String> errors = RuleValidator.validate(tinkers);
        assertTrue(has(errors, "匠魂材料至少需要一个材料 ID") && has(errors, "匠魂匹配模式只能是 ANY 或 ALL"), errors.toString());
        // Turning Tinkers on lets the item id be blank, but it needs at least one material and a
        // match mode of ANY or ALL.
        assertFalse(has(errors, "物品 ID"), "a Tinkers rule may leave the item blank");

        // trigger.wild sits beside trigger.attack without a conflict, while attack plus hurt does;
        // the bare "interval" alias and "modifier.interval" are reported as a duplicate, and
        // special.curios without parameters fails for its empty slot.
        assertEquals(List.of(), RuleValidator.validate(rule("i4_wild", "trigger.wild", "trigger.attack", "effect.heal")));
        errors = RuleValidator.validate(rule("i4_mods", "trigger.attack", "trigger.hurt", "interval", "modifier.interval",
                "special.curios", "no.module"));
        assertTrue(has(errors, "触发模块冲突") && has(errors, "状态模块重复") && has(errors, "未知模块：no.module")
                && has(errors, "Curios 槽位不能为空"), errors.toString());

        // The ';' in the attribute value is refused, the health expression with "&&" is not, and a
        // second value for modifier.swift is one too many.
        Rule params = rule("i4_params", "condition.attribute", "condition.health", "modifier.swift");
        params.setParamsAt(0, List.of("minecraft:generic.armor", ">=", "zq_health;1"));
        params.setParamsAt(1, List.of("PERCENT: 50 && 1", "current"));
        params.setParamsAt(2, List.of("1", "2"));
        assertEquals(List.of("表达式包含不允许字符：condition.attribute.value", "参数过多：modifier.swift"), RuleValidator.validate(params));

        Rule tree = rule("i4_tree");
        tree.conditionTree = JsonParser.parseString("{\"op\":\"AND\",\"children\":[{\"op\":\"XOR\"},{\"module\":\"effect.heal\"},"
                + "{\"op\":\"NOT\"},{\"module\":\"condition.attribute\",\"params\":[\"a\",\">\",\"1&2\"]},{\"op\":\"OR\",\"children\":[]},"
                + "{\"module\":\"condition.attribute\",\"params\":[\"a\",\">\",null]}]}");
        // Every child of the AND is visited and reported in order, so one bad node does not stop
        // the walk; a null parameter is reported the same way as "1&2".
        assertEquals(List.of("未知条件组合：XOR", "条件树叶节点必须是 condition.*：effect.heal", "NOT 条件缺少 child",
                "条件树表达式包含不允许字符：condition.attribute", "OR 条件不能为空", "条件树表达式包含不允许字符：condition.attribute"),
                RuleValidator.validate(tree));
        String deep = "{\"module\":\"condition.attribute\"}";
        for (int i = 0; i < 33; i++) {
            deep = "{\"op\":\"NOT\",\"child\":" + deep + "}";
        }
        tree.conditionTree = JsonParser.parseString(deep);
        // 33 NOT wrappers put the leaf past 32 levels, and the depth message is the only error
        // returned.
        assertEquals(List.of("条件树嵌套超过 32 层"), RuleValidator.validate(tree));

        // canAdd refuses a second trigger even next to trigger.wild, although validate accepts
        // wild and attack together.
        assertTrue(RuleValidator.canAdd(rule("i4_add", "trigger.wild"), "trigger.attack").startsWith("规则已经存在触发模块"));
        assertEquals("该特殊兼容模块只能存在一个实例", RuleValidator.canAdd(rule("i4_add", "special.curios"), "special.curios"));
    }

    @Test
    void fileStoreChecksIdAndSizeBeforeTouchingTheFile() throws Exception {
        TestGame.start();
        // Both path and delete reject an id that could leave the rule directory, and path trims
        // the id before resolving "<id>.zqd".
        assertThrows(IllegalArgumentException.class, () -> RuleFileStore.path("../i4_out"));
        Path file = RuleFileStore.path(" i4_store ");
        assertEquals(ZqDnd.getRuleDir().resolve("i4_store.zqd"), file);
        assertThrows(NoSuchFileException.class, () -> RuleFileStore.read("i4_store"));
        assertThrows(IllegalArgumentException.class, () -> RuleFileStore.delete("a/b"));
        // A blank id is passed to delete, and the test expects it to return without throwing.
        RuleFileStore.delete(" ");

        // write reports a bad id as an IOException with its own message, not as the
        // IllegalArgumentException that path throws.
        IOException badId = assertThrows(IOException.class, () -> RuleFileStore.write(rule("i4 bad", "trigger.attack")));
        assertEquals("饰品规则 ID 只能包含字母、数字、下划线、点和短横线", badId.getMessage());
        try {
            Rule stored = rule("i4_store", "trigger.attack", "effect.heal");
            RuleFileStore.write(stored);
            String before = Files.readString(file, StandardCharsets.UTF_8);
            // 300 keys of over 1000 chars each add more than 300000 chars, past the 262144 limit.
            for (int i = 0; i < 300; i++) {
                stored.langLoreKeys.add("item.zq_dnd.i4_store.desc." + "x".repeat(1000) + i);
            }
            IOException big = assertThrows(IOException.class, () -> RuleFileStore.write(stored));
            assertEquals("规则 JSON 超过网络同步上限 262144 字符", big.getMessage());
            // A refused write, whether for size or for validity, leaves the earlier file byte for
            // byte.
            assertEquals(before, Files.readString(file, StandardCharsets.UTF_8));
            stored.moduleOrder.add("trigger.hurt");
            assertThrows(IOException.class, () -> RuleFileStore.write(stored));
            assertEquals(before, Files.readString(file, StandardCharsets.UTF_8), "an invalid rule is not written");
        } finally {
            // Removes the file so that a later run can expect read to throw NoSuchFileException
            // again.
            RuleFileStore.delete("i4_store");
        }
    }

    @Test
    void moduleSyncCarriesLegacyFieldsIntoModulesAndBack() {
        // Legacy Chinese keys feed the fields, and the parser adds one module per feature in the
        // fixed order asserted below.
        Rule legacy = RuleParser.parse("i4_legacy", JsonParser.parseString("{\"物品\":\"minecraft:apple\",\"间隔\":40,\"奇巧\":true,"
                + "\"效力\":3,\"迅捷\":2,\"属性需求\":{\"minecraft:generic.armor\":5},\"增加属性\":{\"minecraft:generic.luck\":1.5},"
                + "\"匠魂启用\":true,\"匠魂材料\":\"a, b\",\"匠魂匹配\":\"ALL\",\"Curios启用\":true,"
                + "\"Curios槽位\":\"curios:ring|belt\",\"CuriosTag\":\"zq_dnd_accessories.shared\"}").getAsJsonObject());
        assertEquals(List.of("modifier.interval", "trigger.unequip", "modifier.efficacy", "modifier.swift", "condition.attribute",
                "effect.attribute_add", "special.tconstruct_material", "special.curios"), legacy.moduleOrder);
        // The interval module stores ticks with a "t" suffix, and qiqiao becomes trigger.unequip
        // with no parameters.
        assertEquals(List.of("40t"), legacy.paramsAt(0));
        assertEquals(List.of("3"), legacy.paramsAt(2));
        assertEquals(List.of("2"), legacy.paramsAt(3));
        assertEquals(List.of("minecraft:generic.armor", ">=", "5"), legacy.paramsAt(4));
        assertEquals(List.of("minecraft:generic.luck", "1.5"), legacy.paramsAt(5));
        // "a, b" loses its space, the requirement gets ">=", and the CuriosTag loses its
        // "zq_dnd_accessories." prefix; "curios:ring|belt" becomes the slot ids ring and belt.
        assertEquals(List.of("a,b", "ALL"), legacy.paramsAt(6));
        assertEquals(List.of("curios:ring|belt", "shared"), legacy.paramsAt(7));
        assertEquals("ring,belt", legacy.curiosSlot);
        assertEquals(List.of("ring", "belt"), legacy.curiosSlotIds);

        // Bare names such as "interval" and "qiqiao" are read as well as prefixed ones, and qiqiao
        // sets its flag with no parameter.
        Rule modules = rule("i4_modules", "interval", "efficacy", "swift", "requirement", "attribute_add",
                "special.tconstruct_material", "special.curios", "qiqiao");
        modules.setParamsAt(0, List.of("2s"));
        modules.setParamsAt(1, List.of("4"));
        modules.setParamsAt(2, List.of("1"));
        modules.setParamsAt(3, List.of("minecraft:generic.armor", ">", "7.5"));
        modules.setParamsAt(4, List.of("minecraft:generic.luck", "2"));
        modules.setParamsAt(5, List.of("x; y", "all"));
        modules.setParamsAt(6, List.of("#curios:ring, necklace ring", "zq_dnd_accessories.t"));
        RuleModuleSync.syncFromModules(modules);
        // "2s" becomes 40 ticks (2 × 20), "x; y" splits on ';' and space, and "all" is
        // upper-cased.
        assertEquals(40, modules.interval);
        assertEquals(4, modules.efficacy);
        assertEquals(1, modules.swift);
        assertTrue(modules.qiqiao);
        assertEquals("minecraft:generic.armor", modules.requirementAttribute);
        assertEquals(7.5, modules.requirementMinimum);
        assertEquals("minecraft:generic.luck", modules.addAttribute);
        assertEquals(2.0, modules.addAmount);
        assertTrue(modules.tconstructEnabled);
        assertEquals(List.of("x", "y"), modules.tconstructMaterials);
        assertEquals("ALL", modules.tconstructMatchMode);
        assertTrue(modules.curiosEnabled);
        // "#curios:" is stripped and the repeated ring is dropped, so the slot list keeps its
        // first order.
        assertEquals("ring,necklace", modules.curiosSlot);
        assertEquals("t", RuleModuleSync.effectiveCuriosTag(modules));
        assertTrue(RuleModuleSync.curiosSlotMatches(modules, "#curios:necklace"));
        // "ring,belt" does not match even though ring is one of the rule's slots.
        assertFalse(RuleModuleSync.curiosSlotMatches(modules, "ring,belt"));
        // The merge keeps the first list's order, strips "curios:" and adds only slots not already
        // present.
        assertEquals("ring,belt", RuleModuleSync.mergeCuriosSlots("ring", "curios:belt ring"));

        // the file written from the modules reads back into the same fields
        Rule back = RuleParser.parse("i4_modules", RuleFileStore.toJson(modules));
        assertEquals(modules.moduleOrder.size(), back.moduleOrder.size());
        assertEquals(List.of(40, 4, 1), List.of(back.interval, back.efficacy, back.swift));
        assertEquals(List.of("x", "y"), back.tconstructMaterials);
        assertEquals("ALL", back.tconstructMatchMode);
        assertEquals(List.of("ring", "necklace"), back.curiosSlotIds);
        assertEquals("t", RuleModuleSync.effectiveCuriosTag(back));
        assertEquals(7.5, back.requirementMinimum);

        // Removing a module clears what it set: without special.curios the tag falls back to the
        // rule id, and without interval the interval returns to 20.
        RuleModuleSync.removeModuleSideEffects(back, "special.curios");
        RuleModuleSync.removeModuleSideEffects(back, "interval");
        assertFalse(back.curiosEnabled);
        assertEquals(List.of(), RuleModuleSync.curiosSlots(back));
        assertEquals("i4_modules", RuleModuleSync.effectiveCuriosTag(back));
        assertEquals(20, back.interval);
    }
}
