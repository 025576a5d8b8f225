// Stand-in for net.minecraft.client.gui.screens.Screen: keeps its widgets and hands mouse, key and scroll events to them (no abstract methods).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public class Screen implements Renderable, GuiEventListener {
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft f_96541_; // minecraft
    public int f_96543_; // width
    public int f_96544_; // height
    protected Font f_96547_; // font
    private GuiEventListener focused;
    private boolean initialized;

    protected Screen(Component title) {
    }

    /** Draws every renderable widget, in the order added. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // render
        for (Renderable renderable : new ArrayList<>(this.renderables)) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void m_280273_(GuiGraphics graphics) { // renderBackground
        graphics.m_280120_(0, 0, this.f_96543_, this.f_96544_, 0, -1072689136, -804253680);
    }

    /** Escape closes the screen when it allows; other keys go to the focused widget; Tab moves focus. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        if (keyCode == 256 && this.m_6913_()) {
            this.m_7379_();
            return true;
        }
        if (this.focused != null && this.focused.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == 258) {
            return focusNext((modifiers & 1) != 0);
        }
        return false;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) { // charTyped
        return this.focused != null && this.focused.m_5534_(codePoint, modifiers);
    }

    /** The first child taking the click gets the focus. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) { // mouseClicked
        for (GuiEventListener child : new ArrayList<>(this.children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                this.m_7522_(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) { // mouseReleased
        for (GuiEventListener child : new ArrayList<>(this.children)) {
            if (child.m_5953_(mouseX, mouseY)) {
                return child.m_6348_(mouseX, mouseY, button);
            }
        }
        return false;
    }

    /** Goes to the child under the mouse. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) { // mouseScrolled
        for (GuiEventListener child : new ArrayList<>(this.children)) {
            if (child.m_5953_(mouseX, mouseY)) {
                return child.m_6050_(mouseX, mouseY, delta);
            }
        }
        return false;
    }

    /** Unfocuses the old child and focuses the new one (null clears the focus). */
    public void m_7522_(GuiEventListener listener) { // setFocused
        if (this.focused != null) {
            this.focused.m_93692_(false);
        }
        if (listener != null) {
            listener.m_93692_(true);
        }
        this.focused = listener;
    }

    @Override
    public void m_93692_(boolean focused) { // setFocused (the screen itself)
    }

    public GuiEventListener m_7222_() { // getFocused
        return this.focused;
    }

    @Override
    public boolean m_93696_() { // isFocused
        return this.focused != null;
    }


    /** Tab focus: the next (or, with Shift, previous) active visible widget after the focused one. */
    private boolean focusNext(boolean backwards) {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : this.children) {
            if (child instanceof AbstractWidget widget && widget.f_93623_ && widget.f_93624_) {
                widgets.add(widget);
            }
        }
        if (widgets.isEmpty()) {
            return false;
        }
        int index = this.focused instanceof AbstractWidget widget ? widgets.indexOf(widget) : -1;
        int next = index < 0 ? (backwards ? widgets.size() - 1 : 0)
                : Math.floorMod(index + (backwards ? -1 : 1), widgets.size());
        this.m_7522_(widgets.get(next));
        return true;
    }

    /**
     * Sets the client, font and size, then builds the screen: init() the first time, and on later calls
     * the widgets and focus are cleared before init() runs again.
     */
    public final void m_6575_(Minecraft minecraft, int width, int height) { // init
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        if (this.initialized) {
            this.m_169413_();
            this.m_7522_(null);
        }
        this.m_7856_();
        this.initialized = true;
    }

    protected void m_7856_() { // init
    }

    public void m_6574_(Minecraft minecraft, int width, int height) { // resize
        this.m_6575_(minecraft, width, height);
    }

    public void m_86600_() { // tick
    }

    public void m_7861_() { // removed
    }

    public void m_7379_() { // onClose
        (this.f_96541_ != null ? this.f_96541_ : Minecraft.m_91087_()).m_91152_(null);
    }

    public boolean m_6913_() { // shouldCloseOnEsc
        return true;
    }

    public boolean m_7043_() { // isPauseScreen
        return true;
    }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) { // addRenderableWidget
        this.renderables.add(widget);
        this.children.add(widget);
        return widget;
    }




    protected void m_169413_() { // clearWidgets
        this.renderables.clear();
        this.children.clear();
    }

    /** Host: the widgets drawn each frame, in the order added. */
    public List<Renderable> renderables() {
        return Collections.unmodifiableList(this.renderables);
    }

    /** Host: renders the screen once into a fresh GuiGraphics and returns the text it drew. */
    public List<String> renderText(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics(this.f_96541_ != null ? this.f_96541_ : Minecraft.m_91087_());
        this.m_88315_(graphics, mouseX, mouseY, 0F);
        return graphics.drawnText();
    }

    /**
     * Host: renders the screen, then clicks (press and release, left button) one pixel inside where
     * the first drawing of that exact text began, as a user clicks a label. False when not drawn.
     */
    public boolean clickText(String text) {
        GuiGraphics graphics = new GuiGraphics(this.f_96541_ != null ? this.f_96541_ : Minecraft.m_91087_());
        this.m_88315_(graphics, -1, -1, 0F);
        int[] at = graphics.drawnTextAt(text);
        if (at == null) {
            return false;
        }
        this.m_6375_(at[0] + 1, at[1] + 1, 0); // mouseClicked
        this.m_6348_(at[0] + 1, at[1] + 1, 0); // mouseReleased
        return true;
    }

    /** Host: types the text into the focused widget, one character at a time. */
    public void typeText(String text) {
        for (char c : text.toCharArray()) {
            this.m_5534_(c, 0);
        }
    }
}
