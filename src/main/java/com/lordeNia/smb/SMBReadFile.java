/*
 * Reads a whole file from an SMB share synchronously and returns its contents as a runtime byte
 * array. call unpacks six string arguments, connects and authenticates, opens the share and the
 * file for reading, and buffers the file in memory. Any failure along the way returns the value of
 * dispatchErrorSync instead. The buffered bytes are then copied into a newly created FREByteArray.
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;

public class SMBReadFile implements FREFunction {
    public FREObject call(FREContext context, FREObject[] args) {
        FREByteArray result = null;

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

        // Every catch below returns, so buffer is always assigned once control reaches the copy
        // step.
        byte[] buffer;

        // The work runs on the calling thread, so StrictMode checks are lifted here; otherwise a
        // call on the main thread would raise NetworkOnMainThreadException at the first network
        // call.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        SMBClient client = new SMBClient();
        try (Connection connection = client.connect(hostname)) {
            AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
                Session session = connection.authenticate(ac);
                try (DiskShare share = (DiskShare) session.connectShare(shareName)) {
                    // FILE_OPEN fails when the file does not exist, so a missing path ends in an
                    // error return rather than creating a file.
                    try (com.hierynomus.smbj.share.File smbFile = share.openFile(path,
                            EnumSet.of(AccessMask.GENERIC_READ),
                            null,
                            SMB2ShareAccess.ALL,
                            SMB2CreateDisposition.FILE_OPEN,
                            null)){
                        try (InputStream file = smbFile.getInputStream()) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // Chunks are appended until read returns -1; for example, a 2500-byte
                            // file may arrive as 1024, 1024 and 452 bytes.
                            byte[] data = new byte[1024];
                            int count;
                            while ((count = file.read(data)) != -1) {
                                baos.write(data, 0, count);
                            }
                            buffer = baos.toByteArray();

                            baos.close();
                        }
                        catch (Exception e) {
                            return extContext.dispatchErrorSync(e);
                        }

                    } catch (Exception e) {
                        return extContext.dispatchErrorSync(e);
                    }
                } catch (Exception e) {
                    return extContext.dispatchErrorSync(e);
                }

        } catch (Exception e) {
            return extContext.dispatchErrorSync(e);
        }

        if (buffer != null) {
            try {
                result = FREByteArray.newByteArray();

                // Setting length first sizes the native buffer to the file, so getBytes has room
                // for exactly buffer.length bytes; an empty file yields a zero-length array.
                result.setProperty("length", FREObject.newObject(buffer.length));
                result.acquire();
                ByteBuffer resultBuffer = result.getBytes();
                if (buffer != null) {
                    resultBuffer.put(buffer);
                }
                result.release();
            } catch (Exception e) {
            }
        }

        // If creating or filling the byte array throws, the exception is dropped and whatever
        // result holds is returned, possibly null.
        return result;
    }
}
