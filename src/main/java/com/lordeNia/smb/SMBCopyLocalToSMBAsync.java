/*
 * Copies a local file or directory tree onto an SMB share on a background thread, and reports the
 * outcome only through events on the extension context. call reads seven string arguments and
 * starts a new thread that runs copyTo, then returns null at once. copyTo connects, authenticates
 * and opens the share. It then writes a single file or recurses through copyFiles, and getBytes
 * loads each file whole into memory before it is written. Success sends an "EDIT" status event
 * carrying destPath, and a failure at any level goes to dispatchError or dispatchCustomError.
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
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

public class SMBCopyLocalToSMBAsync implements FREFunction {

    @Override
    public FREObject call(FREContext context,  FREObject[] args) {
        final SMBExtensionContext extContext = (SMBExtensionContext)context;
        String hostname = null;
        String username = null;
        String password = null;
        String domain = null;
        String shareName = null;
        String path = null;
        String destPath = null;
        try {
            if(args[0]!=null) hostname  = args[0].getAsString();
            if(args[1]!=null) username  = args[1].getAsString();
            if(args[2]!=null) password  = args[2].getAsString();
            if(args[3]!=null) domain  = args[3].getAsString();
            if(args[4]!=null) shareName  = args[4].getAsString();
            if(args[5]!=null) path  = args[5].getAsString();
            if(args[6]!=null) destPath  = args[6].getAsString();

        }catch (Exception e){

        }

        // The anonymous Runnable can capture only effectively final locals, and the originals are
        // assigned inside the try, so each one is copied into a final variable.
        final String finalHostname = hostname;
        final String finalUsername = username;
        final String finalPassword = password;
        final String finalDomain = domain;
        final String finalShareName = shareName;
        final String finalPath = path;
        final String finalDestPath = destPath;

        Thread thread = new Thread(new Runnable() {
            public void run() {
                copyTo(finalHostname, finalUsername, finalPassword, finalDomain, finalShareName, finalPath, finalDestPath, extContext);
            }
        });
        thread.start();

        return null;
    }

    /**
     * Runs on the worker thread and neither returns nor throws. Each exception is caught by the
     * nearest enclosing catch and passed to dispatchError, and a missing source path gives
     * dispatchCustomError with code 0.
     */
    public void copyTo(String hostname, String username, String password, String domain, String shareName, String path, String destPath, SMBExtensionContext extContext){
        // allow network access on this thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // setThreadPolicy applies only to the current thread.
        StrictMode.setThreadPolicy(policy);


        SMBClient client = new SMBClient();

        try (Connection connection = client.connect(hostname)) {

            // No password (null) is sent as an empty one, as for a guest.
            AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
            Session session = connection.authenticate(ac);



            try ( DiskShare share = (DiskShare) session.connectShare(shareName)) {

                File file = new File(path);
                if(file.exists()) {
                    if (file.isDirectory()) {
                        // copyFiles creates only subdirectories, not destPath itself. An exception
                        // from copyFiles ends the whole copy, and files written before it stay on
                        // the share.
                        copyFiles(share, path, destPath, extContext);
                        extContext.dispatchStatusEventAsync("EDIT",destPath);
                    } else {


                        try (FileInputStream inputStream = new FileInputStream(path)){


                            // FILE_CREATE makes the open fail if destPath already exists, so an
                            // existing file on the share is not overwritten.
                            try( com.hierynomus.smbj.share.File f = share.openFile(destPath, EnumSet.of(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_CREATE, null);){

                                try (OutputStream outputStream = f.getOutputStream();)
                                {

                                    // An empty local file gives a zero-length array, so the file
                                    // on the share is created empty.
                                    byte[] bytes = getBytes(inputStream, extContext);
                                    if (bytes != null)
                                        outputStream.write( bytes );
                                    outputStream.flush();



                                    extContext.dispatchStatusEventAsync("EDIT",destPath);
                                }catch (Exception e ){
                                    extContext.dispatchError(e);
                                }

                            }catch (Exception e ){
                                extContext.dispatchError(e);
                            }


                        }catch (Exception e ){
                            extContext.dispatchError(e);
                        }


                    }
                }else{
                    extContext.dispatchCustomError(0,"File or directory doesn\'t exist");
                }
            }catch (Exception e ){
                extContext.dispatchError(e);
            }
        }catch (Exception e){
            extContext.dispatchError(e);
        }

    }

    /**
     * Recursively copies each entry of local sourceDir into destDir on the share, creating a share
     * directory for each local subdirectory before descending into it. Paths are joined with "/",
     * so entry a.jpg under sourceDir "/sdcard/pics" and destDir "backup" becomes
     * "/sdcard/pics/a.jpg" and "backup/a.jpg".
     */
    private void copyFiles(DiskShare share, String sourceDir, String destDir, SMBExtensionContext extContext) throws IOException{

        File directory = new File(sourceDir);
        File[] files = directory.listFiles();



        // listFiles returns null when sourceDir is not a directory or cannot be read, and then
        // nothing is copied.
        if (files != null) {
            for (File file : files) {

                String sourcePath = sourceDir+"/"+file.getName();
                String destPath = destDir+"/"+file.getName();

                if (file.isDirectory()) {
                    if(file.getName().equals(".")||file.getName().equals("..") ) continue;
                    share.mkdir(destPath);
                    copyFiles(share, sourcePath, destPath, extContext);
                } else {

                    // The resources close in reverse order: output stream, share file, then input
                    // stream. A FILE_CREATE clash throws out of the whole recursion.
                    try (FileInputStream inputStream = new FileInputStream(sourcePath); com.hierynomus.smbj.share.File f = share.openFile(destPath, EnumSet.of(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_CREATE, null);
                         OutputStream outputStream = f.getOutputStream();) {

                        byte[] bytes = getBytes(inputStream, extContext);
                        if (bytes != null)
                            outputStream.write(bytes);

                    }

                }
            }
        }
    }

    /**
     * Reads to end of stream in 1024-byte chunks and keeps only len bytes of each read, because a
     * read may fill the buffer only partly. A 2500-byte stream reads as 1024, 1024 and 452 bytes,
     * then -1, which gives a 2500-byte array. The caller closes inputStream.
     */
    public byte[] getBytes(InputStream inputStream, SMBExtensionContext extContext) throws IOException {
        byte[] bytes = null;
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        bytes = byteBuffer.toByteArray();
        byteBuffer.close();
        return bytes;
    }

}
