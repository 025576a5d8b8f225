// Stand-in for net.minecraft.client.KeyMapping: a named key binding counting its presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KeyMapping {
    /** Every mapping made, by name (as vanilla's ALL). */
    private static final Map<String, KeyMapping> ALL = Collections.synchronizedMap(new LinkedHashMap<>());

    private final String name;
    private final InputConstants.Type type;
    private final String category;
    private final int keyCode;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
        ALL.put(name, this);
    }

    public boolean m_90859_() { // consumeClick
        if (this.clickCount == 0) {
            return false;
        }
        --this.clickCount;
        return true;
    }

    /** Host: one press of this mapping (counted for consumeClick) and held down until release(). */
    public void press() {
        ++this.clickCount;
        this.isDown = true;
    }

    /** Host: lets go of this mapping. */
    public void release() {
        this.isDown = false;
    }

    /** Host: presses every mapping bound to the key code (as vanilla's click); returns how many. */
    public static int pressKey(int keyCode) {
        int n = 0;
        for (KeyMapping mapping : all()) {
            if (mapping.type != InputConstants.Type.MOUSE && mapping.keyCode == keyCode) {
                mapping.press();
                n++;
            }
        }
        return n;
    }

    /** Host: releases every mapping bound to the key code. */
    public static void releaseKey(int keyCode) {
        for (KeyMapping mapping : all()) {
            if (mapping.keyCode == keyCode) {
                mapping.release();
            }
        }
    }

    /** Host: every mapping made so far, in creation order. */
    public static List<KeyMapping> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL.values());
        }
    }

    /** Host: the translation key naming this mapping. */
    public String name() {
        return this.name;
    }

    @Override
    public String toString() {
        return "KeyMapping[" + this.name + " key=" + this.keyCode + "]";
    }
}
