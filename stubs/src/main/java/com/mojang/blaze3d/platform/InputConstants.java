// Stand-in for com.mojang.blaze3d.platform.InputConstants: only what the mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    /** Kind of input a key mapping is bound to. */
    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }
}
