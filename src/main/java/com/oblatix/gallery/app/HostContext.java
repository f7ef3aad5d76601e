/*
 * Gives pages the Android context, resources and the media library, which is the data-package
 * DataManager.
 */
package com.oblatix.gallery.app;

import android.content.Context;
import android.content.res.Resources;

import com.oblatix.gallery.data.DataManager;

public interface HostContext {
    Context getAndroidContext();

    DataManager getMediaLibrary();

    Resources getResources();
}
