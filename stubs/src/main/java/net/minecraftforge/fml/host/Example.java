// Stand-in host example (no Forge counterpart): runs the mod on the class path without Minecraft.
// Boots it into a game folder (args[0], default ./run), starts the integrated server, logs "Dev"
// in, then reads standard input:
//   /<command>   runs the command as Dev (as the chat box does)
//   key <KEY>    presses a key (GLFW name: O, G, ESCAPE, ...) for one tick
//   tick [N]     advances N game ticks (default 1)
//   click <TEXT> clicks where the open screen draws that text; type <TEXT> types into its focus
//   show         prints the open screen again
//   quit         (or end of input) stops the server and exits
// It prints the log, chat feedback, and each screen that opens with the text it draws.
package net.minecraftforge.fml.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws IOException {
        // slf4j-simple: log to standard output, thread-free short form, at INFO (or -Dhost.logLevel=...),
        // also under mvn -q, which sets slf4j-simple's default level to error in this JVM
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", System.getProperty("host.logLevel", "info"));
        System.setProperty("org.slf4j.simpleLogger.logFile", System.getProperty("org.slf4j.simpleLogger.logFile", "System.out"));
        System.setProperty("org.slf4j.simpleLogger.showThreadName", System.getProperty("org.slf4j.simpleLogger.showThreadName", "false"));
        System.setProperty("org.slf4j.simpleLogger.showShortLogName", System.getProperty("org.slf4j.simpleLogger.showShortLogName", "true"));
        Path gameDir = Path.of(args.length > 0 && !args[0].isBlank() ? args[0] : "run");
        IntegratedHost host = IntegratedHost.boot(gameDir);
        host.login("Dev");
        Screen shown = showIfChanged(host, null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+");
            try {
                if (line.equals("quit")) {
                    break;
                } else if (line.startsWith("/")) {
                    host.sendCommand(line);
                } else if (words[0].equals("key") && words.length == 2) {
                    int key = GLFW.keyByName(words[1]);
                    if (key < 0) {
                        System.out.println("unknown key " + words[1]);
                        continue;
                    }
                    host.pressKey(key);
                } else if ((words[0].equals("click") || words[0].equals("type")) && words.length >= 2
                        && host.minecraft().f_91080_ != null) {
                    String text = line.substring(words[0].length()).trim();
                    Screen screen = host.minecraft().f_91080_; // screen
                    if (words[0].equals("type")) {
                        screen.typeText(text);
                    } else if (!screen.clickText(text)) {
                        System.out.println("not on screen: " + text);
                    }
                    host.tick();
                } else if (line.equals("show")) {
                    shown = null;
                } else if (words[0].equals("tick") && words.length <= 2) {
                    host.tick(words.length == 2 ? Integer.parseInt(words[1]) : 1);
                } else {
                    System.out.println("commands: /<command> | key <KEY> | click <TEXT> | type <TEXT> | show | tick [N] | quit");
                    continue;
                }
            } catch (RuntimeException e) {
                System.out.println("[error] " + e);
                e.printStackTrace(System.out);
            }
            shown = showIfChanged(host, shown);
        }
        host.stop();
    }

    /** Prints the current screen and its text when it is not the one last shown. */
    private static Screen showIfChanged(IntegratedHost host, Screen shown) {
        Screen current = host.minecraft().f_91080_; // screen
        if (current == shown) {
            return shown;
        }
        if (current == null) {
            System.out.println("[screen] closed");
            return null;
        }
        System.out.println("[screen] " + current.getClass().getSimpleName());
        try {
            for (String text : current.renderText(-1, -1)) {
                System.out.println("  " + text);
            }
        } catch (RuntimeException e) {
            System.out.println("[error] rendering " + current.getClass().getSimpleName() + ": " + e);
            e.printStackTrace(System.out);
        }
        return current;
    }
}
