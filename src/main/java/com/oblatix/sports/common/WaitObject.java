package com.oblatix.sports.common;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * monitor lock
 *
 */
public class WaitObject {
	
	private Object lock = new Object();
	private AtomicBoolean signaled = new AtomicBoolean(false);
	private volatile JSONObject response  =null;
	public void signal(){
		synchronized(lock) {
			signaled.set(true);
			lock.notify();
		}
	} 
	
	public void setSignaled(boolean value){
		synchronized(lock) {
			signaled.set(value);
			lock.notify();
		}
	}
	
	/**
	 * 
	 * @param timeoutMilliseconds -1 waits without timeout
	 * @return whether the object was signaled; the flag is reset
	 */
	public boolean await(long timeoutMilliseconds) {
		synchronized(lock) {
			try {
				// -1 waits with no limit; per Object.wait, 0 also waits with no limit. A signal
				// given before this call is kept, so it returns at once.
				if(signaled.get()){
					return signaled.getAndSet(false);
				}else if(-1 == timeoutMilliseconds){
					lock.wait();
				}else{
					lock.wait(timeoutMilliseconds);
				}
				
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
		// getAndSet clears the flag, so each signal is consumed by only one await.
		return signaled.getAndSet(false);
	} 
}
