/*
 * Hands the first byte array queued in the context's bytesArray to the runtime as a new
 * FREByteArray and removes it from the queue, returning null when the queue is empty.
 */
package com.lordeNia.smb;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.nio.ByteBuffer;

public class SMBBA implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		SMBExtensionContext extContext = (SMBExtensionContext) context;
		FREByteArray result = null;
		if (extContext.bytesArray.size() == 0) {
			return result;
		}

		try {
			byte[] bytes = extContext.bytesArray.remove(0);
			result = FREByteArray.newByteArray();
			// The length is set before acquire so that the buffer returned by getBytes is large
			// enough for put.
			result.setProperty("length", FREObject.newObject(bytes.length));
			result.acquire();
			ByteBuffer byteBuffer = result.getBytes();
			if (bytes != null) {
				byteBuffer.put(bytes);
			}
			result.release();

		} catch (Exception e) {

		}

		return result;
	}
}
