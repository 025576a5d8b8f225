/*
 * Edits one accessory rule at a time on the client. The player picks modules from grouped lists,
 * orders them, and fills in their parameters and language keys, and the screen sends save,
 * generate, attach, create and delete requests to the server through Network.CHANNEL. The draft is
 * the Rule object in this.rule, which is changed in place. Text typed into the edit boxes reaches
 * the rule only through applyFields. rebuildLayout clears every widget, lays out the current mode
 * and page again, and ends with syncFields copying the rule back into the boxes, so nearly every
 * action runs applyFields, changes state, then rebuildLayout. Controls other than the edit boxes
 * are UiButton records drawn in render, hit-tested in mouseClicked and dispatched by action string
 * in handleUiAction. Methods near the end, such as acceptCreatedRule and
 * refreshAfterServerSnapshot, take results from outside the screen and use the pending and
 * snapshot fields to decide whether to switch rules or keep the draft.
 */
package com.ixbevan.zqdnd.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixbevan.zqdnd.LangGenerator;
import com.ixbevan.zqdnd.ModuleRegistry;
import com.ixbevan.zqdnd.Network;
import com.ixbevan.zqdnd.ParameterRegistry;
import com.ixbevan.zqdnd.Rule;
import com.ixbevan.zqdnd.RuleFileStore;
import com.ixbevan.zqdnd.RuleModuleSync;
import com.ixbevan.zqdnd.RuleParser;
import com.ixbevan.zqdnd.RuleValidator;
import com.ixbevan.zqdnd.VariableRegistry;
import com.ixbevan.zqdnd.ZqDnd;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

/**
 * Holds a single mutable draft. Anything that replaces this.rule, such as loadRule,
 * createRuleFromManager, acceptCreatedRule or restorePendingCreateBackup, discards box text that
 * applyFields has not yet copied in, and discards rule changes that no save request has carried.
 */
public final class RuleEditorScreen extends Screen {
    /**
     * Number of parameter boxes. buildInfoPanel shows at most this many parameters, and
     * applyFields reads at most this many boxes, whatever the schema length.
     */
    private static final int MAX_PARAMS = 5;
    /**
     * Number of lore key and text box pairs. syncLangFields and buildDescriptionWidgets show only
     * this many lore keys, and applyLangFields reads back only these boxes.
     */
    private static final int MAX_LORE = 8;

    /**
     * Rule files as listed by ZqDnd.listRules. A rule id is a file name with its trailing ".zqd"
     * removed, and this derivation is repeated wherever a path is matched to an id.
     */
    private List<Path> rules = List.of();
    private Rule rule;
    /**
     * Index into rules of the file behind the draft. It is -1 while the draft is a new rule that
     * is not yet in the list, and loadRules resets an out-of-range value to 0.
     */
    private int selectedFile;
    /**
     * Index into rule.moduleOrder of the module whose parameters the info panel edits, or -1 when
     * none. currentModule, applyFields and the pickers bounds-check it before use.
     */
    private int selectedModule = -1;
    /**
     * Group whose modules the second column lists. It is compared by equality against entries of
     * ModuleRegistry.GROUPS to highlight the selected group button.
     */
    private String selectedGroup = "触发";
    /**
     * Message drawn on the bottom line by render. Most actions overwrite it with their result.
     */
    private String status = "";
    private boolean descriptionMode;
    /**
     * Rule id that attach sends as the tag. readCurrentItemTagIntoEditor sets it to the tag read
     * from an item; other paths set it to the draft's own id.
     */
    private String attachTagId = "";
    /**
     * Marks attachTagId as an override read from an item. attach uses the override only while this
     * is set and then clears it, so the override applies to one attach request.
     */
    private boolean hasExplicitAttachTag;
    /**
     * Stack drawn as an icon next to the item id box. It is derived from rule.itemId by
     * resolveItem in most paths, and replaced by a copy of the picked stack when an inventory item
     * is picked.
     */
    private ItemStack selectedItem = ItemStack.f_41583_;
    /**
     * Rule JSON taken by captureSnapshot when a rule is loaded. isDirty compares the current
     * draft's JSON with it. It is empty when no rule is loaded, after a create, or when
     * serialising failed.
     */
    private String loadedRuleSnapshot = "";
    /**
     * Language JSON read at the same moment as the rule snapshot. It is compared only in
     * description mode.
     */
    private String loadedLangSnapshot = "";
    /**
     * JSON of the draft taken just before a create request, with its rule id in the next field.
     * restorePendingCreateBackup parses them back when the server refuses the create, and both are
     * cleared once it answers either way.
     */
    private String pendingCreateBackup = "";
    private String pendingCreateBackupId = "";
    /**
     * Id of a rule that has been requested but is not yet loaded from a file.
     * refreshAfterServerSnapshot switches to it as soon as it appears in the rule list. While it
     * is set, that method does not reload any other rule.
     */
    private String pendingCreatedRuleId = "";
    /**
     * Item id and stack copy from the last inventory pick. refreshAfterChild writes them into the
     * rule and the item box again, then clears them.
     */
    private String pendingInventoryItemId = "";
    private ItemStack pendingInventoryStack = ItemStack.f_41583_;

    /**
     * The boxes are recreated in init and re-added by every rebuildLayout. Only the boxes the
     * current layout places are added as widgets.
     */
    private EditBox nameBox;
    private EditBox itemIdBox;
    private final EditBox[] paramBoxes = new EditBox[MAX_PARAMS];
    private EditBox langNameKeyBox;
    private EditBox langNameTextBox;
    private final EditBox[] loreKeyBoxes = new EditBox[MAX_LORE];
    private final EditBox[] loreTextBoxes = new EditBox[MAX_LORE];

    /**
     * Layout set by calculateGeometry. Left to right, the columns are the group list (big), the
     * module list (small), the placed modules, and the info or language panel that runs to the
     * right edge.
     */
    private int contentLeft;
    private int contentTop;
    private int contentWidth;
    private int contentBottom;
    private int bigWidth;
    private int smallWidth;
    private int placedWidth;
    private int infoLeft;
    /**
     * Horizontal spacing between the four columns. calculateGeometry subtracts three of them from
     * the content width before splitting it.
     */
    private int gap = 5;
    private int bigLeft;
    private int smallLeft;
    private int placedLeft;

    /**
     * Page indices for the three lists. Each build method clamps its page to the page count
     * computed for the current screen size, so a stale or out-of-range index is corrected on the
     * next rebuild.
     */
    private int groupPage;
    private int modulePage;
    private int placedPage;
    /**
     * Rows per page, recomputed on every rebuild from the space available. selectModule uses
     * placedPageSize to jump to the page that holds a module.
     */
    private int groupPageSize;
    private int modulePageSize;
    private int placedPageSize;
    /**
     * Current parameter page, with the rows per page and number of pages last computed by
     * buildInfoPanel. Size and count start at 1 so the Page Up and Page Down keys and the wheel
     * see one page before any build.
     */
    private int parameterPage;
    private int parameterPageSize = 1;
    private int parameterPageCount = 1;
    /**
     * Custom controls for the current layout. They are cleared at the start of each rebuild, so
     * coordinates from an earlier layout cannot catch clicks.
     */
    private final List<UiButton> uiButtons = new ArrayList<>();
    private final List<UiText> uiTexts = new ArrayList<>();

    /**
     * A line of text with its position and RGB colour, drawn by render.
     */
    private record UiText(int x, int y, String text, int color) {}
    /**
     * Rectangle, label and action of a custom button. value carries the argument for the action: a
     * group name, module id, acquisition mode or list index as a string. selected picks the
     * highlight colour. A disabled button is drawn dimmed and ignored by handleUiAction, but
     * mouseClicked still consumes clicks on it.
     */
    private record UiButton(int x,int y,int w,int h,String label,String action,String value,boolean selected,boolean enabled) {}

    /**
     * Asks the server for the rule list only when a network connection exists. Local files are
     * read later, in init.
     */
    public RuleEditorScreen() {
        super(Component.m_237113_(GuiText.t("screen.zq_dnd.editor.title")));
        if (Minecraft.m_91087_().m_91403_() != null) {
            Network.CHANNEL.sendToServer(new Network.RequestRulesPacket());
        }
    }

    /**
     * Returns the live draft, not a copy, so a caller that changes it changes the editor's rule.
     */
    public Rule currentRule() {
        return this.rule;
    }

    /**
     * Runs when the screen is opened and again each time it is shown after another screen. The
     * boxes are created fresh each time, so their earlier text is gone and syncFields refills them
     * from the rule. That is why every action that opens another screen runs applyFields first.
     */
    @Override
    protected void m_7856_() {
        // Removes the old boxes before new ones replace them, so stale boxes are not left among
        // the widgets.
        this.m_169413_();
        this.nameBox = new EditBox(this.f_96547_, 0, 0, 140, 20, Component.m_237113_(GuiText.t("screen.zq_dnd.editor.field.accessory_name")));
        this.itemIdBox = new EditBox(this.f_96547_, 0, 0, 190, 20, Component.m_237113_(GuiText.t("screen.zq_dnd.editor.field.item_id")));
        // Caps typed input. Parameters and descriptions get 1024 characters, the language name
        // text 512, and ids and keys 256.
        this.nameBox.m_94199_(256);
        this.itemIdBox.m_94199_(256);
        for (int i = 0; i < MAX_PARAMS; i++) {
            this.paramBoxes[i] = new EditBox(this.f_96547_, 0, 0, 120, 20, Component.m_237113_(GuiText.t("screen.zq_dnd.editor.field.parameter")));
            this.paramBoxes[i].m_94199_(1024);
        }
        this.langNameKeyBox = new EditBox(this.f_96547_, 0, 0, 180, 20, Component.m_237113_(GuiText.t("screen.zq_dnd.editor.field.lang_name_key")));
        this.langNameTextBox = new EditBox(this.f_96547_, 0, 0, 180, 20, Component.m_237113_(GuiText.t("screen.zq_dnd.editor.field.lang_name_text")));
        this.langNameKeyBox.m_94199_(256);
        this.langNameTextBox.m_94199_(512);
        for (int i = 0; i < MAX_LORE; i++) {
            this.loreKeyBoxes[i] = new EditBox(this.f_96547_, 0, 0, 120, 20, Component.m_237113_(GuiText.t("screen.zq_dnd.editor.field.lore_key")));
            this.loreTextBoxes[i] = new EditBox(this.f_96547_, 0, 0, 180, 20, Component.m_237113_(GuiText.t("screen.zq_dnd.editor.field.description")));
            this.loreKeyBoxes[i].m_94199_(256);
            this.loreTextBoxes[i].m_94199_(1024);
        }
        // Rules load before the first layout, because the layout reads the current rule. Later
        // inits (a child screen handing the editor back) keep the draft.
        if (this.rule == null) this.loadRules();
        // Besides positioning every control, this ends with syncFields, which puts the draft's
        // values into the boxes that were just created.
        this.rebuildLayout();
    }

    /**
     * The order matters. Geometry comes before the builders that read it, and syncFields comes
     * last, so each visible box shows the rule's value. Any box text not copied in by applyFields
     * before this call is overwritten.
     */
    private void rebuildLayout() {
        // 编辑器有多种页面状态，所有可交互控件都每次重建，避免旧坐标残留导致错点。
        this.m_169413_();
        this.uiButtons.clear();
        this.uiTexts.clear();
        this.calculateGeometry();
        for (EditBox box : this.paramBoxes) {
            // Hides every parameter box first. A module with fewer parameters than the one shown
            // before then shows no leftover boxes; buildInfoPanel re-shows the boxes of the
            // current page.
            box.m_94194_(false);
        }
        this.buildTopBar();
        if (this.descriptionMode) {
            this.buildDescriptionWidgets();
        } else {
            this.buildRuleWidgets();
        }
        this.syncFields();
    }

