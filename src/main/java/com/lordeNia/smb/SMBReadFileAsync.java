/*
 * Reads a whole file from an SMB share on a background thread and hands the bytes over through
 * SMBExtensionContext. call unpacks six string arguments, starts a thread running readFile, and
 * returns null at once. readFile connects, authenticates, opens the share and the file, and
 * buffers the contents. It then appends them to the context's shared bytesArray and dispatches a
 * READ status event carrying the path. Each failure is reported through dispatchError instead.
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
import com.hierynomus.smbj.share.DiskShare;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.EnumSet;

public class SMBReadFileAsync implements FREFunction {
    public FREObject call(FREContext context, FREObject[] args) {
        SMBExtensionContext extContext = (SMBExtensionContext) context;
        String hostname = null, username = null, password = null, domain = null, shareName = null, path = null;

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
                path = args[5].getAsString();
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

        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                readFile(finalHostname, finalUsername, finalPassword, finalDomain, finalShareName, finalPath, extContext);
            }
        });

        thread.start();

        return null;
    }


    public void readFile(String hostname, String username, String password, String domain, String shareName, String path, SMBExtensionContext extContext) {
        byte[] buffer = null;

        // Lifts StrictMode checks for this worker thread before the blocking network calls.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        SMBClient client = new SMBClient();
        try (Connection connection = client.connect(hostname)) {
            // A null password is passed as an empty character array.
            AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
            Session session = connection.authenticate(ac);
            try (DiskShare share = (DiskShare)session.connectShare(shareName)) {
                // FILE_OPEN with GENERIC_READ treats a missing file as an error and never creates
                // one.
                try (com.hierynomus.smbj.share.File smbFile = share.openFile(path,
                        EnumSet.of(AccessMask.GENERIC_READ),
                        null,
                        SMB2ShareAccess.ALL,
                        SMB2CreateDisposition.FILE_OPEN,
                        null)) {
                    try (InputStream file = smbFile.getInputStream()) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The file is read in chunks of up to 1024 bytes until end of stream, and
                        // the whole file is held in memory, so memory use grows with file size.
                        byte[] data = new byte[1024];
                        int count;
                        while ((count = file.read(data)) != -1) {
                            baos.write(data, 0, count);
                        }
                        buffer = baos.toByteArray();

                        baos.close();

                        if (buffer != null) {
                            // The bytes are added to the shared list before the READ event is
                            // sent, so the list already holds them when the event goes out; with
                            // several reads in flight, entries are appended in the order the
                            // threads finish.
                            extContext.bytesArray.add(buffer);
                            extContext.dispatchStatusEventAsync("READ", path);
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
        } catch (Exception e) {
            extContext.dispatchError(e);
        }
    }
}
