/*
 * Moves a file or directory to a new path inside the same SMB share and returns a SUCCESS result
 * of true, or an ERROR result. A file is moved with a single server-side rename. A directory is
 * moved in three steps: the destination is created if absent, moveFiles renames each file and
 * recreates each subdirectory beneath it, and then the emptied source is removed. Any exception
 * from that walk ends the call with an ERROR result, leaving the entries already moved where they
 * landed.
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

import java.util.EnumSet;

public class SMBMoveTo implements FREFunction {
 
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        
		FREObject res = null;
		SMBExtensionContext extContext = (SMBExtensionContext)context;
		
		String hostname = null;
		String username = null;
		String password = null;
		String domain = null;
		String shareName = null;
		String path = null;
		String destPath = null;
		Boolean resultVal = false;
		
		try {//arguments
			if(args[0] != null)
				hostname = args[0].getAsString();
			if(args[1] != null)
				username = args[1].getAsString();
			if(args[2] != null)
				password = args[2].getAsString();
			if(args[3] != null)
				domain = args[3].getAsString();
			if(args[4] != null)
				shareName = args[4].getAsString();
			if(args[5] != null)
				path = args[5].getAsString();
			if(args[6] != null)
				destPath = args[6].getAsString();
		} catch(Exception e) { }
		
		//Allow network access on the calling thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// StrictMode is relaxed because this function does its network work on the thread that
		// called it.
		StrictMode.setThreadPolicy(policy);
		
		SMBClient client = new SMBClient();
		try (Connection connection = client.connect(hostname)) {
			
			
		    AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
		    
		    Session session = connection.authenticate(ac);
		
		    // Connect to Share
		    try (DiskShare share = (DiskShare) session.connectShare(shareName)) {
		    	
		    	if(share.folderExists(path)) {
		    		if(!share.folderExists(destPath)) share.mkdir(destPath);
		    		moveFiles(share, path, destPath, extContext);
		    		// The removal is non-recursive, so it succeeds only once moveFiles has emptied
		    		// the source directory.
		    		share.rmdir(path, false);
		    		
		    		resultVal = true;
		    	} else if (share.fileExists(path)) {
		    		// DELETE access is requested alongside write because the SMB rename on this
		    		// handle needs it.
		    		try (File smbFile = share.openFile(path,
		    				EnumSet.of(AccessMask.GENERIC_WRITE, AccessMask.DELETE),
		    				null,
		    				SMB2ShareAccess.ALL,
		    				SMB2CreateDisposition.FILE_OPEN,
		    				null)) {
		    			
		    			smbFile.rename(destPath);
		    			resultVal = true;
		    		} catch(Exception e) {
		    			return extContext.dispatchErrorSync(e);
		    		}
		    	} else {
		    		// Error code 0 marks a path that is neither a folder nor a file.
		    		return extContext.dispatchCustomErrorSync(0, "File or directory doesn't exist");
		    	}
		    } catch(Exception e) {
		    	return extContext.dispatchErrorSync(e);
		    }
		} catch(Exception e) {
			return extContext.dispatchErrorSync(e);
		}
		
		res = extContext.dispatchSuccessSync(resultVal);
		
        return res;
    }
    
    /**
     * Walks sourceDir depth-first with a * listing and joins names with /. Example: moving "a" to
     * "b" with "a/x/f.txt" runs mkdir "b/x", renames "a/x/f.txt" to "b/x/f.txt", then removes
     * "a/x". Exceptions are not caught here and pass up to call.
     */
    private void moveFiles(DiskShare share, String sourceDir, String destDir, SMBExtensionContext extContext) {
        for (FileIdBothDirectoryInformation fileInfo : share.list(sourceDir, "*")) {
        	String sourcePath = sourceDir + "/" + fileInfo.getFileName();
            String destPath = destDir + "/" + fileInfo.getFileName();

            if (EnumWithValue.EnumUtils.isSet(fileInfo.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                // The . and .. entries carry the directory attribute, and following them would
                // recurse into the same or parent directory without end.
                if (!fileInfo.getFileName().equals(".") && !fileInfo.getFileName().equals("..")) {
                    // Create the corresponding directory in the destination
                    share.mkdir(destPath);
                    moveFiles(share, sourcePath, destPath, extContext);  // Recursively move subdirectories
                    share.rmdir(sourcePath, false);
                }
            } else {
            	try (File smbFile = share.openFile(sourcePath,
        				EnumSet.of(AccessMask.GENERIC_WRITE, AccessMask.DELETE),
        				null,
        				SMB2ShareAccess.ALL,
        				SMB2CreateDisposition.FILE_OPEN,
        				null)) {
        			
        			smbFile.rename(destPath);
        		}
            }
        }
    }
}
