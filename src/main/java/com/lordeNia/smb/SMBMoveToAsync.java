/*
 * Does the same move as SMBMoveTo, but on a new background thread, and reports the outcome only
 * through status events. call reads seven string arguments, starts the thread and returns null at
 * once; moveTo then connects, authenticates, opens the share and moves the file or directory tree.
 * On success it sends an EDIT event whose level is the destination path. On failure it sends an
 * ERROR event carrying JSON built by dispatchError or dispatchCustomError, so the ActionScript
 * side must listen for both.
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

public class SMBMoveToAsync implements FREFunction {
 
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        
    	final SMBExtensionContext extContext = (SMBExtensionContext)context;
		
		String hostname = null;
		String username = null;
		String password = null;
		String domain = null;
		String shareName = null;
		String path = null;
		String destPath = null;
		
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
		
		// The locals above are assigned inside a try block and so are not effectively final; these
		// final copies let the anonymous Runnable capture them.
		final String finalHostname = hostname;
		final String finalUsername = username;
		final String finalPassword = password;
		final String finalDomain = domain;
		final String finalShareName = shareName;
		final String finalPath = path;
		final String finalDestPath = destPath;
		
		// Each call starts its own thread and opens its own connection; nothing waits for the
		// thread or limits how many run at once.
		new Thread(new Runnable(){

			@Override
			public void run() {
				moveTo(finalHostname, finalUsername, finalPassword, finalDomain, finalShareName, finalPath, finalDestPath, extContext);
			}
			
		}).start();
		
        return null;
    }
    
    public void moveTo(String hostname, String username, String password, String domain, String shareName, String path, String destPath, SMBExtensionContext extContext) {
    	// The policy is set on the worker thread because StrictMode thread policies apply per
    	// thread, and the one set by the caller does not carry over.
    	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		SMBClient client = new SMBClient();
		try (Connection connection = client.connect(hostname)) {
			
			
		    AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
		    
		    Session session = connection.authenticate(ac);
		
		    // Connect to Share
		    try (DiskShare share = (DiskShare) session.connectShare(shareName)) {
		    	
		    	if(share.folderExists(path)) {
		    		if(!share.folderExists(destPath)) share.mkdir(destPath);
		    		// An exception inside the tree walk skips the EDIT event and is reported by
		    		// the catch around the share as an ERROR event, with part of the tree already
		    		// moved.
		    		moveFiles(share, path, destPath, extContext);
		    		share.rmdir(path, false);
		    		//ANE
		    		extContext.dispatchStatusEventAsync("EDIT", destPath);
		    	} else if (share.fileExists(path)) {
		    		try (File smbFile = share.openFile(path,
		    				EnumSet.of(AccessMask.GENERIC_WRITE, AccessMask.DELETE),
		    				null,
		    				SMB2ShareAccess.ALL,
		    				SMB2CreateDisposition.FILE_OPEN,
		    				null)) {
		    			
		    			smbFile.rename(destPath);
		    			//ANE
			    		extContext.dispatchStatusEventAsync("EDIT", destPath);
		    		} catch(Exception e) {
		    			extContext.dispatchError(e);
		    		}
		    	} else {
		    		// Code 0 marks a path that exists neither as a folder nor as a file.
		    		extContext.dispatchCustomError(0, "File or directory doesn't exist");
		    	}
		    } catch(Exception e) {
		    	extContext.dispatchError(e);
		    }
		} catch(Exception e) {
			extContext.dispatchError(e);
		}
    }
    
    /**
     * Same depth-first walk as in SMBMoveTo: files are renamed into place, subdirectories are
     * created, filled by recursion and then removed, and . and .. are skipped so the walk cannot
     * loop.
     */
    private void moveFiles(DiskShare share, String sourceDir, String destDir, SMBExtensionContext extContext) {
        for (FileIdBothDirectoryInformation fileInfo : share.list(sourceDir, "*")) {
        	String sourcePath = sourceDir + "/" + fileInfo.getFileName();
            String destPath = destDir + "/" + fileInfo.getFileName();

            if (EnumWithValue.EnumUtils.isSet(fileInfo.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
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
