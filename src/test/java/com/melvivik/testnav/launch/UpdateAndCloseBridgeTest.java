package com.melvivik.testnav.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melvivik.testnav.RuntimeEnvironment;

/** The bridge jobs that reach the launcher or end the program, each in a program started by the launcher in its own JVM (under Xvfb). */
class UpdateAndCloseBridgeTest {
	@TempDir
	File home;

	/** The program's settings: debug mode, its log on the console, the start page on a closed loopback port, and more. */
	private void settings(String more) throws Exception {
		File folder = new File(home, new File(RuntimeEnvironment.getInstance().getLogsPath()).getParentFile().getName());
		folder.mkdirs();
		Files.writeString(new File(folder, "config.properties").toPath(),
				"mode=debug\nappstartpageurlmode=custom\nappstartpageurl=http://127.0.0.1:1\nenableconsolelog=true\n" + more);
	}

	@Test
	void asksTheLauncherWhetherItsUpdateSiteListsAFileItHasNot() throws Exception {
		settings("");
		Path site = Files.createDirectories(home.toPath().resolve("site/desktop/1.8.2/update")).getParent();
		String config = "[version]\nmajor=1.8\nupdate=0\n[common]\n";
		Files.write(site.resolve("config"), LauncherTest.encrypt(config));
		try (LauncherProcess program = new LauncherProcess(BridgeCallMain.class.getName(), home, "--mode=custom", "--updateuri=" + home.toPath().resolve("site").toUri())) {
			program.await("putProperty: jx_bridge", 60);
			program.send("jx_updatesAvailable");
			assertTrue(program.await("]: ok1(", 30).contains("\\\"updatesAvailable\\\":false}"), program.output());

			Files.write(site.resolve("config"), LauncherTest.encrypt(config + "more.zip;" + "AAAA".repeat(6) + ";4\n"));
			program.send("jx_updatesAvailable");
			assertTrue(program.await("]: ok2(", 30).contains("\\\"updatesAvailable\\\":true}"), program.output());
		}
	}

	@Test
	void closingFromThePageTearsDownAndExitsWhereTheSettingsEnableIt() throws Exception {
		settings("closeappjs=true\n");
		try (LauncherProcess program = new LauncherProcess(BridgeCallMain.class.getName(), home, "--mode=custom", "--updateuri=" + home.toURI())) {
			program.await("putProperty: jx_bridge", 60);
			program.send("jx_closeApp");
			assertTrue(program.process.waitFor(60, TimeUnit.SECONDS), program.output());
			assertEquals(0, program.process.exitValue());
			String output = program.output();
			assertTrue(output.indexOf("Shutting down thread pools") > output.indexOf("CloseApp called"), output);
		}
	}
}
