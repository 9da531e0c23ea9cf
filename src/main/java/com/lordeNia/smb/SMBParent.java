/*
 * Returns the parent of the given path string, worked out with java.io.File, as a runtime string.
 */
package com.lordeNia.smb;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;

public class SMBParent implements FREFunction {
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject result = null;
        String path = null;
        try {
            if (args[0] != null) {
                path = args[0].getAsString();
            }
        } catch (Exception e) {
            // Ignore
        }

        // Null or empty input returns null rather than an empty string.
        if (path == null || path.isEmpty()) {
            return null;
        }

        File file = new File(path);

        // For "dir/a.txt" this is "dir"; for "a.txt" it is null, so getPath throws, the catch
        // keeps parentName empty, and "" is returned.
        File parentPath = file.getParentFile();
        String parentName = "";
        try {
            parentName = parentPath.getPath();
        } catch (Exception e) {}

        try {
            result = FREObject.newObject(parentName);
        } catch (Exception e) {}

        return result;
    }
}
