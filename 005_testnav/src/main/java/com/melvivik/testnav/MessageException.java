/*
 * Unchecked exception that carries a detail string alongside its message and logs the message as a
 * warning when it is built. The public constructor always passes a null cause, so neither the
 * exception nor the log entry holds a cause.
 */
package com.melvivik.testnav;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageException extends RuntimeException {

	private static final Logger log = LoggerFactory.getLogger(MessageException.class);
	private String detail = "";
	
	public MessageException(String detail, String message)
	{
		this( detail, message, null);
	}
	
	private MessageException(String detail, String message, Throwable cause) {
		super(message,null);
        this.detail = detail;
        log.warn(message, cause);
    }
	
	   public final String getDetail() {
	        return detail;
	    }
		
}
