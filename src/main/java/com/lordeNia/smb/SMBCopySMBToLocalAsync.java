/*
 * Runs the SMB-to-local copy on a background thread and reports the outcome through events instead
 * of a return value. `call` reads seven string arguments: host, user, password, domain, share,
 * source path and local destination. It starts a new thread running `copyTo` and returns null at
 * once. `copyTo` connects, authenticates and opens the share. It then copies a folder tree through
 * the recursive `copyFiles`, or streams a single file in 4096-byte chunks. Success sends an "EDIT"
 * status event carrying the destination path. Any failure goes to `dispatchError` or
 * `dispatchCustomError`.
 */
package com.lordeNia.smb;

import android.os.StrictMode;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

public class SMBCopySMBToLocalAsync implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        SMBExtensionContext extContext = (SMBExtensionContext) context;

        String hostname = null;
        String username = null;
        String password = null;
        String domain = null;
        String shareName = null;
        String path = null;
        String destPath = null;

        
        try
        {
            // Assignments stop at the first argument that throws or is past the end of the array,
            // so that one and every later value stay null. For example, a failure at `args[4]`
            // leaves shareName, path and destPath null.
            hostname = (args[0] == null) ? null : args[0].getAsString();
            username = (args[1] == null) ? null : args[1].getAsString();
            password = (args[2] == null) ? null : args[2].getAsString();
            domain = (args[3] == null) ? null : args[3].getAsString();
            shareName = (args[4] == null) ? null : args[4].getAsString();
            path = (args[5] == null) ? null : args[5].getAsString();
            destPath = (args[6] == null) ? null : args[6].getAsString();
        }
        catch(Exception err)
        {
        }
        // The locals above are reassigned inside the try block, so they are not effectively final
        // and the anonymous Runnable could not capture them; these final copies can be captured.
        final String finalHostname = hostname;
        final String finalUsername = username;
        final String finalPassword = password;
        final String finalDomain = domain;
        final String finalShareName = shareName;
        final String finalPath = path;
        final String finalDestPath = destPath;

        // Each call starts its own unjoined thread, so several copies can run at the same time.
        // The caller learns the result only from the dispatched events.
        new Thread(new Runnable() {
            @Override
            public void run() {
                copyTo(finalHostname,finalUsername,finalPassword,finalDomain,finalShareName,finalPath,finalDestPath, extContext);
            }
        }).start();
        // Null is returned before the copy has even started; the outcome arrives later as an
        // event.
        return null;
    }

    /**
     * Reports results only through the context's event and error calls, never by return or by
     * throwing, because every exception is caught inside.
     */
    public void copyTo(String hostname, String username, String password, String domain, String shareName, String path, String destPath, SMBExtensionContext extContext) 
    {
        /*避免 android NetworkOnMainThreadException, strictMode */
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The thread policy applies to the thread that runs this method. When started from `call`,
        // that is the new worker thread.
        StrictMode.setThreadPolicy(policy);
        SMBClient client = new SMBClient();

        try( Connection connection = client.connect(hostname) )
        {
            // No password (null) is sent as an empty one, as for a guest.
            AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
            Session session = connection.authenticate(ac);

            // Connect to Share
            try(  DiskShare share = (DiskShare) session.connectShare(shareName) ) 
            {
                // The folder branch wins when both checks would be true, so a folder path is
                // always copied as a tree.
                if(share.folderExists(path))
                {
                    this.copyFiles(share, path, destPath, extContext);
                    // Both success paths send the same "EDIT" status with `destPath`. A folder
                    // copy and a single-file copy look alike to the listener.
                    extContext.dispatchStatusEventAsync("EDIT", destPath);
                }
                else if(share.fileExists(path))
                {
                    File file = new File(destPath);
                    if (file.exists()) 
                    {
                        // This is thrown inside the share's try block, so the catch around the
                        // share reports it through `dispatchError`; no local file is created.
                        throw new IllegalArgumentException("File already exists : " + file.getPath());
                    }

                    try(  InputStream inputStream = share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).getInputStream() ) 
                    {
                        try(FileOutputStream outputStream = new FileOutputStream(destPath)) 
                        {
                            byte[] buffer = new byte[4096];
                            int bytesRead;

                            while ((bytesRead = inputStream.read(buffer)) != -1) 
                            {
                                // Writes only the `bytesRead` bytes. For example, a 5000-byte file
                                // is read as 4096 then 904 bytes before `read` returns -1.
                                outputStream.write(buffer, 0, bytesRead);
                            }
                            extContext.dispatchStatusEventAsync("EDIT", destPath);
                        } 
                        catch (Exception e) 
                        {
                            extContext.dispatchError(e);
                        }
                    }
                    catch (Exception e) 
                    {
                        extContext.dispatchError(e);
                    }
                }
                else
                {
                    extContext.dispatchCustomError(0, "File or directory doesn't exist");
                }
            }
            catch (Exception e) 
            {
                extContext.dispatchError(e);
            }
        }
        catch (Exception e) 
        {
            extContext.dispatchError(e);
        }
    }

    private void copyFiles(DiskShare share, String sourceDir, String destDir, SMBExtensionContext extContext) throws IOException 
    {
        // Example: sourceDir "docs" and destDir "/sdcard/out" map entry "a.txt" to "docs/a.txt"
        // and "/sdcard/out/a.txt". The top-level destDir must already exist, since only subfolders
        // are created here.
        for (FileIdBothDirectoryInformation fileInfo : share.list(sourceDir, "*")) 
        {
            String sourcePath = sourceDir + "/" + fileInfo.getFileName();
            String destPath = destDir + "/" + fileInfo.getFileName();

            if (EnumWithValue.EnumUtils.isSet(fileInfo.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) 
            {
                // The "." and ".." entries are skipped; recursing into them would loop over the
                // same folder or its parent.
                if (!fileInfo.getFileName().equals(".") && !fileInfo.getFileName().equals("..")) 
                {
                    File file = new File(destPath);
                    if (file.exists()) 
                    {
                        throw new IllegalArgumentException("Directory already exists : " + file.getPath());
                    }
                    // The folder is made only after the existence check passes. Any clash deeper
                    // down throws up to `copyTo`, and entries copied so far stay in place.
                    file.mkdirs();
                    this.copyFiles(share, sourcePath, destPath, extContext);
                }
            }
            else
            {
                File file = new File(destPath);
                if (file.exists()) 
                {
                    throw new IllegalArgumentException("File already exists : " + file.getPath());
                }

                try(  InputStream inputStream = share.openFile(sourcePath, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).getInputStream(); FileOutputStream outputStream = new FileOutputStream(destPath)) 
                {
                    byte[] buffer = new byte[4096];
                    int bytesRead;

                    while ((bytesRead = inputStream.read(buffer)) != -1) 
                    {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
            }
        }
    }

}