    /**
     * Example for a screen 854 wide: contentWidth = 842 and inner = 827. compact = clamp(74, 58,
     * 76) = 74 and placedWidth = clamp(181, 126, 175) = 175. The columns then start at 6, 85 and
     * 164, infoLeft = 344, and 504 pixels remain.
     */
    private void calculateGeometry() {
        int margin = 6;
        this.contentLeft = margin;
        this.contentTop = 5;
        // The content width has a floor of 420 pixels, whatever the screen width.
        this.contentWidth = Math.max(420, this.f_96543_ - margin * 2);
        this.contentBottom = this.f_96544_ - margin;

        int inner = this.contentWidth - gap * 3;
        // 三列内容按比例收缩，避免高GUI缩放下挤出边界；参数区保留最小宽度。
        int compact = clamp(inner * 9 / 100, 58, 76);
        this.bigWidth = compact;
        this.smallWidth = compact;
        this.placedWidth = clamp(inner * 22 / 100, 126, 175);
        this.bigLeft = this.contentLeft;
        this.smallLeft = this.bigLeft + this.bigWidth + gap;
        this.placedLeft = this.smallLeft + this.smallWidth + gap;
        this.infoLeft = this.placedLeft + this.placedWidth + gap;
        // When fewer than 170 pixels are left for the info column, the placed column gives up the
        // shortfall but keeps at least 112. Example at width 420: compact = 58, placed = 126,
        // infoLeft = 263, remaining = 163, so placedWidth = 119 and infoLeft = 256.
        int remaining = this.contentLeft + this.contentWidth - this.infoLeft;
        if (remaining < 170) {
            this.placedWidth = Math.max(112, this.placedWidth - (170 - remaining));
            this.infoLeft = this.placedLeft + this.placedWidth + gap;
        }
    }

    /**
     * Builds the three header rows, 27 pixels apart. Row one holds the title label and six action
     * buttons aligned to the right. Row two holds the accessory name and item id boxes with their
     * labels. Row three holds the acquisition mode buttons, attach and the description toggle.
     */
    private void buildTopBar() {
        int row1 = this.contentTop + 7;
        int row2 = this.contentTop + 34;
        int row3 = this.contentTop + 61;
        int right = this.contentLeft + this.contentWidth;

        // Example with right = 848: actionW = 62, total = 6 × 62 + 5 × 4 = 392 and actionX = 848 −
        // 392 − 6 = 450. The title label then spans max(80, 450 − 6 − 12) = 432 pixels.
        int actionW = right < 650 ? 56 : 62;
        int actionGap = 4;
        String[] labels = {
                GuiText.t("screen.zq_dnd.editor.nav.inventory"),
                GuiText.t("screen.zq_dnd.editor.nav.rules"),
                GuiText.t("screen.zq_dnd.editor.nav.curios"),
                GuiText.t("screen.zq_dnd.editor.nav.tconstruct"),
                GuiText.t("screen.zq_dnd.editor.nav.generate"),
                GuiText.t("screen.zq_dnd.editor.nav.save")
        };
        // Parallel to labels by index. Each entry must be a case in handleUiAction, or the button
        // does nothing.
        String[] actions = {"item_picker", "manager", "curios", "tconstruct", "generate", "save"};
        int total = labels.length * actionW + (labels.length - 1) * actionGap;
        int actionX = right - total - 6;

        // 第一行左侧是编辑器标题，右侧放生成、保存等全局动作。
        this.addUiButton(this.contentLeft + 7, row1, Math.max(80, actionX - this.contentLeft - 12), 19, GuiText.t("screen.zq_dnd.editor.title"), "noop", "", false, true);
        for (int i = 0; i < labels.length; i++) {
            this.addUiButton(actionX + i * (actionW + actionGap), row1, actionW, 19, labels[i], actions[i], "", false, true);
        }

        // The field labels are "noop" buttons. They are drawn like buttons and consume clicks, but
        // change nothing.
        int labelW = 31;
        int nameX = this.contentLeft + labelW + 3;
        int nameW = Math.max(105, Math.min(170, this.contentWidth / 4));
        this.nameBox.m_252865_(nameX);
        this.nameBox.m_253211_(row2);
        this.nameBox.m_93674_(nameW);
        // Boxes must be re-added after every clear to be drawn and to receive input.
        this.m_142416_(this.nameBox);
        this.addUiButton(this.contentLeft + 7, row2 + 1, labelW, 18, GuiText.t("screen.zq_dnd.editor.field.accessory"), "noop", "", false, true);

        int itemLabelX = nameX + nameW + 8;
        int itemX = itemLabelX + labelW + 3;
        // The box stops 32 pixels before the right edge, which leaves room for the item icon that
        // render draws 6 pixels to its right.
        int itemW = Math.max(150, right - itemX - 32);
        this.itemIdBox.m_252865_(itemX);
        this.itemIdBox.m_253211_(row2);
        this.itemIdBox.m_93674_(itemW);
        this.itemIdBox.m_257771_(Component.m_237113_(GuiText.t("screen.zq_dnd.editor.hint.item_id")));
        this.m_142416_(this.itemIdBox);
        this.addUiButton(itemLabelX, row2 + 1, labelW, 18, GuiText.t("screen.zq_dnd.editor.field.item"), "noop", "", false, true);

        // 第三行是获取方式、附加动作和描述模式切换。
        int modeY = row3;
        int toggleW = 58;
        int attachW = 48;
        int modeGap = 4;
        int x = this.contentLeft + 7;
        int rightEdge = right - 6;
        int fixedControls = attachW + toggleW;
        int totalGaps = modeGap * 3;
        // Splits what is left after attach, toggle and three gaps. Example: x = 13, rightEdge =
        // 842, so modeAreaW = 842 − 13 − 106 − 12 = 711 and each mode button is floor(355.5 × 0.8)
        // = 284 wide.
        int modeAreaW = Math.max(80, rightEdge - x - fixedControls - totalGaps);
        int modeW = Math.max(40, (int) Math.floor((modeAreaW / 2.0) * 0.8));
        // The button for the draft's acquisitionMode is highlighted. With no rule, neither mode is
        // highlighted.
        this.addUiButton(x, modeY, modeW, 19, GuiText.t("screen.zq_dnd.editor.mode.special"), "acq", "special", "special".equals(rule == null ? "" : rule.acquisitionMode), true);
        x += modeW + modeGap;
        this.addUiButton(x, modeY, modeW, 19, GuiText.t("screen.zq_dnd.editor.mode.auto"), "acq", "auto", "auto".equals(rule == null ? "" : rule.acquisitionMode), true);
        x += modeW + modeGap;
        this.addUiButton(x, modeY, attachW, 19, GuiText.t("screen.zq_dnd.editor.action.attach"), "attach", "", false, true);
        x += attachW + modeGap;
        // The toggle shows the name of the mode it switches to, not the current one.
        this.addUiButton(x, modeY, toggleW, 19, this.descriptionMode ? GuiText.t("screen.zq_dnd.editor.mode.rule") : GuiText.t("screen.zq_dnd.editor.mode.description"), "toggle_description", "", false, true);
    }

    /**
     * Section titles are drawn at panelTop in render. The lists start 20 pixels lower, at listTop.
     */
    private int panelTop() { return this.contentTop + 89; }
    private int listTop() { return this.panelTop() + 20; }

    /**
     * Leaves 23 pixels at the bottom for each column's navigation row, which is placed at bottom +
     * 3 and is 18 high.
     */
    private void buildRuleWidgets() {
        int bottom = this.contentBottom - 23;
        this.buildBigPanel(bottom);
        this.buildSmallPanel(bottom);
        this.buildPlacedPanel(bottom);
        this.buildInfoPanel();
    }

    /**
     * Example at screen height 480: bottom = 451 and listTop = 114, so pageSize gives min(10, 333
     * / 21 = 15) = 10 groups per page, each row 21 pixels apart.
     */
    private void buildBigPanel(int bottom) {
        this.groupPageSize = this.pageSize(this.listTop(), bottom, 21, 4, 10);
        // Page count by ceiling division. max(1, …) keeps one page for an empty list, so clampPage
        // leaves the page at 0.
        int count = Math.max(1, (ModuleRegistry.GROUPS.size() + this.groupPageSize - 1) / this.groupPageSize);
        this.groupPage = this.clampPage(this.groupPage, count);
        int start = this.groupPage * this.groupPageSize;
        int end = Math.min(ModuleRegistry.GROUPS.size(), start + this.groupPageSize);
        int y = this.listTop();
        for (int index = start; index < end; index++) {
            String group = ModuleRegistry.GROUPS.get(index);
            this.addUiButton(this.bigLeft + 4, y, this.bigWidth - 8, 19, GuiText.group(group), "group", group, group.equals(this.selectedGroup), true);
            y += 21;
        }
        int navY = bottom + 3;
        // The arrows are disabled at the ends, and clampPage at the next rebuild also corrects any
        // page index that goes past them.
        this.addUiButton(this.bigLeft + 4, navY, 22, 18, "‹", "group_prev", "", false, this.groupPage > 0);
        this.addUiButton(this.bigLeft + this.bigWidth - 26, navY, 22, 18, "›", "group_next", "", false, this.groupPage + 1 < count);
    }

    /**
     * Lists the modules of selectedGroup, 22 pixels apart, with a page indicator between the
     * arrows. A module button adds by id; it does not select.
     */
    private void buildSmallPanel(int bottom) {
        List<ModuleRegistry.ModuleDef> modules = ModuleRegistry.byGroup(this.selectedGroup);
        this.modulePageSize = this.pageSize(this.listTop(), bottom, 22, 4, 10);
        int count = Math.max(1, (modules.size() + this.modulePageSize - 1) / this.modulePageSize);
        this.modulePage = this.clampPage(this.modulePage, count);
        int start = this.modulePage * this.modulePageSize;
        int end = Math.min(modules.size(), start + this.modulePageSize);
        int y = this.listTop();
        for (int index = start; index < end; index++) {
            ModuleRegistry.ModuleDef def = modules.get(index);
            this.addUiButton(this.smallLeft + 4, y, this.smallWidth - 8, 20, GuiText.moduleLabel(def.id(), def.label()), "module_add", def.id(), false, true);
            y += 22;
        }
        int navY = bottom + 3;
        int navW = Math.max(20, (this.smallWidth - 8) / 3);
        this.addUiButton(this.smallLeft + 4, navY, navW, 18, "‹", "module_prev", "", false, this.modulePage > 0);
        // The "page/count" label, for example "2/3", is a noop button.
        this.addUiButton(this.smallLeft + 6 + navW, navY, navW, 18, (this.modulePage + 1) + "/" + count, "noop", "", false, true);
        this.addUiButton(this.smallLeft + 8 + navW * 2, navY, navW, 18, "›", "module_next", "", false, this.modulePage + 1 < count);
    }

    /**
     * Lists the draft's module order with select, move-up and remove controls per row. The value
     * of each control is the index in moduleOrder, not the row on the page.
     */
    private void buildPlacedPanel(int bottom) {
        // Example at height 480: available = 451 − 114 − 27 = 310, so 310 / 28 = 11 rows, capped
        // to 9. The page size is kept between 3 and 9.
        int available = Math.max(4, bottom - this.listTop() - 27);
        this.placedPageSize = Math.max(3, Math.min(9, available / 28));
        int total = this.rule == null ? 0 : this.rule.moduleOrder.size();
        int count = Math.max(1, (total + this.placedPageSize - 1) / this.placedPageSize);
        this.placedPage = this.clampPage(this.placedPage, count);
        int start = this.placedPage * this.placedPageSize;
        int end = Math.min(total, start + this.placedPageSize);
        int y = this.listTop();
        for (int index = start; index < end; index++) {
            // canonical maps legacy ids before the lookup, so older rules still show labels.
            ModuleRegistry.ModuleDef def = ModuleRegistry.get(this.canonical(this.rule.moduleOrder.get(index)));
            // A module with no registered definition gets no row but still counts toward the page,
            // so that page shows one row fewer.
            if (def == null) continue;
            int rowW = Math.max(48, this.placedWidth - 44);
            this.addUiButton(this.placedLeft + 4, y, rowW, 21, GuiText.moduleLabel(def.id(), def.label()), "module_select", String.valueOf(index), index == this.selectedModule, true);
            // The move-up arrow is disabled on the first module, matching the guard in
            // moveModuleUpAt.
            this.addUiButton(this.placedLeft + this.placedWidth - 36, y, 14, 21, "↑", "module_up", String.valueOf(index), false, index > 0);
            this.addUiButton(this.placedLeft + this.placedWidth - 20, y, 16, 21, "×", "module_remove", String.valueOf(index), false, true);
            y += 28;
        }
        int navY = bottom + 3;
        int navW = Math.max(20, (this.placedWidth - 8) / 3);
        this.addUiButton(this.placedLeft + 4, navY, navW, 18, "‹", "rule_prev", "", false, this.placedPage > 0);
        this.addUiButton(this.placedLeft + 6 + navW, navY, navW, 18, (this.placedPage + 1) + "/" + count, "noop", "", false, true);
        this.addUiButton(this.placedLeft + 8 + navW * 2, navY, navW, 18, "›", "rule_next", "", false, this.placedPage + 1 < count);
    }

