/*
 * Copies a file or directory tree from an SMB share into a document-provider destination and
 * returns the outcome synchronously. call first checks destPath with isPersistebleChildUri, then
 * connects, authenticates and opens the share on the calling thread. A single source file is read
 * whole and written as one new document. A source folder is walked by copyFiles, which builds a
 * matching document tree through SMBDocumentUtil. Each document is created only after exists finds
 * no entry of the same name. The return value comes from dispatchErrorSync on any failure, or from
 * dispatchSuccessSync with the new document URI or the destination directory.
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

public class SMBCopySMBToContent implements FREFunction {

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject result = null;
        final SMBExtensionContext extContext = (SMBExtensionContext)context;
        String hostname = null;
        String username = null;
        String password = null;
        String domain = null;
        String shareName = null;
        String path = null;
        String destPath = null;
        String resultVal = null;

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

        try{
            // The destination is checked before any network work, so an invalid URI fails without
            // connecting.
            if(!SMBDocumentUtil.isPersistebleChildUri(destPath, extContext)){
                throw new IllegalArgumentException("It isn't a persistable Uri : " + destPath);
            }
        }catch (Exception e ){
            return extContext.dispatchErrorSync(e);
        }


        // allow network access on this thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The connection is made on whatever thread calls this function, and this policy change
        // affects only that thread.
        StrictMode.setThreadPolicy(policy);


        SMBClient client = new SMBClient();

        try (Connection connection = client.connect(hostname)) {

            // No password (null) is sent as an empty one, as for a guest.
            AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
            Session session = connection.authenticate(ac);


            try (DiskShare share = (DiskShare) session.connectShare(shareName)) {

                // The folder test comes first. A path that is neither a folder nor a file ends
                // with custom error code 0.
                if(!share.folderExists(path)) {

                    if(share.fileExists(path)){
                        String newName = null;
                        String dirFromLastSlash = SMBDocumentUtil.getDirFromLastSlash(destPath);
                        // When getDirFromLastSlash yields a parent, the last part from getName
                        // becomes the new file name and destPath is narrowed to that parent.
                        // Otherwise destPath is used as the directory and the name comes from the
                        // source.
                        if(dirFromLastSlash!=null) {
                            newName = SMBDocumentUtil.getName(destPath);
                            destPath = dirFromLastSlash;
                        }
                        if(!SMBDocumentUtil.exists(destPath, extContext)){
                            // This throw and the later ones in this branch are caught at the share
                            // level and returned through dispatchErrorSync.
                            throw new IllegalArgumentException("Directory doesn't exists : " + destPath);
                        }

                        if(newName == null){
                            File file = new File(path);
                            // new File(path).getName() keeps the part after the last "/", so
                            // "reports/q1.pdf" gives "q1.pdf".
                            newName = file.getName();
                        }

                        // A non-null URI means a document with this name already exists, and the
                        // copy stops instead of creating another.
                        String fileUri = SMBDocumentUtil.exists(destPath, newName, extContext);
                        if (fileUri!=null){
                            throw new IllegalArgumentException("File already exists : "+fileUri);
                        }


                        // FILE_OPEN only opens an existing file and never creates one.
                        try( InputStream inputStream = share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).getInputStream())
                        {

                            byte[] bytes = getBytes(inputStream, extContext);

                            String mimeType = SMBDocumentUtil.getMimeTypeFromFileName(newName);

                            // destPath is replaced by the URI that create returns, so the success
                            // value names the new document rather than its directory.
                            destPath = SMBDocumentUtil.create(destPath,newName,bytes,mimeType,extContext);

                            resultVal=destPath;
                        }catch (Exception e ){
                            return extContext.dispatchErrorSync(e);
                        }

                    }else {
                        return extContext.dispatchCustomErrorSync(0,"File or directory doesn\'t exist");
                    }

                }else{

                    if(!SMBDocumentUtil.exists(destPath, extContext)){
                        throw new IllegalArgumentException("Directory doesn't exists : " + destPath);
                    }

                    // The contents of path go directly into destPath, and no document is created
                    // for the source folder itself.
                    copyFiles(share, path, destPath, extContext);
                    resultVal=destPath;

                }
            }catch (Exception e ){
                return extContext.dispatchErrorSync(e);
            }

        }catch (Exception e){
            return extContext.dispatchErrorSync(e);
        }

        // Reached only when no error path has returned earlier.
        result = extContext.dispatchSuccessSync(resultVal);
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void copyFiles(DiskShare share, String sourceDir, String destDir, SMBExtensionContext extContext) throws IOException{


        List<FileIdBothDirectoryInformation> files = share.list(sourceDir, "*");

        for (FileIdBothDirectoryInformation file:files) {

            String sourcePath = sourceDir+"/"+file.getFileName();

            if (EnumWithValue.EnumUtils.isSet(file.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                // An SMB listing with pattern "*" includes the "." and ".." entries, and recursing
                // into them would revisit the same or the parent folder.
                if(file.getFileName().equals(".")||file.getFileName().equals("..") ) continue;
                String dirUri = SMBDocumentUtil.exists(destDir, file.getFileName(), extContext);
                if (dirUri!=null){
                    throw new IllegalArgumentException("Directory already exists : "+dirUri);
                }
                String mimeType = DocumentsContract.Document.MIME_TYPE_DIR;
                // Directory documents are created with null content, and the returned URI becomes
                // destDir for the recursive call.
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

                    String mimeType = SMBDocumentUtil.getMimeTypeFromFileName(file.getFileName());

                    SMBDocumentUtil.create(destDir,file.getFileName(),bytes,mimeType,extContext);
                }

            }
        }
    }

    /**
     * Reads to end of stream in 1024-byte chunks and keeps only len bytes per read. A 2500-byte
     * file reads as 1024, 1024 and 452 bytes, then -1. The whole file is held in memory.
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
