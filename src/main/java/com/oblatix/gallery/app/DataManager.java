/*
 * Keeps pages on a stack where only the top one is ever started, and the resumed flag mirrors the
 * activity so that page start and pause calls happen only while it is in the foreground. A
 * finished page hands its result to the page below it through pendingResult, and the bottom page's
 * result becomes the activity result. State is saved bottom to top as class, extras and page
 * state, and restored in that same order.
 */
package com.oblatix.gallery.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Stack;

/**
 * The page stack of a gallery activity. Only the top page is started; when the last page finishes,
 * the activity finishes with that page's result.
 */
public class DataManager {
    private final AbstractGalleryActivity activity;
    private final Stack<BaseGalleryPage> stack = new Stack<BaseGalleryPage>();
    private boolean launchedFromIntent = false;
    private boolean resumed = false;

    DataManager(AbstractGalleryActivity activity) {
        this.activity = activity;
    }

    public void setLaunchedFromIntent(boolean fromIntent) {
        launchedFromIntent = fromIntent;
    }

    /**
     * The old top pauses before the new page is pushed, and the new page starts only if the
     * activity is resumed; otherwise resume starts it later.
     */
    public void startPage(Class<? extends BaseGalleryPage> klass, Bundle data) {
        if (!stack.isEmpty() && resumed) {
            stack.peek().onPause();
        }
        push(klass, data, null);
        if (resumed) {
            stack.peek().onStart();
        }
    }

    private void push(Class<? extends BaseGalleryPage> klass, Bundle data, Bundle state) {
        BaseGalleryPage page;
        try {
            // The page class needs an accessible no-argument constructor, and any reflection
            // failure is rethrown unchecked.
            page = klass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        page.attachHost(activity, data);
        // Every new page gets its own empty result holder, which finishPage later hands to the
        // page below or to the activity.
        page.resultData = new BaseGalleryPage.PendingResult();
        page.onPageCreated(data, state);
        stack.push(page);
    }

    public void goBack() {
        if (!stack.isEmpty()) {
            stack.peek().onBackPressed();
        }
    }

    public void finishPage(BaseGalleryPage page) {
        // A page that is not on the stack, including one already finished, is ignored, so a second
        // finish has no further effect.
        if (!stack.remove(page)) {
            return;
        }
        if (resumed) {
            page.onPause();
        }
        page.onStopped();
        if (stack.isEmpty()) {
            if (launchedFromIntent) {
                activity.setResult(page.resultData.resultCode, page.resultData.resultData);
            }
            activity.finish();
        } else {
            // The finished page's result holder becomes the new top's pendingResult before that
            // page starts again.
            stack.peek().pendingResult = page.resultData;
            if (resumed) {
                stack.peek().onStart();
            }
        }
    }

    public void onBottomLeftClick() {
        // Throws EmptyStackException when no page is on the stack, unlike goBack and itemSelected.
        stack.peek().onPublishClicked();
    }

    public void onBottomRightClick() {
        stack.peek().onDeleteClicked();
    }

    // no page has a middle action
    public void onBottomMiddleClick() {
    }

    // no page has an options menu
    public boolean createOptionsMenu(Menu menu) {
        return false;
    }

    public boolean itemSelected(MenuItem item) {
        return !stack.isEmpty() && stack.peek().onOptionsItemSelected(item);
    }

    public void destroy() {
        // Pops from the top and stops each page with no pause call first.
        while (!stack.isEmpty()) {
            stack.pop().onStopped();
        }
    }

    public int getPageCount() {
        return stack.size();
    }

    void resume() {
        resumed = true;
        if (!stack.isEmpty()) {
            stack.peek().onStart();
        }
    }

    void pause() {
        resumed = false;
        if (!stack.isEmpty()) {
            stack.peek().onPause();
        }
    }

    // delivered by the page's next onStart
    void notifyActivityResult(int requestCode, int resultCode, Intent data) {
        if (!stack.isEmpty()) {
            BaseGalleryPage.PendingResult result = new BaseGalleryPage.PendingResult();
            result.requestCode = requestCode;
            result.resultCode = resultCode;
            result.resultData = data;
            stack.peek().pendingResult = result;
        }
    }

    void saveState(Bundle outState) {
        Parcelable[] pages = new Parcelable[stack.size()];
        // Stack.get(0) is the bottom page, so the array runs from bottom to top.
        for (int i = 0; i < pages.length; i++) {
            BaseGalleryPage page = stack.get(i);
            Bundle state = new Bundle();
            page.onSaveState(state);
            Bundle b = new Bundle();
            b.putSerializable("class", page.getClass());
            b.putBundle("data", page.extras);
            b.putBundle("state", state);
            pages[i] = b;
        }
        outState.putParcelableArray("gallery-pages", pages);
        outState.putBoolean("launched-from-intent", launchedFromIntent);
    }

    @SuppressWarnings("unchecked")
    public void restoreFromState(Bundle inState) {
        launchedFromIntent = inState.getBoolean("launched-from-intent");
        // Pages are pushed onto whatever is already on the stack, in their saved order, and none
        // is started here; resume starts the top one.
        for (Parcelable p : inState.getParcelableArray("gallery-pages")) {
            Bundle b = (Bundle) p;
            push((Class<? extends BaseGalleryPage>) b.getSerializable("class"), b.getBundle("data"),
                    b.getBundle("state"));
        }
    }
}
