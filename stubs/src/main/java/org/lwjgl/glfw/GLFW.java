// Stand-in for org.lwjgl.glfw.GLFW: the constants the mod reads and glfwGetKey answering from a host key table (no window here).
package org.lwjgl.glfw;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_REPEAT = 2;

    public static final int GLFW_KEY_SPACE = 32;
    public static final int GLFW_KEY_0 = 48;
    public static final int GLFW_KEY_9 = 57;
    public static final int GLFW_KEY_A = 65;
    public static final int GLFW_KEY_O = 79;
    public static final int GLFW_KEY_Z = 90;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_TAB = 258;
    public static final int GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_DELETE = 261;
    public static final int GLFW_KEY_RIGHT = 262;
    public static final int GLFW_KEY_LEFT = 263;
    public static final int GLFW_KEY_DOWN = 264;
    public static final int GLFW_KEY_UP = 265;
    public static final int GLFW_KEY_PAGE_UP = 266;
    public static final int GLFW_KEY_PAGE_DOWN = 267;
    public static final int GLFW_KEY_HOME = 268;
    public static final int GLFW_KEY_END = 269;
    public static final int GLFW_KEY_KP_ENTER = 335;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;
    public static final int GLFW_KEY_LEFT_CONTROL = 341;
    public static final int GLFW_KEY_LEFT_ALT = 342;
    public static final int GLFW_KEY_RIGHT_SHIFT = 344;
    public static final int GLFW_KEY_RIGHT_CONTROL = 345;
    public static final int GLFW_KEY_RIGHT_ALT = 346;
    public static final int GLFW_KEY_LAST = 348;

    /** Host key table: the codes of the keys currently held down. */
    private static final Set<Integer> KEYS_DOWN = ConcurrentHashMap.newKeySet();

    private GLFW() {
    }

    /** GLFW_PRESS when the host marked the key down, else GLFW_RELEASE; the window handle is not used. */
    public static int glfwGetKey(long window, int key) {
        return KEYS_DOWN.contains(key) ? GLFW_PRESS : GLFW_RELEASE;
    }

    /** Host: marks a key held (true) or released (false) in the key table. */
    public static void setKeyDown(int key, boolean down) {
        if (down) {
            KEYS_DOWN.add(key);
        } else {
            KEYS_DOWN.remove(key);
        }
    }

    /**
     * Host: the key code for a name such as "G", "7", "SPACE", "GLFW_KEY_ESCAPE" or "key.keyboard.o";
     * -1 when unknown. Letters and digits go by their GLFW ranges, other names by the constants above.
     */
    public static int keyByName(String name) {
        if (name == null) {
            return -1;
        }
        String value = name.trim().toUpperCase(Locale.ROOT);
        if (value.startsWith("KEY.KEYBOARD.")) {
            value = value.substring("KEY.KEYBOARD.".length());
        }
        if (value.startsWith("GLFW_KEY_")) {
            value = value.substring("GLFW_KEY_".length());
        }
        value = value.replace('.', '_');
        if (value.length() == 1) {
            char c = value.charAt(0);
            if (c >= 'A' && c <= 'Z') {
                return GLFW_KEY_A + (c - 'A');
            }
            if (c >= '0' && c <= '9') {
                return GLFW_KEY_0 + (c - '0');
            }
        }
        for (Field field : GLFW.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class
                    && field.getName().equals("GLFW_KEY_" + value)) {
                try {
                    return field.getInt(null);
                } catch (IllegalAccessException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
