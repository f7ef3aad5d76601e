/*
 * Hosts the gallery page stack: the app DataManager is created lazily on first use and gets the
 * activity's resume, pause, save-state and activity-result callbacks after each platform super
 * call. The GL view exists only once setContentView has run, so getGLRoot returns null before
 * that.
 */
package com.oblatix.gallery.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.oblatix.gallery.ui.GLRoot;

/**
 * Activity holding the page stack. Its layout gets the GLRoot as the bottom-most child of its root
 * view, so the bars of the layout stay above the pages.
 */
public abstract class AbstractGalleryActivity extends Activity implements PageHost {
    private DataManager pageManager;
    private GLRoot glRoot;

    public DataManager getPageManager() {
        if (pageManager == null) {
            pageManager = new DataManager(this);
        }
        return pageManager;
    }

    @Override
    public DataManager getDataManager() {
        return getPageManager();
    }

    @Override
    public GLRoot getGLRoot() {
        return glRoot;
    }

    @Override
    public AppContext getAppContext() {
        // The Application object must implement AppContext, or this cast throws.
        return (AppContext) getApplication();
    }

    @Override
    public Context getAndroidContext() {
        return this;
    }

    @Override
    public com.oblatix.gallery.data.DataManager getMediaLibrary() {
        return getAppContext().getMediaLibrary();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Comes after super.setContentView because the layout's root view must exist before the
        // GLRoot can be inserted into it.
        glRoot = new GLRoot(this);
        // The layout root must be a ViewGroup, and inserting at index 0 makes the full-size GLRoot
        // draw beneath every other child.
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).addView(glRoot, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPageManager().resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPageManager().pause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getPageManager().saveState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getPageManager().notifyActivityResult(requestCode, resultCode, data);
    }
}
