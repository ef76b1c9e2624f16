/*
 * Finds services on the local network through multicast DNS using a single JmDNS instance, and
 * reports each service only once. The constructor creates that instance and wraps a creation
 * failure in an unchecked exception. Each discover call lists one service type, keeps the entries
 * whose names match, and records them per type so that later calls return only services not seen
 * before. close releases the JmDNS instance.
 */
package com.melvivik.testnav.tools.zeroconfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class ZeroConfigDiscovery {
	
	private final JmDNS jmdns;
	
	/**
	 * Holds the services already returned, per type. Entries are added and never removed, so once
	 * this instance has reported a service it does not report it again.
	 */
	private final Map<ZeroConfigServiceType, Set<ZeroConfigServiceInfo>> discoveredServices = new HashMap<ZeroConfigServiceType, Set<ZeroConfigServiceInfo>>();
	
	/**
	 * Instantiates a new Zero Config discovery service
	 * @throws JmDNSInstantiationException 
	 */
	public ZeroConfigDiscovery() throws ZeroConfigException.JmDNSInstantiationException {
		
		try {
			jmdns = JmDNS.create();
			
		} catch (IOException e) {
			
			throw new ZeroConfigException.JmDNSInstantiationException(e);
		} 
	}
	
	/**
	 * Returns the services of the given type found on the network that
	 * were not returned by an earlier call.
	 */
	public List<ZeroConfigServiceInfo> discover(final ZeroConfigServiceType serviceType) {
		
		// On the first call for a type an empty set is stored, so the lookup that follows always
		// returns a set and not null.
		if (discoveredServices.get(serviceType) == null) {
			
			discoveredServices.put(serviceType, new HashSet<ZeroConfigServiceInfo>());
		}

		final Set<ZeroConfigServiceInfo> alreadyDiscoveredServices = discoveredServices.get(serviceType);
		final Set<ZeroConfigServiceInfo> newlyDiscoveredServices = new HashSet<ZeroConfigServiceInfo>();
		
		final ServiceInfo[] serviceInfoArray = jmdns.list(serviceType.getProtocol());
		
		for (ServiceInfo info : serviceInfoArray) {
			
			// The list above is already limited to the type's protocol, and this prefix test on
			// the name narrows it further to instances of this service.
			if (info.getName().startsWith(serviceType.getServiceName())) {
				
				final ZeroConfigServiceInfo serviceInfo = new ZeroConfigServiceInfo(serviceType, info);
				
				// The duplicate check relies on the equals and hashCode of ZeroConfigServiceInfo,
				// so a service that appears twice in one listing is also added only once.
				if (!alreadyDiscoveredServices.contains(serviceInfo)) {
					
					alreadyDiscoveredServices.add(serviceInfo);
					newlyDiscoveredServices.add(serviceInfo);
				}
			}
		}
		
		// The result is copied out of a HashSet, so its order is unspecified. It is empty when
		// nothing new was found.
		return new ArrayList<ZeroConfigServiceInfo>(newlyDiscoveredServices);
	}
	
	/**
	 * Closes this instance of the Zero Config discovery service
	 */
	public void close() {
		
		try {
			jmdns.close();
		} catch (final IOException e) {
			
			throw new ZeroConfigException("Error closing JmDNS", e);
		}
	}
}
