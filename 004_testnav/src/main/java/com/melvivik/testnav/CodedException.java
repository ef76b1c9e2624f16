package com.melvivik.testnav;

/**
 * Exception class with an integer error code.
 */
public final class CodedException extends Exception {
    /** The code associated with this exception */
    private int code = 0;

    /**
     * Create a <code>CodedException</code> with the given code and message.
     *
     * @param code Integer error code
     * @param message Message describing error
     */
    public CodedException(final int code, final String message) {
        super(message);
        // The code is set only here and has no setter, so it stays fixed for the life of the
        // exception.
        this.code = code;
    }

    /**
     * Get the associated code for this error.
     *
     * @return integer code
     */
    public final int getCode() {
        return code;
    }
}
