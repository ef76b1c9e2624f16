package com.melvivik.testnav.tools.zeroconfig;

import java.util.List;

import javax.swing.JApplet;

/**
 * An applet which handles zero configuration
 * network searches
 */
public class ZeroConfigApplet extends JApplet {

	/**
	 * Holds the discovered-service history, so each server is reported only once over the applet's
	 * lifetime.
	 */
	private final ZeroConfigDiscovery zeroConfigDiscovery;
	
	public ZeroConfigApplet() {
		
		//Initialize size to 1,1 because we want a headless applet
		setSize(1,1);
		
		//Initialize the ZeroConfig discovery service
		zeroConfigDiscovery = new ZeroConfigDiscovery();
	}
	
	/**
	 * Returns a list of the proctor cache servers discovered on the network 
	 * using ZeroConfig that were not returned by an earlier call.
	 * 
	 * @return The list of proctor cache servers
	 */
	public List<ZeroConfigServiceInfo> getProctorCacheServers() {
		
		// Returns only servers not reported by an earlier call; a repeat call with nothing new
		// yields an empty list.
		return zeroConfigDiscovery.discover(ZeroConfigServiceType.PROCTOR_CACHE);
	}

}
