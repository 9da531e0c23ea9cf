/*
 * Copies a file or directory from the device's local file system to an SMB share and reports the
 * outcome synchronously. call reads seven string arguments, connects and opens the share, and
 * checks that the local path exists. It then either writes a single file or passes the directory
 * to copyFiles, which mirrors subdirectories with mkdir and recurses. getBytes buffers each file
 * fully in memory before writing it. The result is dispatchSuccessSync with the destination path,
 * dispatchCustomErrorSync with code 0 for a missing source, or dispatchErrorSync for any
 * exception.
 */
package com.lordeNia.smb;

import android.os.StrictMode;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

public class SMBCopyLocalToSMB implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject result = null;
		SMBExtensionContext extContext = (SMBExtensionContext) context;
		String hostname = null, username = null, password = null, domain = null, shareName = null, path = null, destPath = null, resultVal = null;
		// The arguments are hostname, username, password, domain, share name, local source path
		// and destination path on the share. A throw while reading leaves that value and every
		// later one null.
		try {
			if (args[0] != null) {
				hostname = args[0].getAsString();
			}
			if (args[1] != null) {
				username = args[1].getAsString();
			}
			if (args[2] != null) {
				password = args[2].getAsString();
			}
			if (args[3] != null) {
				domain = args[3].getAsString();
			}
			if (args[4] != null) {
				shareName = args[4].getAsString();
			}
			if (args[5] != null) {
				path = args[5].getAsString();
			}
			if (args[6] != null) {
				destPath = args[6].getAsString();
			}
		} catch (Exception e) {
		}

		// Relaxes StrictMode on the calling thread so the network calls below are allowed.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		SMBClient client = new SMBClient();
		try (Connection connection = client.connect(hostname)) {
			AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
			Session session = connection.authenticate(ac);
			try (DiskShare share = (DiskShare) session.connectShare(shareName)) {
				// The existence check runs only after the share is open. Returning here still
				// closes the share and the connection through try-with-resources.
				File file = new File(path);
				if (!file.exists()) {
					return extContext.dispatchCustomErrorSync(0, "File or directory doesn't exist");
				}

				if (file.isDirectory()) {
					copyFiles(share, path, destPath, extContext);
					resultVal = destPath;
				} else {
					try (FileInputStream inputStream = new FileInputStream(path);) {
						// FILE_CREATE makes the open fail if destPath already exists on the share,
						// so existing files are never replaced.
						try (com.hierynomus.smbj.share.File smbFile = share.openFile(destPath,
								EnumSet.of(AccessMask.GENERIC_WRITE),
								null,
								SMB2ShareAccess.ALL,
								SMB2CreateDisposition.FILE_CREATE,
								null)) {

							try (OutputStream outputStream = smbFile.getOutputStream()) {
								byte[] bytes = getBytes(inputStream, extContext);
								if (bytes != null) {
									outputStream.write(bytes);
								}
								resultVal = destPath;
							} catch (Exception e) {
								return extContext.dispatchErrorSync(e);
							}
						} catch (Exception e) {
							return extContext.dispatchErrorSync(e);
						}
					}
				}
			} catch (Exception e) {
				return extContext.dispatchErrorSync(e);
			}
		} catch (Exception e) {
			return extContext.dispatchErrorSync(e);
		}

		result = extContext.dispatchSuccessSync(resultVal);
		return result;
	}

	/**
	 * Builds the source and destination paths from the same child name. For example, with
	 * sourceDir /sdcard/pics and destDir backup, a child a.jpg is read from /sdcard/pics/a.jpg and
	 * written to backup/a.jpg. listFiles returns null when sourceDir is not a readable directory,
	 * and then nothing is copied.
	 */
	private void copyFiles(DiskShare share, String sourceDir, String destDir, SMBExtensionContext extContext) throws IOException {
		File directory = new File(sourceDir);
		File files[] = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				String sourcePath = sourceDir + "/" + file.getName();
				String destPath = destDir + "/" + file.getName();

				if (file.isDirectory()) {
					// Skipping . and .. keeps the recursion from looping on the same or the parent
					// directory.
					if (!file.getName().equals(".") && !file.getName().equals("..")) {
						share.mkdir(destPath);
						copyFiles(share, sourcePath, destPath, extContext);
					}
				} else {
					try (FileInputStream inputStream = new FileInputStream(sourcePath);) {
						try (com.hierynomus.smbj.share.File smbFile = share.openFile(destPath,
								EnumSet.of(AccessMask.GENERIC_WRITE),
								null,
								SMB2ShareAccess.ALL,
								SMB2CreateDisposition.FILE_CREATE,
								null)) {
							try (OutputStream outputStream = smbFile.getOutputStream()) {
								byte[] bytes = getBytes(inputStream, extContext);
								if (bytes != null) {
									outputStream.write(bytes);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks into one array, so memory use grows with the
	 * file size. A 3000-byte file that fills each read takes reads of 1024, 1024 and 952 bytes.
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
