/*
 * Reads six string arguments (host, user, password, domain, share, path) on the caller's thread,
 * then hands them to a new background thread, so call returns null at once. The worker connects,
 * authenticates, opens the disk share and removes the path if it exists as a file. The outcome is
 * reported only through the extension context: a "DELETE" status event carrying the path on
 * success, a custom error with code 0 when the file is absent, or dispatchError for any exception.
 */
package com.lordeNia.smb;

import android.os.StrictMode;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

public class SMBDeleteFileAsync implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        final SMBExtensionContext extContext = (SMBExtensionContext) context;

        String hostname = null;
        String username = null;
        String password = null;
        String domain = null;
        String shareName = null;
        String path = null;

        // Any exception while reading, such as a short array or a non-string argument, is ignored
        // and leaves that value and every later one null.
        try {

            if (args[0] != null)
                hostname = args[0].getAsString();

            if (args[1] != null)
                username = args[1].getAsString();

            if (args[2] != null)
                password = args[2].getAsString();

            if (args[3] != null)
                domain = args[3].getAsString();

            if (args[4] != null)
                shareName = args[4].getAsString();

            if (args[5] != null)
                path = args[5].getAsString();

        } catch (Exception e) {
        }

        // Copies the values into final locals so the anonymous Runnable can capture them.
        final String finalHostname = hostname;
        final String finalUsername = username;
        final String finalPassword = password;
        final String finalDomain = domain;
        final String finalShareName = shareName;
        final String finalPath = path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteFile(finalHostname, finalUsername, finalPassword, finalDomain, finalShareName, finalPath, extContext);
            }
        }).start();
        return null;
    }

    public void deleteFile(String hostname, String username, String password, String domain, String shareName, String path, SMBExtensionContext extContext) {
        // The permissive StrictMode policy is set on the worker thread that runs this method, so
        // the blocking socket calls below are not rejected.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SMBClient client = new SMBClient();
        try (Connection connection = client.connect(hostname)) {
            // A null password is passed as an empty char array.
            AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
            Session session = connection.authenticate(ac);
            // Connect to Share
            try (DiskShare share = (DiskShare) session.connectShare(shareName)) {

                // The existence check comes before rm, so a missing path yields the custom error
                // instead of an exception from the delete.
                boolean fileExists = share.fileExists(path);

                if (fileExists) {

                    share.rm(path);
                    extContext.dispatchStatusEventAsync("DELETE", path);

                } else {
                    extContext.dispatchCustomError(0, "File doesn't exist.");
                }

            } catch (Exception e) {
                // The inner catch covers share access and the delete. The outer one covers
                // connect, authenticate and errors from closing the connection.
                extContext.dispatchError(e);
            }
        } catch (Exception e) {
            extContext.dispatchError(e);
        }
    }
}
