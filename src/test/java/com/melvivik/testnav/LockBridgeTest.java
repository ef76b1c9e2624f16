package com.melvivik.testnav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teamdev.jxbrowser.js.JsArray;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The desktop lock, full screen check and process and window jobs of the page bridge, on the program started in
 * this JVM (under Xvfb: the lock remaps the display's pointer, and gsettings keeps its keys in the test home).
 */
class LockBridgeTest {
    private static final List<Process> processes = new ArrayList<>();
    private static Path folder;

    @BeforeAll
    static void startProgram() throws Exception {
        Program.start();
        folder = Files.createTempDirectory("lockbridge");
        folder.toFile().deleteOnExit();
    }

    /** The other test classes share the program: it is left unlocked. */
    @AfterEach
    void unlock() throws Exception {
        if (Program.onFx(Program.window::isFullScreen)) {
            Program.call("jx_lockDesktop", 0.0);
        }
    }

    @AfterAll
    static void stopProcesses() {
        processes.forEach(Process::destroy);
    }

    @Test
    void locksTheDesktopAndUnlocksItRestoringWhatItChanged() throws Exception {
        Stage stage = Program.window.getStage();
        String modifier = run("gsettings", "get", "org.gnome.desktop.wm.preferences", "mouse-button-modifier");
        // A window manager setting of the user's own, which the lock does not touch.
        run("gsettings", "set", "org.gnome.desktop.wm.preferences", "num-workspaces", "7");
        // A process list longer than a pipe holds, as ps prints it while no window is active.
        List<String> longCommand = new ArrayList<>(List.of("/bin/sleep", "300"));
        longCommand.addAll(Collections.nCopies(35000, "0"));
        processes.add(new ProcessBuilder(longCommand).start());
        int from = Program.log.size();

        JsonObject locked = message(Program.call("jx_lockDesktop", 1.0));
        assertTrue(locked.get("success").getAsBoolean(), locked.toString());
        assertEquals(1, locked.get("lock").getAsInt());
        assertTrue(locked.has("isFocused"));
        assertTrue(Program.onFx(Program.window::isFullScreen));
        assertEquals(AppContext.getInstance().isNativeReady(), Program.onFx(stage::isAlwaysOnTop));
        assertTrue(AppContext.getInstance().secondaryScreensBlocked);
        assertEquals("@as []", run("gsettings", "get", "org.gnome.desktop.wm.keybindings", "close"));
        assertEquals("''", run("gsettings", "get", "org.gnome.desktop.wm.preferences", "mouse-button-modifier"));
        assertTrue(run("xmodmap", "-pp").matches("(?s).*\\s3\\s+99\\s.*"));
        // A command that fails (a schema this desktop lacks) is logged and the lock goes on.
        Program.await(from, line -> line.contains("Error returned from command.\", command=\"/usr/bin/gsettings set org.gnome.shell.extensions.dash-to-dock"), 1);
        assertEquals("yes", message(Program.call("jx_verifyFullScreen")).get("success").getAsString());

        JsonObject unlocked = message(Program.call("jx_lockDesktop", 0.0));
        assertEquals("yes", unlocked.get("success").getAsString());
        assertEquals(0, unlocked.get("lock").getAsInt());
        assertFalse(Program.onFx(Program.window::isFullScreen));
        assertFalse(AppContext.getInstance().secondaryScreensBlocked);
        assertEquals("['<Alt>F4']", run("gsettings", "get", "org.gnome.desktop.wm.keybindings", "close"));
        assertEquals(modifier, run("gsettings", "get", "org.gnome.desktop.wm.preferences", "mouse-button-modifier"));
        assertEquals("7", run("gsettings", "get", "org.gnome.desktop.wm.preferences", "num-workspaces"));
        assertTrue(run("xmodmap", "-pp").matches("(?s).*\\s3\\s+3\\s.*"));
        assertEquals("no", message(Program.call("jx_verifyFullScreen")).get("success").getAsString());
    }

    @Test
    void unlockingWhenNotLockedAnswersUnlockedAndLeavesTheWindowAsItWas() throws Exception {
        JsonObject unlocked = message(Program.call("jx_lockDesktop", 0.0));
        assertEquals("yes", unlocked.get("success").getAsString());
        assertEquals(0, unlocked.get("lock").getAsInt());
        assertFalse(Program.onFx(Program.window::isFullScreen));
        assertTrue(run("xmodmap", "-pp").matches("(?s).*\\s3\\s+3\\s.*"));
    }

    @Test
    void losingTheFocusWhileLockedTellsThePageWhichProcessTookIt() throws Exception {
        Process other = startNamed("lbt-focus");
        Stage stage = Program.window.getStage();
        message(Program.call("jx_lockDesktop", 1.0));
        Program.onFx(() -> { stage.requestFocus(); return null; });
        awaitFocus(stage, true);
        // The window that takes the focus belongs to the process started above, as a window manager would say.
        String root = run("xwininfo", "-root").replaceAll("(?s).*Window id: (0x[0-9a-f]+).*", "$1");
        run("xprop", "-root", "-f", "_NET_WM_PID", "32c", "-set", "_NET_WM_PID", String.valueOf(other.pid()));
        run("xprop", "-root", "-f", "_NET_ACTIVE_WINDOW", "32x", "-set", "_NET_ACTIVE_WINDOW", root);
        int from = Program.log.size();
        Stage taker = Program.onFx(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(new StackPane(), 100, 100));
            s.show();
            s.requestFocus();
            return s;
        });
        try {
            Program.await(from, line -> line.contains("]: try{window['TestEngine']._native.desktopLockdownStateChanged(\"lbt-focus\")}"), 30);
        } finally {
            run("xprop", "-root", "-remove", "_NET_ACTIVE_WINDOW");
            run("xprop", "-root", "-remove", "_NET_WM_PID");
            Program.onFx(() -> { taker.close(); return null; });
        }
    }

    @Test
    void reportsWhichBlacklistedNamesRunAsABitmask() throws Exception {
        startNamed("lbt-black");
        assertEquals("{\"success\":\"true\"}", rawMessage(Program.call("jx_setBlackList", "lbt-nosuch,lbt-black")));
        assertEquals(2, message(Program.call("jx_checkForBlackList")).get("blacklistIndex").getAsInt());

        Program.call("jx_setBlackList", "");
        assertEquals(-1, message(Program.call("jx_checkForBlackList")).get("blacklistIndex").getAsInt());
    }

    @Test
    void reportsTheBlocklistedProcessesRunning() throws Exception {
        startNamed("lbt-block");
        assertEquals("{\"success\":true}", rawMessage(Program.call("jx_setBlocklist", array("lbt-nosuch", "lbt-block"))));
        assertEquals("{\"success\":true,\"blocklistedProcessesRunning\":[\"lbt-block\"]}", rawMessage(Program.call("jx_checkBlocklistStatus")));

        assertEquals("{\"success\":true}", rawMessage(Program.call("jx_setBlocklist", array())));
        assertEquals("[]", message(Program.call("jx_checkBlocklistStatus")).get("blocklistedProcessesRunning").toString());
    }

    @Test
    void detectsAScreenReaderByItsProcessName() throws Exception {
        startNamed("lbt-reader");
        assertTrue(message(Program.call("jx_detectScreenReaders", "lbt-nosuch,lbt-reader")).get("screenReaderDetected").getAsBoolean());
        assertFalse(message(Program.call("jx_detectScreenReaders", "lbt-nosuch")).get("screenReaderDetected").getAsBoolean());
    }

    @Test
    void answersTheProcessNamesTheProviderReportsAsOneString() throws Exception {
        startNamed("lbt-fore");
        String answer = rawMessage(Program.call("jx_getForegroundProcess"));
        assertTrue(answer.startsWith("{\"success\":\"yes\",\"processName\":\""), answer);
        assertTrue(List.of(answer.split("\"")[7].split(",")).contains("lbt-fore"), answer);
    }

    @Test
    void listsNoWindowsOverTheAppWindowWhereThePlatformCannot() throws Exception {
        assertEquals("[]", rawMessage(Program.call("jx_getWindowsOverAppWindow")));
    }

    @Test
    void setsTheMacAssessmentModeAndRefusesACallWithoutTheFlag() throws Exception {
        String refused = Program.call("jx_setEnableMacAssessmentMode");
        assertTrue(refused.contains("]: fail"), refused);
        assertEquals("{\"success\":\"no\",\"msg\":\"Missing boolean parameter\"}", rawMessage(refused));

        assertEquals("{\"success\":\"yes\"}", rawMessage(Program.call("jx_setEnableMacAssessmentMode", true)));
        assertTrue(AppContext.getInstance().isMacAssessmentMode());
        Program.call("jx_setEnableMacAssessmentMode", false);
        assertFalse(AppContext.getInstance().isMacAssessmentMode());
        assertTrue(Program.call("jx_setEnableMacAssessmentMode").contains("]: fail"), "refused after a call with the flag too");
    }

    /** The message of the answer that reached the page's success callback. */
    private static String rawMessage(String line) {
        String json = line.substring(line.indexOf('(') + 1, line.lastIndexOf(')'));
        return JsonParser.parseString(json).getAsJsonObject().get("message").getAsString();
    }

    private static JsonObject message(String line) {
        assertTrue(line.contains("]: ok"), line);
        return JsonParser.parseString(rawMessage(line)).getAsJsonObject();
    }

    private static JsArray array(String... items) {
        JsArray array = new JsArray();
        for (int i = 0; i < items.length; i++) {
            array.putProperty(String.valueOf(i), items[i]);
        }
        return array;
    }

    /** Starts a copy of sleep under the given name, so that a process of that name runs. */
    private static Process startNamed(String name) throws Exception {
        Path copy = Files.copy(Path.of("/bin/sleep"), folder.resolve(name), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
        copy.toFile().deleteOnExit();
        Process process = new ProcessBuilder(copy.toString(), "300").start();
        processes.add(process);
        return process;
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        process.waitFor();
        return output;
    }

    private static void awaitFocus(Stage stage, boolean focused) throws Exception {
        for (int i = 0; i < 100 && Program.onFx(stage::isFocused) != focused; i++) {
            Thread.sleep(100);
        }
        assertEquals(focused, Program.onFx(stage::isFocused));
    }
}
