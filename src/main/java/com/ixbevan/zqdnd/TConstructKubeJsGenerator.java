/*
 * Turns a material draft into a KubeJS server script that registers tconstruct material data. It
 * also saves the draft as JSON beside the script and regenerates material tag files from every
 * saved draft. generate is the entry point: it runs validate, writes the script produced by build,
 * writes the draft via toJson, then calls rebuildGeneratedMaterialTags. That last step rescans the
 * whole draft folder rather than only the new draft. readDraft and fromJson read a saved draft
 * back with defaults for missing or malformed fields, so JSON written by toJson returns the same
 * record shape. Drafts, scripts and the tag index share one folder under kubejs/server_scripts,
 * while tag files go under kubejs/data/tconstruct/tinkering/tags/materials.
 */
package com.ixbevan.zqdnd;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class TConstructKubeJsGenerator {
    /**
     * Used only to warn when tag rebuilding fails, because that step swallows its errors.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    private TConstructKubeJsGenerator() {
    }

    /**
     * Writes material_<id>.js and its draft JSON, then rebuilds tags, and returns the script path.
     * Validation runs before any folder or file is touched, so a rejected draft leaves the disk
     * unchanged. The draft is written before the rebuild because the rebuild reads drafts from
     * disk and would otherwise miss this one. Tag rebuild errors are logged, not thrown, so the
     * caller still gets the path once both files are written.
     */
    public static Path generate(MaterialDraft draft) throws IOException {
        validate(draft);
        // This folder path is also built separately in rebuildGeneratedMaterialTags and readDraft,
        // so renaming it means changing all three places.
        Path dir = FMLPaths.GAMEDIR.get().resolve("kubejs")
                .resolve("server_scripts")
                .resolve("zq_dnd_tconstruct");
        Files.createDirectories(dir);
        // For zq:iron the script is material_zq_iron.js, and draftPath gives the matching
        // material_zq_iron.json in the same folder.
        Path file = dir.resolve("material_" + safeFileName(draft.materialId()) + ".js");
        Files.writeString(file, build(draft), StandardCharsets.UTF_8);
        Files.writeString(draftPath(dir, draft.materialId()), writeDraft(draft), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        rebuildGeneratedMaterialTags();
        return file;
    }

    private static String traitDisplayText(String traitId) {
        try {
            ResourceLocation id = ResourceLocation.m_135820_(traitId);
            if (id == null) {
                return traitId;
            }
            String key = "modifier." + id.m_135827_() + "." + id.m_135815_();
            String value = Component.m_237115_(key).getString();
            if (value.equals(key) || value.isBlank()) {
                return traitId;
            }
            return value;
        } catch (Throwable ignored) {
            return traitId;
        }
    }

    /**
     * Emits a self-contained script with two parts. The first is a local addTConMaterial helper
     * that acts as a fluent builder and then writes the collected definition, stats, traits and
     * material recipes with event.addJson. The second is one call that configures that builder
     * from the draft. This method is public and can run without validate, so it clamps levels
     * itself and tolerates a null id through js and identifierSuffix.
     */
    public static String build(MaterialDraft draft) {
        StringBuilder s = new StringBuilder();
        String material = js(draft.materialId());
        // Every generated variable name carries this hex suffix, e.g. zqTcBuilder_ plus the hex of
        // the id, so the names stay valid identifiers whatever characters the id holds.
        String suffix = identifierSuffix(draft.materialId());
        String partsVar = "zqTcParts_" + suffix;
        String builderVar = "zqTcBuilder_" + suffix;
        String nestedBuilderVar = "zqTcNestedBuilder_" + suffix;
        String recipeIndexVar = "zqTcRecipeIndex_" + suffix;
        // Everything below is one JS string built piece by piece; braces and parentheses must stay
        // balanced across appends, since a mismatch only shows up when the script is loaded.
        s.append("ServerEvents.highPriorityData(event => {\n");
        s.append("    function addTConMaterial(event, name, handler) {\n");
        s.append("        var ").append(partsVar).append(";\n");
        s.append("        var ").append(builderVar).append(";\n");
        // Splitting on the colon turns an id such as zq:iron into namespace zq and id iron, which
        // later form the data paths; validate checks that a colon sits strictly inside the id.
        s.append("        ").append(partsVar).append(" = name.split(\":\", 2)\n");
        s.append("        ").append(builderVar).append(" = {\n");
        s.append("            namespace: ").append(partsVar).append("[0],\n");
        s.append("            id: ").append(partsVar).append("[1],\n");
        // These defaults match the ones fromJson uses when the craftable, hidden, tier and
        // sortOrder fields are missing.
        s.append("            definition: { craftable: true, tier: 1, sortOrder: 0, hidden: false },\n");
        // Each part method below writes one entry into stats.stats keyed by the tconstruct stat
        // id, so calling the same part twice overwrites it. Parts without numbers (binding,
        // bowstring, maille, shieldCore, customPart) store an empty object.
        s.append("            stats: { stats: {} },\n");
        s.append("            traits: { default: [], perStat: {} },\n");
        s.append("            materialRecipes: [],\n");
        s.append("            craftable(value) { this.definition.craftable = value; return this },\n");
        s.append("            visibility(tier, hidden) { this.definition.tier = tier; this.definition.hidden = hidden; return this },\n");
        s.append("            tier(value) { this.definition.tier = value; return this },\n");
        s.append("            hidden(value) { this.definition.hidden = value; return this },\n");
        s.append("            sortOrder(value) { this.definition.sortOrder = value; return this },\n");
        s.append("            head(durability, meleeAttack, miningSpeed, miningTier) { this.stats.stats[\"tconstruct:head\"] = { durability: durability, melee_attack: meleeAttack, mining_speed: miningSpeed, mining_tier: miningTier }; return this },\n");
        s.append("            handle(durability, meleeDamage, meleeSpeed, miningSpeed) { this.stats.stats[\"tconstruct:handle\"] = { durability: durability, melee_damage: meleeDamage, melee_speed: meleeSpeed, mining_speed: miningSpeed }; return this },\n");
        s.append("            binding() { this.stats.stats[\"tconstruct:binding\"] = {}; return this },\n");
        s.append("            limb(accuracy, drawSpeed, durability, velocity) { this.stats.stats[\"tconstruct:limb\"] = { accuracy: accuracy, draw_speed: drawSpeed, durability: durability, velocity: velocity }; return this },\n");
        s.append("            grip(accuracy, durability, meleeDamage) { this.stats.stats[\"tconstruct:grip\"] = { accuracy: accuracy, durability: durability, melee_damage: meleeDamage }; return this },\n");
        s.append("            bowstring() { this.stats.stats[\"tconstruct:bowstring\"] = {}; return this },\n");
        s.append("            platingHelmet(armor, durability, knockbackResistance, toughness) { this.stats.stats[\"tconstruct:plating_helmet\"] = { armor: armor, durability: durability, knockback_resistance: knockbackResistance, toughness: toughness }; return this },\n");
        s.append("            platingChestplate(armor, durability, knockbackResistance, toughness) { this.stats.stats[\"tconstruct:plating_chestplate\"] = { armor: armor, durability: durability, knockback_resistance: knockbackResistance, toughness: toughness }; return this },\n");
        s.append("            platingLeggings(armor, durability, knockbackResistance, toughness) { this.stats.stats[\"tconstruct:plating_leggings\"] = { armor: armor, durability: durability, knockback_resistance: knockbackResistance, toughness: toughness }; return this },\n");
        s.append("            platingBoots(armor, durability, knockbackResistance, toughness) { this.stats.stats[\"tconstruct:plating_boots\"] = { armor: armor, durability: durability, knockback_resistance: knockbackResistance, toughness: toughness }; return this },\n");
        s.append("            platingShield(durability, knockbackResistance, toughness) { this.stats.stats[\"tconstruct:plating_shield\"] = { durability: durability, knockback_resistance: knockbackResistance, toughness: toughness }; return this },\n");
        s.append("            maille() { this.stats.stats[\"tconstruct:maille\"] = {}; return this },\n");
        s.append("            shieldCore() { this.stats.stats[\"tconstruct:shield_core\"] = {}; return this },\n");
        // customPart ignores an empty or missing id, so it adds nothing instead of a blank key.
        s.append("            customPart(id) { if (id) this.stats.stats[id] = {}; return this },\n");
        // setTraits hands the callback a fresh nested builder and then replaces this.traits
        // wholesale, so traits from an earlier setTraits call are discarded. addTrait creates the
        // per-stat list on first use.
        s.append("            setTraits(handler) { var ").append(nestedBuilderVar).append("; ").append(nestedBuilderVar).append(" = { traits: { default: [], perStat: {} }, addDefault(name, level) { this.traits.default.push({ name: name, level: level }); return this }, addTrait(stat, name, level) { if (!this.traits.perStat[stat]) this.traits.perStat[stat] = []; this.traits.perStat[stat].push({ name: name, level: level }); return this } }; handler(").append(nestedBuilderVar).append("); this.traits = ").append(nestedBuilderVar).append(".traits; return this },\n");
        // The recipe's material field is set to namespace:id before the callback runs. Each call
        // pushes one recipe, so several calls yield several recipe files. needed and value start
        // at 1, and leftover is present only if the callback sets it.
        s.append("            addMaterialRecipes(ingredient, handler) { var ").append(nestedBuilderVar).append("; ").append(nestedBuilderVar).append(" = { recipe: { type: \"tconstruct:material\", ingredient: Ingredient.of(ingredient).toJson(), needed: 1, value: 1 }, needed(value) { this.recipe.needed = value; return this }, value(value) { this.recipe.value = value; return this }, leftover(itemStack) { this.recipe.leftover = itemStack.toJson(); return this } }; ").append(nestedBuilderVar).append(".recipe.material = this.namespace + ':' + this.id; handler(").append(nestedBuilderVar).append("); this.materialRecipes.push(").append(nestedBuilderVar).append(".recipe); return this }\n");
        s.append("        }\n");
        // The caller's configuration runs before any addJson, so the written files reflect the
        // final builder state.
        s.append("        handler(").append(builderVar).append(")\n");
        // For zq:iron this writes zq:tinkering/materials/definition/iron.json; the stats and
        // traits files follow the same pattern.
        s.append("        event.addJson(").append(builderVar).append(".namespace + ':tinkering/materials/definition/' + ").append(builderVar).append(".id + '.json', ").append(builderVar).append(".definition)\n");
        s.append("        event.addJson(").append(builderVar).append(".namespace + ':tinkering/materials/stats/' + ").append(builderVar).append(".id + '.json', ").append(builderVar).append(".stats)\n");
        s.append("        event.addJson(").append(builderVar).append(".namespace + ':tinkering/materials/traits/' + ").append(builderVar).append(".id + '.json', ").append(builderVar).append(".traits)\n");
        s.append("        var ").append(recipeIndexVar).append(";\n");
        // Recipes are numbered by list position, so the first becomes
        // zq:recipes/materials/material/iron/0.json.
        s.append("        for (").append(recipeIndexVar).append(" = 0; ").append(recipeIndexVar).append(" < ").append(builderVar).append(".materialRecipes.length; ").append(recipeIndexVar).append(" = ").append(recipeIndexVar).append(" + 1) {\n");
        s.append("            event.addJson(").append(builderVar).append(".namespace + ':recipes/materials/material/' + ").append(builderVar).append(".id + '/' + ").append(recipeIndexVar).append(" + '.json', ").append(builderVar).append(".materialRecipes[").append(recipeIndexVar).append("])\n");
        s.append("        }\n");
        s.append("    }\n\n");
        // The material id is escaped because it sits inside a double-quoted JS string literal.
        s.append("    addTConMaterial(event, \"").append(material).append("\", builder => {\n");
        // visibility starts the chain; every following appended line begins with a dot and
        // continues this one expression, so any new call must keep that leading dot.
        s.append("        builder.visibility(").append(draft.tier()).append(", ").append(draft.hidden()).append(")\n");
        s.append("            .craftable(").append(draft.craftable()).append(")\n");
        s.append("            .sortOrder(").append(draft.sortOrder()).append(")\n");
        // Parts are emitted in this fixed order; appendPart skips null or disabled ones, which
        // leaves the builder without that stats entry.
        appendPart(s, "head", draft.head());
        appendPart(s, "handle", draft.handle());
        appendPart(s, "binding", draft.binding());
        appendPart(s, "limb", draft.limb());
        appendPart(s, "grip", draft.grip());
        appendPart(s, "bowstring", draft.bowstring());
        appendPart(s, "platingHelmet", draft.platingHelmet());
        appendPart(s, "platingChestplate", draft.platingChestplate());
        appendPart(s, "platingLeggings", draft.platingLeggings());
        appendPart(s, "platingBoots", draft.platingBoots());
        appendPart(s, "platingShield", draft.platingShield());
        appendPart(s, "maille", draft.maille());
        appendPart(s, "shieldCore", draft.shieldCore());
        // The custom part is emitted only when it is enabled and its id is non-blank, matching the
        // guard that customPart has in the generated JS.
        if (draft.customPartEnabled() && draft.customPartId() != null && !draft.customPartId().isBlank()) {
            s.append("            .customPart(\"").append(js(draft.customPartId())).append("\")\n");
        }
        if (draft.traitId() != null && !draft.traitId().isBlank()) {
            s.append("            .setTraits(builder => {\n");
            // Math.max turns a level of 0 or below into 1 for callers that skip validate; on the
            // generate path validate already rejects such a level.
            s.append("                builder.addDefault(\"").append(js(draft.traitId())).append("\", ").append(Math.max(1, draft.traitLevel())).append(")\n");
            s.append("            })\n");
        }
        // Without an ingredient item no material recipe is generated at all, and needed and value
        // are ignored.
        if (draft.ingredientItem() != null && !draft.ingredientItem().isBlank()) {
            s.append("            .addMaterialRecipes(\"").append(js(draft.ingredientItem())).append("\", builder => {\n");
            // Same clamp: needed 0 becomes 1 here, while validate rejects it earlier on the
            // generate path.
            s.append("                builder.needed(").append(Math.max(1, draft.needed())).append(").value(").append(Math.max(1, draft.value())).append(")\n");
            s.append("            })\n");
        }
        // Closes the builder callback and then the highPriorityData handler.
        s.append("    })\n");
        s.append("})\n");
        return s.toString();
    }

    /**
     * Maps a part name to its JS builder call, passing a, b, c and d positionally in that order.
     * head uses only three numbers, and text becomes its quoted fourth argument, e.g. head(500, 3,
     * 6.5, "x"). grip and platingShield take three numbers, so d is dropped for them. binding,
     * bowstring, maille and shieldCore take none.
     */
    private static void appendPart(StringBuilder s, String id, PartDraft part) {
        if (part == null || !part.enabled()) {
            return;
        }
        String method = switch (id) {
            case "head" -> "head(" + num(part.a()) + ", " + num(part.b()) + ", " + num(part.c()) + ", \"" + js(part.text()) + "\")";
            case "handle" -> "handle(" + num(part.a()) + ", " + num(part.b()) + ", " + num(part.c()) + ", " + num(part.d()) + ")";
            case "binding" -> "binding()";
            case "limb" -> "limb(" + num(part.a()) + ", " + num(part.b()) + ", " + num(part.c()) + ", " + num(part.d()) + ")";
            case "grip" -> "grip(" + num(part.a()) + ", " + num(part.b()) + ", " + num(part.c()) + ")";
            case "bowstring" -> "bowstring()";
            case "platingHelmet" -> "platingHelmet(" + num(part.a()) + ", " + num(part.b()) + ", " + num(part.c()) + ", " + num(part.d()) + ")";
            case "platingChestplate" -> "platingChestplate(" + num(part.a()) + ", " + num(part.b()) + ", " + num(part.c()) + ", " + num(part.d()) + ")";
            case "platingLeggings" -> "platingLeggings(" + num(part.a()) + ", " + num(part.b()) + ", " + num(part.c()) + ", " + num(part.d()) + ")";
            case "platingBoots" -> "platingBoots(" + num(part.a()) + ", " + num(part.b()) + ", " + num(part.c()) + ", " + num(part.d()) + ")";
            case "platingShield" -> "platingShield(" + num(part.a()) + ", " + num(part.b()) + ", " + num(part.c()) + ")";
            case "maille" -> "maille()";
            case "shieldCore" -> "shieldCore()";
            // An unknown name yields null and nothing is appended, so a new part needs both a case
            // here and a matching builder method in build.
            default -> null;
        };
        if (method != null) {
            s.append("            .").append(method).append("\n");
        }
    }

    /**
     * Checks the draft before generate touches the disk and reports the first problem as an
     * IOException carrying a user-facing message. The order is: null draft, id shape, head text,
     * trait level, trait id, recipe counts, then each book tag.
     */
    private static void validate(MaterialDraft draft) throws IOException {
        if (draft == null) {
            throw new IOException("材料配置为空");
        }
        String material = draft.materialId() == null ? "" : draft.materialId().trim();
        int split = material.indexOf(':');
        // Requires a colon strictly inside the trimmed id. ":iron" gives split 0, and "zq:" gives
        // split 2 with length 3; both are rejected. A missing colon gives -1, and zq:iron passes.
        if (split <= 0 || split >= material.length() - 1) {
            throw new IOException("材料 ID 必须是 namespace:id");
        }
        // The head's text is emitted as its last builder argument, so an enabled head with blank
        // text is refused.
        if (draft.head() != null && draft.head().enabled() && (draft.head().text() == null || draft.head().text().isBlank())) {
            throw new IOException("启用头部时，挖掘等级不能为空");
        }
        // The level is checked only when a trait id is set; a draft without a trait may hold any
        // level.
        if (draft.traitLevel() < 1 && draft.traitId() != null && !draft.traitId().isBlank()) {
            throw new IOException("词条等级必须至少为 1");
        }
        // The trait id is parsed only when the tconstruct mod is loaded; otherwise any non-blank
        // id passes through to the script.
        if (draft.traitId() != null && !draft.traitId().isBlank() && ModList.get().isLoaded("tconstruct")) {
            ResourceLocation trait = ResourceLocation.m_135820_(draft.traitId().trim());
            if (trait == null || trait.m_135815_().isBlank()) {
                throw new IOException("匠魂词条 ID 无效：" + draft.traitId());
            }
        }
        // needed and value are checked only when a recipe will be generated.
        if (draft.ingredientItem() != null && !draft.ingredientItem().isBlank() && (draft.needed() < 1 || draft.value() < 1)) {
            throw new IOException("材料配方的 needed/value 必须至少为 1");
        }
        // Tags are checked in raw form, before the namespace prefix is added and duplicates are
        // removed.
        for (String tag : rawMaterialTags(draft.bookTags())) {
            if (!isValidMaterialTag(tag)) {
                throw new IOException("匠魂材料 Tag 无效：" + tag);
            }
        }
    }


    /**
     * Splits on commas, semicolons and newlines, trims each piece and drops empty ones, so "a,
     * b;;c" gives [a, b, c]. Null or blank input gives an empty list.
     */
    private static List<String> rawMaterialTags(String raw) {
        List<String> result = new ArrayList<>();
        if (raw == null || raw.isBlank()) return result;
        for (String part : raw.split("[,;\\n]")) {
            String value = part.trim();
            if (!value.isBlank()) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Bare tags gain the tconstruct: prefix, tags in any other namespace are dropped, and
     * duplicates collapse in first-seen order. For example, "book/metal, forge:x,
     * tconstruct:book/metal" yields only tconstruct:book/metal.
     */
    private static List<String> normalizeMaterialTags(String raw) {
        List<String> result = new ArrayList<>();
        for (String value : rawMaterialTags(raw)) {
            String normalized = value.contains(":") ? value : "tconstruct:" + value;
            if (normalized.startsWith("tconstruct:") && !result.contains(normalized)) {
                result.add(normalized);
            }
        }
        return result;
    }

    /**
     * Applies the same prefix rule as normalizeMaterialTags but rejects instead of dropping:
     * forge:x fails here, so validate refuses a tag that normalizeMaterialTags would silently
     * leave out. The path must be non-blank and contain no spaces.
     */
    private static boolean isValidMaterialTag(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) return false;
        if (!value.contains(":")) {
            value = "tconstruct:" + value;
        }
        // A null from m_135820_ counts as invalid, and m_135827_ must equal tconstruct, the same
        // namespace normalizeMaterialTags keeps.
        ResourceLocation id = ResourceLocation.m_135820_(value);
        return id != null
                && "tconstruct".equals(id.m_135827_())
                && !id.m_135815_().isBlank()
                && !id.m_135815_().contains(" ");
    }

    private static String humanize(String path) {
        if (path == null || path.isBlank()) {
            return "ZQ DND 材料";
        }
        String[] parts = path.replace('/', '_').split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.length() == 0 ? "ZQ DND 材料" : out.toString();
    }


    /**
     * Starts from the normalized book tags and adds tconstruct:book/basic_ammo when the enabled
     * custom part is one of the three ammo part ids. The comparison runs after trimming and
     * lower-casing, so TConstruct:Arrow_Head still matches. The tag is not added twice if the user
     * already listed it.
     */
    private static List<String> effectiveMaterialTags(String rawTags, JsonObject draftJson) {
        List<String> result = normalizeMaterialTags(rawTags);
        boolean customPartEnabled = bool(draftJson, "customPartEnabled", false);
        String customPartId = string(draftJson, "customPartId").trim().toLowerCase(Locale.ROOT);
        if (customPartEnabled && ("tconstruct:arrow_head".equals(customPartId)
                || "tconstruct:arrow_shaft".equals(customPartId)
                || "tconstruct:fletching".equals(customPartId))
                && !result.contains("tconstruct:book/basic_ammo")) {
            result.add("tconstruct:book/basic_ammo");
        }
        return result;
    }

    /**
     * Regenerates every tag file from all saved drafts rather than patching one, so removing a tag
     * from a draft also removes that material from the tag. generated_material_tags.json lists the
     * tag files written last time. Listed files that no current draft needs are deleted, and files
     * missing from the list are never deleted. All errors are logged and swallowed.
     */
    private static void rebuildGeneratedMaterialTags() {
        try {
            Path draftsDir = FMLPaths.GAMEDIR.get().resolve("kubejs")
                    .resolve("server_scripts")
                    .resolve("zq_dnd_tconstruct");
            Path dataRoot = FMLPaths.GAMEDIR.get().resolve("kubejs")
                    .resolve("data")
                    .resolve("tconstruct")
                    .resolve("tinkering")
                    .resolve("tags")
                    .resolve("materials");
            // The index name does not start with material_, so the draft scan below never reads it
            // as a draft.
            Path indexFile = draftsDir.resolve("generated_material_tags.json");
            Set<String> previous = new HashSet<>();
            // A missing, unreadable or non-array index leaves previous empty, which only means
            // stale tag files from earlier runs are not deleted.
            if (Files.exists(indexFile)) {
                try {
                    JsonElement element = JsonParser.parseString(Files.readString(indexFile, StandardCharsets.UTF_8));
                    if (element.isJsonArray()) {
                        for (JsonElement value : element.getAsJsonArray()) {
                            previous.add(value.getAsString());
                        }
                    }
                } catch (Exception ignored) {
                    // Invalid old index should not block rebuilding.
                }
            }

            // Keys are tag file paths relative to dataRoot and values are the material ids that
            // belong in them; the sets drop a material listed twice.
            Map<String, Set<String>> valuesByTag = new HashMap<>();
            if (Files.exists(draftsDir)) {
                try (Stream<Path> stream = Files.list(draftsDir)) {
                    // Only material_*.json drafts are read; the .js scripts in the same folder
                    // share the prefix but fail the suffix test.
                    stream.filter(p -> p.getFileName().toString().startsWith("material_")
                                    && p.getFileName().toString().endsWith(".json"))
                            .forEach(path -> {
                                try {
                                    JsonObject json = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
                                    String materialId = string(json, "materialId").trim();
                                    // A draft without a material id contributes no tag entries,
                                    // and a draft that fails to parse is skipped without stopping
                                    // the others.
                                    if (materialId.isBlank()) return;
                                    String tags = string(json, "bookTags");
                                    for (String tag : effectiveMaterialTags(tags, json)) {
                                        // tconstruct:book/metal becomes the key book/metal.json,
                                        // later written to dataRoot/book/metal.json; normalization
                                        // guarantees that the prefix being cut off is present.
                                        String pathKey = tag.substring("tconstruct:".length()) + ".json";
                                        valuesByTag.computeIfAbsent(pathKey, key -> new HashSet<>()).add(materialId);
                                    }
                                } catch (Exception ignored) {
                                    // Ignore broken individual drafts.
                                }
                            });
                }
            }

            // Deletes only files named in the old index whose tag no draft uses now; a normalized
            // path that leaves dataRoot, e.g. via .., is skipped.
            for (String old : previous) {
                if (valuesByTag.containsKey(old)) continue;
                Path oldFile = dataRoot.resolve(old).normalize();
                if (oldFile.startsWith(dataRoot.normalize())) {
                    Files.deleteIfExists(oldFile);
                }
            }

            // dataRoot is created even when there are no tags, so the folder exists for later
            // runs.
            Files.createDirectories(dataRoot);
            for (Map.Entry<String, Set<String>> entry : valuesByTag.entrySet()) {
                Path file = dataRoot.resolve(entry.getKey()).normalize();
                // Applies the same containment check as deletion, before any parent folder is
                // created.
                if (!file.startsWith(dataRoot.normalize())) continue;
                Files.createDirectories(file.getParent());
                JsonObject tag = new JsonObject();
                // replace false makes the file add its entries to the tag instead of overwriting
                // the tag's other sources.
                tag.addProperty("replace", false);
                JsonArray values = new JsonArray();
                // Sorting keeps the file contents stable across runs, since HashSet iteration
                // order is not fixed.
                entry.getValue().stream().sorted().forEach(values::add);
                tag.add("values", values);
                Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(tag),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE);
            }

            // The new index lists exactly the files just written, so the next rebuild knows which
            // tag files it may delete.
            JsonArray index = new JsonArray();
            valuesByTag.keySet().stream().sorted().forEach(index::add);
            Files.createDirectories(indexFile.getParent());
            Files.writeString(indexFile, new GsonBuilder().setPrettyPrinting().create().toJson(index),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
        } catch (Exception e) {
            LOGGER.warn("重建匠魂材料 Tag 失败", e);
        }
    }

    /**
     * Hex-encodes the id's UTF-8 bytes, so the result holds only 0-9 and a-f; "a:b" gives 613a62.
     * A null id encodes the text material, and an empty id yields 0, so the suffix is never empty.
     */
    private static String identifierSuffix(String materialId) {
        byte[] bytes = (materialId == null ? "material" : materialId).getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xFF));
        }
        return out.length() == 0 ? "0" : out.toString();
    }

    /**
     * Replaces colons and both kinds of slash with underscores, so zq:ores/iron becomes
     * zq_ores_iron; the id must not be null.
     */
    private static String safeFileName(String id) {
        return id.replace(':', '_').replace('/', '_').replace('\\', '_');
    }

    /**
     * Formats a stat for the script. NaN or infinity becomes 0. Values within 1e-9 of a whole
     * number print without a decimal part (3.0 gives 3), and others use Double.toString (2.5 gives
     * 2.5).
     */
    private static String num(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "0";
        }
        long rounded = Math.round(value);
        if (Math.abs(value - rounded) < 0.000000001D) {
            return String.valueOf(rounded);
        }
        return Double.toString(value);
    }

    /**
     * Escapes text for a double-quoted JS string, and null becomes an empty string. Backslashes
     * are doubled first so that the backslashes added for quotes and line breaks are not doubled
     * again; a"b becomes a\"b.
     */
    private static String js(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    /**
     * Loads the saved draft for an id. It returns null for a blank id, a missing file or any read
     * or parse error, so callers cannot tell those cases apart.
     */
    public static MaterialDraft readDraft(String materialId) {
        if (materialId == null || materialId.isBlank()) {
            return null;
        }
        try {
            Path dir = FMLPaths.GAMEDIR.get().resolve("kubejs")
                    .resolve("server_scripts")
                    .resolve("zq_dnd_tconstruct");
            Path file = draftPath(dir, materialId);
            if (!Files.exists(file)) {
                return null;
            }
            // getAsJsonObject throws if the file holds something other than an object, and the
            // catch below turns that into null.
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            return fromJson(json);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Null text fields are stored as empty strings and null parts are left out; fromJson reads a
     * missing part back as disabled, so the round trip keeps its meaning.
     */
    public static JsonObject toJson(MaterialDraft draft) {
        JsonObject json = new JsonObject();
        json.addProperty("materialId", draft.materialId());
        json.addProperty("ingredientItem", draft.ingredientItem() == null ? "" : draft.ingredientItem());
        json.addProperty("craftable", draft.craftable());
        json.addProperty("hidden", draft.hidden());
        json.addProperty("tier", draft.tier());
        json.addProperty("sortOrder", draft.sortOrder());
        json.addProperty("bookTags", draft.bookTags() == null ? "" : draft.bookTags());
        json.addProperty("customPartEnabled", draft.customPartEnabled());
        json.addProperty("customPartId", draft.customPartId() == null ? "" : draft.customPartId());
        json.addProperty("traitId", draft.traitId() == null ? "" : draft.traitId());
        json.addProperty("traitLevel", draft.traitLevel());
        json.addProperty("needed", draft.needed());
        json.addProperty("value", draft.value());
        addPart(json, "head", draft.head());
        addPart(json, "handle", draft.handle());
        addPart(json, "binding", draft.binding());
        addPart(json, "limb", draft.limb());
        addPart(json, "grip", draft.grip());
        addPart(json, "bowstring", draft.bowstring());
        addPart(json, "platingHelmet", draft.platingHelmet());
        addPart(json, "platingChestplate", draft.platingChestplate());
        addPart(json, "platingLeggings", draft.platingLeggings());
        addPart(json, "platingBoots", draft.platingBoots());
        addPart(json, "platingShield", draft.platingShield());
        addPart(json, "maille", draft.maille());
        addPart(json, "shieldCore", draft.shieldCore());
        return json;
    }

    /**
     * Rebuilds a draft with per-field defaults: craftable true, hidden false, tier 1, sortOrder 0,
     * customPartEnabled false, and 1 for traitLevel, needed and value. The arguments follow the
     * MaterialDraft component order, so adding or moving a component needs the same change here.
     * Only materialId is trimmed.
     */
    public static MaterialDraft fromJson(JsonObject json) {
        return new MaterialDraft(
                string(json, "materialId").trim(),
                string(json, "ingredientItem"),
                bool(json, "craftable", true),
                bool(json, "hidden", false),
                integer(json, "tier", 1),
                integer(json, "sortOrder", 0),
                string(json, "bookTags"),
                readPart(json, "head"),
                readPart(json, "handle"),
                readPart(json, "binding"),
                readPart(json, "limb"),
                readPart(json, "grip"),
                readPart(json, "bowstring"),
                readPart(json, "platingHelmet"),
                readPart(json, "platingChestplate"),
                readPart(json, "platingLeggings"),
                readPart(json, "platingBoots"),
                readPart(json, "platingShield"),
                readPart(json, "maille"),
                readPart(json, "shieldCore"),
                bool(json, "customPartEnabled", false),
                string(json, "customPartId"),
                string(json, "traitId"),
                integer(json, "traitLevel", 1),
                integer(json, "needed", 1),
                integer(json, "value", 1)
        );
    }

    /**
     * Pretty-printed Gson output of toJson; this is the exact text stored in the draft file.
     */
    private static String writeDraft(MaterialDraft draft) {
        return new GsonBuilder().setPrettyPrinting().create().toJson(toJson(draft));
    }

    /**
     * Stores all six values even for a disabled part, so its numbers survive disabling and
     * re-enabling.
     */
    private static void addPart(JsonObject root, String id, PartDraft part) {
        if (part == null) {
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("enabled", part.enabled());
        json.addProperty("a", part.a());
        json.addProperty("b", part.b());
        json.addProperty("c", part.c());
        json.addProperty("d", part.d());
        json.addProperty("text", part.text() == null ? "" : part.text());
        root.add(id, json);
    }

    /**
     * A missing key or a non-object value gives a disabled part with zeros and empty text.
     */
    private static PartDraft readPart(JsonObject root, String id) {
        if (!root.has(id) || !root.get(id).isJsonObject()) {
            return new PartDraft(false, 0, 0, 0, 0, "");
        }
        JsonObject json = root.getAsJsonObject(id);
        return new PartDraft(
                bool(json, "enabled", false),
                number(json, "a", 0),
                number(json, "b", 0),
                number(json, "c", 0),
                number(json, "d", 0),
                string(json, "text")
        );
    }

    /**
     * A missing key gives an empty string, which lets callers such as fromJson trim the result
     * without a null check.
     */
    private static String string(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsString() : "";
    }

    /**
     * Falls back both when the key is missing and when the value cannot be read as an int, e.g.
     * "abc".
     */
    private static int integer(JsonObject json, String key, int fallback) {
        try {
            return json.has(key) ? json.get(key).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rule as integer, for decimal stat values.
     */
    private static double number(JsonObject json, String key, double fallback) {
        try {
            return json.has(key) ? json.get(key).getAsDouble() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rule as integer, for flags such as enabled and craftable.
     */
    private static boolean bool(JsonObject json, String key, boolean fallback) {
        try {
            return json.has(key) ? json.get(key).getAsBoolean() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Uses the same folder and name stem as the script path in generate, differing only in the
     * .json suffix.
     */
    private static Path draftPath(Path dir, String materialId) {
        return dir.resolve("material_" + safeFileName(materialId) + ".json");
    }

    /**
     * One tool part's settings. appendPart passes a, b, c and d positionally to the part's builder
     * method, and text is used only as head's last argument.
     */
    public record PartDraft(boolean enabled, double a, double b, double c, double d, String text) {

    }

    /**
     * Everything build needs for one material; the component order is also the argument order in
     * fromJson.
     */
    public record MaterialDraft(
            String materialId,
            String ingredientItem,
            boolean craftable,
            boolean hidden,
            int tier,
            int sortOrder,
            String bookTags,
            PartDraft head,
            PartDraft handle,
            PartDraft binding,
            PartDraft limb,
            PartDraft grip,
            PartDraft bowstring,
            PartDraft platingHelmet,
            PartDraft platingChestplate,
            PartDraft platingLeggings,
            PartDraft platingBoots,
            PartDraft platingShield,
            PartDraft maille,
            PartDraft shieldCore,
            boolean customPartEnabled,
            String customPartId,
            String traitId,
            int traitLevel,
            int needed,
            int value
    ) {

    }
}
