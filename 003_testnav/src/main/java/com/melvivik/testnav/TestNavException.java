/*
 * Checked exception carrying a detail string alongside its message; every construction logs a
 * warning with the message and cause. The public constructor stores its first argument, named
 * errorCode, as the detail.
 */
package com.melvivik.testnav;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestNavException extends Exception {

    private static final Logger LOG = LoggerFactory.getLogger(TestNavException.class);

    private TestNavException(String detail, String message, Throwable cause) {
        super(message, cause);

        this.detail = detail;

        LOG.warn(message, cause);
    }

    public TestNavException(String errorCode, String message) {
        this(errorCode, message, null);
    }

    public final String getDetail() {
        return detail;
    }


    private String detail = "";
}
