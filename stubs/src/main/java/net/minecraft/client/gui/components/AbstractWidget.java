// Stand-in for net.minecraft.client.gui.components.AbstractWidget: a positioned, clickable, focusable widget (no abstract methods).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * Concrete here with an empty renderWidget, while Minecraft's AbstractWidget is abstract and also
 * handles narration, tooltips and alpha.
 */
public class AbstractWidget implements Renderable, GuiEventListener {
    protected int f_93618_; // width
    protected int f_93619_; // height
    private int x;
    private int y;
    private Component message;
    protected boolean f_93622_; // isHovered
    public boolean f_93623_ = true; // active
    public boolean f_93624_ = true; // visible
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // render
        if (this.f_93624_) {
            this.f_93622_ = mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.f_93618_ && mouseY < this.y + this.f_93619_;
            this.m_87963_(graphics, mouseX, mouseY, partialTick);
        }
    }

    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // renderWidget
    }

    public void m_5716_(double mouseX, double mouseY) { // onClick
    }

    public void m_7691_(double mouseX, double mouseY) { // onRelease
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) { // mouseClicked
        // Minecraft plays the button click sound through the sound manager before onClick, but
        // this stub only calls onClick.
        if (this.f_93623_ && this.f_93624_ && this.m_7972_(button) && this.m_93680_(mouseX, mouseY)) {
            this.m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) { // mouseReleased
        if (this.m_7972_(button)) {
            this.m_7691_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    protected boolean m_7972_(int button) { // isValidClickButton
        return button == 0;
    }

    protected boolean m_93680_(double mouseX, double mouseY) { // clicked
        return this.f_93623_ && this.f_93624_ && inBounds(mouseX, mouseY);
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) { // isMouseOver
        return this.f_93623_ && this.f_93624_ && inBounds(mouseX, mouseY);
    }

    private boolean inBounds(double mouseX, double mouseY) {
        return mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.f_93618_ && mouseY < this.y + this.f_93619_;
    }

    @Override
    public void m_93692_(boolean focused) { // setFocused
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() { // isFocused
        return this.focused;
    }


    public int m_252754_() { // getX
        return this.x;
    }

    public int m_252907_() { // getY
        return this.y;
    }

    public void m_252865_(int x) { // setX
        this.x = x;
    }

    public void m_253211_(int y) { // setY
        this.y = y;
    }

    public int m_5711_() { // getWidth
        return this.f_93618_;
    }

    public int m_93694_() { // getHeight
        return this.f_93619_;
    }

    public void m_93674_(int width) { // setWidth
        this.f_93618_ = width;
    }

    /** Forge addition to AbstractWidget. */
    public void setHeight(int height) {
        this.f_93619_ = height;
    }

    public Component m_6035_() { // getMessage
        return this.message;
    }
}
