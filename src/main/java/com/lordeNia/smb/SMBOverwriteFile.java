/*
 * Writes a byte array to a path on an SMB share, creating the file or replacing its whole content,
 * and returns a SUCCESS result of true or an ERROR result. The bytes are copied out of the AIR
 * ByteArray into a Java array before any network work. They are then written through one output
 * stream on a handle opened for write.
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
import com.hierynomus.smbj.share.File;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;

public class SMBOverwriteFile implements FREFunction {
 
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
		byte[] bytes = null;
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
			// A failure here leaves bytes null while the string arguments already read keep their
			// values.
			try {
				if(args[6] != null) {
					FREByteArray ba = (FREByteArray)args[6];
					ba.acquire();
					ByteBuffer bb = ba.getBytes();
					// The buffer is copied into a Java array of getLength bytes, for example 5
					// bytes for a 5-byte ByteArray, so the data stays usable after release.
					bytes = new byte[(int)ba.getLength()];
					bb.get(bytes);
					ba.release();
				}
			} catch(Exception e) { }
		} catch(Exception e) { }
		
		//Allow network access on the calling thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		SMBClient client = new SMBClient();
		try (Connection connection = client.connect(hostname)) {
			
		    AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
		    
		    Session session = connection.authenticate(ac);
		
		    // Connect to Share
		    try (DiskShare share = (DiskShare) session.connectShare(shareName)) {
		    	
		    	// FILE_OVERWRITE_IF creates the file when absent and truncates it when present, so
		    	// old content never survives past the new length.
		    	try (File f = share.openFile(path,
		    			EnumSet.of(AccessMask.GENERIC_WRITE),
		    			null,
		    			SMB2ShareAccess.ALL,
		    			SMB2CreateDisposition.FILE_OVERWRITE_IF,
		    			null)) {
		    		
		    		try (OutputStream outputStream = f.getOutputStream()) {
		    	        // A null bytes array, left by a missing or unreadable argument, makes this
		    	        // write throw and the call return an ERROR result.
		    	        outputStream.write(bytes);
		    	        // The flag is set before the stream and file close; an exception from
		    	        // closing still turns the result into an ERROR.
		    	        resultVal = true;
		    	    } catch(Exception e) {
						return extContext.dispatchErrorSync(e);
					}
		    	} catch(Exception e) {
					return extContext.dispatchErrorSync(e);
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
