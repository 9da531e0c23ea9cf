/*
 * Returns a new SMBExtensionContext for any requested context type; initialize and dispose do
 * nothing.
 */
package com.lordeNia.smb;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class SMBExtension implements FREExtension {


    @Override
    public FREContext createContext(String contextType) {
        return new SMBExtensionContext();
    }


    @Override
    public void dispose() {
    }

    @Override
    public void initialize() {
    }

}
