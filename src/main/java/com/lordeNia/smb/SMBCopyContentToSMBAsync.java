/*
 * Copies a document or document tree from an Android content URI to an SMB share on a background
 * thread and reports the outcome through events instead of a return value. call parses seven
 * string arguments and validates the source URI on the calling thread, then starts a thread that
 * runs copyTo and returns null at once. copyTo connects, authenticates and opens the share, then
 * either writes one file or walks the tree with copyFiles. Success dispatches an EDIT status event
 * carrying the destination path, and each failure is passed to dispatchError.
 */
package com.lordeNia.smb;

import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

import androidx.annotation.RequiresApi;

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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

public class SMBCopyContentToSMBAsync implements FREFunction {
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		SMBExtensionContext extContext = (SMBExtensionContext) context;
		String hostname = null, username = null, password = null, domain = null, shareName = null, path = null, destPath = null;
		// The order is hostname, username, password, domain, share name, source URI and
		// destination path. A throw while reading, such as from a short array, leaves that value
		// and all later ones null.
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

		// A failed check is dispatched as an error and no thread is started.
		try {
			if (!SMBDocumentUtil.isPersistebleChildUri(path, extContext)) {
				throw new IllegalArgumentException("It isn't a persistable Uri : " + path);
			}
			if (!SMBDocumentUtil.exists(path, extContext)) {
				throw new IllegalArgumentException("Directory doesn't exists : " + path);
			}
		} catch (Exception e) {
			extContext.dispatchError(e);
			return null;
		}

		// These effectively final copies let the anonymous Runnable capture the parsed values.
		String finalHostname = hostname;
		String finalUsername = username;
		String finalPassword = password;
		String finalDomain = domain;
		String finalShareName = shareName;
		String finalPath = path;
		String finalDestPath = destPath;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				copyTo(finalHostname,
						finalUsername,
						finalPassword,
						finalDomain,
						finalShareName,
						finalPath,
						finalDestPath,
						extContext);
			}
		});

		// The thread is neither kept nor joined, so call returns before the copy finishes and
		// results arrive only as events.
		thread.start();

		return null;
	}

	/**
	 * Runs on the worker thread. StrictMode thread policy is set per thread, so it is relaxed here
	 * for this thread's network calls.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void copyTo(String hostname, String username, String password, String domain, String shareName,
					   String path, String destPath, SMBExtensionContext extContext){
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		SMBClient client = new SMBClient();
		try (Connection connection = client.connect(hostname)) {
			AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
			Session session = connection.authenticate(ac);
			try (DiskShare share = (DiskShare) session.connectShare(shareName)) {
				Uri fileUri = SMBDocumentUtil.buildDocumentUriUsingTree(path);
				if (SMBDocumentUtil.isDirectoryFromUri(extContext.getActivity(), fileUri)) {
					copyFiles(share, path, destPath, extContext);
					// For a directory, EDIT is sent only after the whole tree is copied. An
					// exception from copyFiles skips the event and reaches dispatchError instead.
					extContext.dispatchStatusEventAsync("EDIT", destPath);
				} else {
					try (InputStream inputStream = extContext.getActivity().getContentResolver().openInputStream(Uri.parse(path));) {
						// FILE_CREATE makes the open fail when destPath already exists on the
						// share, so an existing file is never overwritten.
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
								// The flush comes before the EDIT event so that buffered data is
								// pushed out before success is reported.
								outputStream.flush();
								extContext.dispatchStatusEventAsync("EDIT", destPath);
							} catch (Exception e) {
								extContext.dispatchError(e);
							}
						} catch (Exception e) {
							extContext.dispatchError(e);
						}
					} catch (Exception e) {
						extContext.dispatchError(e);
					}
				}
			} catch (Exception e) {
				extContext.dispatchError(e);
			}
		} catch (Exception e) {
			extContext.dispatchError(e);
		}
	}
	/**
	 * Mirrors the source tree under destDir by joining each child's name with a slash, creating
	 * subdirectories with mkdir before recursing. An IOException aborts the rest of the walk and
	 * is dispatched by copyTo.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private void copyFiles(DiskShare share, String sourceDir, String destDir, SMBExtensionContext extContext) throws IOException {
		Uri fileUri = SMBDocumentUtil.buildDocumentUriUsingTree(sourceDir);
		Uri files[] = SMBDocumentUtil.listFiles(extContext.getActivity().getApplicationContext(), fileUri, false);
		if (files != null) {
			for (Uri uri : files) {
				String name = SMBDocumentUtil.getName(uri.toString(), extContext);
				String sourcePath = uri.toString();
				String destPath = destDir + "/" + name;

				if (SMBDocumentUtil.isDirectoryFromUri(extContext.getActivity(), uri)) {
					if (!name.equals(".") && !name.equals("..")) {
						share.mkdir(destPath);
						copyFiles(share, sourcePath, destPath, extContext);
					}
				} else {
					try (InputStream inputStream = extContext.getActivity().getContentResolver().openInputStream(Uri.parse(sourcePath));) {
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
	 * Collects the whole stream in memory in 1024-byte reads; an empty stream gives a zero-length
	 * array.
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
