package com.melvivik.testnav.tools.zeroconfig;

/**
 * A stand-in for the applet's host (a browser's Java plug-in, which JDK 17 no longer has): it
 * starts a broadcaster for a proctor cache server on the port given, then does what the page
 * does, asking the applet for the servers it has found, and prints them.
 * Run it only inside a network namespace of its own (see README.md).
 */
public class ZeroConfigAppletHost {

	public static void main(final String[] args) {
		
		final ZeroConfigBroadcaster broadcaster = new ZeroConfigBroadcaster(ZeroConfigServiceType.PROCTOR_CACHE);
		broadcaster.start(Integer.parseInt(args[0]));
		
		try {
			
			final ZeroConfigApplet applet = new ZeroConfigApplet();
			System.out.println("Proctor cache servers: " + applet.getProctorCacheServers());
			
		} finally {
			
			broadcaster.stop();
		}
		// The applet has no destroy, so its JmDNS keeps running until the host exits.
		System.exit(0);
	}
}
