// Stand-in for net.minecraft.client.gui.components.EditBox: a one-line text field with value, cursor, selection, max length, responder and typing.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Minecraft's EditBox also has a border, a cursor, a selection highlight, suggestion text,
 * clipboard keys, word moves, Shift selection and a text filter, but this stub has none of them,
 * and bordered stays true.
 */
public class EditBox extends AbstractWidget implements Renderable {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() { // getValue
        return this.value;
    }

    public void m_94144_(String text) { // setValue
        // Minecraft first tests the text against the box's filter and ignores rejected text, but
        // this stub takes any text.
        this.value = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        moveCursorToEnd();
        setHighlightPos(this.cursorPos);
        this.onValueChange(text);
    }


    /** Replaces the selection with the text (filtered, cut to what the max length leaves room for). */
    private void insertText(String text) {
        int i = Math.min(this.cursorPos, this.highlightPos);
        int j = Math.max(this.cursorPos, this.highlightPos);
        int room = this.maxLength - this.value.length() - (i - j);
        String filtered = filterText(text);
        int length = filtered.length();
        if (room < length) {
            filtered = filtered.substring(0, Math.max(0, room));
            length = filtered.length();
        }
        this.value = new StringBuilder(this.value).replace(i, j, filtered).toString();
        this.m_94196_(i + length);
        setHighlightPos(this.cursorPos);
        this.onValueChange(this.value);
    }

    /** Deletes the selection, or the given number of characters from the cursor (negative: backwards). */
    private void deleteChars(int count) {
        if (this.value.isEmpty()) {
            return;
        }
        if (this.highlightPos != this.cursorPos) {
            insertText("");
            return;
        }
        int target = Math.max(0, Math.min(this.value.length(), this.cursorPos + count));
        int from = Math.min(target, this.cursorPos);
        int to = Math.max(target, this.cursorPos);
        if (from != to) {
            this.value = new StringBuilder(this.value).delete(from, to).toString();
            moveCursorTo(from);
        }
    }


    private void moveCursorTo(int pos) {
        this.m_94196_(pos);
        setHighlightPos(this.cursorPos);
        this.onValueChange(this.value);
    }

    public void m_94196_(int pos) { // setCursorPosition
        this.cursorPos = Math.max(0, Math.min(this.value.length(), pos));
    }

    private void moveCursorToStart() {
        moveCursorTo(0);
    }

    private void moveCursorToEnd() {
        moveCursorTo(this.value.length());
    }

    private void setHighlightPos(int pos) {
        this.highlightPos = Math.max(0, Math.min(this.value.length(), pos));
    }

    public void m_94199_(int length) { // setMaxLength
        this.maxLength = length;
        if (this.value.length() > length) {
            this.value = this.value.substring(0, length);
            this.onValueChange(this.value);
        }
        this.m_94196_(this.cursorPos);
        setHighlightPos(this.highlightPos);
    }

    public void m_94186_(boolean editable) { // setEditable
        this.isEditable = editable;
    }

    public void m_94194_(boolean visible) { // setVisible
        this.f_93624_ = visible;
    }

    private boolean isVisible() {
        return this.f_93624_;
    }

    public void m_257771_(Component hint) { // setHint
        this.hint = hint;
    }

    private int innerWidth() {
        return this.bordered ? this.f_93618_ - 8 : this.f_93618_;
    }

    /** Visible, focused and editable. */
    private boolean canConsumeInput() {
        return isVisible() && this.m_93696_() && this.isEditable;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) { // charTyped
        if (!canConsumeInput()) {
            return false;
        }
        if (isAllowedChatCharacter(codePoint)) {
            insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    /** Ctrl+A selects all; Backspace, Delete, Left, Right, Home and End edit and move the cursor. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        if (!canConsumeInput()) {
            return false;
        }
        // Control is read from the modifiers argument here, whereas Minecraft's select-all check
        // asks Screen.hasControlDown, which reads the live key state, and also requires Shift and
        // Alt up.
        if (keyCode == 65 && (modifiers & 2) != 0) {
            moveCursorToEnd();
            setHighlightPos(0);
            return true;
        }
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            // Left and Right always drop the selection here, while in Minecraft holding Shift
            // extends it.
            case 262 -> moveCursorTo(this.cursorPos + 1);
            case 263 -> moveCursorTo(this.cursorPos - 1);
            case 268 -> moveCursorToStart();
            case 269 -> moveCursorToEnd();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) { // onClick: puts the cursor where clicked
        int offset = (int) Math.floor(mouseX) - this.m_252754_();
        if (this.bordered) {
            offset -= 4;
        }
        String shown = this.font.m_92834_(this.value.substring(this.displayPos), innerWidth());
        moveCursorTo(this.font.m_92834_(shown, offset).length() + this.displayPos);
    }


    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // renderWidget
        if (!isVisible()) {
            return;
        }
        scrollToCursor();
        int textX = this.bordered ? this.m_252754_() + 4 : this.m_252754_();
        int textY = this.bordered ? this.m_252907_() + (this.f_93619_ - 8) / 2 : this.m_252907_();
        String shown = this.font.m_92834_(this.value.substring(this.displayPos), innerWidth());
        if (!shown.isEmpty()) {
            // Only the text and hint are drawn, while Minecraft also fills the border and draws
            // the cursor and the selection highlight.
            graphics.m_280488_(this.font, shown, textX, textY, this.isEditable ? 0xE0E0E0 : 0x707070);
        }
        if (this.hint != null && this.value.isEmpty() && !this.m_93696_()) {
            graphics.m_280614_(this.font, this.hint, textX, textY, 0x707070, true);
        }
    }

    private void scrollToCursor() {
        if (this.displayPos > this.value.length()) {
            this.displayPos = this.value.length();
        }
        if (this.cursorPos < this.displayPos) {
            this.displayPos = this.cursorPos;
        }
        while (this.font.m_92895_(this.value.substring(this.displayPos, this.cursorPos)) > innerWidth()) {
            this.displayPos++;
        }
    }

    private void onValueChange(String text) {
        if (this.responder != null) {
            this.responder.accept(text);
        }
    }

    /** As vanilla SharedConstants.isAllowedChatCharacter: not the section sign, not a control character. */
    private static boolean isAllowedChatCharacter(char c) {
        return c != 167 && c >= ' ' && c != 127;
    }

    private static String filterText(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChatCharacter(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
