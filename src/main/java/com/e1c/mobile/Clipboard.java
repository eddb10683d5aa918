/*
 * Reads and writes the system clipboard for three kinds of value: plain text, and dates and
 * numbers that carry both a display text and a raw value. On Honeycomb and later it reaches the
 * android.content clipboard classes only through reflection. There it stores the raw value as the
 * last segment of a content Uri, under a custom MIME type listed next to text/plain. On older
 * releases it falls back to the text-only clipboard and marks the kind with a "date:" or
 * "numeric:" prefix. The public getters and setters are thin wrappers that pass a MIME type and
 * prefix to readClipboard or writeClipboard. All of them use App.sActivity as the context except
 * copyPlainText, which takes its context from the caller.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.ClipboardManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

class Clipboard {

	/**
	 * Tells whether the clipboard holds a value of the given kind: 0 plain text, 1 date, 2
	 * numeric; any other number gives false. With no activity, or when any reflective call throws,
	 * the answer is false. On Honeycomb and later it asks the primary clip description whether it
	 * lists the matching MIME type. A date clip written by this class lists both its custom type
	 * and text/plain, so it answers true for both 0 and 1.
	 */
	@Keep
    static public boolean hasType(int type) {
    	
        if (App.sActivity == null) return false;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
        	try
        	{
        		Class<?> clipboardManagerClass = Class.forName("android.content.ClipboardManager");
                
            	Method method = clipboardManagerClass.getMethod("hasPrimaryClip");

                Object clipboard = App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);

            	Boolean r = (Boolean)method.invoke(clipboard);
            	// The description is read only after hasPrimaryClip confirms that a clip exists.
            	if(!r) return false;

                method = clipboardManagerClass.getMethod("getPrimaryClipDescription");

                Class<?> clipDescrClass = Class.forName("android.content.ClipDescription");

                Object description = method.invoke(clipboard);
                method = clipDescrClass.getMethod("hasMimeType",String.class); 

                // Each kind maps to the same MIME type that readClipboard and writeClipboard use
                // for it.
                switch(type) { 
                	case 0:
						return (Boolean) method.invoke(description, "text/plain");
                	case 1:
						return (Boolean) method.invoke(description, "com.e1c.mobile/date");
                	case 2:
						return (Boolean) method.invoke(description, "com.e1c.mobile/numeric");
                }
        	}catch(Throwable e)
        	{
        		e.printStackTrace();
        	}
        	
        }else
        {
        	String data = getPlainText();
        	if(data == null || data.isEmpty()) return false;

        	if(data.startsWith("date:")) return (type == 1);
        	if(data.startsWith("numeric:")) return (type == 2);
        	return (type == 0);
        }
        
        return false;
    }

    /**
     * Returns the value stored under mime_type, or null when there is no activity, no clip, no
     * matching type, or any reflective call throws. On Honeycomb and later it walks the clip's
     * MIME types and stops at the first one equal to mime_type. For text/plain it returns the
     * item's text; for the two custom types it returns the last path segment of the item's Uri.
     * Before Honeycomb, prefix chooses the mode: with a prefix, only text starting with it is
     * returned, minus the prefix. With null, text starting with either custom prefix is rejected
     * as not being plain text.
     */
    private static String readClipboard(String mime_type, String prefix) 
    {
    	String result = null;
    	
        if (App.sActivity == null) return result;
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
    		try
        	{
        		Class<?> clipboardManagerClass = Class.forName("android.content.ClipboardManager");
                
            	Method method = clipboardManagerClass.getMethod("hasPrimaryClip");

                Object clipboard = App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);

            	Boolean r = (Boolean)method.invoke(clipboard);
            	if(!r) return result;
        	 
                method = clipboardManagerClass.getMethod("getPrimaryClip");

                Object clipData = method.invoke(clipboard);

                method = clipboardManagerClass.getMethod("getPrimaryClipDescription");

                Object description = method.invoke(clipboard);

                Class<?> clipDescrClass = Class.forName("android.content.ClipDescription");

                method = clipDescrClass.getMethod("getMimeTypeCount");

                int mime_count = (Integer) method.invoke(description);

                Class<?> clipDataClass = Class.forName("android.content.ClipData");
                        	 
                        	 
                // method is reused here for getItemAt and no longer refers to
                // getPrimaryClipDescription.
                method = clipDataClass.getMethod("getItemAt", int.class); 
                Method method_mt = clipDescrClass.getMethod("getMimeType", int.class);
                        	 
                        	 
                Class<?> clipDataItemClass = Class.forName("android.content.ClipData$Item");         
                Method itemTextMethod = clipDataItemClass.getMethod("getText");
                Method itemUriMethod = clipDataItemClass.getMethod("getUri");  
                // mime_count is the number of types listed for the clip, two for any clip this
                // class writes with a custom type.
                for(int j=0; j<mime_count; ++j)
                {
                     	 
		             // Check the mime type
		             String mime = (String)method_mt.invoke(description, j);

		             if(mime.compareTo(mime_type) == 0)
		             {
		            	 
		            	 // The MIME types all describe the clip's one item, so j counts types, not items.
		            	 Object clipItem = method.invoke(clipData, 0); 
		                             	 
		                 if("text/plain".compareTo(mime_type) == 0)
		                 {  
		                	 CharSequence pasteText = (CharSequence)itemTextMethod.invoke(clipItem);
		                     result =  pasteText.toString();
		                     break;
		                 }else
		                 if("com.e1c.mobile/date".compareTo(mime_type) == 0 || "com.e1c.mobile/numeric".compareTo(mime_type) == 0)
		                 {
		                	 Uri uri = (Uri)itemUriMethod.invoke(clipItem);
		                     if (uri != null) result = uri.getLastPathSegment();
		                     break;
		                 }else break;
        	         }
        	    }
 
        	}catch(Throwable e)
        	{
        		e.printStackTrace();
        	}
    		
        } else {
    		ClipboardManager clipboard = (ClipboardManager) App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
    		String val = clipboard.getText() != null ? clipboard.getText().toString() : null;
    		if(val != null)
    		{
    			if(prefix != null)
    			{
    				// For example, the old clipboard text numeric:42.5 read with the prefix
    				// numeric: gives 42.5.
    				if(val.startsWith(prefix)) result = val.substring(prefix.length(), val.length());
    			}else
    			{
    				if(!val.startsWith("date:") && !val.startsWith("numeric:")) result = val;
    			}
    		}
    	}
        
        return result;
    }
	
	@Keep
	static public String getPlainText(){
		return readClipboard("text/plain", null);
	}
	
	@Keep
	static public String getDate() {
		return readClipboard("com.e1c.mobile/date" ,"date:");
	}
	
	@Keep
	static public String getNumeric() {
		return readClipboard("com.e1c.mobile/numeric" ,"numeric:");
	}

	/**
	 * Puts one value on the clipboard. Label names the clip, tvalue is the visible text, ivalue is
	 * the optional raw value encoded into the item's Uri, mime_type is the extra type listed
	 * before text/plain, prefix is the marker for the text-only clipboard, and inhtml is the HTML
	 * body. A null context does nothing. On Honeycomb and later any exception is caught and
	 * discarded, so callers get no result either way.
	 */
	static private void writeClipboard(Context context, 
			String Label, String ivalue, String tvalue, String mime_type, String prefix, String inhtml)
	{
		if (context == null) return;
	   
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	   {
		   try
		   {
	        //get the system clipboard manager
	        Class<?> clipboardManagerClass = Class.forName("android.content.ClipboardManager");	
			Class<?> clipDataClass = Class.forName("android.content.ClipData");
	    	Class<?> clipDataItemClass = Class.forName("android.content.ClipData$Item");  
			
	    	Method method = clipboardManagerClass.getMethod("setPrimaryClip", clipDataClass); 
	        Object clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE);

	        //put the text to be copied
	        Constructor<?> cd_constructor = clipDataClass.getConstructor(CharSequence.class, String[].class, clipDataItemClass);  
	        // Listing text/plain after the custom type lets other apps paste the display text,
	        // while this class still finds the custom type through hasMimeType or its MIME loop.
	        String[] mimeTypes = null;
	        if(mime_type != null) 
	        {
	        	mimeTypes = new String[2];
	        	mimeTypes[0] = mime_type;
	        	mimeTypes[1] = "text/plain";
	        }else mimeTypes = new String[]{"text/plain"};
	        Object clipData = null;

	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	        {
	        	
	        	// The Item constructor that carries HTML exists only from Jelly Bean. On older
	        	// releases an HTML request falls through to the text-only item below, and only
	        	// tvalue is kept.
	        	if(mime_type != null && "text/html".compareTo(mime_type) == 0)
	        	{
		        	Constructor<?> clipDataItemConstructor = clipDataItemClass.getConstructor(CharSequence.class, String.class, Intent.class, Uri.class);  
			        Object clipDataItemObj = clipDataItemConstructor.newInstance(tvalue, inhtml, null, ivalue == null ? null : Uri.parse("content://" + mime_type + "/" + ivalue));  
			        clipData = cd_constructor.newInstance(Label, mimeTypes, clipDataItemObj);
	        	}
	        	
	        }
	        
	        // Every request except HTML on Jelly Bean and later arrives here. With ivalue null the
	        // Uri is null, so plain text clips carry text only.
	        if(clipData == null)
	        {
	        	Constructor<?> clipDataItemConstructor = clipDataItemClass.getConstructor(CharSequence.class, Intent.class, Uri.class);  
		        Object clipDataItemObj = clipDataItemConstructor.newInstance(tvalue, null, ivalue == null ? null : Uri.parse("content://" + mime_type + "/" + ivalue));  
		        clipData = cd_constructor.newInstance(Label, mimeTypes, clipDataItemObj);
	        }
	        
	        method.invoke(clipboard, clipData);  
	        
		   }catch(Throwable e) {}
			          
	   }else
	   {
		   ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		   // Before Honeycomb only text can be stored, so the prefix marks the kind.
		   // setNumeric("42.5", "42,5") stores numeric:42.5, while plain text uses an empty prefix
		   // and stores tvalue unchanged.
		   clipboard.setText(prefix + (ivalue != null ? ivalue : tvalue));
	   }	
	}
	
	@Keep
	static public void setPlainText(String val){
		writeClipboard(App.sActivity, "text", null, val, null, "", null);
	}
	
	@Keep
	static public void setHtmlText(String html, String text){
		// The HTML goes into the clip item, and text is what apps that paste only plain text
		// receive.
		writeClipboard(App.sActivity, "html", null, text, "text/html", "", html);
	}
	
	@Keep
	static public void setDate(String val, String text) {
		// val is the raw value that getDate reads back; text is the clip's visible text.
		writeClipboard(App.sActivity, "date", val, text, "com.e1c.mobile/date", "date:", null);
	}
	
	@Keep
	static public void setNumeric(String val, String text) {
		writeClipboard(App.sActivity, "numeric", val, text, "com.e1c.mobile/numeric", "numeric:", null);
	}
	
	/**
	 * Unlike setPlainText, this takes its context from the caller and so does not depend on
	 * App.sActivity.
	 */
	static public void copyPlainText(Context context, String val)
	{
		writeClipboard(context, "text", null, val, null, "", null);
	}
}
