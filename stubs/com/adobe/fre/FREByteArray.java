// Stand-in for the Adobe AIR runtime's FREByteArray (com.adobe.fre): an ActionScript ByteArray whose
// bytes the extension reads or writes between acquire() and release(). Not part of the extension's jar.
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FREByteArray extends FREObject {

    private byte[] bytes = new byte[0];
    private boolean acquired;

    private FREByteArray() {
        super(null);
    }

    public static FREByteArray newByteArray() {
        return new FREByteArray();
    }

    /** Only "length" is known: it sizes the array, keeping the bytes that fit. */
    public void setProperty(String name, FREObject value) {
        if (!"length".equals(name)) {
            throw new IllegalArgumentException("No property " + name);
        }
        bytes = Arrays.copyOf(bytes, value.getAsInt());
    }

    public void acquire() {
        acquired = true;
    }

    public ByteBuffer getBytes() {
        if (!acquired) {
            throw new IllegalStateException("ByteArray not acquired");
        }
        return ByteBuffer.wrap(bytes);
    }

    public long getLength() {
        return bytes.length;
    }

    public void release() {
        acquired = false;
    }
}
