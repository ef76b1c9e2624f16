package com.melvivik.testnav.tools.zeroconfig;

/**
 * The services announced and searched for over ZeroConfig (mDNS)
 */
public enum ZeroConfigServiceType {
	
	PROCTOR_CACHE("_proctorcache._tcp.local.", "ProctorCache");
	
	private final String protocol;
	private final String serviceName;
	
	private ZeroConfigServiceType(final String protocol, final String serviceName) {
		
		this.protocol = protocol;
		this.serviceName = serviceName;
	}
	
	/**
	 * @return The mDNS service type, e.g. "_name._tcp.local."
	 */
	public String getProtocol() {
		
		return protocol;
	}
	
	/**
	 * @return The instance name announced, also the start of every name searched for
	 */
	public String getServiceName() {
		
		return serviceName;
	}
}
