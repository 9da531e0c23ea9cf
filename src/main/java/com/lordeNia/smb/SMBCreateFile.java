/*
 * Writes a byte array as a new file on an SMB share synchronously and returns the outcome to the
 * caller. call reads six strings plus an AIR ByteArray and copies the ByteArray's contents into a
 * Java array. It then connects, authenticates, opens the share, creates the file with FILE_CREATE
 * and writes the bytes. Any exception is returned through dispatchErrorSync, and success returns
 * dispatchSuccessSync(true).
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

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;

public class SMBCreateFile implements FREFunction 
{
	@Override 
	public FREObject call(FREContext context, FREObject[] args) 
	{
		FREObject result = null;
		
		SMBExtensionContext extContext = (SMBExtensionContext) context;
		String hostname = null;
		String username = null;
		String password = null;
		String domain = null;
		String shareName = null;
		String path = null;
		byte[] bytes = null;
		Boolean resultVal = false;
		
		try 
		{
			if (args[0] != null) hostname = args[0].getAsString();
			if (args[1] != null) username = args[1].getAsString();
			if (args[2] != null) password = args[2].getAsString();
			if (args[3] != null) domain = args[3].getAsString();
			if (args[4] != null) shareName = args[4].getAsString();
			if (args[5] != null) path = args[5].getAsString();
			
			try 
			{
				if (args[6] != null)
				{
					// The ByteArray has to be acquired before getBytes and released afterwards.
					// Its contents are copied into a Java array so the data stays usable after
					// release.
					FREByteArray ba = (FREByteArray)args[6];
					
					ba.acquire();
					
					ByteBuffer bb = ba.getBytes();
					
					// getLength returns a long, which is cast to int to size the array.
					bytes = new byte[(int)ba.getLength()];
					
					bb.get(bytes);
					
					ba.release();
				}
			}
			catch (Exception e2) {}
		}
		catch (Exception e1) {}
		
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		SMBClient client = new SMBClient(); 
		
		try (Connection connection = client.connect(hostname)) 
		{
			AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
			Session session = connection.authenticate(ac);
			
			try (DiskShare share = (DiskShare) session.connectShare(shareName)) 
			{
				// FILE_CREATE fails when the path already exists, so an existing file is not
				// overwritten and the failure comes back through dispatchErrorSync.
				try (com.hierynomus.smbj.share.File smbFile = share.openFile(path, EnumSet.of(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_CREATE, null))
				{
					try (OutputStream outputStream = smbFile.getOutputStream())
					{
						// If bytes is null because the seventh argument was missing or failed to
						// copy, write throws here and the error result is returned.
						outputStream.write(bytes);
						
						resultVal = true;
					}
					catch (Exception e) { return extContext.dispatchErrorSync(e); }
				}
				catch (Exception e) { return extContext.dispatchErrorSync(e); }
			}
			catch (Exception e) { return extContext.dispatchErrorSync(e); }
		}
		catch (Exception e) { return extContext.dispatchErrorSync(e); }
		
		// Reached only after the write succeeded, so resultVal is true.
		result = extContext.dispatchSuccessSync(resultVal);
		
		return result;
	}
}
