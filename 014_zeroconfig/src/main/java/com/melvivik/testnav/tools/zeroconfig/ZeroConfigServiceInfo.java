package com.melvivik.testnav.tools.zeroconfig;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.jmdns.ServiceInfo;

/**
 * A server found over ZeroConfig, as it was found. A server is where it is reached (its addresses
 * and port), so one found twice, even under another name after an mDNS rename, is equal to itself.
 */
public class ZeroConfigServiceInfo {
	private final ZeroConfigServiceType serviceType;
	private final String name;
	private final List<String> addresses;
	private final int port;
	
	public ZeroConfigServiceInfo(final ZeroConfigServiceType serviceType, final ServiceInfo serviceInfo) {
		
		this.serviceType = serviceType;
		name = serviceInfo.getName();
		addresses = Arrays.asList(serviceInfo.getHostAddresses());
		port = serviceInfo.getPort();
	}
	
	@Override
	public boolean equals(final Object other) {
		
		return other instanceof ZeroConfigServiceInfo
				&& serviceType == ((ZeroConfigServiceInfo) other).serviceType
				&& addresses.equals(((ZeroConfigServiceInfo) other).addresses)
				&& port == ((ZeroConfigServiceInfo) other).port;
	}
	
	@Override
	public int hashCode() {
		
		return Objects.hash(serviceType, addresses, port);
	}
	
	/**
	 * @return The name, addresses and port, e.g. "ProctorCache [127.0.0.1]:8001"
	 */
	@Override
	public String toString() {
		
		return name + " " + addresses + ":" + port;
	}
}
