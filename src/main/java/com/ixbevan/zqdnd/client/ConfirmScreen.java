/*
 * Shows a modal yes/no dialog over a parent screen, with a title bar, a message split into lines,
 * a confirm button labeled by the caller and a localized cancel button. Mouse clicks on the
 * buttons and the Enter and Escape keys both lead to accept or decline. Each of these first shows
 * the parent screen again and then runs the matching callback, if one was given. Panel and button
 * geometry is recomputed from the screen size on every draw and every click, so the drawn areas
 * and the hit areas stay in step.
 */
package com.ixbevan.zqdnd.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class ConfirmScreen extends Screen {
    private final Screen parent;
    private final String title;
    private final String message;
    private final String confirmLabel;
    private final Runnable confirm;
    private final Runnable cancel;

    public ConfirmScreen(Screen parent, String title, String message, String confirmLabel, Runnable confirm, Runnable cancel) {
        super(Component.m_237113_(title));
        this.parent = parent;
        this.title = title;
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.confirm = confirm;
        this.cancel = cancel;
    }

    /**
     * The panel is at most 460 by 170 and stays at least 10 px from each edge, centered. For
     * example, a 300-wide screen gives w = min(460, 280) = 280 and x = (300 - 280) / 2 = 10.
     */
    private int[] bounds() {
        int w = Math.min(460, this.f_96543_ - 20), h = Math.min(170, this.f_96544_ - 20);
        return new int[]{(this.f_96543_ - w) / 2, (this.f_96544_ - h) / 2, w, h};
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        int[] b = bounds();
        int x=b[0], y=b[1], w=b[2], h=b[3];
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xC0000000);
        g.m_280509_(x, y, x+w, y+h, 0xFF15181E); g.m_280509_(x+2, y+2, x+w-2, y+30, 0xFF252A33);
        g.m_280488_(this.f_96547_, this.title, x+10, y+9, 0xFFFFFF); int my = y+52;
        // \R matches any line-break sequence, so each message line is drawn 14 px below the
        // previous one, starting 52 px under the panel top. Lines are not wrapped, so long ones
        // run past the panel.
        for (String line : this.message.split("\\R")) { g.m_280488_(this.f_96547_, line, x+12, my, 0xD2D6DE); my += 14; }
        drawButton(g, x+14, y+h-38, w/2-22, 22, this.confirmLabel, mouseX, mouseY);
        drawButton(g, x+w/2+8, y+h-38, w/2-22, 22, GuiText.t("screen.zq_dnd.confirm.cancel"), mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void drawButton(GuiGraphics g, int x,int y,int w,int h,String text,int mouseX,int mouseY){
        // Hover uses half-open bounds, matching inside(). The label is centered but never starts
        // closer than 4 px to the button's left edge.
        boolean hover=mouseX>=x&&mouseX<x+w&&mouseY>=y&&mouseY<y+h; g.m_280509_(x,y,x+w,y+h,hover?0xFF303640:0xFF242830); g.m_280488_(this.f_96547_,text,x+Math.max(4,(w-this.f_96547_.m_92895_(text))/2),y+7,0xFFFFFF);
    }
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        int[] b = bounds(); int x=b[0], y=b[1], w=b[2], h=b[3];
        // These offsets must match the ones passed to drawButton in the render method; changing
        // one set without the other makes clicks miss the drawn buttons.
        int by=y+h-38, bh=22, acceptX=x+14, acceptW=w/2-22, cancelX=x+w/2+8, cancelW=w/2-22;
        if (inside(acceptX,by,acceptW,bh,mouseX,mouseY)) { accept(); return true; }
        if (inside(cancelX,by,cancelW,bh,mouseX,mouseY)) { decline(); return true; }
        // Other clicks inside the panel are consumed so they do not reach anything behind the
        // dialog; only clicks outside it go to the base class.
        if (mouseX>=x&&mouseX<x+w&&mouseY>=y&&mouseY<y+h) return true;
        return super.m_6375_(mouseX, mouseY, button); }
    /**
     * The parent is restored before the callback runs, so a callback that opens another screen is
     * not replaced by the parent afterwards.
     */
    private void accept() { Minecraft.m_91087_().m_91152_(this.parent); if (this.confirm!=null) this.confirm.run(); }
    private void decline() { Minecraft.m_91087_().m_91152_(this.parent); if (this.cancel!=null) this.cancel.run(); }
    /**
     * Escape declines, and Enter and keypad Enter both accept. Any other key goes to the base class.
     */
    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers){ if (keyCode==GLFW.GLFW_KEY_ESCAPE){decline();return true;} if (keyCode==GLFW.GLFW_KEY_ENTER||keyCode==GLFW.GLFW_KEY_KP_ENTER){accept();return true;} return super.m_7933_(keyCode,scanCode,modifiers);}
    private boolean inside(int x,int y,int w,int h,double mouseX,double mouseY){ return mouseX>=x&&mouseX<x+w&&mouseY>=y&&mouseY<y+h; }
    /**
     * Returning false keeps the game from pausing while the dialog is open.
     */
    @Override public boolean m_7043_(){ return false; }
}
