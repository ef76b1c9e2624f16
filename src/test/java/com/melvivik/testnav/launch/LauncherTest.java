package com.melvivik.testnav.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's jobs, each run as a user runs the launcher (needs a display: run under Xvfb). */
class LauncherTest {
	/** A TestNav shipped in an update: it prints its launch arguments and asks the launcher for updates on each input line. */
	private static final String UPDATED_TESTNAV = "package com.melvivik.testnav;\n"
			+ "public class TestNav {\n"
			+ "  public TestNav(javafx.stage.Stage stage, java.util.Map args) {\n"
			+ "    System.out.println(\"UPDATED TESTNAV \" + new java.util.TreeMap(args));\n"
			+ "    new Thread(() -> { java.util.Scanner in = new java.util.Scanner(System.in); while (in.hasNextLine()) { in.nextLine(); try {\n"
			+ "      Class<?> c = Class.forName(\"com.melvivik.testnav.launch.Launcher\", true, TestNav.class.getClassLoader().getParent());\n"
			+ "      Object launcher = c.getMethod(\"getInstance\").invoke(null);\n"
			+ "      System.out.println(\"UPDATE AVAILABLE \" + c.getMethod(\"checkForUpdate\").invoke(launcher));\n"
			+ "    } catch (Exception e) { e.printStackTrace(System.out); } } }).start();\n"
			+ "  }\n}\n";

	@TempDir
	File home;

	@Test
	void offlineStartSkipsTheUpdateAndOpensTheWindow() throws Exception {
		HttpServer startPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		startPage.createContext("/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
		startPage.start();
		String startPageUrl = "http://127.0.0.1:" + startPage.getAddress().getPort();
		LauncherProcess.settings(home, startPageUrl);
		File emptySite = Files.createDirectories(home.toPath().resolve("site")).toFile();
		try (LauncherProcess launcher = new LauncherProcess(home, "--mode=custom", "--updateuri=" + emptySite.toURI())) {
			launcher.await("Processing complete, launching TestNav", 30);
			assertFalse(launcher.output().contains("items to download"), launcher.output());
			String log = programLog("b1: loaded " + startPageUrl + "/index.html");
			assertTrue(log.contains("putProperty: jx_bridge = com.melvivik.testnav.JsBridgeDelegate"), log);
			assertTrue(log.contains("Opening window with height of"), log);
		} finally {
			startPage.stop(0);
		}
	}

	@Test
	void closingTheWindowTearsDownAndExits() throws Exception {
		try (LauncherProcess program = new LauncherProcess(CloseWindowMain.class.getName(), home, "--mode=custom", "--updateuri=" + home.toURI())) {
			assertTrue(program.process.waitFor(60, TimeUnit.SECONDS), program.output());
			assertEquals(0, program.process.exitValue());
			assertTrue(program.output().contains("Closing the program's window"), program.output());
		}
		assertTrue(programLog("Cleaning up resources before shutdown").contains("Cleaning up resources before shutdown"));
	}

	/** Waits until the program's log in the home folder holds the text, and returns the log. */
	private String programLog(String text) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		String log = "";
		while (!log.contains(text) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			try (Stream<Path> files = Files.walk(home.toPath())) {
				log = files.filter(f -> f.toString().endsWith("-Started.log")).map(f -> {
					try { return Files.readString(f); } catch (java.io.IOException e) { return ""; }
				}).findFirst().orElse("");
			}
		}
		return log;
	}

	@Test
	void updatesFromALocalSiteAndReusesTheCachedUpdate() throws Exception {
		byte[] zip = appZip();
		Path site = site("[version]\nmajor=1.8\nupdate=5\n[common]\n" + entry("app.zip", zip) + "\n", "app.zip", zip);
		try (LauncherProcess launcher = new LauncherProcess(home, "--mode=custom", "--updateuri=" + site.toUri())) {
			String started = launcher.await("UPDATED TESTNAV", 30);
			assertTrue(started.contains("APP_VERSION_UPDATE=5"), started);
			assertTrue(started.contains("EXTRACT_LOCATION="), started);
			assertTrue(started.contains("UPDATED_NATIVE_LOCATION="), started);
			assertTrue(launcher.output().contains("Update files available and verified"));
		}
		// The site no longer answers: the cached config and the downloaded zip are used again.
		Files.delete(site.resolve("desktop/1.8.2/config"));
		Files.delete(site.resolve("desktop/1.8.2/update/app.zip"));
		try (LauncherProcess launcher = new LauncherProcess(home, "--mode=custom", "--updateuri=" + site.toUri())) {
			assertTrue(launcher.await("UPDATED TESTNAV", 30).contains("APP_VERSION_UPDATE=5"));
			assertFalse(launcher.output().contains("items to download"), launcher.output());
		}
	}

	@Test
	void checksStopTheUpdate() throws Exception {
		byte[] zip = appZip();
		String header = "[version]\nmajor=1.8\nupdate=0\n[common]\n";
		Path badMd5 = site(header + "app.zip;" + md5(new byte[] { 1 }) + ";" + zip.length + "\n", "app.zip", zip);
		assertUpdateFails(badMd5, "Update files are missing or have been altered");

		Path missingFile = site(header + entry("gone.zip", zip) + "\n", "app.zip", zip);
		assertUpdateFails(missingFile, "Unable to download update files");

		Path plainConfig = site(header, "app.zip", zip);
		Files.write(plainConfig.resolve("desktop/1.8.2/config"), header.getBytes(StandardCharsets.UTF_8));
		assertUpdateFails(plainConfig, "Unable to decrypt config file");

		Path otherMajor = site("[version]\nmajor=1.9\n", "app.zip", zip);
		assertUpdateFails(otherMajor, "Major version mismatch");
	}

