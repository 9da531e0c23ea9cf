/*
 * Writes a byte array to a file on an SMB share on a background thread and reports the outcome
 * through SMBExtensionContext events. call unpacks the host, user, password, domain, share, path
 * and data arguments, copies the data out of the runtime's byte array, starts a thread running
 * overwriteFile, and returns null at once. The caller therefore learns the result only from an
 * EDIT status event or from a dispatched error. overwriteFile connects, authenticates, opens the
 * share and then the file, and writes; try-with-resources closes each resource in reverse order.
 */
package com.lordeNia.smb;

import android.os.StrictMode;

import com.adobe.fre.FREByteArray;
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
import com.hierynomus.smbj.share.DiskShare;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;

public class SMBOverwriteFileAsync implements FREFunction {
    public FREObject call(FREContext context, FREObject[] args) {
        SMBExtensionContext extContext = (SMBExtensionContext) context;
        // A null argument or a failed read leaves its variable null, and an exception skips every
        // later argument in the same try.
        String hostname = null, username = null, password = null, domain = null, shareName = null, path = null;
        byte[] bytes = null;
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
                path = args[5].getAsString();
            }
            try {
                // With only six arguments, reading args[6] throws inside this inner try, so the
                // strings are kept and bytes stays null.
                if (args[6] != null) {
                    FREByteArray byteArray = (FREByteArray) args[6];
                    // The contents are copied into a new Java array while the byte array is
                    // acquired, so the worker thread keeps its own copy after release and after
                    // call returns.
                    byteArray.acquire();
                    ByteBuffer buffer = byteArray.getBytes();
                    bytes = new byte[(int) byteArray.getLength()];
                    buffer.get(bytes);
                    byteArray.release();
                }
            } catch (Exception e) {
                // Ignore
            }
        } catch (Exception e) {
            // Ignore
        }

        // The Runnable can capture only final or effectively final locals, and the originals are
        // reassigned above, so these copies are needed.
        final String finalHostname = hostname;
        final String finalUsername = username;
        final String finalPassword = password;
        final String finalDomain = domain;
        final String finalShareName = shareName;
        final String finalPath = path;
        final byte[] finalBytes = bytes;

        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                overwriteFile(finalHostname, finalUsername, finalPassword, finalDomain, finalShareName, finalPath, finalBytes, extContext);
            }
        });

        thread.start();

        return null;
    }


    public void overwriteFile(String hostname, String username, String password, String domain, String shareName, String path, byte[] bytes, SMBExtensionContext extContext) {
        // Lifts StrictMode checks for this worker thread so the blocking network calls below are
        // not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        SMBClient client = new SMBClient();
        try (Connection connection = client.connect(hostname)) {
            // A null password is passed as an empty character array.
            AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
            Session session = connection.authenticate(ac);
            try (DiskShare share = (DiskShare)session.connectShare(shareName)) {
                // FILE_OVERWRITE_IF creates the file if it is missing and truncates it if it
                // exists, so the file ends up holding exactly the given bytes; only GENERIC_WRITE
                // access is requested.
                try (com.hierynomus.smbj.share.File smbFile = share.openFile(path,
                        EnumSet.of(AccessMask.GENERIC_WRITE),
                        null,
                        SMB2ShareAccess.ALL,
                        SMB2CreateDisposition.FILE_OVERWRITE_IF,
                        null)){
                    try (OutputStream os = smbFile.getOutputStream()) {

                        // If bytes is null, write throws NullPointerException, which the catch
                        // below turns into an error event, and no EDIT event is sent.
                        os.write(bytes);
                        os.flush();

                        // This is dispatched once the bytes are sent, before the stream and file
                        // are closed.
                        extContext.dispatchStatusEventAsync("EDIT", path);


                    } catch (Exception e) {
                        // Each nesting level reports its own failure through dispatchError, so a
                        // failure in connect, authenticate, connectShare or openFile skips the
                        // write entirely.
                        extContext.dispatchError(e);
                    }
                } catch (Exception e) {
                    extContext.dispatchError(e);
                }
            } catch (Exception e) {
                extContext.dispatchError(e);
            }
        } catch (Exception e) {
            extContext.dispatchError(e);
        }
    }
}
