/*
 * Does the same work as the synchronous file creation, but on a background thread. call gathers
 * the host, credentials, share, path and the ByteArray contents, copies them into finals for the
 * Runnable, starts a thread running createFile and returns null at once. createFile connects,
 * authenticates, opens the share and creates the file with FILE_CREATE. It then writes and flushes
 * the bytes and signals success with an "EDIT" status carrying the path. Failures reach the caller
 * only through dispatchError.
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

public class SMBCreateFileAsync implements FREFunction 
{
	@Override 
	public FREObject call(FREContext context, FREObject[] args) 
	{
		final SMBExtensionContext extContext = (SMBExtensionContext) context;
		String hostname = null;
		String username = null;
		String password = null;
		String domain = null;
		String shareName = null;
		String path = null;
		byte[] bytes = null;
		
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
					// The bytes are copied out on the calling thread, between acquire and release,
					// so the worker thread only ever touches a plain Java array.
					FREByteArray ba = (FREByteArray)args[6];
					
					ba.acquire();
					
					ByteBuffer bb = ba.getBytes();
					
					// getLength returns a long, which is cast to int to size the copy.
					bytes = new byte[(int)ba.getLength()];
					
					bb.get(bytes);
					
					ba.release();
				}
			}
			catch (Exception e2) {}
		}
		catch (Exception e1) {}
		
		// The anonymous Runnable needs final captures. If argument reading stopped partway, the
		// remaining finals are null and createFile reports the resulting failure through
		// dispatchError.
		final String finalHostname = hostname;
		final String finalUsername = username;
		final String finalPassword = password;
		final String finalDomain = domain;
		final String finalShareName = shareName;
		final String finalPath = path;
		final byte[] finalBytes = bytes;
		
		new Thread
		(
			new Runnable() 
			{
				@Override
				public void run() 
				{
					createFile(finalHostname, finalUsername, finalPassword, finalDomain, finalShareName, finalPath, finalBytes, extContext);
				}
			}
		)
		.start();
		
		// The null return carries no result; completion arrives later as an "EDIT" status or an
		// error event.
		return null;
	}
	
	public void createFile(String hostname, String username, String password, String domain, String shareName, String path, byte[] bytes, SMBExtensionContext extContext)
	{
		// Relaxes StrictMode on the worker thread so its blocking network I/O is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		SMBClient client = new SMBClient(); 
		
		try (Connection connection = client.connect(hostname)) 
		{
			// A null password becomes an empty char array, since AuthenticationContext takes
			// chars.
			AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
			Session session = connection.authenticate(ac);
			
			try (DiskShare share = (DiskShare) session.connectShare(shareName)) 
			{
				// FILE_CREATE fails if the path already exists, so no file is overwritten and the
				// failure goes to dispatchError.
				try (com.hierynomus.smbj.share.File smbFile = share.openFile(path, EnumSet.of(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_CREATE, null))
				{
					try (OutputStream outputStream = smbFile.getOutputStream())
					{
						// A null bytes array throws here, and the caller gets an error event
						// instead of an "EDIT" status.
						outputStream.write(bytes);
						// The flush comes before the status dispatch, so "EDIT" is sent only after
						// the data has been pushed to the stream.
						outputStream.flush();
						
						extContext.dispatchStatusEventAsync("EDIT", path);
					}
					catch (Exception e) { extContext.dispatchError(e); }
				}
				catch (Exception e) { extContext.dispatchError(e); }
			}
			catch (Exception e) { extContext.dispatchError(e); }
		}
		catch (Exception e) { extContext.dispatchError(e); }
	}
}
