package com.melvivik.testnav;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exception which contains the message for logging, and the code for checking the type of exception
 *
 */
public class ResourceException extends Exception {

    private static final Logger log = LoggerFactory.getLogger(ResourceException.class);

    /**
     * The code used to identify the exception by type
     */
    private String code = "";

    /**
     * Creates the exception including logging of the message to the log file
     *
     * @param code    The unique code for this exception
     * @param message The message
     */
    public ResourceException(String code, String message) {
        // No cause is attached. The message is still logged.
        this(code, message, null);
    }

    /**
     * Creates the exception including logging of the message to the log file
     *
     * @param code    The unique code for this exception
     * @param message The message
     * @param inner   The original exception that caused this error
     */
    private ResourceException(String code, String message, Throwable inner) {
        super(message, inner);
        this.code = code;
        // Logging happens at construction time, so every instance created is logged at warn, even
        // if it is later caught and ignored.
        log.warn(message, inner);
    }

    /**
     * Gets the code for this exception
     *
     * @return The exception code
     */
    public final String getCode() {
        return this.code;
    }

}
