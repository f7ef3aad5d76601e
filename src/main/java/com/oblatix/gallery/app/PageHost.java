/*
 * Lets a page reach its hosting activity's app context, data manager, GL root and activity
 * launching.
 */
package com.oblatix.gallery.app;

import android.content.Intent;

import com.oblatix.gallery.ui.GLRoot;

public interface PageHost extends HostContext {
	public AppContext getAppContext();

	public DataManager getDataManager();

	public GLRoot getGLRoot();

	public void startActivity(Intent intent);
}
