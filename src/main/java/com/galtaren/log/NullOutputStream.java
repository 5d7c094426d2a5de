package com.galtaren.log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Every write is discarded and close does nothing, so the stream stays usable after close.
 */
public class NullOutputStream extends OutputStream {

    @Override
    public void write(int i) throws IOException {
    }

    @Override
    public void write(byte[] date, int i, int i1) throws IOException {
    }
    @Override
    public void close() {
    }

}
