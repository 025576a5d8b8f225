/*
 * Edits a TConstruct material draft in keyed text boxes plus per-part value lists, then sends it
 * to the server as JSON, optionally bound to a rule's special tag. The first init creates the
 * boxes and fills them from defaults, then from the parent rule editor's rule, then from any saved
 * draft for the material id. rebuildLayout then rebuilds the flat UiButton list and places only
 * the current tab's boxes. Clicks are matched to a button and dispatched by its action string in
 * handle. The five part.* boxes are shared by every part, so the selected part's values must be
 * saved to partValues before the selection, tab, page or material changes, and reloaded after.
 */
package com.ixbevan.zqdnd.client;

import com.ixbevan.zqdnd.Network;
import com.ixbevan.zqdnd.Rule;
import com.ixbevan.zqdnd.RuleFileStore;
import com.ixbevan.zqdnd.RuleValidator;
import com.ixbevan.zqdnd.TConstructKubeJsGenerator;
import com.ixbevan.zqdnd.ZqDnd;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * TConstruct 材料适配界面：编辑材料草稿并发送到服务端生成，可绑定到规则的特殊标签。
 */
public final class TConstructAdapterScreen extends Screen {
    /** 四个面板：基础、部件、词条和绑定。 */
    private static final String[] TABS = {"基础", "部件", "词条", "绑定"};
    /** 13 个标准部位 + 自定义部位。 */
    private static final String[] PARTS = {
            "head", "handle", "binding", "limb", "grip", "bowstring",
            "platingHelmet", "platingChestplate", "platingLeggings", "platingBoots", "platingShield",
            "maille", "shieldCore", "custom"
    };

    /**
     * Screen restored on close. When it is a RuleEditorScreen it also supplies the starting rule
     * in initDefaults and is refreshed in closeToParent.
     */
    private final Screen parent;
    /**
     * Every text field keyed by name, created once on the first init. The part.a–part.d and
     * part.text boxes hold the values of whichever part is selected.
     */
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    /**
     * Five strings per part in the order a, b, c, d, text. The part.* boxes mirror only the entry
     * for selectedPart.
     */
    private final Map<String, List<String>> partValues = new LinkedHashMap<>();
    /**
     * Membership becomes the enabled flag of each PartDraft in part(); "custom" becomes the
     * draft's custom-part flag instead.
     */
    private final Set<String> enabledParts = new LinkedHashSet<>();
    /**
     * Rebuilt on every layout. Both clickable buttons and plain text rows with the "noop" action
     * live here. Drawing follows list order and hit-testing runs in reverse, so a later entry wins
     * where two overlap.
     */
    private final List<UiButton> buttons = new ArrayList<>();

    /**
     * Holds one of the TABS values; rebuildLayout treats any other value as the binding tab.
     */
    private String tab = "基础";
    /**
     * Key into partValues whose numbers currently sit in the part.* boxes.
     */
    private String selectedPart = "head";
    /**
     * Zero-based page of seven parts; the 14 PARTS give pages 0 and 1.
     */
    private int partPage = 0;
    /**
     * When blank at generate time with binding on, the rule id is taken from the linkedTag box
     * instead.
     */
    private String linkedRuleId = "";           // zq_dnd_accessories.linkedRuleId
    /**
     * Filled from the parent rule's tconstructMaterials; each entry is split at its first '#' by
     * loadSelectedMaterial.
     */
    private final List<String> loadedMaterials = new ArrayList<>(); // "id#custom" 格式列表
    /**
     * Position in loadedMaterials; loadSelectedMaterial clamps it into range before reading.
     */
    private int loadedMaterialIndex = 0;
    /**
     * Shown in the right column cut to 36 characters and again in the footer line drawn by the
     * render override.
     */
    private String status = GuiText.t("screen.zq_dnd.tconstruct.status.initial");

    /**
     * Snapshot of one button's position, text and state. selected and enabled only change colours,
     * and enabled also decides whether handle acts.
     */
    private record UiButton(int x, int y, int w, int h, String label, String action, String value, boolean selected, boolean enabled) {}
    /**
     * Binds a box key to the label and hint used for one layout pass; the hint replaces the one
     * set in initBox each time the field is placed.
     */
    private record FieldDef(String key, String label, String hint) {}

    /**
     * The title is taken from the same text key that the render override draws in the header.
     */
    public TConstructAdapterScreen(Screen parent) {
        super(Component.m_237113_(GuiText.t("screen.zq_dnd.tconstruct.title")));
        this.parent = parent;
    }

    /**
     * First run builds the boxes and defaults. Later runs, after a picker hands the screen back,
     * only re-lay out, so picker results written into the boxes survive.
     */
    @Override
    protected void m_7856_() {
        // A picker handing this screen back runs init again; the draft in the boxes is kept then.
        if (!boxes.isEmpty()) { rebuildLayout(); return; }
        // Widgets and the button list are cleared before the boxes are registered, so nothing from
        // an earlier layout remains.
        m_169413_();
        buttons.clear();

        // Creation order is the boxes map order. Hints here are replaced by FieldDef hints
        // whenever buildTwoColumnFields places a box. The part.* boxes get empty hints because
        // partFields supplies them.
        initBox("materialId", GuiText.t("screen.zq_dnd.tconstruct.field.material_id"), GuiText.t("screen.zq_dnd.tconstruct.hint.material_id"));
        initBox("ingredientItem", GuiText.t("screen.zq_dnd.tconstruct.field.input_item"), GuiText.t("screen.zq_dnd.tconstruct.hint.input_item"));
        initBox("craftable", GuiText.t("screen.zq_dnd.tconstruct.field.craftable"), "true / false");
        initBox("hidden", GuiText.t("screen.zq_dnd.tconstruct.field.hidden"), "true / false");
        initBox("tier", GuiText.t("screen.zq_dnd.tconstruct.field.tier"), "1-4");
        initBox("sortOrder", GuiText.t("screen.zq_dnd.tconstruct.field.sort_order"), GuiText.t("screen.zq_dnd.tconstruct.hint.sort_order"));
        initBox("bookTags", GuiText.t("screen.zq_dnd.tconstruct.field.book_tags"), GuiText.t("screen.zq_dnd.tconstruct.hint.book_tags"));
        initBox("needed", GuiText.t("screen.zq_dnd.tconstruct.field.recipe_needed"), GuiText.t("screen.zq_dnd.tconstruct.hint.integer"));
        initBox("value", GuiText.t("screen.zq_dnd.tconstruct.field.recipe_value"), GuiText.t("screen.zq_dnd.tconstruct.hint.integer"));
        initBox("traitId", GuiText.t("screen.zq_dnd.tconstruct.field.default_trait_id"), GuiText.t("screen.zq_dnd.tconstruct.hint.trait_id"));
        initBox("traitLevel", GuiText.t("screen.zq_dnd.tconstruct.field.trait_level"), GuiText.t("screen.zq_dnd.tconstruct.hint.integer"));
        initBox("matchMode", GuiText.t("screen.zq_dnd.tconstruct.field.match_mode"), "ANY / ALL");
        initBox("linkedTag", GuiText.t("screen.zq_dnd.tconstruct.field.special_tag"), "zq_dnd_accessories.xxx");
        initBox("customPartId", GuiText.t("screen.zq_dnd.tconstruct.field.custom_part"), GuiText.t("screen.zq_dnd.tconstruct.hint.custom_part"));
        initBox("part.a", "a", "");
        initBox("part.b", "b", "");
        initBox("part.c", "c", "");
        initBox("part.d", "d", "");
        initBox("part.text", "text", "");

        // Must run after every initBox call, since put ignores keys that have no box yet.
        initDefaults();
        rebuildLayout();
    }

