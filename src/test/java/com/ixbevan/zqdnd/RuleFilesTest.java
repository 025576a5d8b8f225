/*
 * Points the Forge game directory at a JUnit temp dir, writes a module-based rule, a legacy rule
 * and a broken one, and runs ZqDnd.reloadRules(). Then it checks what the registry holds, the
 * errors it records, and which rules got a generated server script.
 */
package com.ixbevan.zqdnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbevan.zqdnd.engine.RuleRegistry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2 and J3: rule files are loaded and validated, and the valid ones get their KubeJS script. */
class RuleFilesTest {
    /**
     * JUnit makes a new directory for each test and deletes it afterwards, so no rule files carry
     * over between runs.
     */
    @TempDir
    Path game;

    /**
     * Writes to kubejs/zqd under the temp dir, where reloadRules reads once the game dir points
     * here.
     */
    private void write(String id, String json) throws Exception {
        Path dir = game.resolve("kubejs").resolve("zqd");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(id + ".zqd"), json, StandardCharsets.UTF_8);
    }

    @Test
    void reloadIndexesValidAndLegacyRulesAndGeneratesScriptsForThem() throws Exception {
        // Has to run before reloadRules so that the rule and script directories resolve inside the
        // temp dir.
        FMLPaths.setGameDir(game);
        write("fire_ring", "{\"名字\":\"火焰戒指\",\"物品\":\"minecraft:diamond\","
                + "\"模块顺序\":[\"trigger.attack\",\"effect.heal\",\"effect.enchantment\"],\"模块参数索引\":{\"1\":[\"4\"]}}");
        // Has no module order, so its modules come only from the legacy interval, efficacy and
        // Curios fields.
        write("old_ring", "{\"名字\":\"旧戒指\",\"物品\":\"minecraft:gold_ingot\",\"间隔\":40,\"效力\":2,"
                + "\"Curios启用\":true,\"Curios槽位\":\"#curios:ring; necklace\"}");
        // Two triggers plus an unknown module; the whole rule is left out of the registry, and
        // each problem is recorded under its id.
        write("broken", "{\"名字\":\"坏规则\",\"物品\":\"minecraft:stick\","
                + "\"模块顺序\":[\"trigger.attack\",\"trigger.hurt\",\"no.such_module\"]}");

        ZqDnd.reloadRules();

        Rule fire = RuleRegistry.get("fire_ring");
        assertNotNull(fire);
        assertEquals(List.of("trigger.attack", "effect.heal", "effect.enchantment"), fire.moduleOrder);
        assertEquals("4", fire.paramsAt(1).get(0));

        Rule legacy = RuleRegistry.get("old_ring");
        assertNotNull(legacy);
        assertEquals(List.of("modifier.interval", "modifier.efficacy", "special.curios"), legacy.moduleOrder);
        assertEquals("40t", legacy.paramsAt(0).get(0));
        assertEquals("2", legacy.paramsAt(1).get(0));
        assertEquals(List.of("ring", "necklace"), legacy.curiosSlotIds);
        // The slot lookup accepts a "curios:" prefix and finds the rule by the slot id parsed from
        // "#curios:ring; necklace".
        assertEquals(List.of(legacy), RuleRegistry.byCuriosSlot("curios:necklace"));
        // With no CuriosTag given, the tag is the rule id.
        assertEquals("old_ring", RuleModuleSync.effectiveCuriosTag(legacy));

        assertNull(RuleRegistry.get("broken"));
        List<String> errors = RuleRegistry.errors().get("broken");
        assertTrue(errors.stream().anyMatch(e -> e.startsWith("触发模块冲突")), errors.toString());
        assertTrue(errors.stream().anyMatch(e -> e.contains("no.such_module")), errors.toString());

        Path scripts = game.resolve("kubejs").resolve("server_scripts").resolve("zq_dnd_ext");
        String script = Files.readString(scripts.resolve("fire_ring.js"), StandardCharsets.UTF_8);
        assertTrue(script.contains("ZqDndExt"));
        assertTrue(script.contains(".registerRulePlan(\"fire_ring\""));
        // Only the heal module has parameters, so the enchantment entry shows the default the
        // script writes.
        assertTrue(script.contains("[\"minecraft:sharpness\", 1, 0]"), "the default 0t lasts the world run: " + script);
        assertTrue(Files.exists(scripts.resolve("old_ring.js")));
        // A rule that failed validation gets no script.
        assertFalse(Files.exists(scripts.resolve("broken.js")));
    }
}
