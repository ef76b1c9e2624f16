/*
 * An unchecked exception for the zero-configuration helpers, so callers do not have to catch it.
 * The three nested subclasses let a caller tell apart starting a broadcaster twice, failing to
 * create JmDNS and failing to register a service.
 */
package com.melvivik.testnav.tools.zeroconfig;

public class ZeroConfigException extends RuntimeException {
	
	public ZeroConfigException (final String message) {
		
		super(message);
	}
	
	public ZeroConfigException (final String message, final Exception cause) {
		
		super(message, cause);
	}
	
	public static class ZeroConfigAlreadyRunningException extends ZeroConfigException {

		public ZeroConfigAlreadyRunningException() {
			
			super("Cannot start already running ZeroConfig broadcaster");
		} 
	}
	
	public static class JmDNSInstantiationException extends ZeroConfigException {
		
		public JmDNSInstantiationException(final Exception cause) {
			
			super("Error instantiating JmDNS", cause);
			
		} 
	}
	
	public static class ZeroConfigServiceStartException extends ZeroConfigException {
		
		public ZeroConfigServiceStartException(final ZeroConfigServiceType service, final Exception cause) {
			
			// The message is built by calling service.name(), so a null service throws
			// NullPointerException here before this exception exists.
			super(String.format("Error starting ZeroConfig service %s", service.name()), cause);
			
		} 
	}
}
