/*
 * Handles uncaught exceptions by logging the stack trace, extended with the device model, OS
 * release and build fingerprint. When external storage is mounted, it also writes that trace to a
 * timestamped crash file, next to a timestamped logcat dump in the media log folder. The app
 * version, read at construction, goes into both file names when it is non-empty. Control then
 * passes to the handler that was the default when this one was built.
 */
package com.oblatix.sports.common;

import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;

import com.oblatix.sports.data.MediaDatabase;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * catch no catch exception
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;
	// remember version info
	private String fileSuffix = null;
		
	/**
	 * Build this before installing it as the default handler, since it records whichever handler
	 * is the default at that moment and forwards to it.
	 */
	public CrashHandler(){
		
		fileSuffix = Util.getAppVersionName();
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	}
	
	private void writeLogcatFile(String name){
		name=name+"_"+DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis())+".log";
		try {
			Util.dumpLogcat(name);
		} catch (IOException e) {
			Logger.error("Decathlon/CrashHandler", "Cannot write logcat to disk");
		}
    }
	
	private void writeTextFile(String text, String name){
		// Each name gets the formatted current time and a .log ending. This file and the logcat
		// dump read the time separately, so their stamps can differ by a second.
		name=name+"_"+DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis())+".log";
		
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(name);
			OutputStreamWriter writer = new OutputStreamWriter(fos);
			BufferedWriter dest = new BufferedWriter(writer);
			dest.write(text);
			dest.newLine();
			dest.close();
			writer.close();
		} catch (IOException e) {
			// Write errors are only printed, so the crash still reaches the default handler.
			e.printStackTrace();
        }
    }


	@Override
	public void uncaughtException(Thread t, Throwable e) {
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		StackTraceElement[] stack = e.getStackTrace();
		// Three extra frames carry device data, so a 10-frame stack becomes 13. Their line number
		// of -1 marks them as having no line.
		StackTraceElement[] newStack = new StackTraceElement[stack.length + 3];
		System.arraycopy(stack, 0, newStack, 0, stack.length);
		newStack[stack.length + 0] = new StackTraceElement("Android", "MODEL", Build.MODEL, -1);
		newStack[stack.length + 1] = new StackTraceElement("Android", "VERSION", Build.VERSION.RELEASE, -1);
		newStack[stack.length + 2] = new StackTraceElement("Android", "FINGERPRINT", Build.FINGERPRINT, -1);
		e.setStackTrace(newStack);

		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		Logger.error("Decathlon/CrashHandler", stacktrace);
		
		boolean sdCardExist = Environment.getExternalStorageState().equals(  
                Environment.MEDIA_MOUNTED);   // external storage is mounted
		
		if(sdCardExist) {
			String logPath = MediaDatabase.logDir;
			if(fileSuffix != null && fileSuffix.length()>0){
				writeTextFile(stacktrace,logPath+"/decathlon_crash_"+fileSuffix);
				writeLogcatFile(logPath+"/decathlon_logcat_"+fileSuffix);
			}else{
				writeTextFile(stacktrace, logPath+"/decathlon_crash");
				writeLogcatFile(logPath+"/decathlon_logcat");
				
			}
		}
		defaultHandler.uncaughtException(t, e);
	}

}