    /**
     * Each box starts 180 by 20 at the origin, with the same false flag that hideAllBoxes sets.
     * Layout passes move and size a box and turn the flag on only for the boxes a panel shows.
     */
    private void initBox(String key, String label, String hint) {
        EditBox box = new EditBox(f_96547_, 0, 0, 180, 20, Component.m_237113_(label));
        box.m_94199_(512);
        box.m_257771_(Component.m_237113_(hint));
        box.m_94194_(false);
        boxes.put(key, box);
    }

    /**
     * Order matters: blank every box, write defaults, apply the parent rule if any, then let a
     * saved draft for the resulting material id override, and finally copy the selected part's
     * values into the part boxes.
     */
    private void initDefaults() {
        boxes.forEach((k, v) -> v.m_94144_(""));
        partValues.clear();
        enabledParts.clear();

        // 默认值
        put("materialId", "zq_dnd:new_material");
        put("craftable", "true");
        put("hidden", "false");
        put("tier", "1");
        put("sortOrder", "0");
        put("bookTags", "");
        put("needed", "1");
        put("value", "1");
        put("traitLevel", "1");
        put("matchMode", "ANY");
        // Cleared here so the rule's materials are not appended twice.
        loadedMaterials.clear();
        loadedMaterialIndex = 0;
        // Only head and handle start enabled; the other parts carry values but stay off until
        // toggled or enabled by a draft.
        enabledParts.add("head");
        enabledParts.add("handle");
        partValues.put("head", list("320", "1.5", "5.0", "0", "minecraft:diamond"));
        partValues.put("handle", list("1.5", "1.5", "1.5", "1.5", ""));
        // Every PARTS key gets an entry. Blank strings later parse to 0 through num's fallback in
        // part().
        partValues.put("binding", list("", "", "", "", ""));
        partValues.put("limb", list("1.0", "1.0", "1.0", "1.0", ""));
        partValues.put("grip", list("1.0", "1.0", "1.0", "", ""));
        partValues.put("bowstring", list("", "", "", "", ""));
        partValues.put("platingHelmet", list("1.0", "1.0", "1.0", "1.0", ""));
        partValues.put("platingChestplate", list("1.0", "1.0", "1.0", "1.0", ""));
        partValues.put("platingLeggings", list("1.0", "1.0", "1.0", "1.0", ""));
        partValues.put("platingBoots", list("1.0", "1.0", "1.0", "1.0", ""));
        partValues.put("platingShield", list("1.0", "1.0", "1.0", "", ""));
        partValues.put("maille", list("", "", "", "", ""));
        partValues.put("shieldCore", list("", "", "", "", ""));
        partValues.put("custom", list("", "", "", "", ""));

        // 从 RuleEditorScreen 传入上下文
        if (parent instanceof RuleEditorScreen re) {
            Rule r = re.currentRule();
            if (r != null && r.tconstructEnabled && !r.tconstructMaterials.isEmpty()) {
                // 已有规则，加载其配置到绑定面板
                loadedMaterials.addAll(r.tconstructMaterials);
                // With loadedMaterialIndex at 0, this loads the first entry and its saved draft.
                loadSelectedMaterial();
                linkedRuleId = r.id;
                put("linkedTag", "zq_dnd_accessories." + r.id);
                // Null or blank mode becomes ANY; otherwise it is upper-cased, so "all" becomes
                // "ALL".
                put("matchMode", r.tconstructMatchMode != null && !r.tconstructMatchMode.isBlank() ? r.tconstructMatchMode.toUpperCase() : "ANY");
                status = GuiText.t("screen.zq_dnd.tconstruct.status.loaded_materials", loadedMaterials.size());
            }
        }
        // 也尝试从已有草稿加载
        loadDraftForCurrentMaterial();
        // 部件输入框与当前部件的数值保持一致
        loadPartFields();
    }

    /**
     * Splits the current entry at its first '#': "tconstruct:iron#mymod:blade" sets materialId
     * "tconstruct:iron", customPartId "mymod:blade" and enables custom. Because the test is hash >
     * 0, an entry starting with '#' is used whole as the material id.
     */
    private void loadSelectedMaterial() {
        if (loadedMaterials.isEmpty()) return;
        // Clamps into range: an index of 5 with three entries becomes 2.
        loadedMaterialIndex = Math.max(0, Math.min(loadedMaterialIndex, loadedMaterials.size() - 1));
        String raw = loadedMaterials.get(loadedMaterialIndex);
        int hash = raw.indexOf('#');
        if (hash > 0) {
            put("materialId", raw.substring(0, hash));
            put("customPartId", raw.substring(hash + 1));
            enabledParts.add("custom");
        } else {
            put("materialId", raw);
            put("customPartId", "");
        }
        // The draft is read after materialId is set because readDraft is keyed by that id; its
        // values then override the split result, including customPartId.
        loadDraftForCurrentMaterial();
        loadPartFields();
    }

