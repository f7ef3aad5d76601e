/*
 * Thin static wrappers over android.util.Log, one per level, each gated by the public enabled
 * flag. When the flag is false, nothing is logged and 0 is returned; otherwise Log's own return
 * value is passed back. getTag builds a tag from a fixed app prefix and the class's simple name,
 * so getTag(MD5.class) ends in MD5.
 */
package com.oblatix.sports.common;

import android.util.Log;

/**
 * Log helper
 *
 */
public class Logger {

	public Logger(){
		
	}
	
    public static boolean enabled = true;

    
    public static String getTag(Class<?> targetClass){
    	final String APP = "decathlon_";
    	return APP + targetClass.getSimpleName();
    }
    
    
	public static int verbose(String tag, String msg){
		return enabled ? Log.v(tag, msg) : 0;
	}
	
	public static int debug(String tag, String msg){
    	return enabled ? Log.d(tag, msg) : 0;    	
    }

    public static int info(String tag, String msg){
    	return enabled ? Log.i(tag, msg) : 0;
    }
    
    public static int warning(String tag, String msg){
    	return enabled ? Log.w(tag, msg) : 0;
    }
    
    public static int warnWithThrowable(String tag, String msg, Throwable tr){
    	return enabled ? Log.w(tag, msg, tr) : 0;
    }
    
    public static int warn(String tag, Throwable tr){
    	return enabled ? Log.w(tag, tr) : 0;
    }
    
    public static int errorWithThrowable(String tag, String msg, Throwable tr){
    	return enabled ? Log.e(tag, msg, tr) : 0;
    }
    
    public static int error(String tag, String msg){
    	return enabled ? Log.e(tag, msg) : 0;
    }
}
