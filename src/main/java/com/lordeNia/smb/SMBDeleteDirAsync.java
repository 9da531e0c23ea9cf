/*
 * Deletes a directory tree on an SMB share on a background thread and reports the outcome through
 * events. call reads six string arguments, copies them into finals for the Runnable, starts a
 * thread running deleteDir and returns null at once. deleteDir connects, authenticates and opens
 * the share, then checks that the folder exists. If it does, the folder is removed recursively and
 * a "DELETE" status carrying the path is dispatched. A missing folder produces a custom error, and
 * any exception goes to dispatchError.
 */
package com.lordeNia.smb;

import android.os.StrictMode;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

public class SMBDeleteDirAsync implements FREFunction 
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
		
		try 
		{
			// A missing or unreadable argument leaves its field and the later ones null, because
			// the exception is swallowed.
			if (args[0] != null) hostname = args[0].getAsString();
			if (args[1] != null) username = args[1].getAsString();
			if (args[2] != null) password = args[2].getAsString();
			if (args[3] != null) domain = args[3].getAsString();
			if (args[4] != null) shareName = args[4].getAsString();
			if (args[5] != null) path = args[5].getAsString();
		}
		catch (Exception e) {}
		
		// The anonymous Runnable can capture only final locals, so the settled values are copied
		// here.
		final String finalHostname = hostname;
		final String finalUsername = username;
		final String finalPassword = password;
		final String finalDomain = domain;
		final String finalShareName = shareName;
		final String finalPath = path;
		
		new Thread
		(
			new Runnable() 
			{
				@Override
				public void run() 
				{
					deleteDir(finalHostname, finalUsername, finalPassword, finalDomain, finalShareName, finalPath, extContext);
				}
			}
		)
		.start();
		
		// Returns before the deletion runs, so the result reaches the caller only as a "DELETE"
		// status or an error event.
		return null;
	}
	
	public void deleteDir(String hostname, String username, String password, String domain, String shareName, String path, SMBExtensionContext extContext)
	{
		// Relaxes StrictMode on the worker thread so its blocking network I/O is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		SMBClient client = new SMBClient(); 
		
		try (Connection connection = client.connect(hostname)) 
		{
			// A null password becomes an empty char array for AuthenticationContext.
			AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
			Session session = connection.authenticate(ac);
			
			try (DiskShare share = (DiskShare) session.connectShare(shareName)) 
			{
				// When the folder is missing, only the custom error with code 0 is sent and no
				// "DELETE" status follows.
				if (share.folderExists(path))
				{
					// The true flag deletes the folder's contents recursively before the folder
					// itself.
					share.rmdir(path, true);
					
					extContext.dispatchStatusEventAsync("DELETE", path);
				}
				else extContext.dispatchCustomError(0, "Directory doesn't exist.");
			}
			catch (Exception e) { extContext.dispatchError(e); }
		}
		catch (Exception e) { extContext.dispatchError(e); }
	}
}
