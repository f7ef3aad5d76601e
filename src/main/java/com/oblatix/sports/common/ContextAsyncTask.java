/*
 * Wraps AsyncTask so that subclasses supply the background work and separate success, error,
 * progress and cancel callbacks. The background step catches any exception and keeps it, and the
 * result step then calls onError if one was kept, or onSuccess if not. Each callback is skipped
 * once the context is gone, meaning it was collected or is an Activity that is finishing.
 */
package com.oblatix.sports.common;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Asynchronous helper
 *
 * @param <Params>
 * @param <Progress>
 * @param <Result>
 */
public abstract class ContextAsyncTask<Params, Progress, Result> 
			extends AsyncTask<Params, Progress, Result> {

	/**
	 * Held weakly, so a running task doesn't keep the context from being collected.
	 */
	protected WeakReference<Context> contextRef;
	private Exception error;
	
	public ContextAsyncTask(Context context){
		this.contextRef = new WeakReference<Context>(context);
	}
	
	private boolean isContextGone(){
		return contextRef == null || contextRef.get() == null ||
				((contextRef.get() instanceof Activity) && 
						((Activity)contextRef.get()).isFinishing());
	}
	
	protected void onCancelledCallback(){};
	protected void onProgress(Progress...progress){};
	protected abstract Result executeInBackground(Params...params) throws Exception;
	protected abstract void onSuccess(Result result);
	protected abstract void onError(Exception error);
	
	@Override
	@Deprecated
	protected Result doInBackground(Params... params) {
		// Exceptions don't escape the worker thread: null is returned, and the exception reaches
		// onPostExecute through the error field.
		try {
			return executeInBackground(params);
		} catch (Exception e) {
			error = e;
			e.printStackTrace();
		}
		return null;
	}
	@Override
	@Deprecated
	protected void onCancelled() {
		super.onCancelled();
		if(!isContextGone()){
			onCancelledCallback();
		}
	}
	@Override
	@Deprecated
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		if(!isContextGone()){
			// Only doInBackground sets error, so a null result with no exception still goes to
			// onSuccess.
			if(error != null){
				onError(error);
			}else{
				onSuccess(result);
			}
		}
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(isContextGone()){
			
		}
	}
	@Override
	@Deprecated
	protected void onProgressUpdate(Progress... values) {
		super.onProgressUpdate(values);
		if(!isContextGone()){
			onProgress(values);
		}
	}
	
	
}