	private void assertUpdateFails(Path site, String reason) throws Exception {
		try (LauncherProcess launcher = new LauncherProcess(home, "--mode=custom", "--updateuri=" + site.toUri())) {
			launcher.await(reason, 60);
			Thread.sleep(700);
			assertFalse(launcher.output().contains("launching TestNav"), launcher.output());
		}
	}

	@Test
	void aSecondStartExitsWhileTheFirstRuns() throws Exception {
		try (LauncherProcess first = new LauncherProcess(home, "--mode=custom", "--updateuri=" + home.toURI())) {
			first.await("Starting update processing", 30);
			try (LauncherProcess second = new LauncherProcess(home, "--mode=custom", "--updateuri=" + home.toURI())) {
				assertTrue(second.process.waitFor(30, TimeUnit.SECONDS), "the second copy still runs");
				assertFalse(second.output().contains("Starting splash screen"), second.output());
			}
		}
	}

	@Test
	void writesItsLogAndKeepsAtMostFiveLogFiles() throws Exception {
		try (LauncherProcess launcher = new LauncherProcess(home, "--forcelogtofile=true", "--mode=custom", "--updateuri=" + home.toURI())) {
			launcher.await("launching TestNav", 30);
			waitForLogs(1);
		}
		File logDir = waitForLogs(1).get(0).getParentFile();
		for (int i = 1; i <= 6; i++)
			Files.writeString(logDir.toPath().resolve("2020010" + i + "-000000.log"), "old");
		try (LauncherProcess launcher = new LauncherProcess(home, "--forcelogtofile=true", "--mode=custom", "--updateuri=" + home.toURI())) {
			launcher.await("launching TestNav", 30);
			long end = System.currentTimeMillis() + 20000;
			while (new File(logDir, "20200101-000000.log").exists() && System.currentTimeMillis() < end) Thread.sleep(200);
		}
		List<File> logs = waitForLogs(5);
		assertEquals(5, logs.size(), logs.toString());
		assertFalse(new File(logDir, "20200102-000000.log").exists());
		assertTrue(new File(logDir, "20200106-000000.log").exists());
		assertTrue(logs.stream().anyMatch(f -> !f.getName().startsWith("2020")));
	}

	@Test
	void checkForUpdateAsTheProgramCallsIt() throws Exception {
		byte[] zip = appZip();
		String config = "[version]\nmajor=1.8\nupdate=0\n[common]\n" + entry("app.zip", zip) + "\n";
		Path site = site(config, "app.zip", zip);
		try (LauncherProcess launcher = new LauncherProcess(home, "--mode=custom", "--updateuri=" + site.toUri())) {
			launcher.await("UPDATED TESTNAV", 30);
			launcher.send("check");
			assertEquals("UPDATE AVAILABLE false", launcher.await("UPDATE AVAILABLE", 30));
			Files.write(site.resolve("desktop/1.8.2/config"), encrypt(config + entry("more.zip", zip) + "\n"));
			launcher.send("check");
			assertEquals("UPDATE AVAILABLE true", launcher.await("UPDATE AVAILABLE true", 30));
		}
	}

	private List<File> waitForLogs(int atLeast) throws InterruptedException, java.io.IOException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try (Stream<Path> files = Files.walk(home.toPath())) {
				List<File> logs = files.map(Path::toFile).filter(f -> f.getParentFile().getName().equals("errorlog") && f.getName().endsWith(".log")).toList();
				if (logs.size() >= atLeast || System.currentTimeMillis() > end) return logs;
			}
			Thread.sleep(200);
		}
	}

	/** Lays out an update site as the launcher reads it: desktop/VERSION/config and desktop/VERSION/update/FILE. */
	private Path site(String config, String fileName, byte[] file) throws Exception {
		Path root = Files.createTempDirectory(home.toPath(), "site");
		Path version = Files.createDirectories(root.resolve("desktop/1.8.2/update"));
		Files.write(version.resolve(fileName), file);
		Files.write(version.getParent().resolve("config"), encrypt(config));
		return root;
	}

	/** Encrypts with the launcher's own key and cipher settings. */
	static byte[] encrypt(String config) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(launcherBytes("KEY_BYTES"), "AES"), new IvParameterSpec(launcherBytes("IV_BYTES")));
		return cipher.doFinal(config.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] launcherBytes(String name) throws Exception {
		Field field = LauncherUtils.class.getDeclaredField(name);
		field.setAccessible(true);
		return (byte[]) field.get(null);
	}

	private static String entry(String name, byte[] file) throws Exception {
		return name + ";" + md5(file) + ";" + file.length;
	}

	private static String md5(byte[] file) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(file));
	}

	/** A zip holding a jar with the updated TestNav, and a native/ folder. */
	private byte[] appZip() throws Exception {
		Path src = Files.createTempDirectory(home.toPath(), "src");
		Path java = Files.createDirectories(src.resolve("com/melvivik/testnav")).resolve("TestNav.java");
		Files.writeString(java, UPDATED_TESTNAV);
		String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classpath, "-d", src.toString(), java.toString()));
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(jar)) {
			out.putNextEntry(new ZipEntry("com/melvivik/testnav/TestNav.class"));
			out.write(Files.readAllBytes(src.resolve("com/melvivik/testnav/TestNav.class")));
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("lib/app.jar"));
			out.write(jar.toByteArray());
			out.putNextEntry(new ZipEntry("native/readme.txt"));
			out.write("native libraries".getBytes(StandardCharsets.UTF_8));
		}
		return zip.toByteArray();
	}
}