    /**
     * Leaves every field unchanged when the id is blank or readDraft returns null. linkedTag and
     * matchMode are not part of the draft and are never touched here.
     */
    private void loadDraftForCurrentMaterial() {
        String id = get("materialId").trim();
        if (id.isBlank()) return;
        TConstructKubeJsGenerator.MaterialDraft d = TConstructKubeJsGenerator.readDraft(id);
        if (d == null) return;
        // A null string from the draft is written as empty by put.
        put("ingredientItem", d.ingredientItem());
        put("craftable", Boolean.toString(d.craftable()));
        put("hidden", Boolean.toString(d.hidden()));
        put("tier", Integer.toString(d.tier()));
        put("sortOrder", Integer.toString(d.sortOrder()));
        put("bookTags", d.bookTags());
        put("traitId", d.traitId());
        put("traitLevel", Integer.toString(d.traitLevel()));
        put("needed", Integer.toString(d.needed()));
        put("value", Integer.toString(d.value()));
        put("customPartId", d.customPartId());
        // The custom part's enabled state follows the draft, undoing the enable done in
        // loadSelectedMaterial when the draft says off.
        if (d.customPartEnabled()) enabledParts.add("custom"); else enabledParts.remove("custom");
        // setPart skips null parts, so a part missing from the draft keeps its current values and
        // enabled state.
        setPart("head", d.head());
        setPart("handle", d.handle());
        setPart("binding", d.binding());
        setPart("limb", d.limb());
        setPart("grip", d.grip());
        setPart("bowstring", d.bowstring());
        setPart("platingHelmet", d.platingHelmet());
        setPart("platingChestplate", d.platingChestplate());
        setPart("platingLeggings", d.platingLeggings());
        setPart("platingBoots", d.platingBoots());
        setPart("platingShield", d.platingShield());
        setPart("maille", d.maille());
        setPart("shieldCore", d.shieldCore());
        if (d.customPartId() != null && !d.customPartId().isBlank() && d.customPartEnabled()) {
            enabledParts.add("custom");
        }
    }

    /**
     * Numbers are written back with Double.toString, so a stored 320 shows as "320.0". The draft's
     * enabled flag replaces the part's membership in enabledParts.
     */
    private void setPart(String id, TConstructKubeJsGenerator.PartDraft d) {
        if (d == null) return;
        partValues.put(id, list(Double.toString(d.a()), Double.toString(d.b()), Double.toString(d.c()), Double.toString(d.d()), d.text()));
        if (d.enabled()) enabledParts.add(id); else enabledParts.remove(id);
    }

    /**
     * Saves the part boxes first, because loadSelectedMaterial reloads them from partValues. At
     * index 0 the index stays 0 and the same material is reloaded.
     */
    private void listMaterialPrev() {
        if (loadedMaterials.isEmpty()) return;
        savePartFields();
        loadedMaterialIndex = Math.max(0, loadedMaterialIndex - 1);
        loadSelectedMaterial();
        rebuildLayout();
    }

    /**
     * Mirror of listMaterialPrev; on the last entry the index stays put.
     */
    private void listMaterialNext() {
        if (loadedMaterials.isEmpty()) return;
        savePartFields();
        loadedMaterialIndex = Math.min(loadedMaterials.size() - 1, loadedMaterialIndex + 1);
        loadSelectedMaterial();
        rebuildLayout();
    }

    /**
     * List.of rejects null elements, so every argument must be non-null. The copy makes the list
     * writable.
     */
    private List<String> list(String a, String b, String c, String d, String text) {
        return new ArrayList<>(List.of(a, b, c, d, text));
    }

    /**
     * put writes null as empty text and does nothing for an unknown key; get returns "" for an
     * unknown key.
     */
    private void put(String key, String value) { if (boxes.containsKey(key)) boxes.get(key).m_94144_(value == null ? "" : value); }
    private String get(String key) { EditBox b = boxes.get(key); return b == null ? "" : b.m_94155_(); }

    /**
     * Centres a panel of at most 560 by 370 with at least a 9 px margin: a 400 px wide window
     * gives width 382 at x 9. Returns {x, y, width, height}.
     */
    private int[] bounds() {
        int boxW = Math.min(560, f_96543_ - 18);
        int boxH = Math.min(370, f_96544_ - 18);
        return new int[]{(f_96543_ - boxW) / 2, (f_96544_ - boxH) / 2, boxW, boxH};
    }

