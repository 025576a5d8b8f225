// Stand-in for net.minecraft.client.gui.components.AbstractButton: a widget pressed by a left click or Enter/Space.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Concrete here with an empty onPress, while Minecraft's AbstractButton is abstract, and
 * renderWidget draws only the message, without the textured background Minecraft draws.
 */
public class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_5691_() { // onPress
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) { // onClick
        this.m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        if (this.f_93623_ && this.f_93624_ && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
            this.m_5691_();
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // renderWidget
        Component message = this.m_6035_();
        if (message != null) {
            graphics.m_280653_(Minecraft.m_91087_().f_91062_, message, this.m_252754_() + this.m_5711_() / 2,
                    this.m_252907_() + (this.m_93694_() - 8) / 2, this.f_93623_ ? 0xFFFFFF : 0xA0A0A0);
        }
    }
}
