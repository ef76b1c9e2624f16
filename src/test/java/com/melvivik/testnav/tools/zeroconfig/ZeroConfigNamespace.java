package com.melvivik.testnav.tools.zeroconfig;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a main in a child JVM inside a network namespace of its own: loopback only, multicast on. */
final class ZeroConfigNamespace {

	/** Runs the main class with the arguments; returns its output once it has exited. */
	static String run(Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("unshare", "-n", "sh", "-c",
				"ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo && exec \"$0\" \"$@\"",
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main.getName()));
		cmd.addAll(List.of(args));
		File out = File.createTempFile("zeroconfig", ".txt");
		out.deleteOnExit();
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		if (!process.waitFor(90, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
		return Files.readString(out.toPath());
	}

	/**
	 * A test-side main: one broadcaster per port given, then one discovery asked until it has found as many
	 * servers (at most 30 s), each answer that is not empty printed, then asked once more, that answer printed.
	 */
	public static void main(String[] args) throws InterruptedException {
		List<ZeroConfigBroadcaster> broadcasters = new ArrayList<>();
		for (String port : args) {
			// each server on an address of its own, as on a network of hosts (127.0.0.2, 127.0.0.3, ...)
			System.setProperty("net.mdns.interface", "127.0.0." + (2 + broadcasters.size()));
			broadcasters.add(new ZeroConfigBroadcaster(ZeroConfigServiceType.PROCTOR_CACHE));
			broadcasters.get(broadcasters.size() - 1).start(Integer.parseInt(port));
		}
		System.clearProperty("net.mdns.interface");
		ZeroConfigDiscovery discovery = new ZeroConfigDiscovery();
		for (long found = 0, end = System.currentTimeMillis() + 30_000; found < args.length && System.currentTimeMillis() < end; Thread.sleep(200)) {
			List<ZeroConfigServiceInfo> servers = discovery.discover(ZeroConfigServiceType.PROCTOR_CACHE);
			found += servers.size();
			if (!servers.isEmpty()) System.out.println("found: " + servers);
		}
		System.out.println("last: " + discovery.discover(ZeroConfigServiceType.PROCTOR_CACHE));
		discovery.close();
		broadcasters.forEach(ZeroConfigBroadcaster::stop);
		System.exit(0);
	}
}
