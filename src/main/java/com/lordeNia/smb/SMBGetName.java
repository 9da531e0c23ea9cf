/*
 * Returns the last name segment of a local path or a content URI, wrapped as a SUCCESS JSON
 * result. Empty input and a missing name give null, and a content URI that is not persistable or
 * does not exist gives an ERROR result.
 */
package com.lordeNia.smb;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class SMBGetName implements FREFunction {
 
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        
		FREObject res = null;
		SMBExtensionContext extContext = (SMBExtensionContext)context;
		
		String path = null;
		String name = null;
		
		try {//arguments
			if(args[0] != null)
				path = args[0].getAsString();
			
		} catch(Exception e) { }
		
		if(path == null || path.isEmpty())
			return null;
		
		int pathType = 0;
		if(path.indexOf("/") == 0) {
			pathType = 1;
		} else if(path.indexOf("content://") == 0) {
			pathType = 2;
		}
		
		if(pathType == 0 || pathType == 1) {
			
			File fileDir = new File(path);
			name = fileDir.getName();
			
		} else if(pathType == 2) {
			try {
				if(!SMBDocumentUtil.isPersistebleUri(path, extContext))
					throw new IllegalArgumentException("It isn't a persistable Uri : " + path);
				
				if(!SMBDocumentUtil.exists(path, extContext))
					throw new IllegalArgumentException("Directory doesn't exists : " + path);
				
			} catch(Exception e) {
				return extContext.dispatchErrorSync(e);
			}
			
			try {
				name = SMBDocumentUtil.getName(path, extContext);
			} catch (UnsupportedEncodingException e) {
				return extContext.dispatchErrorSync(e);
			}
		}
		
		if(name == null)
			return null;
		
		res = extContext.dispatchSuccessSync(name);
		
        return res;
    }
}
