package com.melvivik.testnav;

/**
 * Contract for storing, loading and deleting session recovery files across a primary and an
 * alternate SrfLocation, with the same signatures as SrfService's public methods.
 */
public interface SrfStore {
    boolean storeInSRF(String file, String sse, String contents, Cryptor cryptor);
    boolean deleteFromAll(String file);
    String loadFromSRF(String file, String sse, Cryptor cryptor);
    SrfLocation getPrimary();
    void setPrimary(SrfLocation loc);
    SrfLocation getAlternate();
    void setAlternate(SrfLocation loc);
}
