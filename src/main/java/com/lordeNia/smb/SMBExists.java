/*
 * Checks synchronously whether a path on an SMB share exists as either a folder or a file, reading
 * the same six arguments as the other SMB functions. The boolean is returned through
 * dispatchSuccessSync. Any connection, authentication or share error returns dispatchErrorSync's
 * result instead.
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

public class SMBExists implements FREFunction {


    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        FREObject result = null;
        final SMBExtensionContext extContext = (SMBExtensionContext) context;

        String hostname = null;
        String username = null;
        String password = null;
        String domain = null;
        String shareName = null;
        String path = null;
        Boolean resultVal = false;

        // A failed read leaves that argument and every later one null, and the connection is still
        // attempted with those values.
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

        // Allows network access on the calling thread, since the SMB calls run inline rather than
        // on a worker.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SMBClient client = new SMBClient();
        try (Connection connection = client.connect(hostname)) {
            // A null password is replaced with an empty char array.
            AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
            Session session = connection.authenticate(ac);
            // Connect to Share
            try (DiskShare share = (DiskShare) session.connectShare(shareName)) {
                // The folder test runs first, and fileExists is reached only when it is false.
                // resultVal stays false when both tests are false.
                if (share.folderExists(path)) {
                    resultVal = true;
                } else if (share.fileExists(path)) {

                    resultVal = true;
                }
            } catch (Exception e) {
                return extContext.dispatchErrorSync(e);
            }
        } catch (Exception e) {
            return extContext.dispatchErrorSync(e);
        }

        result = extContext.dispatchSuccessSync(resultVal);

        return result;
    }


}
