package com.melvivik.testnav.launch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.melvivik.testnav.RuntimeEnvironment;

/** The launcher started as a user starts it: its own JVM, JavaFX on the module path, its own home folder. */
final class LauncherProcess implements AutoCloseable {
	final Process process;
	private final List<String> lines = new ArrayList<>();

	LauncherProcess(File home, String... args) throws IOException {
		this(LauncherMain.class.getName(), home, args);
	}

	LauncherProcess(String mainClass, File home, String... args) throws IOException {
		settings(home, "http://127.0.0.1:1");
		List<String> modules = new ArrayList<>(), classes = new ArrayList<>();
		for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
			(entry.contains("openjfx") ? modules : classes).add(entry);
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--module-path", String.join(File.pathSeparator, modules), "--add-modules", "javafx.controls",
				"-Duser.home=" + home.getAbsolutePath(), "-Djava.io.tmpdir=" + home.getAbsolutePath()));
		cmd.addAll(List.of("-cp", String.join(File.pathSeparator, classes), mainClass));
		cmd.addAll(List.of(args));
		process = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null; ) {
					synchronized (lines) { lines.add(line); lines.notifyAll(); }
				}
			} catch (IOException ignored) { }
		});
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Writes the program's settings file in the home folder, once: its start page is a loopback URL, so the
	 * program started by the launcher calls no outside host.
	 */
	static void settings(File home, String startPage) throws IOException {
		File settings = new File(new File(home, RuntimeEnvironment.getInstance().getPearsonDir().getName()), "config.properties");
		settings.getParentFile().mkdirs();
		if (!settings.exists())
			Files.writeString(settings.toPath(), "mode=debug\nappstartpageurlmode=custom\nappstartpageurl=" + startPage + "\n");
	}

	/** Waits for an output line holding the text; returns it, or fails with all the output so far. */
	String await(String text, long seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000;
		synchronized (lines) {
			for (int seen = 0; ; ) {
				for (; seen < lines.size(); seen++)
					if (lines.get(seen).contains(text)) return lines.get(seen);
				long left = end - System.currentTimeMillis();
				if (left <= 0) throw new AssertionError("no line with '" + text + "' in:\n" + String.join("\n", lines));
				lines.wait(left);
			}
		}
	}

	String output() {
		synchronized (lines) { return String.join("\n", lines); }
	}

	void send(String line) throws IOException {
		OutputStream in = process.getOutputStream();
		in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		in.flush();
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
	}
}
