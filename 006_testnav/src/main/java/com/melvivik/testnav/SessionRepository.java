package com.melvivik.testnav;

/**
 * Interface for implementers of a class that persists SRF sessions
 * between sessions.
 */
public interface SessionRepository {
    
    /**
     * Saves session data to the SRF stores.
     *
     * @param loginName Name of user to load session for.
     * @param password  Password to use when trying to decrypt session
     * @param customer  Specified customer to check for
     * @param context   Session context
     * @return True if the data was saved to at least one store, false otherwise.
     */
    boolean startSession( String loginName, String password, String customer, TextCipher context ) throws ErrorCodeException;
    
    
    /**
     * Checks if customer name is as expected
     * @param customerName The customer name to check
     * @return the result of the check
     */
    boolean checkCustomer(String customerName);

    /**
     * Loads SRF session information.
     * @param loginName Name of user to load session for.
     * @param password  Password to use when trying to decrypt session.
     * @param context   Session context.
     * @return The SRF session information if any is available
     */
    SrfResult loadSession( String loginName, String password, TextCipher context ) throws ErrorCodeException;

    /**
     * Gets the primary key/value store associated with the current user, if any.
     */
    SrfStore getPrimaryStore();

    /**
     * Sets a primary key/value store associated with the current user.
     *
     * @param newStore The new store
     */
    void setPrimaryStore( SrfStore newStore );

    /**
     * Gets the alternative key/value store associated with the current user, if any.
     */
    SrfStore getAltStore();

    /**
     * Sets a secondary key/value store associated with the current user.
     *
     * @param newStore The new store.
     */
    void setAltStore( SrfStore newStore );

}
