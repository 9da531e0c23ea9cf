/*
 * Hands the AIR runtime its table of callable native functions and gives each function a shared
 * way to report results as JSON text. The asynchronous helpers send a status event whose code is
 * ERROR and whose level carries a JSON object with errorID and message. The synchronous helpers
 * instead return that JSON string wrapped in an FREObject, adding a type field of ERROR or SUCCESS
 * so the caller can tell the two apart. Every helper swallows its own exceptions, so a report that
 * cannot be built is dropped, and the synchronous ones then return null.
 */
package com.lordeNia.smb;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SMBExtensionContext extends FREContext {

	public ArrayList<byte[]> bytesArray = new ArrayList<byte[]>();
	
	@Override
	public Map<String, FREFunction> getFunctions() {
		// A new map and new function instances are built on each call. The string keys are the
		// names the ActionScript side passes to call a function, so changing a key breaks that
		// caller.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		
		//file functions
		functionMap.put("smbReadFile", new SMBReadFile());
		functionMap.put("smbReadFileAsync", new SMBReadFileAsync());
		functionMap.put("smbCreateFile", new SMBCreateFile());
		functionMap.put("smbCreateFileAsync", new SMBCreateFileAsync());
		functionMap.put("smbOverwriteFile", new SMBOverwriteFile());
		functionMap.put("smbOverwriteFileAsync", new SMBOverwriteFileAsync());
		functionMap.put("smbDeleteFile", new SMBDeleteFile());
		functionMap.put("smbDeleteFileAsync", new SMBDeleteFileAsync());
		//directory functions
		functionMap.put("smbDeleteDir", new SMBDeleteDir());
		functionMap.put("smbDeleteDirAsync", new SMBDeleteDirAsync());
		functionMap.put("smbDirectoryListing", new SMBDirectoryListing());
		functionMap.put("smbCreateDir", new SMBCreateDir());
		//smb functions
		functionMap.put("smbExists", new SMBExists());
		functionMap.put("smbIsDirectory", new SMBIsDirectory());
		functionMap.put("smbParent", new SMBParent());
		functionMap.put("smbBA", new SMBBA());
		functionMap.put("smbRename", new SMBRename());
		//copy and move functions
		functionMap.put("smbCopyTo", new SMBCopyTo());
		functionMap.put("smbCopyToAsync", new SMBCopyToAsync());
		functionMap.put("smbMoveTo", new SMBMoveTo());
		functionMap.put("smbMoveToAsync", new SMBMoveToAsync());
		functionMap.put("smbCopyLocalToSMB", new SMBCopyLocalToSMB());
		functionMap.put("smbCopyLocalToSMBAsync", new SMBCopyLocalToSMBAsync());
		functionMap.put("smbCopySMBToLocal", new SMBCopySMBToLocal());
		functionMap.put("smbCopySMBToLocalAsync", new SMBCopySMBToLocalAsync());
		functionMap.put("smbCopyContentToSMB", new SMBCopyContentToSMB());
		functionMap.put("smbCopyContentToSMBAsync", new SMBCopyContentToSMBAsync());
		functionMap.put("smbCopySMBToContent", new SMBCopySMBToContent());
		functionMap.put("smbCopySMBToContentAsync", new SMBCopySMBToContentAsync());
		functionMap.put("smbGetName", new SMBGetName());
		
		return functionMap;
	}
	
	@Override
	public void dispose() {
		
	}
	
	public void dispatchError(Exception e) {
		try {
			JSONObject status = new JSONObject();
			// The error ID is the exception object's hash code, so two failures of the same kind
			// normally get different IDs; callers that need a fixed code use dispatchCustomError
			// instead.
			status.put("errorID", e.hashCode());
			status.put("message", e.getMessage());
			
			// This is the path the threaded functions use, since they return before their work
			// ends and have no return value to carry the error.
			this.dispatchStatusEventAsync("ERROR", status.toString());
		} catch(Exception ee) {
		}
	}
	
	public void dispatchCustomError(int code, String msg) {
		try {
			JSONObject status = new JSONObject();
			status.put("errorID", code);
			status.put("message", msg);
			
			this.dispatchStatusEventAsync("ERROR", status.toString());
		} catch(Exception ee) {
		}
	}
	
	/**
	 * Builds the same fields as dispatchError but returns them, so a synchronous function can hand
	 * the error straight back as its result; a null return means the FREObject could not be
	 * created.
	 */
	public FREObject dispatchErrorSync(Exception e) {
		FREObject res = null;
		try {
			JSONObject status = new JSONObject();
			status.put("type", "ERROR");
			status.put("errorID", e.hashCode());
			status.put("message", e.getMessage());
			
			try {
				res = FREObject.newObject(status.toString());
			} catch(Exception ee) {
			}
		} catch(Exception ee) {
		}
		
		return res;
	}
	
	public FREObject dispatchCustomErrorSync(int code, String msg) {
		
		FREObject res = null;
		try {
			JSONObject status = new JSONObject();
			status.put("type", "ERROR");
			status.put("errorID", code);
			status.put("message", msg);
			
			try {
				res = FREObject.newObject(status.toString());
			} catch(Exception ee) {
			}
		} catch(Exception ee) {
		}
		
		return res;
	}
	
	/**
	 * Example: true gives the string {"type":"SUCCESS","success":true}; the String overload below
	 * puts its argument under value instead of success.
	 */
	public FREObject dispatchSuccessSync(Boolean success) {
		
		FREObject res = null;
		try {
			JSONObject status = new JSONObject();
			status.put("type", "SUCCESS");
			status.put("success", success);
			
			try {
				res = FREObject.newObject(status.toString());
			} catch(Exception ee) {
			}
		} catch(Exception ee) {
		}
		
		return res;
	}
	
	public FREObject dispatchSuccessSync(String val) {
		
		FREObject res = null;
		try {
			JSONObject status = new JSONObject();
			status.put("type", "SUCCESS");
			status.put("value", val);
			
			try {
				res = FREObject.newObject(status.toString());
			} catch(Exception ee) {
			}
		} catch(Exception ee) {
		}
		
		return res;
	}
}
