/*
 * Accepts and discards every byte and ignores close, so anything written through it produces no
 * output.
 */
package com.galtaren.log;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream {

    @Override
    public void write(int b) throws IOException {
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
    }
    @Override
    public void close() {
    }

}
