/*
 * Exception that carries a string error code next to its message, read back through getCode;
 * creating one logs the message at warn level.
 */
package com.melvivik.testnav;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorCodeException extends java.lang.Exception
{
    private static final Logger logger = LoggerFactory.getLogger(ErrorCodeException.class);
    private         String code = "";

    private ErrorCodeException(final String code, final String text, final Throwable cause)
    {
        super(text, null);
        this.code = code;
        logger.warn(text, (Throwable) null);
    }

    public ErrorCodeException(final String errorCode, final String message)
    {
        this(errorCode, message, null);
    }

    /**
     * Returns the code given at construction, such as "1003" from SrfLoadHandler.openSource.
     */
    public final String getCode()
    {
        return this.code;
    }
}
