package com.melvivik.testnav;

/**
 * Custom exception containing an integer error code
 *
 */
public final class ErrorCodeException extends Exception
{
    /**
     * Error code
     */
    private int mErrorCode = 0;

    /**
     * Constructor
     *
     * @param code Error code
     * @param message Error message
     */
    public ErrorCodeException(int code, String message)
    {
        super(message);

        // The code is stored as given, with no range or sign check.
        mErrorCode = code;
    }

    /**
     * Gets error code
     *
     * @return Error code
     */
    public final int getErrorCode()
    {
        return mErrorCode;
    }
}
