// Stand-in for the Adobe AIR runtime's FREObject (com.adobe.fre): an ActionScript value handed
// between the runtime and the extension. Not part of the extension's jar.
package com.adobe.fre;

public class FREObject {

    private final Object value;

    protected FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) {
        return new FREObject(value);
    }

    /** Throws ClassCastException when the value is not a String, as the runtime refuses a mismatch. */
    public String getAsString() {
        return (String) value;
    }

    int getAsInt() {
        return (Integer) value;
    }
}
