// Stand-in for the Adobe AIR runtime's FREExtension (com.adobe.fre), which the runtime provides on a
// device: the type the runtime loads the extension through. Not part of the extension's jar.
package com.adobe.fre;

public interface FREExtension {

    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