    /**
     * Builds the info column from the top down: module name, at most two wrapped description
     * lines, the implemented flag, runtime values when ClientRuleState has some for this rule,
     * then the parameter page. Each parameter has a label, a box, and optional Pick and Variable
     * buttons.
     */
    private void buildInfoPanel() {
        // 参数区只显示当前页的输入框；翻页前通过applyFields把值保存回规则。
        int x = this.infoLeft + 6;
        int w = Math.max(120, this.contentLeft + this.contentWidth - this.infoLeft - 12);
        for (EditBox box : this.paramBoxes) box.m_94194_(false);
        // When no module definition is found, the parameter paging is reset to a single page and
        // only the hint texts are shown.
        ModuleRegistry.ModuleDef def = ModuleRegistry.get(this.canonical(this.currentModule()));
        int y = this.listTop();
        if (def == null) {
            this.parameterPage = 0;
            this.parameterPageSize = 1;
            this.parameterPageCount = 1;
            this.addUiText(x, y + 2, GuiText.t("screen.zq_dnd.editor.info.select_module"), 0xFFFFFF);
            this.addUiText(x, y + 18, GuiText.t("screen.zq_dnd.editor.info.parameter_hint"), 0x8E96A4);
            return;
        }
        this.addUiText(x, y, GuiText.moduleLabel(def.id(), def.label()), 0xFFFFFF);
        y += 15;
        // The description is cut to two lines. Anything beyond them is not shown.
        List<String> lines = this.wrapText(GuiText.moduleDescription(def.id(), def.placeholderNote()), Math.max(80, w - 4), 2);
        for (String line : lines) {
            this.addUiText(x, y, line, 0x8E96A4);
            y += 10;
        }
        // The 2-pixel gap is added only when a description line was drawn.
        if (!lines.isEmpty()) y += 2;
        this.addUiText(x, y, def.implemented() ? GuiText.t("screen.zq_dnd.editor.info.implemented") : GuiText.t("screen.zq_dnd.editor.info.unimplemented"), def.implemented() ? 0x7ED6A5 : 0xB8A07A);
        y += 16;
        if (this.rule != null) {
            // Runtime values are keyed by rule id, so they appear only when ClientRuleState holds
            // state for the draft's id.
            ClientRuleState.State state = ClientRuleState.get(this.rule.id);
            if (state != null) {
                this.addUiText(x, y, GuiText.t("screen.zq_dnd.editor.info.runtime", state.cooldown(), state.counter(), state.charge(), state.reaction()), 0x8E96A4);
                y += 14;
            }
        }
        List<ParameterRegistry.ParamDef> params = ParameterRegistry.schema(this.canonical(this.currentModule()));
        // Example: 5 parameters and rowsAvailable = (474 − 200 − 24) / 34 = 7 give a page size of
        // 5 and one page. With rowsAvailable = 2, the page size is 2 and there are ceil(5 / 2) = 3
        // pages. With no parameters, size and count are both 1.
        int count = Math.min(MAX_PARAMS, params.size());
        int rowsAvailable = Math.max(1, (this.contentBottom - y - 24) / 34);
        this.parameterPageSize = Math.max(1, Math.min(count == 0 ? 1 : count, rowsAvailable));
        this.parameterPageCount = Math.max(1, (count + this.parameterPageSize - 1) / this.parameterPageSize);
        this.parameterPage = this.clampPage(this.parameterPage, this.parameterPageCount);

        // The paging buttons appear only when the parameters do not fit on one page.
        if (count > this.parameterPageSize) {
            int navW = 22;
            int pageLabelW = 34;
            int navX = this.infoLeft + Math.max(8, w - navW * 2 - pageLabelW - 4);
            this.addUiButton(navX, y - 2, navW, 18, "▲", "param_prev", "", false, this.parameterPage > 0);
            this.addUiButton(navX + navW + 2, y - 2, pageLabelW, 18, (this.parameterPage + 1) + "/" + this.parameterPageCount, "noop", "", false, true);
            this.addUiButton(navX + navW + pageLabelW + 4, y - 2, navW, 18, "▼", "param_next", "", false, this.parameterPage + 1 < this.parameterPageCount);
        }
        y += 18;
        for (int i = 0; i < count; i++) {
            this.paramBoxes[i].m_94194_(false);
        }

        int start = this.parameterPage * this.parameterPageSize;
        int end = Math.min(count, start + this.parameterPageSize);
        // The box index is the parameter's position in the schema. applyFields reads boxes by that
        // same position, so values on pages that are not shown are still saved.
        for (int index = start; index < end; index++) {
            ParameterRegistry.ParamDef param = params.get(index);
            boolean picker = this.hasRegistryPicker(this.canonical(this.currentModule()), param);
            int variableW = param.allowVariable() ? 32 : 0;
            int pickerW = picker ? 32 : 0;
            int gaps = picker && param.allowVariable() ? 4 : 0;
            // Example: w = 490 with both a picker and a variable button gives 490 − 32 − 32 − 4 −
            // 4 = 418, and the width never drops below 70.
            int boxW = Math.max(70, w - variableW - pickerW - gaps - 4);
            this.addUiText(x, y, shortLabel(param.label()), 0xFFFFFF);
            y += 11;
            this.paramBoxes[index].m_252865_(x);
            this.paramBoxes[index].m_253211_(y);
            this.paramBoxes[index].m_93674_(boxW);
            this.paramBoxes[index].setHeight(20);
            this.paramBoxes[index].m_257771_(Component.m_237113_(GuiText.catalogText(param.hint())));
            this.paramBoxes[index].m_94194_(true);
            // Only boxes on the current page are added as widgets. The others stay hidden, keep
            // the values syncFields gave them, and take no input.
            this.m_142416_(this.paramBoxes[index]);
            int buttonX = x + boxW + 3;
            if (picker) {
                this.addUiButton(buttonX, y, 28, 20, GuiText.t("screen.zq_dnd.editor.action.pick"), "registry_picker", String.valueOf(index), false, true);
                buttonX += 32;
            }
            // The Variable button sits after the Pick button when both exist, because buttonX was
            // moved 32 pixels past the picker.
            if (param.allowVariable()) {
                this.addUiButton(buttonX, y, 28, 20, GuiText.t("screen.zq_dnd.editor.action.variable"), "variable", String.valueOf(index), false, true);
            }
            y += 34;
        }
    }

    /**
     * In description mode the info column holds the name key and text boxes and one key/text row
     * per lore key of the draft, and the placed column holds the title, default and save buttons.
     * syncFields, which runs after this, fills these boxes through syncLangFields.
     */
    private void buildDescriptionWidgets() {
        // 描述模式编辑名称和描述行的语言键与文本。
        int x = this.infoLeft + 6;
        int w = Math.max(120, this.contentLeft + this.contentWidth - this.infoLeft - 12);
        int top = this.listTop();
        this.addUiButton(x, top, w, 21, GuiText.t("screen.zq_dnd.editor.lang.edit"), "noop", "", true, true);
        this.langNameKeyBox.m_252865_(x); this.langNameKeyBox.m_253211_(top + 31); this.langNameKeyBox.m_93674_(w);
        this.langNameTextBox.m_252865_(x); this.langNameTextBox.m_253211_(top + 58); this.langNameTextBox.m_93674_(w);
        this.m_142416_(this.langNameKeyBox);
        this.m_142416_(this.langNameTextBox);
        for (int i = 0; i < MAX_LORE; i++) {
            this.loreKeyBoxes[i].m_94194_(false);
            this.loreTextBoxes[i].m_94194_(false);
        }
        // Lore rows start 90 pixels below the list top and are 38 pixels apart.
        int y = top + 90;
        for (int i = 0; i < MAX_LORE; i++) {
            // Only as many rows are shown as the draft has lore keys, up to MAX_LORE. The
            // remaining boxes stay hidden and are not added.
            if (this.rule != null && i < this.rule.langLoreKeys.size()) {
                this.loreKeyBoxes[i].m_252865_(x); this.loreKeyBoxes[i].m_253211_(y); this.loreKeyBoxes[i].m_93674_(Math.max(90, w / 3));
                // The key box takes a third of the width, at least 90. Example: w = 490 gives a
                // key box 163 wide and a text box 322 wide, starting 5 pixels after the key box.
                this.loreTextBoxes[i].m_252865_(x + this.loreKeyBoxes[i].m_5711_() + 5); this.loreTextBoxes[i].m_253211_(y); this.loreTextBoxes[i].m_93674_(Math.max(100, w - this.loreKeyBoxes[i].m_5711_() - 5));
                this.loreKeyBoxes[i].m_94194_(true);
                this.loreTextBoxes[i].m_94194_(true);
                this.m_142416_(this.loreKeyBoxes[i]);
                this.m_142416_(this.loreTextBoxes[i]);
                y += 38;
            }
        }
        // The description-mode buttons use the placed column, which shows no module list in this
        // mode.
        int sideW = Math.max(72, this.placedWidth - 10);
        this.addUiButton(this.placedLeft + 5, this.listTop(), sideW, 20, GuiText.t("screen.zq_dnd.editor.lang.title"), "noop", "", false, true);
        this.addUiButton(this.placedLeft + 5, this.listTop() + 27, sideW, 20, GuiText.t("screen.zq_dnd.editor.lang.defaults"), "lang_default", "", false, true);
        this.addUiButton(this.placedLeft + 5, this.listTop() + 54, sideW, 20, GuiText.t("screen.zq_dnd.editor.lang.save"), "lang_save", "", false, true);
    }

    /**
     * Bounds value to [min, max]. If min exceeds max, min wins because it is applied last.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Rows of height step that fit between start and bottom with 4 pixels spare. The space counts
     * as at least one step before the bounds are applied, so a tiny panel still yields min rows.
     */
    private int pageSize(int start, int bottom, int step, int min, int max) {
        int available = Math.max(step, bottom - start - 4);
        return Math.max(min, Math.min(max, available / step));
    }

    /**
     * Clamps a page into 0 … count − 1, treating a count below 1 as 1. Example: page 5 with 3
     * pages gives 2, and −1 gives 0.
     */
    private int clampPage(int page, int count) { return Math.max(0, Math.min(page, Math.max(1, count) - 1)); }

    /**
     * Loads the file at selectedFile, or clears the draft and its item, selection and snapshots
     * when the list is empty.
     */
    private void loadRules() {
        this.rules = ZqDnd.listRules();
        if (this.rules.isEmpty()) {
            this.rule = null;
            this.selectedModule = -1;
            this.selectedItem = ItemStack.f_41583_;
            this.attachTagId = "";
            this.hasExplicitAttachTag = false;
            this.loadedRuleSnapshot = "";
            this.loadedLangSnapshot = "";
            this.status = GuiText.t("screen.zq_dnd.editor.status.no_rule");
            return;
        }
        // A stale index, such as −1 after a create or a value beyond a shrunk list, falls back to
        // the first file.
        if (this.selectedFile < 0 || this.selectedFile >= this.rules.size()) {
            this.selectedFile = 0;
        }
        this.loadRule(this.rules.get(this.selectedFile));
    }

    /**
     * Reads the rule by id and resets the module selection to the first module, the attach tag to
     * the rule's own id and all pages to 0. If the read throws, only the status changes.
     */
    private void loadRule(Path file) {
        try {
            // Only a trailing ".zqd" is stripped; other names are used whole as the id.
            String id = file.getFileName().toString().replaceFirst("\\.zqd$", "");
            this.rule = RuleFileStore.read(id);
            this.selectedModule = this.rule.moduleOrder.isEmpty() ? -1 : 0;
            this.selectedItem = this.resolveItem(this.rule.itemId);
            this.attachTagId = this.rule.id;
            this.hasExplicitAttachTag = false;
            this.groupPage = 0;
            this.modulePage = 0;
            this.placedPage = 0;
            this.parameterPage = 0;
            this.status = GuiText.t("screen.zq_dnd.editor.status.loaded", file.getFileName());
            // The snapshot taken right after loading is the baseline that isDirty compares
            // against.
            this.captureSnapshot();
        } catch (Exception exception) {
            this.status = GuiText.t("screen.zq_dnd.editor.status.load_failed", exception.getMessage());
        }
    }

