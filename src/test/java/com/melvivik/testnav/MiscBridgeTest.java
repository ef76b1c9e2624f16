package com.melvivik.testnav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teamdev.jxbrowser.js.JsFunction;
import com.teamdev.jxbrowser.js.JsObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The bridge's jobs other than the SRF, server and lock ones, called as the page calls them on the program started in this JVM. */
class MiscBridgeTest {
    private static Process pulse;

    @BeforeAll
    static void startProgram() throws Exception {
        Program.start();
    }

    @AfterAll
    static void stopSoundServer() throws Exception {
        stopPulse();
    }

    /** The JSON the callback line hands the page: {callbackId, message, result}. */
    private static JsonObject answer(String callbackLine) {
        return JsonParser.parseString(callbackLine.substring(callbackLine.indexOf('(') + 1, callbackLine.lastIndexOf(')'))).getAsJsonObject();
    }

    private static String message(String callbackLine) {
        return answer(callbackLine).get("message").getAsString();
    }

    private static JsonObject messageJson(String callbackLine) {
        return JsonParser.parseString(message(callbackLine)).getAsJsonObject();
    }

    @Test
    void answersThatItIsTheBrowserAndItsApiVersion() throws Exception {
        JsonObject browser = answer(Program.call("jx_isJXBrowser"));
        assertEquals("{\"success\":\"yes\"}", browser.get("message").getAsString());
        assertEquals(-1, browser.get("callbackId").getAsInt());
        assertEquals(18, messageJson(Program.call("jx_getApiVersion")).get("version").getAsInt());
    }

    @Test
    void answersWithTheOsRelease() throws Exception {
        assertEquals(Files.readString(Path.of("/etc/os-release")), message(Program.call("jx_getOSDetails")));
    }

    @Test
    void writesThePagesLineToTheProgramLog() throws Exception {
        String line = "a line from the page " + System.nanoTime();
        assertTrue(Program.call("jx_writeLog", null, null, line).startsWith("exec[b1/main]: ok"));
        Program.call("jx_writeLog");
        assertEquals(1, logFiles().mapToInt(text -> text.split("\\[engine]: " + line, -1).length - 1).sum(), "logged once, and not again by a call with no line");

        // Lines that the page sends at once are each logged, and each call gets its own answer.
        for (int round = 0; round < 50; round++) {
            int from = Program.log.size();
            String firstLine = round + " first of two " + line;
            int first = Program.send("jx_writeLog", null, null, firstLine);
            int second = Program.send("jx_writeLog", null, null, round + " second of two " + line);
            Program.await(from, text -> text.contains("]: ok" + first + "("), 30);
            Program.await(from, text -> text.contains("]: ok" + second + "("), 30);
            Program.await(from, text -> text.equals("[engine]: " + firstLine), 1);
        }
    }

    @Test
    void switchesTheLogFileAndFallsBackToTheDefaultNameForAPathName() throws Exception {
        try {
            assertEquals("SUCCESS", message(Program.call("jx_switchLogs", "id[77]")));
            Program.call("jx_writeLog", null, null, "after the switch");
            assertTrue(logFiles().anyMatch(text -> text.contains("Logging updated") && text.contains("[engine]: after the switch")));
            assertTrue(Stream.of(logsFolder().list()).anyMatch(name -> name.matches("\\d{8}-\\d{6}-id\\[77]\\.log")));

            assertEquals("DEFAULT", message(Program.call("jx_switchLogs", "..")));
            assertTrue(new File(logsFolder(), "default-in-test").exists());
        } finally {
            Program.call("jx_switchLogs", "");
        }
    }

