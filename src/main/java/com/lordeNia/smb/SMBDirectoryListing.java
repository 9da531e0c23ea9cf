/*
 * Lists one directory of an SMB share synchronously on the calling thread and returns the listing
 * as a JSON array string. Arguments arrive in the same six-slot order as the other SMB functions.
 * Each entry carries its name, a path formed by joining the requested path and the name with "/",
 * and whether the directory attribute bit is set. Connection or share failures return
 * dispatchErrorSync's result instead, and success returns dispatchSuccessSync with the JSON text.
 */
package com.lordeNia.smb;

import android.os.StrictMode;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import org.json.JSONArray;
import org.json.JSONObject;

public class SMBDirectoryListing implements FREFunction {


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
        String Json = null;

        // Unreadable arguments are skipped silently, so an exception leaves that value and all
        // later ones null.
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

        // Lifts StrictMode for whichever thread runs call, because the network calls below happen
        // inline on that thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SMBClient client = new SMBClient();
        try (Connection connection = client.connect(hostname)) {
            AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
            Session session = connection.authenticate(ac);
            // Connect to Share
            try (DiskShare share = (DiskShare) session.connectShare(shareName)) {

                JSONArray Array = new JSONArray();

                for (FileIdBothDirectoryInformation f : share.list(path)) {

                    JSONObject object = new JSONObject();
                    object.put("name", f.getFileName());
                    // Example: path "docs" and name "a.txt" give "docs/a.txt"; an empty path gives
                    // "/a.txt".
                    object.put("path", path + "/" + f.getFileName());

                    // Tests the FILE_ATTRIBUTE_DIRECTORY bit within the entry's attribute mask.
                    if (EnumWithValue.EnumUtils.isSet(f.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                        object.put("isDir", true);
                    } else {
                        object.put("isDir", false);
                    }

                    Array.put(object);
                }

                Json = Array.toString();

            } catch (Exception e) {
                // Returning from inside the try blocks still closes the share and then the
                // connection before the value is handed back.
                return extContext.dispatchErrorSync(e);
            }
        } catch (Exception e) {
            return extContext.dispatchErrorSync(e);
        }

        result = extContext.dispatchSuccessSync(Json);

        return result;
    }
}
