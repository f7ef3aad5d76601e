/*
 * Hosts the gallery's page stack in a GL-rendered activity. On a fresh start, a VIEW or camera
 * REVIEW intent opens a PhotoPage with the intent's index, set path and item path; a saved state
 * restores the pages instead. The system back key, the header back button and the three bottom
 * buttons are all routed to the page manager. Going back, menu selection and teardown run while
 * holding the GL root's lock.
 */
package com.oblatix.gallery.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblatix.gallery.common.Utils;
import com.oblatix.gallery.ui.GLRoot;
import com.oblatix.gallery.util.GalleryUtils;
import com.geonaute.geyeconnect.R;

public final class Gallery extends AbstractGalleryActivity implements View.OnClickListener {

    TextView bottomMiddleButton;
    ImageView backButton;
    ImageView bottomLeftButton = null;
    ImageView bottomRightButton = null;

    private void openFromIntent(Intent intent) {
        // Set before startPage so the flag is already in place when the page starts.
        getPageManager().setLaunchedFromIntent(true);
        Bundle data = new Bundle();
        // A missing index defaults to 0, and missing paths are passed on as null.
        int index = intent.getIntExtra("index-hint", 0);
        String setPath = intent.getStringExtra("media-set-path");
        String itemPath = intent.getStringExtra("media-item-path");
        data.putInt("index-hint", index);
        data.putString("media-set-path", setPath);
        data.putString("media-item-path", itemPath);
        getPageManager().startPage(PhotoPage.class, data);
    }

    private void handleViewIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        // Calling equalsIgnoreCase on the constants means a null action matches neither, so
        // nothing opens.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(action) ||
                "com.android.camera.action.REVIEW".equalsIgnoreCase(action)) {
            openFromIntent(intent);
        }
    }

    private void popPageWithLock() {
        GLRoot root = getGLRoot();
        root.lock();
        // try/finally releases the lock even if goBack throws.
        try {
            getPageManager().goBack();
        } finally {
            root.unlock();
        }
    }

    private void initBottomButtons() {
        bottomLeftButton = (ImageView) findViewById(R.id.btn_bottom_left);
        bottomRightButton = (ImageView) findViewById(R.id.btn_bottom_right);
        bottomMiddleButton = (TextView) findViewById(R.id.btn_bottom_middle);
        // The left button starts disabled.
        bottomLeftButton.setEnabled(false);

        bottomLeftButton.setOnClickListener(this);
        bottomRightButton.setOnClickListener(this);
        bottomMiddleButton.setOnClickListener(this);
    }

    private void initBackButton() {
        backButton = (ImageView) findViewById(R.id.image_back);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        popPageWithLock();
    }

    @Override
    public void onClick(View v) {
        // Compares by identity against the views found in initBottomButtons and initBackButton, so
        // clicks from any other view do nothing.
        if (v == bottomLeftButton) getPageManager().onBottomLeftClick();
        else if (v == bottomRightButton) getPageManager().onBottomRightClick();
        else if (v == bottomMiddleButton) getPageManager().onBottomMiddleClick();
        else if (v == backButton) popPageWithLock();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_main);
        GalleryUtils.initialize(this);
        // Saved state takes precedence, so the intent is only acted on at a fresh start and a
        // recreated activity does not open the photo page a second time.
        if (savedInstanceState != null) getPageManager().restoreFromState(savedInstanceState);
        else handleViewIntent();

        getIntent();

        initBottomButtons();
        initBackButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The page manager's return value decides whether the menu is shown.
        return getPageManager().createOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // super.onDestroy runs first, then the page manager is destroyed under the lock.
        super.onDestroy();
        GLRoot root = getGLRoot();
        root.lock();
        try {
            getPageManager().destroy();
        } finally {
            root.unlock();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        GLRoot root = getGLRoot();
        root.lock();
        try {
            // The finally block runs after the return value is computed, so the lock is released
            // on every exit.
            return getPageManager().itemSelected(item);
        } finally {
            root.unlock();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Asserts the page stack is not empty before the activity resumes.
        Utils.assertTrue(getPageManager().getPageCount() > 0);
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