    @Test
    void zipsTheLogsOfTheIdsNewestFirstAndAnswersWithNoIdsForUnknownOnes() throws Exception {
        List<File> written = new ArrayList<>();
        for (String name : new String[] { "20200101-000001-Started", "20200101-000002-id[42]", "20200101-000003-NotSignedIn", "20200101-000004-id[43]" }) {
            File file = new File(logsFolder(), name + ".log");
            Files.writeString(file.toPath(), "log " + name);
            written.add(file);
        }
        try {
            JsonObject zipped = messageJson(Program.call("jx_getLogsForIds", "[\"42\"]"));
            assertEquals("[\"42\"]", zipped.get("ids").toString());
            List<String> entries = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(zipped.get("data").getAsString())))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    entries.add(entry.getName());
                    assertEquals("log " + entry.getName().replace(".log", ""), new String(zip.readAllBytes()));
                }
            }
            assertEquals(List.of("20200101-000003-NotSignedIn.log", "20200101-000002-id[42].log", "20200101-000001-Started.log"), entries);

            JsonObject none = messageJson(Program.call("jx_getLogsForIds", "[\"nope\"]"));
            assertEquals("[]", none.get("ids").toString());
            assertFalse(none.has("data"));
        } finally {
            written.forEach(File::delete);
        }
    }

    @Test
    void logsTheSessionInfo() throws Exception {
        int from = Program.log.size();
        String line = Program.call("jx_logSysInfo", "{\"loginId\":\"L-17\",\"Customer Id\":\"C-9\",\"firstName\":\"Ann\",\"lastName\":null}");
        assertEquals("{\"success\":\"yes\"}", message(line));
        String info = Program.await(from, text -> text.contains("loginId : L-17"), 5);
        assertTrue(info.contains("Customer Id : C-9") && info.contains("firstName : Ann") && info.contains("logLocation : "), info);
    }

    @Test
    void zoomsByStepsToALevelAndBackStoppingAtTheLastStep() throws Exception {
        try {
            int from = Program.log.size();
            assertEquals(1.25, zoomLevel(Program.call("jx_setZoom", 2.0)));
            Program.await(from, line -> line.equals("b1: zoom 125%"), 5);
            assertEquals(0.5, zoomLevel(Program.call("jx_setZoom", -1.0, "2")), "the factor of 110%");
            assertEquals(1.5, zoomLevel(Program.call("jx_setZoom", 1.6, "3")));

            assertEquals(5.0, zoomLevel(Program.call("jx_setZoom", 100.0)));
            assertEquals(0.25, zoomLevel(Program.call("jx_setZoom", -100.0)));
            assertEquals(0.25, zoomLevel(Program.call("jx_setZoom", "not a number")), "no steps, not the last call's");
        } finally {
            int from = Program.log.size();
            Program.call("jx_resetZoom");
            Program.await(from, line -> line.equals("b1: zoom 100%"), 5);
        }
    }

    private static double zoomLevel(String callbackLine) {
        return messageJson(callbackLine).get("zoomLevel").getAsDouble();
    }

    @Test
    void audioControlIsSupportedOnlyWhereASoundServerAnswers() throws Exception {
        stopPulse();
        assertEquals("{\"isAudioControlSupported\": false}", message(Program.call("jx_isAudioControlSupported")));
        assertEquals("{\"level\": null, \"mutedFlag\": null}", message(Program.call("jx_getSystemVolume")));
        startPulse();
        assertEquals("{\"isAudioControlSupported\": true}", message(Program.call("jx_isAudioControlSupported")));
    }

    @Test
    void setsAndReadsTheSystemVolumeKeepingItBetweenNoneAndFull() throws Exception {
        startPulse();
        assertEquals("{\"level\": 40, \"mutedFlag\": false}", message(Program.call("jx_setSystemVolume", 40.0, false)));
        assertEquals("{\"level\": 40, \"mutedFlag\": false}", message(Program.call("jx_getSystemVolume")));
        assertEquals("{\"level\": 40, \"mutedFlag\": true}", message(Program.call("jx_setSystemVolume", 40.0, true)));
        assertEquals("{\"level\": 55, \"mutedFlag\": false}", message(Program.call("jx_setSystemVolume", 55.0)), "a level with no flag unmutes");

        assertEquals("{\"level\": 100, \"mutedFlag\": false}", message(Program.call("jx_setSystemVolume", 150.0, false)));
        assertEquals("{\"level\": 0, \"mutedFlag\": true}", message(Program.call("jx_setSystemVolume", -5.0, null)));
        assertEquals("{\"level\": 0, \"mutedFlag\": true}", message(Program.call("jx_getSystemVolume")));
    }

    @Test
    void takesAScreenshotOfTheScreenWithTheWindowOnIt() throws Exception {
        JsonObject shot = messageJson(Program.call("jx_getScreenshot"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(shot.get("image").getAsString())));
        assertEquals(1280, shot.get("width").getAsInt());
        assertEquals(1024, shot.get("height").getAsInt());
        assertEquals(1280, image.getWidth());
        javafx.stage.Stage stage = Program.window.getStage();
        int x = (int) (Program.onFx(stage::getX) + Program.onFx(stage::getWidth) / 2), y = (int) (Program.onFx(stage::getY) + Program.onFx(stage::getHeight) / 2);
        assertEquals(0xffffff, image.getRGB(x, y) & 0xffffff, "the window's white scene in the middle of the window");
    }

    @Test
    void refusesNavigationOffTheAllowListAndCallsTheBlockCallback() throws Exception {
        String offList = Program.siteUrl.replace("127.0.0.1", "localhost") + "/off-list";
        try {
            assertEquals("{\"success\":true}", message(Program.call("jx_setNavigationAllowedDomains", "[\"127.0.0.1\"]", new JsFunction())));
            assertEquals("{\"navigationAllowlist\":[\"127.0.0.1\"]}", message(Program.call("jx_getNavigationAllowedDomains")));
            refusesThenLoads(offList, Program.siteUrl + "/on-list");
        } finally {
            Program.call("jx_setNavigationAllowedDomains", "[]", null);
            backToTheStartPage();
        }
    }

    @Test
    void refusesNavigationToAForbiddenUrlAndCallsTheBlockCallback() throws Exception {
        try {
            Program.call("jx_setNavigationForbiddenUrls", "[\"127.0.0.1/forbidden\"]", new JsFunction());
            assertEquals("{\"navigationBlocklist\":[\"127.0.0.1/forbidden\"]}", message(Program.call("jx_getNavigationForbiddenUrls")));
            assertEquals("{\"navigationAllowlist\":[]}", message(Program.call("jx_getNavigationAllowedDomains")));
            refusesThenLoads(Program.siteUrl + "/forbidden", Program.siteUrl + "/allowed");

            // An entry written with capitals and a closing slash blocks that folder too.
            Program.call("jx_setNavigationForbiddenUrls", "[\"127.0.0.1/Forbidden/\"]", new JsFunction());
            refusesThenLoads(Program.siteUrl + "/forbidden/", Program.siteUrl + "/allowed");
        } finally {
            Program.call("jx_setNavigationForbiddenUrls", "[]", null);
            backToTheStartPage();
        }
    }

    /** A later navigation to the first URL is refused and told to the page's block callback; one to the second loads. */
    private static void refusesThenLoads(String refused, String loads) throws Exception {
        int from = Program.log.size();
        selectCustomer(refused, false);
        Program.await(from, line -> line.equals("b1: navigation blocked: " + refused), 30);
        Program.await(from, line -> line.equals("invokeAsync: [Navigation to the URL <" + refused + "> is forbidden.]"), 5);
        selectCustomer(loads, false);
        Program.await(from, line -> line.equals("b1: loaded " + loads), 30);
    }

    @Test
    void selectsTheCustomerSiteAfterClearingTheSavedOne() throws Exception {
        File saved = new File(RuntimeEnvironment.getInstance().getAppDataDir(), "default");
        Files.write(saved.toPath(), new byte[] { 1, 2, 3 });
        try {
            int from = Program.log.size();
            selectCustomer(Program.siteUrl + "/customer", true);
            Program.await(from, line -> line.equals("Cleared saved TestNav customer file"), 30);
            assertFalse(saved.exists());
            Program.await(from, line -> line.equals("b1: loaded " + Program.siteUrl + "/customer"), 30);
        } finally {
            backToTheStartPage();
        }
    }

    /** Calls jx_SelectCustomer as the page's wrapper does: [url, clearSavedCustomer], with no callbacks. */
    private static void selectCustomer(String url, boolean clearSaved) {
        JsObject params = new JsObject();
        params.putProperty("0", url);
        params.putProperty("1", clearSaved);
        JsBridgeDelegate.getInstance(null).invoke("jx_SelectCustomer", params);
    }

    private static void backToTheStartPage() throws Exception {
        int from = Program.log.size();
        selectCustomer("", true);
        Program.await(from, line -> line.equals("b1: loaded " + Program.siteUrl + "/index.html"), 30);
    }

    @Test
    void exitingTheApplicationClearsTheSessionAndLoadsTheStartPage() throws Exception {
        SessionRepository stores = AppContext.getInstance().getServer().getResponseFiles();
        stores.setPrimaryStore(new SrfStore(Files.createTempDirectory("srf").toString(), false));
        stores.setAltStore(new SrfStore(Files.createTempDirectory("srf").toString(), false));
        RuntimeEnvironment.getInstance().getSharedMap().put("primary", "somewhere");
        int from = Program.log.size();

        assertEquals("{\"success\":\"yes\"}", message(Program.call("jx_exitApplication")));
        assertNull(stores.getPrimaryStore());
        assertNull(stores.getAltStore());
        assertTrue(RuntimeEnvironment.getInstance().getSharedMap().isEmpty());
        // the start page shows the splash, then goes on to the site in use
        Program.await(Program.log.indexOf(Program.await(from, line -> line.equals("b1: loaded about:blank"), 30)),
                line -> line.startsWith("b1: loaded " + Program.siteUrl), 30);
    }

    @Test
    void closingIsRefusedWhereTheSettingsDoNotEnableIt() throws Exception {
        int from = Program.log.size();
        assertEquals("{\"success\":\"yes\"}", message(Program.call("jx_closeApp")));
        Program.await(from, line -> line.equals("Closing the app via JS is not enabled"), 5);
    }

    /** Starts a PulseAudio server with a null sink on the socket that PULSE_SERVER (set by the pom) names. */
    private static synchronized void startPulse() throws Exception {
        if (pulse != null) {
            return;
        }
        String socket = System.getenv("PULSE_SERVER").substring("unix:".length());
        new File(socket).delete();
        File run = new File(new File(socket).getParentFile(), "pulse-run");
        run.mkdirs();
        ProcessBuilder builder = new ProcessBuilder("pulseaudio", "-n", "--daemonize=no", "--exit-idle-time=-1", "--use-pid-file=no",
                "-L", "module-null-sink sink_name=testsink", "-L", "module-native-protocol-unix socket=" + socket + " auth-anonymous=1");
        builder.environment().put("XDG_RUNTIME_DIR", run.getPath());
        pulse = builder.redirectErrorStream(true).redirectOutput(new File(run, "pulseaudio.log")).start();
        long end = System.currentTimeMillis() + 10000;
        while (new ProcessBuilder("pactl", "info").start().waitFor() != 0) {
            assertTrue(pulse.isAlive() && System.currentTimeMillis() < end, "the sound server did not start");
            Thread.sleep(100);
        }
    }

    private static synchronized void stopPulse() throws Exception {
        if (pulse != null) {
            pulse.destroy();
            pulse.waitFor(10, TimeUnit.SECONDS);
            pulse = null;
        }
    }

    private static File logsFolder() {
        return new File(RuntimeEnvironment.getInstance().getLogsPath());
    }

    private static Stream<String> logFiles() throws Exception {
        List<String> texts = new ArrayList<>();
        for (File file : logsFolder().listFiles()) {
            texts.add(Files.readString(file.toPath()));
        }
        return texts.stream();
    }
}
