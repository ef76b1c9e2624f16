package com.melvivik.testnav;

import java.io.ByteArrayInputStream;

/**
 * The bytes of a requested range, reporting the range's length as what is available.
 */
public class RangeInputStream extends ByteArrayInputStream {

    private final long length;

    public RangeInputStream(byte[] bytes, long length) {
        super(bytes);
        this.length = length;
    }

    @Override
    public int available() {
        return (int) length;
    }
}
