/*
 * Copies a file or directory tree from an SMB share into a document-provider destination on a
 * background thread. call reads the seven arguments. A destination that fails
 * isPersistebleChildUri is dispatched as an error and null is returned; otherwise a thread is
 * started to run copyTo. copyTo connects, authenticates and opens the share, then either copies a
 * single file as a new document or walks a folder with copyFiles, reading each file whole through
 * getBytes. Outcomes arrive only as events: "EDIT" with a destination URI on success, and
 * dispatchError or dispatchCustomError on failure. Each document is created only after exists
 * reports no same-named entry.
 */
package com.lordeNia.smb;

import android.os.Build;
import android.os.StrictMode;
import android.provider.DocumentsContract;

import androidx.annotation.RequiresApi;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.List;

public class SMBCopySMBToContentAsync implements FREFunction {

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FREObject call(FREContext context, FREObject[] args) {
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

        // The destination check runs on the calling thread before the worker starts, so an invalid
        // URI never opens a network connection.
        try{
            if(!SMBDocumentUtil.isPersistebleChildUri(destPath, extContext)){
                throw new IllegalArgumentException("It isn't a persistable Uri : " + destPath);
            }
        }catch (Exception e ){
            extContext.dispatchError(e);
            return null;
        }

        // These copies are needed because the Runnable can capture only effectively final
        // variables, and the originals are reassigned above.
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

        // The copy's result comes later as events, never through this return value.
        return null;
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void copyTo(String hostname, String username, String password, String domain, String shareName, String path, String destPath, SMBExtensionContext extContext){
        // allow network access on this thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // setThreadPolicy changes the policy of the worker thread only.
        StrictMode.setThreadPolicy(policy);


        SMBClient client = new SMBClient();

        try (Connection connection = client.connect(hostname)) {

            // No password (null) is sent as an empty one, as for a guest.
            AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
            Session session = connection.authenticate(ac);


            try (DiskShare share = (DiskShare) session.connectShare(shareName)) {

                // The folder test comes first. A path that is neither a folder nor a file ends in
                // custom error code 0.
                if(share.folderExists(path)) {

                        // The destination directory must already exist. This throw is caught at
                        // the share level and dispatched.
                        if(!SMBDocumentUtil.exists(destPath, extContext)){
                            throw new IllegalArgumentException("Directory doesn't exists : " + destPath);
                        }

                        // The contents of path go directly into destPath, and no document is
                        // created for the source folder itself.
                        copyFiles(share, path, destPath, extContext);

                        // For a folder copy the event carries the destination directory URI, not
                        // any created child.
                        extContext.dispatchStatusEventAsync("EDIT",destPath);

                }else{
                    if(share.fileExists(path)){
                        String newName = null;
                        // If getDirFromLastSlash yields a parent, destPath is read as that parent
                        // plus a target name. Otherwise destPath is the directory and the name is
                        // taken from the source path.
                        String dirFromLastSlash = SMBDocumentUtil.getDirFromLastSlash(destPath);
                        if(dirFromLastSlash!=null) {
                            newName = SMBDocumentUtil.getName(destPath);
                            destPath = dirFromLastSlash;
                        }
                        if(!SMBDocumentUtil.exists(destPath, extContext)){
                            throw new IllegalArgumentException("Directory doesn't exists : " + destPath);
                        }

                        if(newName == null){
                            // getName keeps the part after the last "/", so "reports/q1.pdf" gives
                            // "q1.pdf".
                            File file = new File(path);
                            newName = file.getName();
                        }

                        // A non-null URI means a document with this name is already there, and the
                        // copy stops instead of adding another.
                        String fileUri = SMBDocumentUtil.exists(destPath, newName, extContext);
                        if (fileUri!=null){
                            throw new IllegalArgumentException("File already exists : "+fileUri);
                        }


                        // FILE_OPEN only opens an existing file and never creates one.
                        try( InputStream inputStream = share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).getInputStream())
                        {

                            byte[] bytes = getBytes(inputStream, extContext);

                            String mimeType = SMBDocumentUtil.getMimeTypeFromFileName(newName);

                            // create returns the new document's URI, which replaces destPath so
                            // that the "EDIT" event names the created file.
                            destPath = SMBDocumentUtil.create(destPath,newName,bytes,mimeType,extContext);


                            extContext.dispatchStatusEventAsync("EDIT",destPath);
                        }catch (Exception e ){
                            extContext.dispatchError(e);
                        }

                    }else {
                        extContext.dispatchCustomError(0,"File or directory doesn\'t exist");
                    }

                }
            }catch (Exception e ){
                extContext.dispatchError(e);
            }
        }catch (Exception e){
            extContext.dispatchError(e);
        }

    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void copyFiles(DiskShare share, String sourceDir, String destDir, SMBExtensionContext extContext) throws IOException{


        List<FileIdBothDirectoryInformation> files = share.list(sourceDir, "*");

        for (FileIdBothDirectoryInformation file:files) {

            String sourcePath = sourceDir+"/"+file.getFileName();

            if (EnumWithValue.EnumUtils.isSet(file.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                // An SMB listing with "*" includes the "." and ".." entries, and recursing into
                // them would revisit the same or the parent folder.
                if(file.getFileName().equals(".")||file.getFileName().equals("..") ) continue;
                String dirUri = SMBDocumentUtil.exists(destDir, file.getFileName(), extContext);
                if (dirUri!=null){
                    throw new IllegalArgumentException("Directory already exists : "+dirUri);
                }
                String mimeType = DocumentsContract.Document.MIME_TYPE_DIR;
                // Directory documents are created with null content.
                String destPath = SMBDocumentUtil.create(destDir,file.getFileName(),null,mimeType,extContext);

                copyFiles(share, sourcePath, destPath, extContext);
            } else {
                String fileUri = SMBDocumentUtil.exists(destDir, file.getFileName(), extContext);
                if (fileUri!=null){
                    throw new IllegalArgumentException("File already exists : "+fileUri);
                }
                try (InputStream inputStream = share.openFile(sourcePath, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).getInputStream())
                {

                    byte[] bytes = getBytes(inputStream, extContext);

                    // The MIME type comes only from the file name.
                    String mimeType = SMBDocumentUtil.getMimeTypeFromFileName(file.getFileName());

                    SMBDocumentUtil.create(destDir,file.getFileName(),bytes,mimeType,extContext);
                }

            }
        }
    }


    /**
     * Reads to end of stream in 1024-byte chunks and keeps only len bytes of each read, because a
     * read may fill the buffer only partly. A 2500-byte file reads as 1024, 1024 and 452 bytes,
     * then -1, which gives a 2500-byte array. The whole file is held in memory, and the caller
     * closes the stream.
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
