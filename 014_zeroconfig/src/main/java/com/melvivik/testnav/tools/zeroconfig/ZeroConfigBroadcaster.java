package com.melvivik.testnav.tools.zeroconfig;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Registers one service of a fixed type on the local network through its own JmDNS instance.
 */
public class ZeroConfigBroadcaster {
	private final ZeroConfigServiceType service;
	private final JmDNS jmdns;
	private boolean running;
	
	/**
	 * Instantiates a new Zero Config broadcaster
	 * 
	 * @param serviceType The service type to broadcast
	 * @throws JmDNSInstantiationException 
	 */
	public ZeroConfigBroadcaster(final ZeroConfigServiceType serviceType) throws ZeroConfigException.JmDNSInstantiationException {
		
		service = serviceType;
		
		try {
			// Creating JmDNS here means construction fails fast with an unchecked exception
			// instead of failing later in start.
			jmdns = JmDNS.create();
			
		} catch (IOException e) {
			
			throw new ZeroConfigException.JmDNSInstantiationException(e);
		} 
	}
	
	/**
	 * Starts the Zero Config service broadcaster
	 * 
	 * @param port The port to listen on
	 * @throws ZeroConfigAlreadyRunningException 
	 * @throws ZeroConfigServiceStartException 
	 */
	public void start(final int port) throws ZeroConfigException.ZeroConfigAlreadyRunningException, ZeroConfigException.ZeroConfigServiceStartException {
		
		// A second start without stop is rejected rather than registering the service twice.
		if (running) {
			
			throw new ZeroConfigException.ZeroConfigAlreadyRunningException();
		}
		
		try {
			
			// The service name doubles as the instance name and the text record.
			final ServiceInfo serviceInfo = ServiceInfo.create(service.getProtocol(), service.getServiceName(), port, service.getServiceName());
			jmdns.registerService(serviceInfo);
			// Set only after registration succeeds, so a failed start can be retried.
			running = true;
			
		} catch (final IOException e) {
			
			throw new ZeroConfigException.ZeroConfigServiceStartException(service, e);
		}
	}
	
	/**
	 * Stops the Zero Config service broadcaster
	 */
	public void stop() {
		
		if (running) {
			
			running = false;
			// Closing discards the JmDNS instance, and it is never recreated, so start after stop
			// will not work.
			try {
				jmdns.close();
			} catch (final IOException e) {
				
				throw new ZeroConfigException("Error closing JmDNS", e);
			}
		}
	}
}