    /**
     * Half-open test: the right and bottom edges belong to the next pixel, not the button.
     */
    private boolean inside(int x, int y, int w, int h, double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Every state change ends here because UiButton records freeze their label and state. Widgets
     * and buttons are cleared and all boxes hidden, then only the current tab's boxes and the
     * right column's linkedTag box are added back. For w 560, leftW is max(300, 538*65/100) = 349,
     * rightX is x+363 and rightW is 189.
     */
    private void rebuildLayout() {
        m_169413_();
        buttons.clear();
        hideAllBoxes();
        int[] b = bounds();
        int x = b[0], y = b[1], w = b[2], h = b[3];
        int leftW = Math.max(300, (w - 22) * 65 / 100);
        int rightX = x + leftW + 14;
        int rightW = Math.max(120, w - leftW - 22);

        addUiButton(x + 8, y + 8, leftW - 16, 22, GuiText.t("screen.zq_dnd.tconstruct.panel.title"), "noop", "", true, true);
        // Four tabs share the left width less gaps, at least 66 px each: with leftW 349 each is
        // 80.
        int tabW = Math.max(66, (leftW - 28) / 4);
        for (int i = 0; i < TABS.length; i++) {
            addUiButton(x + 8 + i * (tabW + 4), y + 36, tabW, 20, tabLabel(TABS[i]), "tab", TABS[i], TABS[i].equals(tab), true);
        }

        // Any tab value other than the first three builds the binding panel.
        if ("基础".equals(tab)) buildBase(x, y, leftW);
        else if ("部件".equals(tab)) buildParts(x, y, leftW, h);
        else if ("词条".equals(tab)) buildTrait(x, y, leftW);
        else buildBind(x, y, leftW, h);

        // Built last, so these buttons come after the panel's in the list and win a shared point
        // in hit-testing.
        buildRightActions(rightX, y, rightW);
    }

    /**
     * The linkedTag box is placed here on every tab. Two buttons, the rule picker and the tag
     * reader, both open the rule picker. The status row is 42 px tall and shows at most 36
     * characters.
     */
    private void buildRightActions(int x, int y, int w) {
        int innerW = Math.max(110, w - 12);
        addUiButton(x, y + 8, innerW, 22, GuiText.t("screen.zq_dnd.tconstruct.action.title"), "noop", "", true, true);
        addUiButton(x, y + 38, innerW, 22, GuiText.t("screen.zq_dnd.tconstruct.action.pick_item"), "pick_item", "", false, true);
        addUiButton(x, y + 66, innerW, 22, GuiText.t("screen.zq_dnd.tconstruct.action.pick_rule"), "pick_rule", "", false, true);
        EditBox linkedTag = boxes.get("linkedTag");
        // The box is registered again on each rebuild; rebuildLayout clears widgets first, so it
        // is never listed twice.
        linkedTag.m_252865_(x); linkedTag.m_253211_(y + 94); linkedTag.m_93674_(innerW); linkedTag.m_94194_(true); m_142416_(linkedTag);
        addUiButton(x, y + 120, innerW, 22, GuiText.t("screen.zq_dnd.tconstruct.action.read_tag"), "pick_rule", "", false, true);
        addUiButton(x, y + 148, innerW, 22, GuiText.t("screen.zq_dnd.tconstruct.action.generate"), "generate", "", false, true);
        addUiButton(x, y + 176, innerW, 22, GuiText.t("screen.zq_dnd.tconstruct.action.generate_bind"), "generate_bind", "", false, true);
        addUiButton(x, y + 204, innerW, 22, GuiText.t("screen.zq_dnd.tconstruct.action.back"), "close", "", false, true);
        addUiButton(x, y + 238, innerW, 42, truncate(status, 36), "noop", "", false, true);
    }

    private void hideAllBoxes() {
        for (EditBox box : boxes.values()) box.m_94194_(false);
    }

    /**
     * Nine fields in two columns fill five rows 39 px apart starting 70 px below the panel top.
     * The ninth field, value, lands in column 0 of row 4, at y+226.
     */
    private void buildBase(int x, int y, int w) {
        buildTwoColumnFields(List.of(
                new FieldDef("materialId", GuiText.t("screen.zq_dnd.tconstruct.field.material_id"), "namespace:id"),
                new FieldDef("ingredientItem", GuiText.t("screen.zq_dnd.tconstruct.field.registered_input_item"), GuiText.t("screen.zq_dnd.tconstruct.hint.item_id_optional")),
                new FieldDef("craftable", GuiText.t("screen.zq_dnd.tconstruct.field.craftable"), "true / false"),
                new FieldDef("hidden", GuiText.t("screen.zq_dnd.tconstruct.field.hidden"), "true / false"),
                new FieldDef("tier", GuiText.t("screen.zq_dnd.tconstruct.field.tier"), "0-32767"),
                new FieldDef("sortOrder", GuiText.t("screen.zq_dnd.tconstruct.field.sort_order"), GuiText.t("screen.zq_dnd.tconstruct.hint.sort_order")),
                new FieldDef("bookTags", GuiText.t("screen.zq_dnd.tconstruct.field.book_tags"), "book/basic_ammo, book/distant"),
                new FieldDef("needed", GuiText.t("screen.zq_dnd.tconstruct.field.recipe_needed"), GuiText.t("screen.zq_dnd.tconstruct.hint.integer")),
                new FieldDef("value", GuiText.t("screen.zq_dnd.tconstruct.field.recipe_value"), GuiText.t("screen.zq_dnd.tconstruct.hint.integer"))
        ), x + 10, y + 70, w - 20, 5);
    }

    /**
     * The clear button is enabled only while a trait id is present. The summary shows the level as
     * at least 1, with 1 used for text that does not parse, so "0" shows as 1.
     */
    private void buildTrait(int x, int y, int w) {
        buildTwoColumnFields(List.of(
                new FieldDef("traitId", GuiText.t("screen.zq_dnd.tconstruct.field.default_trait_id"), GuiText.t("screen.zq_dnd.tconstruct.hint.no_trait")),
                new FieldDef("traitLevel", GuiText.t("screen.zq_dnd.tconstruct.field.trait_level"), GuiText.t("screen.zq_dnd.tconstruct.hint.integer"))
        ), x + 10, y + 82, w - 20, 2);
        addUiButton(x + 10, y + 176, w - 20, 22, GuiText.t("screen.zq_dnd.tconstruct.action.pick_trait"), "pick_trait", "", false, true);
        addUiButton(x + 10, y + 204, w - 20, 22, GuiText.t("screen.zq_dnd.tconstruct.action.clear_trait"), "clear_trait", "", false, !get("traitId").trim().isBlank());
        String trait = get("traitId").trim();
        addUiButton(x + 10, y + 242, w - 20, 22, trait.isBlank() ? GuiText.t("screen.zq_dnd.tconstruct.status.no_trait") : GuiText.t("screen.zq_dnd.tconstruct.status.current_trait", truncate(trait, 26), Math.max(1, intValue(get("traitLevel"), 1))), "noop", "", false, true);
    }

    /**
     * The rule line shows the linkedTag text, not linkedRuleId; the bottom line shows
     * linkedRuleId.
     */
    private void buildBind(int x, int y, int w, int h) {
        // 绑定规则 + 材料列表 + 自定义部位
        String tag = get("linkedTag");
        addUiButton(x + 10, y + 76, w - 20, 20, tag.isBlank() ? GuiText.t("screen.zq_dnd.tconstruct.status.no_rule") : tag, "noop", "", false, true);

        // 材料列表导航
        int navW = Math.max(50, (w - 28) / 3);
        // Previous is enabled only past the first entry and next only before the last; with no
        // loaded materials both are off and the middle shows the new-material label.
        addUiButton(x + 10, y + 104, navW, 20, "‹", "material_prev", "", false, loadedMaterialIndex > 0);
        addUiButton(x + 14 + navW, y + 104, navW, 20, loadedMaterials.isEmpty() ? GuiText.t("screen.zq_dnd.tconstruct.status.new_material") : (loadedMaterialIndex + 1) + "/" + loadedMaterials.size(), "noop", "", false, true);
        addUiButton(x + 18 + navW * 2, y + 104, navW, 20, "›", "material_next", "", false, loadedMaterialIndex + 1 < loadedMaterials.size());

        addUiButton(x + 10, y + 132, w - 20, 22, GuiText.t("screen.zq_dnd.tconstruct.action.search_rule"), "pick_rule", "", false, true);

        // 自定义部位选择
        EditBox customPartBox = boxes.get("customPartId");
        customPartBox.m_252865_(x + 10); customPartBox.m_253211_(y + 174); customPartBox.m_93674_(w - 20); customPartBox.m_94194_(true); m_142416_(customPartBox);
        addUiButton(x + 10, y + 158, w - 20, 12, GuiText.t("screen.zq_dnd.tconstruct.section.custom_parts"), "noop", "", false, true);
        addUiButton(x + 10, y + 202, w - 20, 22, GuiText.t("screen.zq_dnd.tconstruct.action.pick_part"), "pick_part", "", false, true);

        // 匹配逻辑开关
        addUiButton(x + 10, y + 234, 82, 20, "ANY", "match", "ANY", "ANY".equalsIgnoreCase(get("matchMode")), true);
        addUiButton(x + 100, y + 234, 82, 20, "ALL", "match", "ALL", "ALL".equalsIgnoreCase(get("matchMode")), true);

        String material = get("materialId").trim();
        String partId = get("customPartId").trim();
        // Preview uses the same material#part form as loadedMaterials entries, e.g.
        // "tconstruct:iron#mymod:blade".
        String preview = material.isBlank() ? GuiText.t("screen.zq_dnd.tconstruct.status.material_empty") : (partId.isBlank() ? material : material + "#" + partId);
        addUiButton(x + 10, y + 266, w - 20, 22, GuiText.t("screen.zq_dnd.tconstruct.status.match", truncate(preview, 26)), "noop", "", false, true);
        addUiButton(x + 10, y + 298, w - 20, 20, linkedRuleId.isBlank() ? GuiText.t("screen.zq_dnd.tconstruct.status.not_bound") : GuiText.t("screen.zq_dnd.tconstruct.status.bind_to", linkedRuleId), "noop", "", false, true);
    }

    /**
     * Shows seven parts per page in rows 29 px apart: page 0 lists head through platingHelmet,
     * page 1 platingChestplate through custom. pageCount is (14+6)/7 = 2.
     */
    private void buildParts(int x, int y, int w, int h) {
        int leftW = Math.max(145, w * 45 / 100);
        int rightX = x + leftW + 12;
        int rightW = w - leftW - 20;
        int start = partPage * 7;
        int end = Math.min(PARTS.length, start + 7);
        addUiButton(x + 10, y + 70, leftW - 18, 20, GuiText.t("screen.zq_dnd.tconstruct.section.parts_list"), "noop", "", true, true);
        for (int i = start; i < end; i++) {
            String part = PARTS[i];
            addUiButton(x + 10, y + 96 + (i - start) * 29, leftW - 18, 23, (enabledParts.contains(part) ? "✓ " : "□ ") + partLabel(part), "part_select", part, part.equals(selectedPart), true);
        }
        // Previous and next are disabled at the ends, which is what keeps partPage within
        // 0..pageCount-1 in handle.
        int pageCount = Math.max(1, (PARTS.length + 6) / 7);
        addUiButton(x + 10, y + h - 48, 48, 20, "‹", "part_prev", "", false, partPage > 0);
        addUiButton(x + 62, y + h - 48, 76, 20, (partPage + 1) + "/" + pageCount, "noop", "", false, true);
        addUiButton(x + 142, y + h - 48, 48, 20, "›", "part_next", "", false, partPage + 1 < pageCount);

        // This button's selected state shows whether the part is enabled, and clicking it toggles
        // that part.
        addUiButton(rightX, y + 70, rightW, 20, partLabel(selectedPart), "part_toggle", selectedPart, enabledParts.contains(selectedPart), true);
        // The custom part has no numeric fields, only an id box and a picker, so the method
        // returns before loading part fields.
        if ("custom".equals(selectedPart)) {
            EditBox custom = boxes.get("customPartId");
            custom.m_252865_(rightX); custom.m_253211_(y + 108); custom.m_93674_(rightW); custom.m_94194_(true); m_142416_(custom);
            addUiButton(rightX, y + 98, rightW, 10, GuiText.t("screen.zq_dnd.tconstruct.field.registered_part_id"), "noop", "", false, true);
            addUiButton(rightX, y + 138, rightW, 22, GuiText.t("screen.zq_dnd.tconstruct.action.pick_part"), "pick_part", "", false, true);
            return;
        }

        // binding, bowstring, maille and shieldCore get no fields; their stored values are still
        // sent, blank ones as 0.
        List<FieldDef> fields = partFields(selectedPart);
        if (fields.isEmpty()) {
            addUiButton(rightX, y + 108, rightW, 30, GuiText.t("screen.zq_dnd.tconstruct.status.no_part_params"), "noop", "", false, true);
            return;
        }
        buildTwoColumnFields(fields, rightX, y + 108, rightW, fields.size());
        // Reloads the part boxes from partValues on every layout of this tab, so edits in those
        // boxes are lost unless savePartFields ran before the rebuild.
        loadPartFields();
    }

    /**
     * Uses two columns when there is more than one field, each (w-8)/2 wide. Field i goes to
     * column i%2 and row i/2; each row is 39 px with a 10 px label above a box offset 11 px down.
     * Keys without a box are skipped.
     */
    private void buildTwoColumnFields(List<FieldDef> fields, int x, int y, int w, int leftCount) {
        int cols = fields.size() > 1 ? 2 : 1;
        int colW = cols == 1 ? w : (w - 8) / 2;
        for (int i = 0; i < fields.size(); i++) {
            FieldDef field = fields.get(i);
            int col = cols == 1 ? 0 : (i % 2);
            int row = cols == 1 ? i : (i / 2);
            int fx = x + col * (colW + 8);
            int fy = y + row * 39;
            EditBox box = boxes.get(field.key());
            if (box != null) {
                box.m_252865_(fx); box.m_253211_(fy + 11); box.m_93674_(colW); box.m_94194_(true);
                box.m_257771_(Component.m_237113_(field.hint()));
                m_142416_(box);
                addUiButton(fx, fy, colW, 10, field.label(), "noop", "", false, true);
            }
        }
    }

    /**
     * Maps the shared part.* boxes to labelled values per part; the hint is the default value.
     * head uses a, b, c and text; grip and platingShield use three numbers; the other listed parts
     * use four.
     */
    private List<FieldDef> partFields(String part) {
        return switch (part) {
            case "head" -> List.of(
                    new FieldDef("part.a", GuiText.t("screen.zq_dnd.tconstruct.field.durability"), "320"), new FieldDef("part.b", GuiText.t("screen.zq_dnd.tconstruct.field.attack"), "1.5"),
                    new FieldDef("part.c", GuiText.t("screen.zq_dnd.tconstruct.field.mining_speed"), "5.0"), new FieldDef("part.text", GuiText.t("screen.zq_dnd.tconstruct.field.mining_level"), "minecraft:diamond"));
            case "handle" -> List.of(
                    new FieldDef("part.a", GuiText.t("screen.zq_dnd.tconstruct.field.durability_multiplier"), "1.5"), new FieldDef("part.b", GuiText.t("screen.zq_dnd.tconstruct.field.melee_damage"), "1.5"),
                    new FieldDef("part.c", GuiText.t("screen.zq_dnd.tconstruct.field.melee_speed"), "1.5"), new FieldDef("part.d", GuiText.t("screen.zq_dnd.tconstruct.field.mining_speed"), "1.5"));
            case "limb" -> List.of(
                    new FieldDef("part.a", GuiText.t("screen.zq_dnd.tconstruct.field.accuracy"), "1.0"), new FieldDef("part.b", GuiText.t("screen.zq_dnd.tconstruct.field.draw_speed"), "1.0"),
                    new FieldDef("part.c", GuiText.t("screen.zq_dnd.tconstruct.field.durability"), "1.0"), new FieldDef("part.d", GuiText.t("screen.zq_dnd.tconstruct.field.velocity"), "1.0"));
            case "grip" -> List.of(
                    new FieldDef("part.a", GuiText.t("screen.zq_dnd.tconstruct.field.accuracy"), "1.0"), new FieldDef("part.b", GuiText.t("screen.zq_dnd.tconstruct.field.durability"), "1.0"),
                    new FieldDef("part.c", GuiText.t("screen.zq_dnd.tconstruct.field.melee_damage"), "1.0"));
            case "platingHelmet", "platingChestplate", "platingLeggings", "platingBoots" -> List.of(
                    new FieldDef("part.a", GuiText.t("screen.zq_dnd.tconstruct.field.armor"), "1.0"), new FieldDef("part.b", GuiText.t("screen.zq_dnd.tconstruct.field.durability"), "1.0"),
                    new FieldDef("part.c", GuiText.t("screen.zq_dnd.tconstruct.field.knockback_resistance"), "1.0"), new FieldDef("part.d", GuiText.t("screen.zq_dnd.tconstruct.field.toughness"), "1.0"));
            case "platingShield" -> List.of(
                    new FieldDef("part.a", GuiText.t("screen.zq_dnd.tconstruct.field.durability"), "1.0"), new FieldDef("part.b", GuiText.t("screen.zq_dnd.tconstruct.field.knockback_resistance"), "1.0"),
                    new FieldDef("part.c", GuiText.t("screen.zq_dnd.tconstruct.field.toughness"), "1.0"));
            default -> List.of();
        };
    }

    /**
     * An unknown part shows five blank boxes.
     */
    private void loadPartFields() {
        List<String> v = partValues.getOrDefault(selectedPart, list("", "", "", "", ""));
        put("part.a", v.get(0)); put("part.b", v.get(1)); put("part.c", v.get(2)); put("part.d", v.get(3)); put("part.text", v.get(4));
    }

    /**
     * Nothing is saved for custom, whose section shows no part boxes, so its entry keeps its
     * stored values.
     */
    private void savePartFields() {
        if (selectedPart == null || "custom".equals(selectedPart)) return;
        partValues.put(selectedPart, list(get("part.a"), get("part.b"), get("part.c"), get("part.d"), get("part.text")));
    }

    /**
     * remove returns false for an absent part, which then gets added, so each call flips the
     * part's state and also selects it.
     */
    private void togglePart(String part) {
        savePartFields();
        if (!enabledParts.remove(part)) enabledParts.add(part);
        selectedPart = part;
        loadPartFields();
        rebuildLayout();
    }

    private String tabLabel(String tab) {
        return switch (tab) {
            case "基础" -> GuiText.t("screen.zq_dnd.tconstruct.tab.base");
            case "部件" -> GuiText.t("screen.zq_dnd.tconstruct.tab.parts");
            case "词条" -> GuiText.t("screen.zq_dnd.tconstruct.tab.traits");
            case "绑定" -> GuiText.t("screen.zq_dnd.tconstruct.tab.binding");
            default -> tab;
        };
    }

    private String partLabel(String part) {
        return switch (part) {
            case "head" -> GuiText.t("screen.zq_dnd.tconstruct.part.head");
            case "handle" -> GuiText.t("screen.zq_dnd.tconstruct.part.handle");
            case "binding" -> GuiText.t("screen.zq_dnd.tconstruct.part.binding");
            case "limb" -> GuiText.t("screen.zq_dnd.tconstruct.part.limb");
            case "grip" -> GuiText.t("screen.zq_dnd.tconstruct.part.grip");
            case "bowstring" -> GuiText.t("screen.zq_dnd.tconstruct.part.bowstring");
            case "platingHelmet" -> GuiText.t("screen.zq_dnd.tconstruct.part.plating_helmet");
            case "platingChestplate" -> GuiText.t("screen.zq_dnd.tconstruct.part.plating_chestplate");
            case "platingLeggings" -> GuiText.t("screen.zq_dnd.tconstruct.part.plating_leggings");
            case "platingBoots" -> GuiText.t("screen.zq_dnd.tconstruct.part.plating_boots");
            case "platingShield" -> GuiText.t("screen.zq_dnd.tconstruct.part.plating_shield");
            case "maille" -> GuiText.t("screen.zq_dnd.tconstruct.part.maille");
            case "shieldCore" -> GuiText.t("screen.zq_dnd.tconstruct.part.shield_core");
            case "custom" -> GuiText.t("screen.zq_dnd.tconstruct.part.custom");
            default -> part;
        };
    }

    /**
     * Text that does not parse becomes 0, so a blank value is sent as 0.0; the text value is
     * trimmed.
     */
    private TConstructKubeJsGenerator.PartDraft part(String id) {
        List<String> v = partValues.getOrDefault(id, list("", "", "", "", ""));
        return new TConstructKubeJsGenerator.PartDraft(enabledParts.contains(id), num(v.get(0), 0), num(v.get(1), 0), num(v.get(2), 0), num(v.get(3), 0), v.get(4).trim());
    }

    /**
     * Saves the part boxes first so unsaved edits are included. Unparsable fields fall back:
     * craftable true, hidden false, tier 1, sortOrder 0, trait level 1, needed 1, value 1. Tier
     * "abc" is sent as 1.
     */
    private TConstructKubeJsGenerator.MaterialDraft draft() {
        savePartFields();
        return new TConstructKubeJsGenerator.MaterialDraft(
                get("materialId").trim(), get("ingredientItem").trim(), bool(get("craftable"), true), bool(get("hidden"), false), intValue(get("tier"), 1), intValue(get("sortOrder"), 0), get("bookTags").trim(),
                part("head"), part("handle"), part("binding"), part("limb"), part("grip"), part("bowstring"),
                part("platingHelmet"), part("platingChestplate"), part("platingLeggings"), part("platingBoots"), part("platingShield"), part("maille"), part("shieldCore"),
                enabledParts.contains("custom"), get("customPartId").trim(), get("traitId").trim(), intValue(get("traitLevel"), 1), intValue(get("needed"), 1), intValue(get("value"), 1));
    }

    /**
     * Width and height are raised to at least 1, so a narrow panel cannot produce an empty or
     * negative hit area.
     */
    private void addUiButton(int x, int y, int w, int h, String label, String action, String value, boolean selected, boolean enabled) {
        buttons.add(new UiButton(x, y, Math.max(1, w), Math.max(1, h), label, action, value, selected, enabled));
    }

    /**
     * Disabled buttons and unknown actions such as "noop" do nothing. Actions that change tab,
     * selected part or page save the part boxes first.
     */
    private void handle(UiButton button) {
        if (!button.enabled()) return;
        switch (button.action()) {
            case "tab" -> { savePartFields(); tab = button.value(); rebuildLayout(); }
            case "part_select" -> { savePartFields(); selectedPart = button.value(); loadPartFields(); rebuildLayout(); }
            case "part_toggle" -> togglePart(button.value());
            case "part_prev" -> { savePartFields(); partPage--; rebuildLayout(); }
            case "part_next" -> { savePartFields(); partPage++; rebuildLayout(); }
            case "material_prev" -> listMaterialPrev();
            case "material_next" -> listMaterialNext();
            case "pick_item" -> openItemPicker();
            case "pick_rule" -> openRulePicker();
            case "pick_part" -> openPartPicker();
            case "pick_trait" -> openTraitPicker();
            case "clear_trait" -> { put("traitId", ""); put("traitLevel", "1"); rebuildLayout(); }
            case "match" -> { put("matchMode", button.value()); rebuildLayout(); }
            case "generate" -> generate(false);
            case "generate_bind" -> generate(true);
            case "close" -> closeToParent();
        }
    }

    /**
     * Offers each non-empty stack from the local player's item list. The callback sets the
     * ingredient item and, if the material id is blank or still the default, derives one:
     * "minecraft:iron_ingot" gives "zq_dnd:minecraft_iron_ingot".
     */
    private void openItemPicker() {
        savePartFields();
        List<PickerScreen.Entry> entries = new ArrayList<>();
        // With no player, the picker opens with an empty list.
        if (Minecraft.m_91087_().f_91074_ != null) {
            for (ItemStack stack : Minecraft.m_91087_().f_91074_.m_150109_().f_35974_) {
                if (!stack.m_41619_()) {
                    String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
                    entries.add(new PickerScreen.Entry(stack.m_41786_().getString(), id, id, stack.m_41777_()));
                }
            }
        }
        Minecraft.m_91087_().m_91152_(PickerScreen.inventory(this, entries, entry -> {
            put("ingredientItem", entry.value());
            String currentMaterial = get("materialId").trim();
            if (currentMaterial.isBlank() || "zq_dnd:new_material".equals(currentMaterial)) {
                put("materialId", "zq_dnd:" + entry.value().replace(':', '_').replace('/', '_'));
            }
            status = GuiText.t("screen.zq_dnd.tconstruct.status.item_selected", entry.value());
        }));
    }

    /**
     * Reads each rule file named by ZqDnd.listRules, stripping a trailing .zqd from the file name
     * to get the id. Rules with validation errors, or that throw while reading, are skipped
     * without a message.
     */
    private void openRulePicker() {
        List<PickerScreen.Entry> entries = new ArrayList<>();
        for (Path file : ZqDnd.listRules()) {
            try {
                String id = file.getFileName().toString().replaceFirst("\\.zqd$", "");
                Rule rule = RuleFileStore.read(id);
                List<String> errors = RuleValidator.validate(rule);
                if (!errors.isEmpty()) continue;
                String name = rule.name == null || rule.name.isBlank() ? id : rule.name;
                String item = rule.itemId == null || rule.itemId.isBlank() ? GuiText.t("screen.zq_dnd.tconstruct.status.virtual_rule") : rule.itemId;
                // The entry value is the bare rule id; the callback turns it into both
                // linkedRuleId and the zq_dnd_accessories.<id> tag.
                entries.add(new PickerScreen.Entry(name, "zq_dnd_accessories." + id + " · " + item, id));
            } catch (Exception ignored) {}
        }
        Minecraft.m_91087_().m_91152_(PickerScreen.zqRule(this, entries, entry -> {
            linkedRuleId = entry.value();
            put("linkedTag", "zq_dnd_accessories." + linkedRuleId);
            status = GuiText.t("screen.zq_dnd.tconstruct.status.tag_selected", linkedRuleId);
        }));
    }

    /**
     * Choosing a part also enables and selects custom, so the parts tab opens on the custom
     * section afterwards.
     */
    private void openPartPicker() {
        Minecraft.m_91087_().m_91152_(PickerScreen.tconstructParts(this, entry -> {
            put("customPartId", entry.value());
            enabledParts.add("custom");
            selectedPart = "custom";
            status = GuiText.t("screen.zq_dnd.tconstruct.status.part_selected", entry.value());
        }));
    }

    /**
     * An empty trait catalog only updates the status and stays on this screen.
     */
    private void openTraitPicker() {
        List<PickerScreen.Entry> entries = TConstructTraitCatalog.entries();
        if (entries.isEmpty()) {
            status = GuiText.t("screen.zq_dnd.tconstruct.status.no_traits");
            rebuildLayout();
            return;
        }
        Minecraft.m_91087_().m_91152_(PickerScreen.tconstructTraits(this, entry -> {
            put("traitId", entry.value());
            // A level below 1, or one that does not parse, which falls back to 0, is reset to 1.
            if (intValue(get("traitLevel"), 0) < 1) put("traitLevel", "1");
            status = GuiText.t("screen.zq_dnd.tconstruct.status.trait_selected", entry.value());
        }));
    }

    /**
     * Builds the draft, converts it to a JSON string and sends it with rule id, tag and match
     * mode. Without binding, rule id and tag are sent empty. Any exception while building or
     * sending becomes the failure status; a success status means only that the packet was sent.
     */
    private void generate(boolean bind) {
        try {
            TConstructKubeJsGenerator.MaterialDraft d = draft();
            String tag = bind ? get("linkedTag").trim() : "";
            String ruleId = bind ? linkedRuleId.trim() : "";
            // A tag like "zq_dnd_accessories.ring" yields rule id "ring" when no rule was picked.
            if (bind && ruleId.isBlank() && tag.startsWith("zq_dnd_accessories.")) {
                ruleId = tag.substring("zq_dnd_accessories.".length());
            }
            // The match mode box text is sent as typed, even when binding is off.
            Network.CHANNEL.sendToServer(new Network.GenerateTConstructPacket(TConstructKubeJsGenerator.toJson(d).toString(), ruleId, tag, get("matchMode")));
            status = bind ? GuiText.t("screen.zq_dnd.tconstruct.status.generated_bound") : GuiText.t("screen.zq_dnd.tconstruct.status.generated");
        } catch (Exception e) {
            status = GuiText.t("screen.zq_dnd.tconstruct.status.generate_failed", e.getMessage());
        }
        rebuildLayout();
    }

    /**
     * Input is trimmed: " 3 " gives 3, while "3.5", empty text or null give the fallback.
     */
    private int intValue(String text, int fallback) {
        try { return Integer.parseInt(text.trim()); } catch (Exception ignored) { return fallback; }
    }

    /**
     * "1,5" or blank text gives the fallback.
     */
    private double num(String text, double fallback) {
        try { return Double.parseDouble(text.trim()); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Case-insensitive: "TRUE" gives true; any unlisted word such as "yes" gives the fallback.
     */
    private boolean bool(String text, boolean fallback) {
        if (text == null) return fallback;
        String value = text.trim().toLowerCase();
        if (value.equals("true") || value.equals("1") || value.equals("是")) return true;
        if (value.equals("false") || value.equals("0") || value.equals("否")) return false;
        return fallback;
    }

    /**
     * Null gives an empty string; with max 1 any non-empty text becomes just "…".
     */
    private String truncate(String value, int max) {
        if (value == null) return "";
        // max counts the ellipsis, so truncate("abcdef", 4) gives "abc…".
        return value.length() <= max ? value : value.substring(0, Math.max(0, max - 1)) + "…";
    }

    /**
     * Package-private way to redraw from current state without resetting the draft, unlike
     * initDefaults; it also passes null to m_7522_.
     */
    void refreshAfterChild() {
        rebuildLayout();
        m_7522_(null);
    }

    /**
     * Shows the parent, then refreshes it when it is a RuleEditorScreen. The draft is not kept;
     * only generate sends it anywhere.
     */
    private void closeToParent() {
        Minecraft.m_91087_().m_91152_(parent);
        if (parent instanceof RuleEditorScreen re) re.refreshAfterChild();
    }

    /**
     * Fill colour picks disabled first, then selected, then hover, then normal. A label wider than
     * the button less 8 px is cut to leave room for "…", keeping at least 6 px of text, then
     * centred with at least 4 px left and 3 px top padding.
     */
    private void drawButton(GuiGraphics g, UiButton button, int mouseX, int mouseY) {
        boolean hover = button.enabled() && inside(button.x(), button.y(), button.w(), button.h(), mouseX, mouseY);
        int fill = !button.enabled() ? 0xFF1A1D23 : button.selected() ? 0xFF3B4758 : hover ? 0xFF303640 : 0xFF242830;
        g.m_280509_(button.x(), button.y(), button.x() + button.w(), button.y() + button.h(), fill);
        int color = !button.enabled() ? 0x555B65 : (button.selected() || hover ? 0xFFFFFF : 0xD2D6DE);
        String text = button.label();
        int max = Math.max(10, button.w() - 8);
        if (f_96547_.m_92895_(text) > max) text = f_96547_.m_92834_(text, Math.max(6, max - f_96547_.m_92895_("…"))) + "…";
        g.m_280488_(f_96547_, text, button.x() + Math.max(4, (button.w() - f_96547_.m_92895_(text)) / 2), button.y() + Math.max(3, (button.h() - 8) / 2), color);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int[] b = bounds();
        int x = b[0], y = b[1], w = b[2], h = b[3];
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xB0000000);
        g.m_280509_(x, y, x + w, y + h, 0xFF15181E);
        g.m_280509_(x + 2, y + 2, x + w - 2, y + 30, 0xFF252A33);
        g.m_280488_(f_96547_, GuiText.t("screen.zq_dnd.tconstruct.title"), x + 10, y + 9, 0xFFFFFF);
        g.m_280488_(f_96547_, GuiText.t("screen.zq_dnd.tconstruct.subtitle"), x + 10, y + 58, 0x8E96A4);
        g.m_280488_(f_96547_, GuiText.t("screen.zq_dnd.tconstruct.status_prefix", status), x + 10, y + h - 15, 0x4D9CA3AF);
        for (UiButton button : buttons) drawButton(g, button, mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Walks from the last button so the one drawn on top wins. A hit consumes the click even
        // when the button is disabled; boxes receive the click only where no button covers the
        // point.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            UiButton ui = buttons.get(i);
            if (inside(ui.x(), ui.y(), ui.w(), ui.h(), mouseX, mouseY)) { handle(ui); return true; }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape returns to the parent through the same path as the back button.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { closeToParent(); return true; }
        // Every other key goes to the superclass.
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
    @Override public boolean m_7043_() { return false; }
}
