/*
 * Renames a file or directory on an SMB share within its current folder, synchronously, and
 * returns the outcome through SMBExtensionContext. call unpacks seven string arguments, connects
 * and authenticates, and opens the share. It then builds the target path by placing newName beside
 * name, opens the entry with write and delete access, and renames it. A folder is checked before a
 * file. Success returns dispatchSuccessSync(true), and each failure returns the value of a
 * dispatchErrorSync or dispatchCustomErrorSync call.
 */
package com.lordeNia.smb;

import android.os.StrictMode;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.DiskShare;

import java.io.File;
import java.util.EnumSet;

public class SMBRename implements FREFunction  {
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject result = null;
        SMBExtensionContext extContext = (SMBExtensionContext) context;
        String hostname = null, username = null, password = null, domain = null, shareName = null, name = null, newName = null;
        // Set to true after a rename; every path that leaves it false returns an error first.
        Boolean resultVal = false;

        // A null argument leaves its variable null, and an exception skips every later argument.
        try {
            if (args[0] != null) {
                hostname = args[0].getAsString();
            }
            if (args[1] != null) {
                username = args[1].getAsString();
            }
            if (args[2] != null) {
                password = args[2].getAsString();
            }
            if (args[3] != null) {
                domain = args[3].getAsString();
            }
            if (args[4] != null) {
                shareName = args[4].getAsString();
            }
            if (args[5] != null) {
                name = args[5].getAsString();
            }
            if (args[6] != null) {
                newName = args[6].getAsString();
            }
        } catch (Exception e) {
            // Ignore
        }

        // The work runs on the calling thread, so StrictMode checks are lifted before the network
        // calls.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        SMBClient client = new SMBClient();
        try (Connection connection = client.connect(hostname)) {
            AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
                Session session = connection.authenticate(ac);
                try (DiskShare share = (DiskShare) session.connectShare(shareName)) {

                    // The new name stays in the old folder: name "docs/a.txt" with newName "b.txt"
                    // gives "docs/b.txt". For "a.txt", getParentFile returns null, getPath throws,
                    // parentName keeps the empty literal, and the target is just "b.txt".
                    File file = new File(name);

                    File parentPath = file.getParentFile();
                    String parentName = "";
                    try {
                        parentName = parentPath.getPath();
                    } catch (Exception e) {}

                    if (parentName == "") {
                        parentName = newName;
                    }
                    else {
                        parentName = parentName + "/" + newName;
                    }

                 // The entry is opened with FILE_OPEN, so it must already exist, and DELETE access
                 // is requested along with GENERIC_WRITE for the rename.
                 if (share.folderExists(name)) {
                     try (Directory dir = share.openDirectory(name,
                             EnumSet.of(AccessMask.GENERIC_WRITE, AccessMask.DELETE),
                             null,
                             SMB2ShareAccess.ALL,
                             SMB2CreateDisposition.FILE_OPEN,
                             null)) {
                         
                         dir.rename(parentName);

                         resultVal = true;
                     } catch (Exception e) {
                         return extContext.dispatchErrorSync(e);
                     }

                 } else if (share.fileExists(name)) {
                     try (com.hierynomus.smbj.share.File smbFile = share.openFile(name,
                             EnumSet.of(AccessMask.GENERIC_WRITE, AccessMask.DELETE),
                             null,
                             SMB2ShareAccess.ALL,
                             SMB2CreateDisposition.FILE_OPEN,
                             null)){
                         
                         // The rename is made through the open handle, which try-with-resources
                         // closes afterwards.
                         smbFile.rename(parentName);

                         resultVal = true;
                     } catch (Exception e) {
                         return extContext.dispatchErrorSync(e);
                     }
                 } else {
                     // When name is neither a folder nor a file, a custom error with code 0 is
                     // returned.
                     return extContext.dispatchCustomErrorSync(0, "File or directory doesn't exist");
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
