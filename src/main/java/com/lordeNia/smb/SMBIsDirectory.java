/*
 * Answers whether a path on an SMB share is a directory, returning a SUCCESS result with a boolean
 * or an ERROR result. It connects and authenticates with the six string arguments and opens the
 * share. Only when the path exists does it list the parent directory and check the directory
 * attribute of the entry whose name matches; a missing path yields false, not an error.
 */
package com.lordeNia.smb;

import android.os.StrictMode;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import java.io.File;

public class SMBIsDirectory implements FREFunction {
 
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
		Boolean resultVal = false;
		
		// Arguments are read in order inside one try, so a failure on one leaves it and all later
		// ones null.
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
			
		} catch(Exception e) { }
		
		//Allow network access on the calling thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		SMBClient client = new SMBClient();
		try (Connection connection = client.connect(hostname)) {
			
		    // A null password becomes an empty char array so the authentication context can still
		    // be built.
		    AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
		    
		    Session session = connection.authenticate(ac);
		
		    // Connect to Share
		    try (DiskShare share = (DiskShare) session.connectShare(shareName)) {
		    	
		    	Boolean exists = false;
		    	if(share.folderExists(path)) {
		    		exists = true;
		    	} else if(share.fileExists(path)) {
		    		exists = true;
		    	}
		    	if(exists) {
		    		File file = new File(path);
		    		String fileName = file.getName();
		    		// For a single-segment path such as "notes" the parent is null, getPath
		    		// throws, and parentPath stays empty, so the share root is listed.
		    		File parentDirectory = file.getParentFile();
		    		String parentPath = "";
		    		try {
		    			parentPath = parentDirectory.getPath();
		    		} catch(Exception ee) { }
		    		
		    		for (FileIdBothDirectoryInformation item : share.list(parentPath)) {
		    			// The name match is exact and case-sensitive. Example: "docs/reports"
		    			// lists "docs" and sets the result only if the entry "reports" has the
		    			// directory attribute.
		    			if(item.getFileName().equals(fileName)) {
		    				if(EnumWithValue.EnumUtils.isSet(item.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
		    					resultVal = true;
		    				}
		    			}
		            }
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
}
