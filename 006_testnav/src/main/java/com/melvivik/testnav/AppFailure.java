/*
 * A checked exception that carries an integer error code alongside its message, read back through
 * getErrorCode.
 */
package com.melvivik.testnav;

public final class AppFailure extends Exception {

    private int code = 0;

    public AppFailure(int errorCode, String message) {
        super(message);
        code = errorCode;
    }

    public final int getErrorCode() {
        return code;
    }
}
