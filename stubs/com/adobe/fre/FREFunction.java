// Stand-in for the Adobe AIR runtime's FREFunction (com.adobe.fre): a function that the ActionScript
// side calls by name through its context. Not part of the extension's jar.
package com.adobe.fre;

public interface FREFunction {

    FREObject call(FREContext context, FREObject[] args);
}
