/*
 * Shows local media in two swipeable tabs and runs a select mode over whichever tab is current.
 * Each tab is a grid fragment for one album bucket: downloaded or edited. onCreate builds both
 * LocalGridFragment instances up front and gives them two shared thread pools. The pager adapter
 * only attaches a bucket_id argument and returns that same pre-built instance. Fragments call back
 * through FragmentCallback: starting or ending a selection shows the bottom bar, locks the pager
 * and swaps the tab strip for a count label, and each selection change calls updateSelectionUi to
 * enable share and delete. Deleting removes MediaStore rows through FileDeleteTask and then
 * reloads both tabs. Sharing opens the one selected video, showing a confirm dialog first when
 * DeviceUtils.isNetworkReady() is true.
 */
package com.oblatix.sports.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblatix.gallery.app.AppContext;
import com.oblatix.gallery.data.ImageCacheService;
import com.oblatix.gallery.data.LocalAlbumSet;
import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.NamedThreadFactory;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.device.CameraAlbum;
import com.oblatix.sports.social.eventbus.base.LocalFileNotifyChangeEvent;
import com.oblatix.sports.video.upload.LocalVideoClipActivity;
import com.oblatix.sports.video.upload.PublishVideoActivity;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.LockViewPager;
import com.oblatix.sports.widget.PagerSlidingTabStrip;
import com.oblatix.sports.widget.ToastUtil;
import com.geonaute.geyeconnect.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LocalAlbumActivity extends RootActivity implements View.OnClickListener,
        BaseFragment.FragmentCallback {
    private ImageCacheService imageCache;

    private View backButton;

    private View deleteButton;

    private ImageView shareButton;

    private ImageView selectButton;
    
    private View bottomBar;

    private String[] tabTitles = new String[2];

    /**
     * getCount returns this array's length, so its fixed size of two sets the number of pages.
     * Entries are filled in onCreate before the adapter is attached.
     */
    private Integer[] tabIcons = new Integer[2];

    private PagerSlidingTabStrip tabStrip;

    private LockViewPager viewPager;

    private AlbumPagerAdapter pagerAdapter;

    /**
     * Two fixed threads with an unbounded queue. The pool is shared by both fragments and the
     * delete task, then cleared and shut down in onDestroy.
     */
    private ThreadPoolExecutor decoderExecutor = null;

    private ThreadPoolExecutor thumbnailExecutor = null;

    private FragmentManager fragmentManager;

    private TextView selectCountText = null;

    /**
     * The index matches the pager position: 0 is the downloaded bucket, 1 the edited bucket. Code
     * throughout the activity indexes this array with viewPager.getCurrentItem(), so the pager
     * must keep exactly these two pages.
     */
    private LocalGridFragment[] gridFragments = new LocalGridFragment[2];

    /**
     * Registered on the tab strip in onCreate as its page change listener, but its page callbacks
     * do nothing.
     */
    private class AlbumPagerAdapter extends FragmentStatePagerAdapter implements
            ViewPager.OnPageChangeListener, PagerSlidingTabStrip.IconTabProvider {
        private FragmentManager fragmentManager;

        public AlbumPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            fragmentManager = fm;
        }

        @Override
        public Fragment getItem(int pos) {
            Bundle args = new Bundle();
            if (pos == 0) {
                args.putInt("bucket_id", LocalAlbumSet.downloadedBucketId);
            } else {
                args.putInt("bucket_id", LocalAlbumSet.editedBucketId);
            }
            // The bucket_id argument must be in place before the fragment's onCreate reads it. The
            // same instance is returned each time, so the entries of gridFragments stay the
            // fragments actually shown.
            gridFragments[pos].setArguments(args);

            return gridFragments[pos];
        }

        @Override
        public int getCount() {
            return tabIcons.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getPageIconResId(int index) {
            return tabIcons[index];
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Called by LocalGridFragment when a selection begins (VISIBLE) or ends (GONE).
     */
    public void setSelectCountVisibility(int visibility) {
        selectCountText.setVisibility(visibility);
    }

    @Override
    public void onFragmentTitleChanged(BaseFragment fragment, String title) {
    }

    @Override
    public void setSelectionEnabled(boolean enabled) {

        if (enabled) {
            enterSelectMode();
        } else {
            exitSelectMode();
        }
    }

    @Override
    public void setLoadingState(boolean isLoading) {

    }

    /**
     * Both arguments are ignored. Each fragment is passed itself so that its onRefresh guard
     * (hostFragment == this) passes, which reloads both tabs from MediaStore.
     */
    public void refreshFragments(BaseFragment fragment, boolean resetPosition) {
        for (int i = 0; i < gridFragments.length; i++) {
            gridFragments[i].onRefresh(gridFragments[i], true);
        }
    }

    @Override
    public Bitmap getThumbnail(StickyGridAdapter.GridItem item, boolean allowCreate) {
        // allowCreate is ignored; the thumbnail is only looked up in the application's shared
        // thumbnail cache.
        return Util.loadCachedThumbnail(imageCache, item);
    }

    @Override
    public boolean loadThumbnail(StickyGridAdapter.GridItem item, boolean force) {
        return Util.cacheThumbnail(imageCache, item);
    }

    @Override
    public void setHasItems(boolean hasItems) {
        // INVISIBLE rather than GONE keeps the button's space in the layout when the tab is empty.
        if(hasItems){
            selectButton.setVisibility(View.VISIBLE);
        }
        else{
            selectButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean isCurrentFragment(BaseFragment fragment) {
        // Compares identity with the fragment on the current page, so only the visible tab counts
        // as current.
        return fragment == gridFragments[viewPager.getCurrentItem()];
    }

    @Override
    public void addAlbumListener(CameraAlbum.FragmentRefreshListener fragmentRefreshListener) {

    }

    @Override
    public void removeAlbumListener(CameraAlbum.FragmentRefreshListener fragmentRefreshListener) {

    }

    @Override
    public List<StickyGridAdapter.GridItem> getItemsInRange(int start, int requestCount) {

        return null;
    }

    /**
     * Counts come from the fragment on the current page; the pager is locked while selecting, so
     * that is the fragment in select mode. Example: with 3 selected, the label gets the formatted
     * count text, share is disabled and delete is enabled; with 0 selected, the label shows the
     * click-to-choose hint and both buttons are disabled.
     */
    public void updateSelectionUi() {
        int pos = viewPager.getCurrentItem();

        int count = gridFragments[pos].getSelectedItemCount();

        String text;
        if (count > 0) {
            text = String.format(getString(R.string.selcet_count), count);
        } else {
            text = getString(R.string.click_to_choose);
        }
        selectCountText.setText(text);

        // enable share and delete buttons for the current selection
        if (count == 0) {
            shareButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } else if (count == 1) {
            deleteButton.setEnabled(true);
            // Share needs exactly one selected item and getSelectedVideoCount() also reporting one.
            // Delete accepts any non-zero count.
            if (gridFragments[pos].getSelectedVideoCount() == 1) {
                shareButton.setEnabled(true);
            } else {
                shareButton.setEnabled(false);
            }
        } else {
            shareButton.setEnabled(false);
            deleteButton.setEnabled(true);
        }

    }

    /**
     * Locking the pager keeps the page fixed, so gridFragments[getCurrentItem()] stays the
     * fragment being selected in. The label text is refreshed before the label is made visible, so
     * it shows current text from the start.
     */
    private void enterSelectMode() {
        bottomBar.setVisibility(View.VISIBLE);
        viewPager.setLocked(true);

        updateSelectionUi();
        selectCountText.setVisibility(View.VISIBLE);
        tabStrip.setVisibility(View.INVISIBLE);
        selectButton.setSelected(true);
        backButton.setVisibility(View.INVISIBLE);

    }

    /**
     * Only changes the activity's widgets; callers end the fragment's own selection separately.
     */
    private void exitSelectMode() {
        bottomBar.setVisibility(View.GONE);
        viewPager.setLocked(false);

        selectCountText.setVisibility(View.GONE);
        tabStrip.setVisibility(View.VISIBLE);
        selectButton.setSelected(false);
        backButton.setVisibility(View.VISIBLE);

    }

    public void setSelectedState(boolean isSelected) {
        selectButton.setSelected(isSelected);
    }

    @Override
    public void onFragmentAttached(BaseFragment fragment) {
    }

    /**
     * Back first ends an active selection on the current page, and finishes the activity only when
     * no selection is active.
     */
    private void handleBack() {
        int pos = viewPager.getCurrentItem();
        if (gridFragments[pos].isMultiSelect()) {
            gridFragments[pos].endSelection();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {

        handleBack();
    }

    @Override
    public void onClick(View v) {
        // Captured as final so the delete callbacks, which can run later, use the page that was
        // current at tap time.
        final int pos = viewPager.getCurrentItem();

        if (backButton == v) {
            handleBack();
        } else if (selectButton == v) {
            // The select button does nothing on an empty page; otherwise it toggles the fragment's
            // selection and the activity's select UI together.
            if(gridFragments[pos].getItemCount()>0) {
                if (!gridFragments[pos].isMultiSelect()) {
                    gridFragments[pos].beginSelection();
                    enterSelectMode();
                } else {
                    gridFragments[pos].endSelection();
                    exitSelectMode();
                }
            }
        } else if (deleteButton == v) {
            // The task gets the decoder pool, a listener and the current fragment's selectedItems.
            // onDeleteItem deletes through deleteItem and always reports success. The finish
            // callback posts its UI work with runOnUiThread, so it runs on the main thread
            // whichever thread reports completion.
            FileDeleteTask task = new FileDeleteTask(this, decoderExecutor,
                    new FileDeleteTask.DeleteListener() {
                        @Override
                        public boolean onDeleteItem(StickyGridAdapter.GridItem item) {
                            deleteItem(item);
                            return true;
                        }

                        @Override
                        public void onDeleteFinished(int selectedCount, int successNum) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    gridFragments[pos].endSelection();
                                    refreshFragments(gridFragments[pos], true);
                                }
                            });
                        }
                    }, gridFragments[pos].selectedItems);

            String confirmMessage = getString(R.string.delete_the_file);
            int selectedCount = gridFragments[pos].getSelectedItemCount();
            // Example: with 4 selected, the multi-file pattern is formatted with 4; with 1, the
            // single-file message is used. The message is handed to confirmDelete.
            if (selectedCount > 1) {
                confirmMessage = String.format(
                        getString(R.string.delete_the_multi_file), selectedCount);
            }
            task.confirmDelete(confirmMessage);
        }else if (shareButton == v) {
            // With one item selected, selection ends after a share tap even when videoSelected is
            // false and nothing opens.
            boolean videoSelected = gridFragments[pos].getSelectedVideoCount() > 0;
            int selectedCount = gridFragments[pos].getSelectedItemCount();
            if(selectedCount == 1){
                // With exactly one item selected, valueAt(0) is that item.
                StickyGridAdapter.GridItem item = gridFragments[pos].selectedItems.valueAt(0);

                if(videoSelected){
                    openWithWifiCheck(item);
                }
                gridFragments[pos].endSelection();
                exitSelectMode();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Thumbnails for every tab come from the application-wide cache.
        imageCache = ((AppContext) getApplication()).getThumbCache();
        //create ThreadPool
        decoderExecutor = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("decoder_thread-pool-", 10));

        // Core and maximum sizes are both 2, so the 10-second keep-alive never shrinks the pool.
        // The unbounded LinkedBlockingQueue makes extra tasks wait rather than be rejected.
        thumbnailExecutor = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("create_thumbnails_thread-pool-", 10));

        setContentView(R.layout.local_album);
        
        selectCountText = (TextView) findViewById(R.id.text_select_count);

        // The fragments must exist, with their executors set, before the adapter's getItem hands
        // them out.
        for (int i = 0; i < gridFragments.length; i++) {
            gridFragments[i] = new LocalGridFragment();
            gridFragments[i].setExecutors(decoderExecutor, thumbnailExecutor);
        }

        fragmentManager = getSupportFragmentManager();
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (LockViewPager) findViewById(R.id.local_album_viewpager);
        viewPager.setPageMargin(Util.dpToPx(this, 4.0F));
        // A limit of 1 keeps the other page alive, so with two pages both fragments stay loaded.
        viewPager.setOffscreenPageLimit(1);
        
        viewPager.setPageMarginDrawable(new ColorDrawable(getResources().getColor(R.color.light_backgroud)));

        if (pagerAdapter == null) {
            pagerAdapter = new AlbumPagerAdapter(fragmentManager, this);
        }

        tabTitles[0] = getString(R.string.downloaded);
        tabTitles[1] = getString(R.string.edited);

        // Icons are boxed Integers that getPageIconResId unboxes, so both entries must be set
        // before the tab strip reads them.
        tabIcons[0] = R.drawable.icn_tab_download;
        tabIcons[1] = R.drawable.icn_tab_edit;

        viewPager.setAdapter(pagerAdapter);
        viewPager.setBackgroundColor(0);

        // The adapter is registered as listener before setViewPager attaches the strip to the
        // pager.
        tabStrip.setOnPageChangeListener(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        tabStrip.setBackgroundResource(R.color.light_backgroud);
        tabStrip.setTextSize(18);
        tabStrip.setMessageCount(null);
        tabStrip.setDividerColorResource(R.color.light_backgroud);
        tabStrip.setTextColorResource(android.R.color.white);
        tabStrip.setIndicatorHeight(Util.dpToPx(this, 3.0F));
        tabStrip.setIndicatorPadding(Util.dpToPx(this, 5.0F));
        tabStrip.setIndicatorColorResource(R.color.online_video_tab_text_color);

        // The bottom-left button is share and the bottom-right is delete; both route through
        // onClick.
        shareButton = (ImageView) findViewById(R.id.btn_bottom_left);
        shareButton.setImageResource(R.drawable.btn_share);
        deleteButton = findViewById(R.id.btn_bottom_right);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        
        bottomBar = findViewById(R.id.bottombar);

        backButton = findViewById(R.id.image_back);
        selectButton = (ImageView) findViewById(R.id.icn_select);
        backButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
    }

    /**
     * Items with durationSeconds below 1 are refused with a toast; because duration is truncated
     * to whole seconds, a 999 ms clip counts as 0. An item from the edited bucket goes to
     * PublishVideoActivity and any other item to LocalVideoClipActivity, each given a file Uri
     * built from item.path.
     */
    private void openItem(StickyGridAdapter.GridItem item) {

        if (item.durationSeconds < 1) {
            ToastUtil.showToast(this, R.string.select_video_time_err);
            return;
        }

        if (item.folderId == LocalAlbumSet.editedBucketId) {
            Uri fileUri = Uri.fromFile(new File(item.path));

            Intent intent = new Intent(this, PublishVideoActivity.class);
            intent.setData(fileUri);
            startActivity(intent);
            
        } else {
                
            Uri uri = Uri.fromFile(new File(item.path));
            Intent intent= new Intent(this, LocalVideoClipActivity.class);
            intent.setData(uri);
            startActivity(intent);
        }
    }


    /**
     * When isNetworkReady() is false, the item opens at once. Otherwise a confirm dialog appears
     * and the item opens only from that dialog's click handler.
     */
    public void openWithWifiCheck(final StickyGridAdapter.GridItem item) {

        if (!DeviceUtils.isNetworkReady()) {
            openItem(item);
            return;
        }

        ConfirmInfoDialog.createConfirmDialog(this,
                getResources().getString(R.string.publish_video_check_wifi),
                getResources().getString(R.string.connect_device4),
                getResources().getString(R.string.continue_publish), false, false, null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dispatches on the clicked view id: 0 dismisses the dialog and opens the
                        // item; 1 dismisses it and opens the system Wi-Fi settings without opening
                        // the item; any other id does nothing.
                        switch (view.getId()) {
                            case 0: {
                                ConfirmInfoDialog.dismissDialog(LocalAlbumActivity.this);
                                openItem(item);
                                break;
                            }
                            case 1: {
                                ConfirmInfoDialog.dismissDialog(LocalAlbumActivity.this);

                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                LocalAlbumActivity.this.startActivity(intent);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (decoderExecutor != null) {
            // Clearing the queue drops tasks that have not started. shutdown then lets running
            // tasks finish but accepts no new ones.
            decoderExecutor.getQueue().clear();
            decoderExecutor.shutdown();
        }
        if (thumbnailExecutor != null) {
            thumbnailExecutor.getQueue().clear();
            thumbnailExecutor.shutdown();
        }
    }

    /**
     * The row is matched by _id against fileId, which comes from the Files table _ID that the
     * image and video tables share.
     */
    private void deleteItem(StickyGridAdapter.GridItem item) {
        Uri uri = null;
        // media type 2 is an image, 1 is a video
        if (item.type == 2) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (item.type == 1) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        // item.fileId is the _ID read from the Files table in LocalGridFragment.loadMediaItems,
        // bound as the single selection argument.
        getContentResolver().delete(uri, "_id=?",
                new String[] {
                        String.valueOf(item.fileId)
                });
    }

    /**
     * Any LocalFileNotifyChangeEvent reloads both tabs; the event's contents are not read.
     */
    public void onEvent(LocalFileNotifyChangeEvent event){

        refreshFragments(null, true);
    }
}
