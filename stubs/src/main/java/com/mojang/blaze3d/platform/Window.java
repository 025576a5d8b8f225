// Stand-in for com.mojang.blaze3d.platform.Window: a size and GUI scale, no real window.
package com.mojang.blaze3d.platform;

public final class Window {
    private final long handle;
    private int width;
    private int height;
    private double guiScale;

    /** Host: a window of the given size in pixels at the given GUI scale. */
    public Window(int width, int height, double guiScale) {
        this.handle = 1L;
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long m_85439_() { // getWindow (the native handle; a fixed id here)
        return this.handle;
    }

    public int m_85445_() { // getGuiScaledWidth
        int scaled = (int) (this.width / this.guiScale);
        return this.width / this.guiScale > scaled ? scaled + 1 : scaled;
    }

    public int m_85446_() { // getGuiScaledHeight
        int scaled = (int) (this.height / this.guiScale);
        return this.height / this.guiScale > scaled ? scaled + 1 : scaled;
    }
}
