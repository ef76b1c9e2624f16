package com.melvivik.testnav.tools.zeroconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Broadcaster, discovery and applet over mDNS, each run in a child JVM inside its own network namespace. */
class ZeroConfigTest {

	/** The answers of the test-side main: every answer that was not empty, then its last answer. */
	private static List<String> answers(String... ports) throws Exception {
		String output = ZeroConfigNamespace.run(ZeroConfigNamespace.class, ports);
		List<String> lines = output.lines().filter(line -> line.startsWith("found: ") || line.startsWith("last: ")).toList();
		assertTrue(lines.size() > 1 && lines.get(lines.size() - 1).startsWith("last: "), output);
		return lines;
	}

	@Test
	void discoveryFindsAnAnnouncedServerWithItsAddressAndPort() throws Exception {
		assertEquals("found: [ProctorCache [127.0.0.2]:8001]", answers("8001").get(0));
	}

	@Test
	void twoServersAreEachFoundOnceAndALaterCallReturnsOnlyNewOnes() throws Exception {
		List<String> lines = answers("8001", "8002");
		String found = String.join("\n", lines.subList(0, lines.size() - 1));
		assertEquals(2, found.split("ProctorCache").length - 1, found);
		assertTrue(found.contains("[127.0.0.2]:8001]") && found.contains("[127.0.0.3]:8002]"), found);
		assertEquals("last: []", lines.get(lines.size() - 1));
	}

	@Test
	void theAppletReturnsTheServersDiscoveryFound() throws Exception {
		String output = ZeroConfigNamespace.run(ZeroConfigAppletHost.class, "8003");
		assertTrue(output.contains("Proctor cache servers: [ProctorCache [127.0.0.1]:8003]"), output);
	}
}
