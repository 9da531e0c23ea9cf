/*
 * Copies a document or a whole document tree from an Android content URI to an SMB share and
 * reports the outcome synchronously. call reads seven string arguments and checks the source with
 * SMBDocumentUtil. It then opens a connection, session and disk share and either writes one file
 * or hands the tree to copyFiles, which recurses through child directories. Each file is read
 * fully into memory by getBytes before it is written. Success returns dispatchSuccessSync with the
 * destination path, and any failure returns dispatchErrorSync with the exception.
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

public class SMBCopyContentToSMB implements FREFunction {
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject result = null;
		SMBExtensionContext extContext = (SMBExtensionContext) context;
		String hostname = null, username = null, password = null, domain = null, shareName = null, path = null, destPath = null, resultVal = null;
		// Arguments are, in order, hostname, username, password, domain, share name, source URI
		// and destination path on the share. If reading one throws, including when fewer than
		// seven are passed, it and every later value stay null.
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

		// These checks run before any network work, so a bad source URI is reported without
		// connecting.
		try {
			if (!SMBDocumentUtil.isPersistebleChildUri(path, extContext)) {
				throw new IllegalArgumentException("It isn't a persistable Uri : " + path);
			}
			if (!SMBDocumentUtil.exists(path, extContext)) {
				throw new IllegalArgumentException("Directory doesn't exists : " + path);
			}
		} catch (Exception e) {
			return extContext.dispatchErrorSync(e);
		}

		// Permits all operations on the current thread, so StrictMode does not reject the blocking
		// network calls below.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		SMBClient client = new SMBClient();
		try (Connection connection = client.connect(hostname)) {
			// A null password becomes an empty char array.
			AuthenticationContext ac = new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
			Session session = connection.authenticate(ac);
			try (DiskShare share = (DiskShare) session.connectShare(shareName)) {
				Uri fileUri = SMBDocumentUtil.buildDocumentUriUsingTree(path);
				// The tree URI decides the branch: a directory is copied recursively into
				// destPath, and anything else is written as a single file.
				if (SMBDocumentUtil.isDirectoryFromUri(extContext.getActivity(), fileUri)) {
					copyFiles(share, path, destPath, extContext);
					resultVal = destPath;
				} else {
					try (InputStream inputStream = extContext.getActivity().getContentResolver().openInputStream(Uri.parse(path));) {
						// FILE_CREATE makes the open fail if destPath already exists on the share,
						// so nothing is overwritten; that failure goes to dispatchErrorSync.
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
	 * Copies each child of sourceDir into destDir and creates each subdirectory with mkdir before
	 * recursing into it. For example, a child named a.txt under destDir backup goes to
	 * backup/a.txt. An IOException stops the walk and propagates to call, and files already
	 * written stay in place.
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
					// Skipping . and .. keeps the recursion from revisiting the same or the parent
					// directory.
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
	 * Reads the stream to its end in 1024-byte chunks and returns the content as one array. For a
	 * 2500-byte stream whose reads fill the buffer, the chunks are 1024, 1024 and 452 bytes. An
	 * empty stream yields a zero-length array.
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
