/*
 * Copies a file or folder tree to another path on the same SMB share and returns the outcome
 * synchronously through the extension context. `call` reads seven string arguments: host, user,
 * password, domain, share, source path and destination path on the share. It connects,
 * authenticates and opens the share. A folder is copied by the recursive `copyFiles`, which makes
 * each subfolder on the share before recursing. A file is read fully into memory by `getBytes` and
 * written to a newly created share file. Any exception becomes an error result from the matching
 * catch block.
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
import com.hierynomus.smbj.share.File;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

public class SMBCopyTo implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        FREObject frs = null;
        SMBExtensionContext extContext = (SMBExtensionContext) context;

        String hostname = null;
        String username = null;
        String password = null;
        String domain = null;
        String shareName = null;
        String path = null;
        String destPath = null;
        String resultVal = null;

        
        try
        {
            // The first argument that throws, or an array shorter than seven, stops the
            // assignments; that value and all later ones remain null.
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

        /*避免 android NetworkOnMainThreadException, strictMode */
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SMBClient client = new SMBClient();

        try( Connection connection = client.connect(hostname) )
        {
            // A null password is sent as an empty character array, as for a guest login.
            AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
            Session session = connection.authenticate(ac);

            // Connect to Share
            try(  DiskShare share = (DiskShare) session.connectShare(shareName) ) 
            {
                // The folder test comes first, so a path that is a folder is always treated as a
                // tree.
                if(share.folderExists(path))
                {
                    this.copyFiles(share, path, destPath, extContext);
                    resultVal = destPath;
                }
                else if(share.fileExists(path))
                {

                    try(  InputStream inputStream = share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).getInputStream()) 
                    {
                        // `FILE_CREATE` opens the destination only if it does not yet exist; an
                        // existing file makes this open fail. That failure is caught just below
                        // and reported as an error.
                        try(com.hierynomus.smbj.share.File smbFile = share.openFile(destPath, EnumSet.of(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_CREATE, null)) 
                        {
                            try( OutputStream outputStream = smbFile.getOutputStream()) 
                            {
                                // The whole source file is held in memory before a single write,
                                // so memory use grows with the file's size.
                                byte[] bytes = this.getBytes(inputStream, extContext);
                                if(bytes != null)outputStream.write(bytes);
                                resultVal = destPath;
                            } 
                            catch (Exception e) 
                            {
                                return extContext.dispatchErrorSync(e);
                            }
                        }
                        catch (Exception e) 
                        {
                            return extContext.dispatchErrorSync(e);
                        }
                    }
                    catch (Exception e) 
                    {
                        return extContext.dispatchErrorSync(e);
                    }
                }
                else
                {
                    return extContext.dispatchCustomErrorSync(0, "File or directory doesn't exist");
                }
            }
            catch (Exception e) 
            {
                return extContext.dispatchErrorSync(e);
            }
        }
        catch (Exception e) 
        {
            return extContext.dispatchErrorSync(e);
        }
        
        // This is reached only if no branch returned an error, with `resultVal` set to `destPath`.
        frs = extContext.dispatchSuccessSync(resultVal);

        return frs;
    }

    /**
     * Example: sourceDir "a" and destDir "b" map entry "x.txt" to "a/x.txt" and "b/x.txt".
     * Subfolder "sub" is made as "b/sub" and then copied recursively. Exceptions propagate to
     * `call`.
     */
    private void copyFiles(DiskShare share, String sourceDir, String destDir, SMBExtensionContext extContext) throws IOException 
    {
        for (FileIdBothDirectoryInformation fileInfo : share.list(sourceDir, "*")) 
        {
            String sourcePath = sourceDir + "/" + fileInfo.getFileName();
            String destPath = destDir + "/" + fileInfo.getFileName();

            if (EnumWithValue.EnumUtils.isSet(fileInfo.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) 
            {
                // The "." and ".." entries are skipped so the walk does not recurse into the same
                // folder or its parent.
                if (!fileInfo.getFileName().equals(".") && !fileInfo.getFileName().equals("..")) 
                {
                    // Only subfolders are made here, so the top-level destDir must already exist
                    // on the share before the first file is created inside it.
                    share.mkdir(destPath);
                    this.copyFiles(share, sourcePath, destPath, extContext);

                }
            }
            else
            {
                try(  InputStream inputStream = share.openFile(sourcePath, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).getInputStream()) 
                {
                    // The three resources close in reverse order: the output stream, then the
                    // destination file, then the source stream.
                    try(com.hierynomus.smbj.share.File smbFile = share.openFile(destPath, EnumSet.of(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_CREATE, null)) 
                    {
                        try( OutputStream outputStream = smbFile.getOutputStream()) 
                        {
                            byte[] bytes = this.getBytes(inputStream, extContext);
                            if(bytes != null)outputStream.write(bytes);
                        } 
                    }
                }
            }
        }
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and returns the bytes as one array. For
     * example, 2500 bytes arrive as 1024, 1024 and 452 bytes. An empty stream yields a zero-length
     * array, so the destination is created empty.
     */
    public byte[] getBytes(InputStream inputStream, SMBExtensionContext extContext) throws IOException
    {
        byte[] bytes = null;
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
      
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1)
        {                        
            byteBuffer.write(buffer, 0, len);
        }

        bytes = byteBuffer.toByteArray();
      
        byteBuffer.close();

        return bytes;
    }
}