    // 把旧模块名映射为当前的模块 ID。
    private String canonical(String id) {
        // Returns an empty string for null, so callers may pass currentModule or an unknown id
        // without a null check.
        if (id == null) return "";
        if ("requirement".equals(id) || "attribute_requirement".equals(id)) return "condition.attribute";
        if ("attribute_add".equals(id)) return "effect.attribute_add";
        if ("interval".equals(id)) return "modifier.interval";
        if ("qiqiao".equals(id)) return "trigger.unequip";
        if ("efficacy".equals(id)) return "modifier.efficacy";
        if ("swift".equals(id)) return "modifier.swift";
        return id;
    }

    // 只有允许无限重复的模块在重复添加时需要二次确认；其余情况交给校验。
    private boolean needsDuplicateConfirmation(String id) {
        // For "trigger.wild" a duplicate always needs confirmation, and addModuleConfirmed skips
        // RuleValidator.canAdd for it. Confirming therefore adds another copy without further
        // checks.
        if ("trigger.wild".equals(id)) {
            return RuleValidator.isDuplicate(this.rule, id);
        }
        if (!RuleValidator.isDuplicate(this.rule, id)) {
            return false;
        }
        // Duplicates of these prefixes and ids, and of the condition combinators below, add
        // without a prompt and are left to RuleValidator.canAdd.
        if (id.startsWith("modifier.") || id.startsWith("resource.") || id.startsWith("variable.")
                || "special.curios".equals(id) || "special.tconstruct_material".equals(id)) {
            return false;
        }
        if ("condition.and".equals(id) || "condition.or".equals(id) || "condition.not".equals(id)) {
            return false;
        }
        // Any other duplicate asks only when the registry allows unlimited copies. A duplicate of
        // a limited module goes straight to canAdd.
        return ModuleRegistry.maxCount(id) == Integer.MAX_VALUE;
    }

    /**
     * Adds a module by id after mapping legacy ids. When confirmation is needed it opens a dialog
     * whose parent is this editor and adds only from the dialog's confirm action.
     */
    private void addModule(String id) {
        if (this.rule == null) return;
        id = this.canonical(id);
        if (this.needsDuplicateConfirmation(id)) {
            // A separate effectively final copy is needed because id is reassigned above and the
            // lambda cannot capture it.
            String moduleId = id;
            Minecraft.m_91087_().m_91152_(new ConfirmScreen(this,
                    GuiText.t("screen.zq_dnd.editor.dialog.duplicate.title"),
                    GuiText.t("screen.zq_dnd.editor.dialog.duplicate.message"),
                    GuiText.t("screen.zq_dnd.editor.dialog.duplicate.confirm"),
                    () -> this.addModuleConfirmed(moduleId), null));
            return;
        }
        this.addModuleConfirmed(id);
    }

    /**
     * Appends the module, selects it and fills its blank parameters with defaults. A non-blank
     * error from RuleValidator.canAdd is shown instead, and the draft is left unchanged.
     */
    private void addModuleConfirmed(String id) {
        // An empty string here stands for "allowed", which lets "trigger.wild" skip the check.
        String error = "trigger.wild".equals(id) ? "" : RuleValidator.canAdd(this.rule, id);
        if (error.isBlank() == false) {
            this.status = error;
            return;
        }
        // The boxes still show the previously selected module, so they are stored before
        // selectedModule moves to the new entry.
        this.applyFields();
        this.rule.moduleOrder.add(id);
        this.selectedModule = this.rule.moduleOrder.size() - 1;
        // Defaults are filled before syncing, so RuleModuleSync sees the new module with complete
        // parameters.
        this.ensureParameterDefaults(this.selectedModule);
        RuleModuleSync.syncFromModules(this.rule);
        this.parameterPage = 0;
        this.status = GuiText.t("screen.zq_dnd.editor.status.module_added", this.label(id));
        this.rebuildLayout();
    }

    // 空白参数用参数定义中的默认值补齐。
    private void ensureParameterDefaults(int index) {
        if (this.rule == null || index < 0 || index >= this.rule.moduleOrder.size()) return;
        String id = this.canonical(this.rule.moduleOrder.get(index));
        List<ParameterRegistry.ParamDef> params = ParameterRegistry.schema(id);
        if (params.isEmpty()) return;
        List<String> values = new ArrayList<>(this.rule.paramsAt(index));
        while (values.size() < params.size()) values.add("");
        for (int i = 0; i < params.size(); i++) {
            if (values.get(i).isBlank()) values.set(i, params.get(i).defaultValue());
        }
        this.rule.setParamsAt(index, values);
    }

    /**
     * Selects a module by its index in moduleOrder and jumps the placed list to the page holding
     * it. Example: index 10 with 9 rows per page gives page 1.
     */
    private void selectModule(int index) {
        if (this.rule == null || index < 0 || index >= this.rule.moduleOrder.size()) return;
        this.applyFields();
        this.selectedModule = index;
        this.parameterPage = 0;
        // Dividing by at least 1 avoids a division by zero before the first build has set
        // placedPageSize.
        this.placedPage = index / Math.max(1, this.placedPageSize);
        this.rebuildLayout();
    }

    /**
     * Swaps the module with the one above it. Selection follows the moved module.
     */
    private void moveModuleUpAt(int index) {
        if (this.rule == null || index <= 0 || index >= this.rule.moduleOrder.size()) return;
        this.applyFields();
        String value = this.rule.moduleOrder.remove(index);
        this.rule.moduleOrder.add(index - 1, value);
        // Parameters are stored by position, so they are swapped along with the ids to stay paired
        // with their module.
        this.rule.swapParamsAt(index, index - 1);
        this.selectedModule = index - 1;
        this.status = GuiText.t("screen.zq_dnd.editor.status.module_moved", this.label(value));
        this.rebuildLayout();
    }

    /**
     * Removes the module and its parameters, then lets RuleModuleSync drop what the module had
     * added to the rule.
     */
    private void removeModuleAt(int index) {
        if (this.rule == null || index < 0 || index >= this.rule.moduleOrder.size()) return;
        this.applyFields();
        String id = this.canonical(this.rule.moduleOrder.remove(index));
        this.rule.removeParamsAt(index);
        // Keeps the selection on the same module when an earlier one is removed (selected 4,
        // remove 2 gives 3). When the selected module itself goes, the next module takes its
        // place, or the new last one, or −1 when the list is now empty.
        if (this.selectedModule > index) this.selectedModule--;
        else if (this.selectedModule == index) this.selectedModule = Math.min(index, this.rule.moduleOrder.size() - 1);
        // canonical was applied to the removed id, so legacy entries are cleaned up under their
        // current id.
        RuleModuleSync.removeModuleSideEffects(this.rule, id);
        RuleModuleSync.syncFromModules(this.rule);
        this.status = GuiText.t("screen.zq_dnd.editor.status.module_removed", this.label(id));
        this.rebuildLayout();
    }

    /**
     * Copies the draft into the boxes. As a side effect, ensureParameterDefaults writes defaults
     * into the selected module's blank parameters.
     */
    private void syncFields() {
        if (this.rule == null) return;
        // A null name shows the rule id and a null item id shows the fallback id, but only in the
        // boxes; the rule is not changed here.
        this.nameBox.m_94144_(this.rule.name == null ? this.rule.id : this.rule.name);
        this.itemIdBox.m_94144_(this.rule.itemId == null ? "minecraft:paper" : this.rule.itemId);
        this.selectedItem = this.resolveItem(this.rule.itemId);
        String id = this.canonical(this.currentModule());
        // Defaults are written before values is read, so an empty parameter shows its default and
        // keeps it on the next applyFields.
        if (this.selectedModule >= 0) this.ensureParameterDefaults(this.selectedModule);
        List<ParameterRegistry.ParamDef> params = ParameterRegistry.schema(id);
        List<String> values = this.selectedModule < 0 ? List.of() : this.rule.paramsAt(this.selectedModule);
        // Every box is emptied first, so boxes beyond the current schema hold no text from a
        // previous module.
        for (int i = 0; i < MAX_PARAMS; i++) {
            this.paramBoxes[i].m_94144_("");
            if (i < params.size()) {
                this.paramBoxes[i].m_257771_(Component.m_237113_(GuiText.catalogText(params.get(i).hint())));
                if (i < values.size()) this.paramBoxes[i].m_94144_(values.get(i));
            }
        }
        if (this.descriptionMode) this.syncLangFields();
    }

    /**
     * Writes the name, the item id, the selected module's parameters and, in description mode,
     * the language keys back into the rule. It reads every parameter box up to the schema size,
     * including boxes hidden on other parameter pages; these still hold the synced values, so
     * flipping pages loses nothing. When the schema is empty, the stored parameters are left
     * untouched.
     */
    private void applyFields() {
        if (this.rule == null || this.nameBox == null || this.itemIdBox == null) return;
        // Both values are trimmed, so leading or trailing spaces are dropped each time the draft
        // is applied.
        this.rule.name = this.nameBox.m_94155_().trim();
        this.rule.itemId = this.itemIdBox.m_94155_().trim();
        this.selectedItem = this.resolveItem(this.rule.itemId);
        if (this.selectedModule >= 0 && this.selectedModule < this.rule.moduleOrder.size()) {
            String id = this.canonical(this.currentModule());
            List<ParameterRegistry.ParamDef> params = ParameterRegistry.schema(id);
            if (!params.isEmpty()) {
                List<String> values = new ArrayList<>();
                // Builds the list from the boxes by position, including boxes on parameter pages
                // that are not shown.
                for (int i = 0; i < params.size() && i < MAX_PARAMS; i++) values.add(this.paramBoxes[i].m_94155_().trim());
                this.rule.setParamsAt(this.selectedModule, values);
            }
        }
        if (this.descriptionMode) this.applyLangFields();
        // Runs after every apply, so rule data RuleModuleSync derives from the modules follows the
        // latest parameters.
        RuleModuleSync.syncFromModules(this.rule);
    }

    /**
     * Stores the mode string exactly as given by the button value and rebuilds so that the
     * highlight moves.
     */
    private void setAcquisition(String mode) {
        if (this.rule == null) return;
        this.applyFields();
        this.rule.acquisitionMode = mode;
        this.status = GuiText.t("screen.zq_dnd.editor.status.acquisition_mode", "auto".equals(mode) ? GuiText.t("screen.zq_dnd.editor.mode.auto") : GuiText.t("screen.zq_dnd.editor.mode.special"));
        this.rebuildLayout();
    }

    /**
     * Parameters of kind ATTRIBUTE or ENTITY get a Pick button, as do TEXT parameters whose key is
     * effect, buff, debuff or enchantment.
     */
    private boolean hasRegistryPicker(String moduleId, ParameterRegistry.ParamDef param) {
        if (param.kind() == ParameterRegistry.Kind.ATTRIBUTE || param.kind() == ParameterRegistry.Kind.ENTITY) return true;
        return param.kind() == ParameterRegistry.Kind.TEXT && ("effect".equals(param.key()) || "buff".equals(param.key()) || "debuff".equals(param.key()) || "enchantment".equals(param.key()));
    }

    // 参数选择按字段类型打开对应的选择界面。
    private void openRegistryPicker(int index) {
        // Stores the boxes first, so the consumer below starts from the current parameter values.
        this.applyFields();
        if (this.rule == null || this.selectedModule < 0 || this.selectedModule >= this.rule.moduleOrder.size()) return;
        String moduleId = this.canonical(this.currentModule());
        List<ParameterRegistry.ParamDef> params = ParameterRegistry.schema(moduleId);
        if (index < 0 || index >= params.size()) return;
        ParameterRegistry.ParamDef param = params.get(index);
        if (!this.hasRegistryPicker(moduleId, param)) return;
        // Writes the picked value into the rule at the captured index, padding with empty strings
        // up to the schema length. The rule is the value that survives, because syncFields refills
        // the boxes from it when this screen is shown again.
        Consumer<PickerScreen.Entry> consumer = entry -> {
            // Repeats the guard because the callback runs later, after the draft or the selection
            // may have changed.
            if (this.rule == null || this.selectedModule < 0 || this.selectedModule >= this.rule.moduleOrder.size()) return;
            List<String> values = new ArrayList<>(this.rule.paramsAt(this.selectedModule));
            while (values.size() < params.size()) values.add("");
            values.set(index, entry.value());
            this.rule.setParamsAt(this.selectedModule, values);
            this.paramBoxes[index].m_94144_(entry.value());
            this.status = GuiText.t("screen.zq_dnd.editor.status.filled", entry.value());
        };
        if (param.kind() == ParameterRegistry.Kind.ATTRIBUTE) {
            Minecraft.m_91087_().m_91152_(PickerScreen.attributes(this, consumer));
        } else if (param.kind() == ParameterRegistry.Kind.ENTITY) {
            Minecraft.m_91087_().m_91152_(PickerScreen.entities(this, consumer));
        } else {
            // Among TEXT parameters, only the enchantment key opens the enchantment list. The
            // effect, buff and debuff keys use the effects list.
            if ("enchantment".equals(param.key())) {
                Minecraft.m_91087_().m_91152_(PickerScreen.enchantments(this, consumer));
            } else {
                Minecraft.m_91087_().m_91152_(PickerScreen.effects(this, consumer));
            }
        }
    }

