/*
 * Copies a single file or a whole directory tree from one path to another inside one SMB share, on
 * a background thread, and reports the outcome through the extension context instead of a return
 * value. call reads seven string arguments (host, user, password, domain, share, source,
 * destination), copies them into finals and starts a thread that runs copyTo, returning null at
 * once. copyTo connects, authenticates and opens the share, then takes the directory branch, which
 * walks the tree through copyFiles, or the single-file branch. Both branches read each source file
 * fully into memory with getBytes before writing it to a newly created destination, and success
 * dispatches an "EDIT" status carrying the destination path.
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

public class SMBCopyToAsync implements FREFunction 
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
		String destPath = null;
		
		try 
		{
			// A null argument leaves its field null. An exception from a missing index or a
			// non-string value is swallowed, which leaves that field and every later one null.
			if (args[0] != null) hostname = args[0].getAsString();
			if (args[1] != null) username = args[1].getAsString();
			if (args[2] != null) password = args[2].getAsString();
			if (args[3] != null) domain = args[3].getAsString();
			if (args[4] != null) shareName = args[4].getAsString();
			if (args[5] != null) path = args[5].getAsString();
			if (args[6] != null) destPath = args[6].getAsString();
		}
		catch (Exception e) {}
		
		// The anonymous Runnable can capture only effectively final locals, so the values are
		// copied into finals once the try block has settled them.
		final String finalHostname = hostname;
		final String finalUsername = username;
		final String finalPassword = password;
		final String finalDomain = domain;
		final String finalShareName = shareName;
		final String finalPath = path;
		final String finalDestPath = destPath;
		
		new Thread
		(
			new Runnable() 
			{
				@Override
				public void run() 
				{
					copyTo(finalHostname, finalUsername, finalPassword, finalDomain, finalShareName, finalPath, finalDestPath, extContext);
				}
			}
		)
		.start();
		
		// Returns before any copying happens, so the caller learns the result only from the later
		// "EDIT" status or error event.
		return null;
	}
	
	public void copyTo(String hostname, String username, String password, String domain, String shareName, String path, String destPath, SMBExtensionContext extContext)
	{
		// Relaxes StrictMode on this worker thread so the blocking network I/O that follows is not
		// flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		SMBClient client = new SMBClient();
		
		try (Connection connection = client.connect(hostname)) 
		{
			// A null password becomes an empty char array because AuthenticationContext takes
			// chars. A null username or domain is passed through as it is.
			AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
			Session session = connection.authenticate(ac);
			
			try (DiskShare share = (DiskShare) session.connectShare(shareName)) 
			{
				// The folder check runs first. A path that is neither a folder nor a file gets a
				// custom error with code 0.
				if (share.folderExists(path))
				{
					copyFiles(share, path, destPath, extContext);
					
					extContext.dispatchStatusEventAsync("EDIT", destPath);
				}
				else if (share.fileExists(path))
				{
					try (InputStream inputStream = share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).getInputStream()) 
					{
						// With FILE_CREATE the destination is created only if it does not exist,
						// so copying onto an existing file throws and is reported through
						// dispatchError.
						try (com.hierynomus.smbj.share.File smbFile = share.openFile(destPath, EnumSet.of(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_CREATE, null))
						{
							try (OutputStream outputStream = smbFile.getOutputStream())
							{
								// The whole source file is buffered in memory before any byte is
								// written.
								byte[] bytes = getBytes(inputStream, smbFile, extContext);
								
								if (bytes != null) outputStream.write(bytes);
								outputStream.flush();
								
								extContext.dispatchStatusEventAsync("EDIT", destPath);
							}
							catch (Exception e) { extContext.dispatchError(e); }
						}
						catch (Exception e) { extContext.dispatchError(e); }
					}
					catch (Exception e) { extContext.dispatchError(e); }
				}
				else extContext.dispatchCustomError(0, "File or directory doesn't exist");
			}
			catch (Exception e) { extContext.dispatchError(e); }
		}
		catch (Exception e) { extContext.dispatchError(e); }
	}
	
	/**
	 * Recursively copies every entry under sourceDir into destDir. destDir is expected to exist
	 * already; this method creates only subdirectories, with mkdir, before it recurses into them.
	 * An IOException from any entry stops the walk and reaches copyTo's catch, and entries already
	 * copied stay in place.
	 */
	private void copyFiles(DiskShare share, String sourceDir, String destDir, SMBExtensionContext extContext) throws IOException 
	{
		for (FileIdBothDirectoryInformation fileInfo : share.list(sourceDir, "*")) 
		{
			// Paths are joined with "/". For example, sourceDir "docs" and entry "a.txt" give
			// "docs/a.txt".
			String sourcePath = sourceDir + "/" + fileInfo.getFileName();
			String destPath = destDir + "/" + fileInfo.getFileName();
			
			if (EnumWithValue.EnumUtils.isSet(fileInfo.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) 
			{
				// The "*" listing includes "." and "..". Recursing into them would loop forever or
				// climb out of the tree, so they are skipped.
				if (!fileInfo.getFileName().equals(".") && !fileInfo.getFileName().equals("..")) 
				{
					share.mkdir(destPath);
					copyFiles(share, sourcePath, destPath, extContext);
				}
			} 
			else 
			{
				// The three resources close in reverse order: the output stream, then the
				// destination file, then the source stream.
				try (
						InputStream inputStream = share.openFile(sourcePath, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).getInputStream(); 
						com.hierynomus.smbj.share.File smbFile = share.openFile(destPath, EnumSet.of(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_CREATE, null);
						OutputStream outputStream = smbFile.getOutputStream()
					) 
				{
					byte[] bytes = getBytes(inputStream, smbFile, extContext);
					
					if (bytes != null) outputStream.write(bytes);
				}
			}
		}
	}
	
	/**
	 * Collects the whole stream into a ByteArrayOutputStream and returns its contents. An empty
	 * source yields a zero-length array, so nothing is written.
	 */
	public byte[] getBytes(InputStream inputStream, com.hierynomus.smbj.share.File smbFile, SMBExtensionContext extContext) throws IOException 
	{
		byte[] bytes = null;
		
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		int bufferSize = 1024;

		byte[] buffer = new byte[bufferSize];
		
		int len = 0;
		
		while ((len = inputStream.read(buffer)) != -1) byteBuffer.write(buffer, 0, len);

		bytes = byteBuffer.toByteArray();
		
		byteBuffer.close();
		
		return bytes;
	}
}