    /**
     * Opens the variable list with filters chosen by the parameter kind. It is only opened for
     * parameters that allow variables, and it writes the chosen variable id in the same way as the
     * registry picker.
     */
    private void openVariablePicker(int index) {
        this.applyFields();
        if (this.rule == null || this.selectedModule < 0 || this.selectedModule >= this.rule.moduleOrder.size()) return;
        String id = this.canonical(this.currentModule());
        List<ParameterRegistry.ParamDef> params = ParameterRegistry.schema(id);
        if (index < 0 || index >= params.size() || !params.get(index).allowVariable()) return;
        var kind = params.get(index).kind();
        // TIME and ENTITY parameters open the list with their own flag. The four numeric kinds,
        // EXPRESSION included, share the number flag.
        boolean allowTime = kind == ParameterRegistry.Kind.TIME;
        boolean allowEntity = kind == ParameterRegistry.Kind.ENTITY;
        boolean allowNumber = kind == ParameterRegistry.Kind.INTEGER || kind == ParameterRegistry.Kind.NUMBER || kind == ParameterRegistry.Kind.PERCENT || kind == ParameterRegistry.Kind.EXPRESSION;
        // The fourth filter flag is passed as false for every kind.
        Minecraft.m_91087_().m_91152_(new VariablePickerScreen(this, VariableRegistry.VARIABLES, allowTime, allowEntity, false, allowNumber, variable -> {
            if (this.rule == null || this.selectedModule < 0 || this.selectedModule >= this.rule.moduleOrder.size()) return;
            List<String> values = new ArrayList<>(this.rule.paramsAt(this.selectedModule));
            while (values.size() < params.size()) values.add("");
            values.set(index, variable.id());
            this.rule.setParamsAt(this.selectedModule, values);
            this.paramBoxes[index].m_94144_(variable.id());
            this.status = GuiText.t("screen.zq_dnd.editor.status.variable_filled", variable.id());
        }));
    }

    /**
     * Copies modules, parameters and language keys from the rule that an item's tag names into the
     * draft, keeping the draft's id, name, item id and acquisition mode. The tag id read is
     * remembered as the override for the next attach.
     */
    private void readCurrentItemTagIntoEditor() {
        if (this.rule == null) return;
        // The selected item is used only if it carries NBT. Otherwise the first main-inventory
        // stack with the draft's item id and NBT is copied and used.
        ItemStack sourceStack = this.selectedItem;
        if (sourceStack == null || sourceStack.m_41619_() || !sourceStack.m_41782_()) {
            // 所选物品没有NBT时，从背包里找同一物品ID且带NBT的物品。
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ != null && this.rule.itemId != null && !this.rule.itemId.isBlank()) {
                for (ItemStack stack : minecraft.f_91074_.m_150109_().f_35974_) {
                    if (stack.m_41619_() || !stack.m_41782_()) continue;
                    String itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
                    if (this.rule.itemId.equals(itemId)) {
                        sourceStack = stack.m_41777_();
                        break;
                    }
                }
            }
        }
        // Neither source has NBT, so the method only reports it.
        if (sourceStack == null || sourceStack.m_41619_() || !sourceStack.m_41782_()) {
            this.status = GuiText.t("screen.zq_dnd.editor.status.no_readable_tag");
            return;
        }
        CompoundTag root = sourceStack.m_41783_();
        // The item must hold a compound named "zq_dnd_accessories" whose keys are rule ids with
        // boolean flags.
        if (root == null || !root.m_128425_("zq_dnd_accessories", Tag.TAG_COMPOUND)) {
            this.status = GuiText.t("screen.zq_dnd.editor.status.no_accessories_tag");
            return;
        }
        CompoundTag tags = root.m_128469_("zq_dnd_accessories");
        // The "zq_dnd_accessory" string names the rule directly, but it is accepted only if that
        // key is flagged true in the compound.
        String ruleId = root.m_128425_("zq_dnd_accessory", Tag.TAG_STRING) ? root.m_128461_("zq_dnd_accessory").trim() : "";
        // Otherwise exactly one true flag must exist. Example: {a: true, b: false} resolves to a,
        // {a: true, b: true} reports several tags, and no true flag reports none.
        if (ruleId.isBlank() || !tags.m_128471_(ruleId)) {
            List<String> ids = new ArrayList<>();
            for (String key : tags.m_128431_()) {
                if (tags.m_128471_(key)) ids.add(key);
            }
            // Zero or several candidates stop here with a status, and the draft is not touched.
            if (ids.size() != 1) {
                this.status = ids.isEmpty() ? GuiText.t("screen.zq_dnd.editor.status.no_valid_rule_tags") : GuiText.t("screen.zq_dnd.editor.status.multiple_rule_tags");
                return;
            }
            ruleId = ids.get(0);
        }
        Rule sourceRule;
        try {
            sourceRule = RuleFileStore.read(ruleId);
        } catch (Exception exception) {
            this.status = GuiText.t("screen.zq_dnd.editor.status.read_tag_failed", ruleId);
            return;
        }
        if (sourceRule == null) {
            this.status = GuiText.t("screen.zq_dnd.editor.status.rule_for_tag_missing", ruleId);
            return;
        }
        // The draft is stored only after the source rule has been read, so a failed read leaves
        // the boxes and the rule as they were.
        this.applyFields();
        // The lists are copied, so later edits to the draft do not alter sourceRule's lists.
        List<String> moduleOrder = new ArrayList<>(sourceRule.moduleOrder);
        Map<String, List<String>> moduleParams = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : sourceRule.moduleParams.entrySet()) {
            moduleParams.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        this.rule.moduleOrder.clear();
        this.rule.moduleOrder.addAll(moduleOrder);
        this.rule.moduleParams.clear();
        this.rule.moduleParams.putAll(moduleParams);
        this.rule.langNameKey = sourceRule.langNameKey;
        this.rule.langLoreKeys.clear();
        this.rule.langLoreKeys.addAll(sourceRule.langLoreKeys);
        RuleModuleSync.syncFromModules(this.rule);
        // The module selection and pages restart at the first module, because the old indices may
        // not exist in the copied order.
        this.selectedModule = this.rule.moduleOrder.isEmpty() ? -1 : 0;
        this.placedPage = 0;
        this.parameterPage = 0;
        // Leaves description mode. Its boxes would otherwise still hold the replaced language
        // keys.
        this.descriptionMode = false;
        // The tag id read is stored as the override for the next attach.
        this.attachTagId = ruleId;
        this.hasExplicitAttachTag = true;
        this.status = GuiText.t("screen.zq_dnd.editor.status.tag_loaded", ruleId);
        this.rebuildLayout();
    }

    /**
     * Offers every non-empty main-inventory stack, with its display name, registry id as value and
     * a copy of the stack.
     */
    private void openInventoryPicker() {
        this.applyFields();
        if (this.rule == null) return;
        List<PickerScreen.Entry> entries = new ArrayList<>();
        if (Minecraft.m_91087_().f_91074_ != null) {
            for (ItemStack stack : Minecraft.m_91087_().f_91074_.m_150109_().f_35974_) {
                if (stack.m_41619_()) continue;
                String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
                entries.add(new PickerScreen.Entry(stack.m_41786_().getString(), id, id, stack.m_41777_()));
            }
        }
        // 物品选择只替换将生成的目标物品；附加标签和模块不在这一步读取或写入。
        Minecraft.m_91087_().m_91152_(PickerScreen.inventory(this, entries, this::applyPickedInventoryItem));
    }

    /**
     * Replaces the draft's item id with the picked entry's value and keeps a copy of the stack for
     * the icon. Entries with no stack, an empty stack or a blank value are ignored.
     */
    private void applyPickedInventoryItem(PickerScreen.Entry entry) {
        if (this.rule == null || entry == null || entry.stack() == null || entry.stack().m_41619_()) return;
        String itemId = entry.value() == null ? "" : entry.value().trim();
        if (itemId.isBlank()) return;
        // The stack is copied twice, for the icon and for the pending copy, so neither shares
        // state with the picker's entry.
        ItemStack picked = entry.stack().m_41777_();
        this.rule.itemId = itemId;
        this.selectedItem = picked;
        // 记下这次选择，子界面返回后由refreshAfterChild再写回一次。
        this.pendingInventoryItemId = itemId;
        this.pendingInventoryStack = picked.m_41777_();
        if (this.itemIdBox != null) {
            this.itemIdBox.m_94144_(itemId);
            this.itemIdBox.m_94196_(itemId.length());
        }
        this.status = GuiText.t("screen.zq_dnd.editor.status.item_replaced", itemId);
    }

    /**
     * Stores the boxes first, so the draft this child can reach through currentRule matches what
     * was typed.
     */
    private void openCuriosScreen() {
        this.applyFields();
        Minecraft.m_91087_().m_91152_(new CuriosAdapterScreen(this));
    }

    /**
     * As with the Curios screen, the boxes are stored before the child screen gets this editor.
     */
    private void openTConstructScreen() {
        this.applyFields();
        Minecraft.m_91087_().m_91152_(new TConstructAdapterScreen(this));
    }

    /**
     * Collects all RuleValidator errors into one status line joined with "; " and reports whether
     * the draft may be sent.
     */
    private boolean validateForSave() {
        List<String> errors = RuleValidator.validate(this.rule);
        if (!errors.isEmpty()) {
            this.status = GuiText.t("screen.zq_dnd.editor.status.validation_failed", String.join("; ", errors));
            this.rebuildLayout();
            return false;
        }
        return true;
    }

    // 校验先于二次确认执行，未通过校验的规则不会进入确认。
    private void generateAll() {
        this.applyFields();
        if (this.rule == null || !this.validateForSave()) return;
        if (!RuleValidator.hasTrigger(this.rule)) {
            Minecraft.m_91087_().m_91152_(new ConfirmScreen(this,
                    GuiText.t("screen.zq_dnd.editor.dialog.no_trigger.title"),
                    GuiText.t("screen.zq_dnd.editor.dialog.no_trigger.generate"),
                    GuiText.t("screen.zq_dnd.editor.action.generate"), this::generateAllConfirmed, null));
            return;
        }
        this.generateAllConfirmed();
    }

    /**
     * Sends the rule id, item id and rule JSON, with an empty fourth argument, for generation. The
     * status reports only that the request left, not the server's result.
     */
    private void generateAllConfirmed() {
        try {
            String ruleJson = RuleFileStore.toJson(this.rule).toString();
            // The JSON is built before sending, so a serialisation failure stops the request and
            // shows its message.
            Network.CHANNEL.sendToServer(new Network.GenerateAccessoryPacket(this.rule.id, this.rule.itemId, ruleJson, ""));
            this.status = GuiText.t("screen.zq_dnd.editor.status.generate_sent");
        } catch (Exception exception) {
            this.status = GuiText.t("screen.zq_dnd.editor.status.generate_failed", exception.getMessage());
        }
        this.rebuildLayout();
    }

    /**
     * Same flow as generateAll, but it ends in a save request instead of a generate request.
     */
    private void saveOnly() {
        this.applyFields();
        if (this.rule == null || !this.validateForSave()) return;
        if (!RuleValidator.hasTrigger(this.rule)) {
            Minecraft.m_91087_().m_91152_(new ConfirmScreen(this,
                    GuiText.t("screen.zq_dnd.editor.dialog.no_trigger.title"),
                    GuiText.t("screen.zq_dnd.editor.dialog.no_trigger.save"),
                    GuiText.t("screen.zq_dnd.editor.action.save"), this::saveOnlyConfirmed, null));
            return;
        }
        this.saveOnlyConfirmed();
    }

    /**
     * Sends the same fields as generateAllConfirmed in a save packet. The snapshot is not
     * refreshed, so isDirty still compares against the state at load time.
     */
    private void saveOnlyConfirmed() {
        try {
            String ruleJson = RuleFileStore.toJson(this.rule).toString();
            Network.CHANNEL.sendToServer(new Network.SaveRulePacket(this.rule.id, this.rule.itemId, ruleJson, ""));
            this.status = GuiText.t("screen.zq_dnd.editor.status.save_sent");
        } catch (Exception exception) {
            this.status = GuiText.t("screen.zq_dnd.editor.status.save_failed", exception.getMessage());
        }
        this.rebuildLayout();
    }

    /**
     * Asks the server to attach a rule tag to the draft's item id. Rules with TConstruct enabled
     * are refused before anything is sent.
     */
    private void attach() {
        this.applyFields();
        if (this.rule == null) return;
        if (this.rule.tconstructEnabled) {
            this.status = GuiText.t("screen.zq_dnd.editor.status.tconstruct_cannot_attach");
            return;
        }
        // Example: after reading tag "x" while editing rule "y", this attach sends "x", and the
        // next one sends "y".
        String tagId = this.hasExplicitAttachTag && !this.attachTagId.isBlank() ? this.attachTagId : this.rule.id;
        Network.CHANNEL.sendToServer(new Network.AttachAccessoryPacket(tagId, this.rule.itemId));
        this.status = GuiText.t("screen.zq_dnd.editor.status.attach_requested", tagId);
        // Resets the override after sending, so it is used for one request only.
        this.attachTagId = this.rule.id;
        this.hasExplicitAttachTag = false;
    }

    /**
     * Fills the language boxes. Missing keys are first created in the rule itself: the name key as
     * "item.zq_dnd.<id>" and one lore key as "item.zq_dnd.<id>.desc.1". For id "ring" these are
     * "item.zq_dnd.ring" and "item.zq_dnd.ring.desc.1".
     */
    private void syncLangFields() {
        if (this.rule == null) return;
        // This writes to the draft, so opening description mode alone can change the rule JSON
        // that isDirty compares.
        if (this.rule.langNameKey == null || this.rule.langNameKey.isBlank()) this.rule.langNameKey = "item.zq_dnd." + this.rule.id;
        while (this.rule.langLoreKeys.size() < 1) this.rule.langLoreKeys.add("item.zq_dnd." + this.rule.id + ".desc.1");
        // If the zh_cn file cannot be read, an empty object is used and the boxes fall back as
        // below.
        JsonObject lang;
        try {
            lang = LangGenerator.readZhCn();
        } catch (Exception ignored) {
            lang = new JsonObject();
        }
        this.langNameKeyBox.m_94144_(this.rule.langNameKey);
        // The name text falls back to the rule name, and a lore text to an empty string, when the
        // key is not in the file.
        this.langNameTextBox.m_94144_(lang.has(this.rule.langNameKey) ? lang.get(this.rule.langNameKey).getAsString() : this.rule.name);
        for (int i = 0; i < MAX_LORE; i++) {
            // Boxes past the draft's lore keys are hidden but keep whatever text they had before.
            boolean active = i < this.rule.langLoreKeys.size();
            this.loreKeyBoxes[i].m_94194_(active);
            this.loreTextBoxes[i].m_94194_(active);
            if (active) {
                String key = this.rule.langLoreKeys.get(i);
                this.loreKeyBoxes[i].m_94144_(key);
                this.loreTextBoxes[i].m_94144_(lang.has(key) ? lang.get(key).getAsString() : "");
            }
        }
    }

    /**
     * Reads the language keys back into the rule. Only keys are stored in the rule; the texts are
     * used only by buildLangFromFields.
     */
    private void applyLangFields() {
        if (this.rule == null) return;
        this.rule.langNameKey = this.langNameKeyBox.m_94155_().trim();
        this.rule.langLoreKeys.clear();
        for (int i = 0; i < MAX_LORE; i++) {
            String key = this.loreKeyBoxes[i].m_94155_().trim();
            // Blank keys are dropped and the rest close up. Example: "a", "", "b" become ["a",
            // "b"].
            if (!key.isBlank()) this.rule.langLoreKeys.add(key);
        }
        // At least one lore key is kept, matching the default that syncLangFields creates.
        if (this.rule.langLoreKeys.isEmpty()) this.rule.langLoreKeys.add("item.zq_dnd." + this.rule.id + ".desc.1");
    }

    /**
     * Builds the language object the boxes would produce, starting from the file's current content
     * so it can be compared with the snapshot string.
     */
    private JsonObject buildLangFromFields() {
        JsonObject lang;
        try {
            lang = LangGenerator.readZhCn();
        } catch (Exception ignored) {
            lang = new JsonObject();
        }
        String nameKey = this.langNameKeyBox.m_94155_().trim();
        String name = this.langNameTextBox.m_94155_();
        // A non-blank name key is written even when its text is blank.
        if (!nameKey.isBlank()) lang.addProperty(nameKey, name);
        for (int i = 0; i < MAX_LORE; i++) {
            String key = this.loreKeyBoxes[i].m_94155_().trim();
            String text = this.loreTextBoxes[i].m_94155_();
            // A lore pair is written only when both key and text are non-blank, so clearing a text
            // keeps the file's old text in the result.
            if (!key.isBlank() && !text.isBlank()) lang.addProperty(key, text);
        }
        return lang;
    }

    private void generateDefaultLang() {
        if (this.rule == null) return;
        // 语言文件写入已停用，这里只提示并重新同步字段。
        this.status = GuiText.t("screen.zq_dnd.editor.status.lang_generate_disabled");
        this.applyLangFields();
        this.syncLangFields();
        this.rebuildLayout();
    }

    /**
     * Shows the language-save status, then stores and re-syncs the language keys. Nothing is sent
     * or written in this method.
     */
    private void saveLangOnly() {
        if (this.rule == null) return;
        this.status = GuiText.t("screen.zq_dnd.editor.status.lang_save_disabled");
        this.applyLangFields();
        this.syncLangFields();
        this.rebuildLayout();
    }

    /**
     * Dispatches a custom button by its action string. Paging and group actions store the boxes,
     * change one index and rebuild; clampPage in the builders bounds the new index.
     */
    private void handleUiAction(UiButton ui) {
        // A disabled button does nothing here, although mouseClicked has already consumed the
        // click.
        if (!ui.enabled()) return;
        switch (ui.action()) {
            case "noop" -> { /* 常驻标签/标题不触发编辑行为。 */ }
            // Entering description mode stores the rule fields; leaving it stores only the
            // language keys. rebuildLayout then refills every box from the draft.
            case "toggle_description" -> {
                if (!this.descriptionMode) this.applyFields();
                else this.applyLangFields();
                this.descriptionMode = !this.descriptionMode;
                if (this.descriptionMode) this.syncLangFields();
                this.rebuildLayout();
            }
            // Choosing a group resets the module and parameter pages and leaves description mode.
            case "group" -> { this.applyFields(); this.selectedGroup = ui.value(); this.modulePage = 0; this.parameterPage = 0; this.descriptionMode = false; this.rebuildLayout(); }
            case "group_prev" -> { this.applyFields(); this.groupPage--; this.rebuildLayout(); }
            case "group_next" -> { this.applyFields(); this.groupPage++; this.rebuildLayout(); }
            case "module_add" -> this.addModule(ui.value());
            case "module_prev" -> { this.applyFields(); this.modulePage--; this.rebuildLayout(); }
            case "module_next" -> { this.applyFields(); this.modulePage++; this.rebuildLayout(); }
            case "param_prev" -> { this.applyFields(); this.parameterPage--; this.rebuildLayout(); }
            case "param_next" -> { this.applyFields(); this.parameterPage++; this.rebuildLayout(); }
            // A value that cannot be parsed keeps the current selection. The move and remove
            // actions fall back to −1, which their bounds checks reject.
            case "module_select" -> this.selectModule(parseInt(ui.value(), this.selectedModule));
            case "module_up" -> this.moveModuleUpAt(parseInt(ui.value(), -1));
            case "module_remove" -> this.removeModuleAt(parseInt(ui.value(), -1));
            case "rule_prev" -> { this.applyFields(); this.placedPage--; this.rebuildLayout(); }
            case "rule_next" -> { this.applyFields(); this.placedPage++; this.rebuildLayout(); }
            case "item_picker" -> this.openInventoryPicker();
            // The manager gets this editor as its parent and reaches it through the
            // package-private methods below.
            case "manager" -> { this.applyFields(); Minecraft.m_91087_().m_91152_(new RuleManagerScreen(this)); }
            case "generate" -> this.generateAll();
            case "save" -> this.saveOnly();
            case "curios" -> this.openCuriosScreen();
            case "tconstruct" -> this.openTConstructScreen();
            case "acq" -> this.setAcquisition(ui.value());
            case "attach" -> this.attach();
            case "read_tag" -> this.readCurrentItemTagIntoEditor();
            case "registry_picker" -> this.openRegistryPicker(parseInt(ui.value(), -1));
            case "variable" -> this.openVariablePicker(parseInt(ui.value(), -1));
            case "lang_default" -> this.generateDefaultLang();
            case "lang_save" -> this.saveLangOnly();
            default -> { }
        }
    }

    /**
     * Returns the editor's own list, not a copy.
     */
    List<Path> ruleFiles() { return this.rules; }

    /**
     * Prefers the draft's in-memory name for the current rule, so unsaved renames show. Other ids
     * are read from file; a blank name or a failed read falls back to the id.
     */
    String ruleName(String id) {
        if (this.rule != null && this.rule.id.equals(id)) return this.rule.name == null || this.rule.name.isBlank() ? id : this.rule.name;
        try {
            Rule value = RuleFileStore.read(id);
            return value.name == null || value.name.isBlank() ? id : value.name;
        } catch (Exception exception) { return id; }
    }

    /**
     * Switches to the rule with this id after sending a save of the current draft. It returns
     * false without switching if validation fails, the request fails, or the id is not in the
     * list.
     */
    boolean selectRuleFromManager(String id) {
        // The save request is sent even when nothing changed, and a draft that fails validation
        // blocks the switch.
        if (!this.commitCurrentDraft()) return false;
        for (int i = 0; i < this.rules.size(); i++) {
            if (this.rules.get(i).getFileName().toString().replaceFirst("\\.zqd$", "").equals(id)) {
                this.selectedFile = i;
                this.loadRule(this.rules.get(i));
                this.rebuildLayout();
                return true;
            }
        }
        // The draft was already sent at this point but stays loaded.
        this.status = GuiText.t("screen.zq_dnd.editor.status.rule_missing", id);
        return false;
    }

    /**
     * Validates the new id and name, backs up the draft, shows a blank draft and sends a create
     * request. It returns true once the request has been sent, and the outcome arrives through
     * acceptCreatedRule.
     */
    boolean createRuleFromManager(String id, String name) {
        this.applyFields();
        // The list is refreshed first, so the duplicate-id check uses the current files.
        this.rules = ZqDnd.listRules();
        String cleanId = id == null ? "" : id.trim();
        String cleanName = name == null ? "" : name.trim();
        // A blank name falls back to the id before the name is validated.
        if (cleanName.isBlank()) cleanName = cleanId;
        String idError = RuleValidator.validateRuleId(cleanId);
        if (!idError.isBlank()) {
            this.status = idError;
            this.rebuildLayout();
            return false;
        }
        String nameError = RuleValidator.validateRuleName(cleanName);
        if (!nameError.isBlank()) {
            this.status = nameError;
            this.rebuildLayout();
            return false;
        }
        // Ids are compared exactly, with the ".zqd" suffix removed from file names.
        for (Path file : this.rules) {
            String existing = file.getFileName().toString().replaceFirst("\\.zqd$", "");
            if (existing.equals(cleanId)) {
                this.status = GuiText.t("screen.zq_dnd.editor.status.rule_id_exists", cleanId);
                this.rebuildLayout();
                return false;
            }
        }
        try {
            // 先备份当前草稿，服务器创建失败时用它恢复。
            this.pendingCreateBackup = this.rule == null ? "" : RuleFileStore.toJson(this.rule).toString();
            this.pendingCreateBackupId = this.rule == null ? "" : this.rule.id;
            // New drafts start with the fallback item id, special acquisition, and default name
            // and lore keys built from the id.
            Rule blank = new Rule();
            blank.id = cleanId;
            blank.name = cleanName;
            blank.itemId = "minecraft:paper";
            blank.acquisitionMode = "special";
            blank.langNameKey = "item.zq_dnd." + cleanId;
            blank.langLoreKeys.add(blank.langNameKey + ".desc.1");
            this.rule = blank;
            // The same fallback item that resolveItem returns for unknown ids.
            this.selectedItem = new ItemStack(Items.f_42516_);
            this.attachTagId = cleanId;
            this.hasExplicitAttachTag = false;
            this.selectedModule = -1;
            // −1 because the new rule has no file in the list yet.
            this.selectedFile = -1;
            this.groupPage = 0;
            this.modulePage = 0;
            this.placedPage = 0;
            this.parameterPage = 0;
            this.descriptionMode = false;
            this.pendingCreatedRuleId = cleanId;
            // 清空待回写的物品选择，避免它被套到新草稿上。
            this.pendingInventoryItemId = "";
            this.pendingInventoryStack = ItemStack.f_41583_;
            this.loadedRuleSnapshot = "";
            this.loadedLangSnapshot = "";
            this.status = GuiText.t("screen.zq_dnd.editor.status.creating_rule", cleanId);
            this.rebuildLayout();
            // The request is sent only after the blank draft is shown. A send failure lands in the
            // catch block and restores the backup.
            Network.CHANNEL.sendToServer(new Network.CreateRulePacket(cleanId, cleanName));
            return true;
        } catch (Exception exception) {
            // Failures before the send, such as serialising the backup, also restore whatever
            // backup has been stored.
            this.status = GuiText.t("screen.zq_dnd.editor.status.create_failed", exception.getMessage());
            this.restorePendingCreateBackup();
            this.rebuildLayout();
            return false;
        }
    }

    /**
     * Without rule JSON this always takes the blank-draft path of the overload and waits for a
     * sync.
     */
    public void acceptCreatedRule(String ruleId, boolean success, String message) {
        this.acceptCreatedRule(ruleId, success, message, "");
    }

    // 有服务器返回的规则JSON时直接切换到该规则；否则放一个空白草稿等待同步。
    public void acceptCreatedRule(String ruleId, boolean success, String message, String ruleJson) {
        // A null id becomes empty, and the id is trimmed before use.
        String cleanId = ruleId == null ? "" : ruleId.trim();
        // On failure, the server's message is shown if there is one, and the draft from before the
        // create is restored.
        if (!success) {
            this.pendingCreatedRuleId = "";
            this.status = message == null || message.isBlank() ? GuiText.t("screen.zq_dnd.editor.status.create_failed_generic") : message;
            this.restorePendingCreateBackup();
            this.rebuildLayout();
            return;
        }
        // Success discards the backup and any pending item pick, so the draft from before the
        // create can no longer be restored.
        this.pendingCreateBackup = "";
        this.pendingCreateBackupId = "";
        this.pendingCreatedRuleId = "";
        this.pendingInventoryItemId = "";
        this.pendingInventoryStack = ItemStack.f_41583_;
        try {
            // The rule is parsed under the id given here; selectedFile stays −1 if the new file is
            // not yet listed.
            if (ruleJson != null && !ruleJson.isBlank()) {
                this.rule = RuleParser.parse(cleanId, JsonParser.parseString(ruleJson).getAsJsonObject());
                this.selectedItem = this.resolveItem(this.rule.itemId);
                this.selectedFile = -1;
                this.rules = ZqDnd.listRules();
                for (int i = 0; i < this.rules.size(); i++) {
                    String id = this.rules.get(i).getFileName().toString().replaceFirst("\\.zqd$", "");
                    if (id.equals(cleanId)) {
                        this.selectedFile = i;
                        break;
                    }
                }
                this.selectedModule = this.rule.moduleOrder.isEmpty() ? -1 : 0;
                this.groupPage = 0;
                this.modulePage = 0;
                this.placedPage = 0;
                this.parameterPage = 0;
                this.descriptionMode = false;
                this.captureSnapshot();
                this.status = GuiText.t("screen.zq_dnd.editor.status.created_and_switched", cleanId);
                this.rebuildLayout();
                return;
            }
        } catch (Exception exception) {
            this.status = GuiText.t("screen.zq_dnd.editor.status.created_read_failed", cleanId);
        }
        // Marks the id as pending, so refreshAfterServerSnapshot loads the real file once it
        // appears.
        this.pendingCreatedRuleId = cleanId;
        Rule blank = new Rule();
        blank.id = cleanId;
        // This blank draft has an empty name, unlike the one createRuleFromManager builds, so the
        // name box shows empty.
        blank.name = "";
        blank.itemId = "minecraft:paper";
        blank.acquisitionMode = "special";
        blank.langNameKey = "item.zq_dnd." + cleanId;
        blank.langLoreKeys.add(blank.langNameKey + ".desc.1");
        this.rule = blank;
        this.selectedItem = new ItemStack(Items.f_42516_);
        this.selectedModule = -1;
        this.selectedFile = -1;
        this.groupPage = 0;
        this.modulePage = 0;
        this.placedPage = 0;
        this.parameterPage = 0;
        this.descriptionMode = false;
        this.loadedRuleSnapshot = "";
        this.loadedLangSnapshot = "";
        // A read failure keeps its message.
        if (ruleJson == null || ruleJson.isBlank()) this.status = GuiText.t("screen.zq_dnd.editor.status.server_created_waiting", cleanId);
        this.rebuildLayout();
    }

    // 创建失败时恢复新建前备份的草稿。
    private void restorePendingCreateBackup() {
        this.pendingCreatedRuleId = "";
        // With no backup, for example when no rule was loaded before the create, the current draft
        // stays in place.
        if (this.pendingCreateBackup == null || this.pendingCreateBackup.isBlank()) {
            this.pendingCreateBackup = "";
            this.pendingCreateBackupId = "";
            return;
        }
        try {
            this.rule = RuleParser.parse(this.pendingCreateBackupId, JsonParser.parseString(this.pendingCreateBackup).getAsJsonObject());
            this.rules = ZqDnd.listRules();
            // Falls back to the first file when the backed-up id is not in the list.
            this.selectedFile = 0;
            for (int i = 0; i < this.rules.size(); i++) {
                String id = this.rules.get(i).getFileName().toString().replaceFirst("\\.zqd$", "");
                if (id.equals(this.pendingCreateBackupId)) {
                    this.selectedFile = i;
                    break;
                }
            }
            this.selectedItem = this.resolveItem(this.rule.itemId);
            // The restored draft becomes the new baseline, so isDirty treats it as unchanged.
            this.captureSnapshot();
        } catch (Exception ignored) {
            // 恢复失败时保留当前规则对象，只清除备份。
        }
        this.pendingCreateBackup = "";
        this.pendingCreateBackupId = "";
    }

    /**
     * Asks for confirmation before sending a delete request for the current rule. The dialog's
     * parent is the manager screen passed in, not this editor.
     */
    void confirmDeleteCurrentFromManager(Screen manager) {
        if (this.rule == null) return;
        // The rule is captured now, so the id deleted is the one shown in the message even if the
        // draft changes before confirming.
        Rule deleting = this.rule;
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(manager,
                GuiText.t("screen.zq_dnd.editor.dialog.delete.title"),
                GuiText.t("screen.zq_dnd.editor.dialog.delete.message", deleting.id),
                GuiText.t("screen.zq_dnd.editor.action.delete"),
                () -> deleteRule(deleting.id), null));
    }

    /**
     * Only sends the request. The draft and the rule list stay as they are until the server sends
     * a new list.
     */
    private void deleteRule(String id) {
        try {
            Network.CHANNEL.sendToServer(new Network.DeleteRulePacket(id));
            this.status = GuiText.t("screen.zq_dnd.editor.status.delete_sent", id);
        } catch (Exception exception) {
            this.status = GuiText.t("screen.zq_dnd.editor.status.delete_failed", exception.getMessage());
        }
    }

    /**
     * Records the baselines for isDirty. A part that fails to serialise or read is stored as an
     * empty string.
     */
    private void captureSnapshot() {
        if (this.rule == null) {
            this.loadedRuleSnapshot = "";
            this.loadedLangSnapshot = "";
            return;
        }
        // Each part has its own try, so a language read failure does not clear the rule snapshot.
        try { this.loadedRuleSnapshot = RuleFileStore.toJson(this.rule).toString(); } catch (Exception ignored) { this.loadedRuleSnapshot = ""; }
        try { this.loadedLangSnapshot = LangGenerator.readZhCn().toString(); } catch (Exception ignored) { this.loadedLangSnapshot = ""; }
    }

    /**
     * Reports unsaved changes. It calls applyFields first, so checking also writes the boxes into
     * the draft.
     */
    private boolean isDirty() {
        if (this.rule == null) return false;
        // A serialisation failure counts as no change for the rule part, and the check moves on to
        // the language part.
        this.applyFields();
        try { if (!RuleFileStore.toJson(this.rule).toString().equals(this.loadedRuleSnapshot)) return true; } catch (Exception ignored) { }
        // Language edits count only in description mode, where their boxes are up to date.
        if (!this.descriptionMode) return false;
        try { return !this.buildLangFromFields().toString().equals(this.loadedLangSnapshot); } catch (Exception ignored) { return false; }
    }

    /**
     * Stores, validates and sends a save of the draft without asking. No rule counts as success,
     * and failed validation or a send failure returns false.
     */
    private boolean commitCurrentDraft() {
        this.applyFields();
        if (this.rule == null) return true;
        if (!this.validateForSave()) return false;
        try {
            Network.CHANNEL.sendToServer(new Network.SaveRulePacket(this.rule.id, this.rule.itemId,
                    RuleFileStore.toJson(this.rule).toString(), ""));
            // The status says the draft was saved with the language unchanged; only the rule
            // packet is sent.
            this.status = GuiText.t("screen.zq_dnd.editor.status.saved_lang_unchanged");
            return true;
        } catch (Exception exception) {
            this.status = GuiText.t("screen.zq_dnd.editor.status.save_failed", exception.getMessage());
            return false;
        }
    }

    /**
     * Updates the editor after a new rule list. In order, it switches to a pending created rule,
     * keeps a dirty draft, clears when no rules exist, or reloads the current id.
     */
    void refreshAfterServerSnapshot() {
        this.rules = ZqDnd.listRules();
        // A pending create takes precedence over the dirty check, so the waiting blank draft is
        // replaced once its file is listed.
        if (!this.pendingCreatedRuleId.isBlank()) {
            for (int i = 0; i < this.rules.size(); i++) {
                String id = this.rules.get(i).getFileName().toString().replaceFirst("\\.zqd$", "");
                if (id.equals(this.pendingCreatedRuleId)) {
                    this.selectedFile = i;
                    String createdId = this.pendingCreatedRuleId;
                    this.pendingCreatedRuleId = "";
                    this.loadRule(this.rules.get(i));
                    this.status = GuiText.t("screen.zq_dnd.editor.status.sync_switched", createdId);
                    this.rebuildLayout();
                    return;
                }
            }
            // When the file is not listed yet, the pending id stays and the next list tries again.
            this.status = GuiText.t("screen.zq_dnd.editor.status.wait_sync", this.pendingCreatedRuleId);
            return;
        }
        // Unsaved edits keep the draft and skip the reload. The rules list has already been
        // updated.
        if (this.rule != null && this.isDirty()) {
            this.status = GuiText.t("screen.zq_dnd.editor.status.draft_retained");
            return;
        }
        String currentId = this.rule == null ? "" : this.rule.id;
        if (this.rules.isEmpty()) {
            this.rule = null;
            this.selectedModule = -1;
            this.selectedItem = ItemStack.f_41583_;
            this.loadedRuleSnapshot = "";
            this.loadedLangSnapshot = "";
            this.status = GuiText.t("screen.zq_dnd.editor.status.server_no_rules");
            this.rebuildLayout();
            return;
        }
        int index = -1;
        for (int i = 0; i < this.rules.size(); i++) {
            String id = this.rules.get(i).getFileName().toString().replaceFirst("\\.zqd$", "");
            if (id.equals(currentId)) { index = i; break; }
        }
        // If the current id is gone, the old index is clamped into the new list. Example: index 5
        // in a list of 3 becomes 2.
        if (index < 0) index = Math.max(0, Math.min(this.selectedFile, this.rules.size() - 1));
        this.selectedFile = index;
        this.loadRule(this.rules.get(this.selectedFile));
        this.showRulesSyncedStatus();
        this.rebuildLayout();
    }

    private void showRulesSyncedStatus() {
        this.status = GuiText.t("screen.zq_dnd.editor.status.rules_synced");
    }

    /**
     * Parses an index string. Null, blank or non-numeric input gives the fallback.
     */
    private static int parseInt(String raw, int fallback) {
        try { return Integer.parseInt(raw == null ? "" : raw.trim()); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Half-open bounds: x = 10 and w = 20 contain 10 ≤ mouseX < 30, so adjacent buttons do not
     * both match an edge.
     */
    private boolean inside(int x, int y, int w, int h, double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Width and height are at least 1, so computed sizes of zero or less still give a drawable
     * rectangle.
     */
    private void addUiButton(int x, int y, int w, int h, String label, String action, String value, boolean selected, boolean enabled) {
        this.uiButtons.add(new UiButton(x, y, Math.max(1, w), Math.max(1, h), label, action, value, selected, enabled));
    }

    private void addUiText(int x, int y, String text, int color) {
        this.uiTexts.add(new UiText(x, y, text, color));
    }

    /**
     * Returns the stored id, which may be a legacy name, or an empty string when no module is
     * selected.
     */
    private String currentModule() {
        return this.rule == null || this.selectedModule < 0 || this.selectedModule >= this.rule.moduleOrder.size() ? "" : this.rule.moduleOrder.get(this.selectedModule);
    }

    /**
     * Returns the raw id when no definition matches, so status messages still name the module.
     */
    private String label(String id) {
        ModuleRegistry.ModuleDef def = ModuleRegistry.get(this.canonical(id));
        return def == null ? id : GuiText.moduleLabel(def.id(), def.label());
    }

    /**
     * Three exact label strings are replaced by the shorter attribute and command labels. All
     * other labels go through GuiText.catalogText.
     */
    private String shortLabel(String value) {
        if ("属性 ID".equals(value) || "Minecraft 属性 ID".equals(value)) return GuiText.t("screen.zq_dnd.editor.label.attribute");
        if ("命令模板".equals(value)) return GuiText.t("screen.zq_dnd.editor.label.command");
        return GuiText.catalogText(value);
    }

    /**
     * Wraps character by character against the font's pixel width and stops at maxLines, dropping
     * the rest. A single character wider than maxWidth still goes on its own line, because a break
     * needs a non-empty line.
     */
    private List<String> wrapText(String text, int maxWidth, int maxLines) {
        List<String> result = new ArrayList<>();
        if (text == null || text.isBlank()) return result;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // An explicit newline ends the line. Empty lines from repeated newlines are skipped
            // rather than added.
            if (c == '\n') {
                if (line.length() > 0) result.add(line.toString());
                line.setLength(0);
                if (result.size() >= maxLines) break;
                continue;
            }
            String next = line.toString() + c;
            // When a character would overflow the width, the line so far is stored and the
            // character starts the next line.
            if (this.f_96547_.m_92895_(next) > maxWidth && line.length() > 0) {
                result.add(line.toString());
                line.setLength(0);
                if (result.size() >= maxLines) break;
            }
            line.append(c);
        }
        // The last partial line is added only if the limit is not yet reached.
        if (result.size() < maxLines && line.length() > 0) result.add(line.toString());
        return result;
    }

    /**
     * Returns a stack of the item with this id. An id that cannot be parsed, an unknown id, or any
     * exception gives the fallback item instead.
     */
    private ItemStack resolveItem(String id) {
        try {
            ResourceLocation location = ResourceLocation.m_135820_(id);
            return location == null || !BuiltInRegistries.f_257033_.m_7804_(location) ? new ItemStack(Items.f_42516_) : new ItemStack(BuiltInRegistries.f_257033_.m_7745_(location));
        } catch (Exception ignored) {
            return new ItemStack(Items.f_42516_);
        }
    }

    /**
     * Draws one custom button. The fill and text colour follow the order disabled, selected,
     * hovered, normal, and the label is scaled down to fit and centred.
     */
    private void drawUiButton(GuiGraphics g, UiButton ui, int mouseX, int mouseY) {
        boolean hover = ui.enabled() && this.inside(ui.x(), ui.y(), ui.w(), ui.h(), mouseX, mouseY);
        // A disabled button is never drawn as hovered, because hover requires enabled.
        int fill = !ui.enabled() ? 0xFF1A1D23 : ui.selected() ? 0xFF3B4758 : hover ? 0xFF303640 : 0xFF242830;
        g.m_280509_(ui.x(), ui.y(), ui.x() + ui.w(), ui.y() + ui.h(), fill);
        int color = !ui.enabled() ? 0x555B65 : ui.selected() || hover ? 0xFFFFFF : 0xD2D6DE;
        String label = ui.label() == null ? "" : ui.label();
        int max = Math.max(8, ui.w() - 6);
        int labelWidth = this.f_96547_.m_92895_(label);
        // Example: a 100-pixel label on a 60-wide button has max = 54 and scale 0.54. The floor is
        // 0.52, so longer labels still overflow.
        float scale = labelWidth <= max ? 1.0F : Math.max(0.52F, (float) max / labelWidth);
        float scaledWidth = labelWidth * scale;
        float scaledHeight = 9.0F * scale;
        g.m_280168_().m_85836_();
        // Centres using the scaled size; 9 is the unscaled text height used here. The pose is
        // pushed and popped so that the scale does not leak into later drawing.
        g.m_280168_().m_252880_(ui.x() + (ui.w() - scaledWidth) * 0.5F, ui.y() + (ui.h() - scaledHeight) * 0.5F, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280488_(this.f_96547_, label, 0, 0, color);
        g.m_280168_().m_85849_();
    }

    /**
     * Draws the backgrounds, column dividers and section titles, the item icon, texts and custom
     * buttons, then the widgets, and the status line last.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        g.m_280509_(4, 4, this.f_96543_ - 4, this.f_96544_ - 4, 0xE80F1116);
        g.m_280509_(7, 7, this.f_96543_ - 7, this.contentTop + 82, 0xFF20242C);
        int mainY = this.panelTop();
        g.m_280509_(this.bigLeft, mainY, this.infoLeft + Math.max(0, this.contentLeft + this.contentWidth - this.infoLeft), this.contentBottom, 0xFF171A20);
        g.m_280509_(this.smallLeft, mainY, this.smallLeft + 1, this.contentBottom, 0xFF30343C);
        g.m_280509_(this.placedLeft, mainY, this.placedLeft + 1, this.contentBottom, 0xFF30343C);
        g.m_280509_(this.infoLeft, mainY, this.infoLeft + 1, this.contentBottom, 0xFF30343C);
        g.m_280488_(this.f_96547_, GuiText.t("screen.zq_dnd.editor.section.large_modules"), this.bigLeft + 5, mainY, 0xFFFFFF);
        g.m_280488_(this.f_96547_, GuiText.t("screen.zq_dnd.editor.section.small_modules"), this.smallLeft + 5, mainY, 0xFFFFFF);
        g.m_280488_(this.f_96547_, GuiText.t("screen.zq_dnd.editor.section.placed_modules"), this.placedLeft + 5, mainY, 0xFFFFFF);
        g.m_280488_(this.f_96547_, this.descriptionMode ? GuiText.t("screen.zq_dnd.editor.section.description_lang") : GuiText.t("screen.zq_dnd.editor.section.info_params"), this.infoLeft + 5, mainY, 0xFFFFFF);
        // The icon sits 6 pixels right of the item box, in the space that buildTopBar keeps free.
        if (this.rule != null && !this.selectedItem.m_41619_()) {
            g.m_280480_(this.selectedItem, this.itemIdBox.m_252754_() + this.itemIdBox.m_5711_() + 6, this.itemIdBox.m_252907_() + 1);
        }
        for (UiText text : this.uiTexts) g.m_280488_(this.f_96547_, text.text(), text.x(), text.y(), text.color());
        for (UiButton ui : this.uiButtons) this.drawUiButton(g, ui, mouseX, mouseY);
        // The superclass draws the edit boxes after the custom buttons, so a box paints over any
        // button beneath it.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // The status text colour includes an alpha byte, so it is drawn translucent.
        g.m_280488_(this.f_96547_, GuiText.t("screen.zq_dnd.editor.status_prefix", this.status), 12, this.f_96544_ - 14, 0x4D9CA3AF);
    }

    /**
     * Checks custom buttons before the vanilla widgets. Any hit is consumed, including disabled
     * and label buttons, so the edit boxes only get clicks outside every button.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Walks backwards, so when buttons overlap, the one added last, which is also drawn on
        // top, gets the click.
        for (int i = this.uiButtons.size() - 1; i >= 0; i--) {
            UiButton ui = this.uiButtons.get(i);
            if (this.inside(ui.x(), ui.y(), ui.w(), ui.h(), mouseX, mouseY)) {
                this.handleUiAction(ui);
                return true;
            }
        }
        // Clicks outside every custom button go to the superclass, which handles the edit boxes
        // and their focus.
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // With unsaved changes, Escape asks first. Confirming saves and closes only when the
        // save was sent; the other choice closes and drops the draft.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // isDirty stores the boxes into the draft before comparing, so the dialog's save uses
            // what was typed.
            if (this.isDirty()) {
                Minecraft.m_91087_().m_91152_(new ConfirmScreen(this,
                        GuiText.t("screen.zq_dnd.editor.dialog.unsaved.title"),
                        GuiText.t("screen.zq_dnd.editor.dialog.unsaved.message"),
                        GuiText.t("screen.zq_dnd.editor.dialog.unsaved.confirm"),
                        () -> {
                            if (this.commitCurrentDraft()) Minecraft.m_91087_().m_91152_(null);
                        },
                        () -> Minecraft.m_91087_().m_91152_(null)));
            } else {
                Minecraft.m_91087_().m_91152_(null);
            }
            return true;
        }
        // Removes the selected module. It is not active in description mode, where the module list
        // is not shown, nor while a text box has the focus, where it deletes a character.
        if (keyCode == GLFW.GLFW_KEY_DELETE && this.selectedModule >= 0 && !this.descriptionMode && !(this.m_7222_() instanceof EditBox)) {
            this.removeModuleAt(this.selectedModule);
            return true;
        }
        // Page Up and Page Down flip parameter pages, with the same bounds as the page buttons.
        if (!this.descriptionMode && keyCode == GLFW.GLFW_KEY_PAGE_UP && this.parameterPage > 0) {
            this.applyFields();
            this.parameterPage--;
            this.rebuildLayout();
            return true;
        }
        if (!this.descriptionMode && keyCode == GLFW.GLFW_KEY_PAGE_DOWN && this.parameterPage + 1 < this.parameterPageCount) {
            this.applyFields();
            this.parameterPage++;
            this.rebuildLayout();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        // 鼠标位于参数区时，滚轮翻参数页。
        if (!this.descriptionMode && this.rule != null && mouseX >= this.infoLeft && mouseX <= this.contentLeft + this.contentWidth && mouseY >= this.panelTop() && mouseY <= this.contentBottom) {
            if (scrollY > 0.0D && this.parameterPage > 0) {
                this.applyFields();
                this.parameterPage--;
                this.rebuildLayout();
                return true;
            }
            if (scrollY < 0.0D && this.parameterPage + 1 < this.parameterPageCount) {
                this.applyFields();
                this.parameterPage++;
                this.rebuildLayout();
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, scrollY);
    }

    /**
     * Rebuilds with the new width and height, so every column and box is placed for the new screen
     * size.
     */
    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        super.m_6574_(minecraft, width, height);
        this.rebuildLayout();
    }

    /**
     * Writes a pending inventory pick back into the draft and the item box, clears the pending
     * pick, rebuilds, and leaves no widget focused so typing does not go into a box.
     */
    void refreshAfterChild() {
        if (this.rule != null && !this.pendingInventoryItemId.isBlank()) {
            String selectedId = this.pendingInventoryItemId.trim();
            if (!selectedId.isBlank()) {
                this.rule.itemId = selectedId;
                // Uses the stored stack copy when there is one, and otherwise a stack resolved
                // from the id.
                this.selectedItem = this.pendingInventoryStack.m_41619_() ? this.resolveItem(selectedId) : this.pendingInventoryStack.m_41777_();
                if (this.itemIdBox != null) {
                    this.itemIdBox.m_94144_(selectedId);
                    this.itemIdBox.m_94196_(selectedId.length());
                }
                this.status = GuiText.t("screen.zq_dnd.editor.status.item_replaced", selectedId);
            }
            this.pendingInventoryItemId = "";
            this.pendingInventoryStack = ItemStack.f_41583_;
        }
        this.rebuildLayout();
        // Clearing focus keeps key presses such as Delete for the screen's own handling instead of
        // a box.
        this.m_7522_(null);
    }

    /**
     * Returning false keeps a single-player game running while this editor is open.
     */
    @Override public boolean m_7043_() { return false; }
}
