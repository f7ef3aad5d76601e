/*
 * Lets the user choose a music track from external storage, preview it, and return it to the
 * caller. onCreate reads the caller's URI as the initial selection, then the adapter constructor
 * queries MediaStore and fills musicItems, marking the matching row. Tapping a row selects it and
 * plays it through one shared MediaPlayer. The select button returns that track's content URI and
 * file path with RESULT_OK. The player is released on every button click, on pause and on destroy,
 * so a later tap starts playback from a fresh player.
 */
package com.oblatix.sports.video.upload;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.widget.Topbar;
import com.geonaute.geyeconnect.R;

import java.util.ArrayList;

public class MusicPickActivity extends RootActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView backButton = null;
    private Topbar topbar;
    private TextView selectButton = null;
    private MusicListAdapter musicAdapter = null;
    private ListView musicList;
    /**
     * Shared by the activity and the adapter; the adapter constructor clears and refills it.
     */
    private ArrayList<MusicItem> musicItems = new ArrayList<MusicItem>();
    private MediaPlayer player = null;
    private TextView emptyView;
    /**
     * A value of -1 means no row is selected, and the select button then does nothing.
     */
    private int selectedIndex = -1;
    private Uri initialUri;

    private class MusicListAdapter extends BaseAdapter {

        LayoutInflater inflater = null;

        /**
         * The list is loaded once, here. It uses initialUri, so the activity must set that field
         * before constructing the adapter.
         */
        public MusicListAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
            musicItems.clear();
            String[] cols = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DURATION
            };

            Cursor cursor;
            ContentResolver cr = getContentResolver();

            String where = MediaStore.Audio.Media.IS_MUSIC + ">0" + " and " + MediaStore.Audio.Media.DURATION + " > 90000"; // only music longer than 90 seconds
            cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, where, null, null);

            if (cursor != null)
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            MusicItem item = new MusicItem();
                            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                            item.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                            // The content URI is rebuilt from the row's _ID; for example, ID 42
                            // becomes the external audio URI ending in /42. The match below
                            // compares string forms, so only an initial URI of exactly this form
                            // preselects a row.
                            item.uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);

                            if (initialUri != null && initialUri.toString().equals(item.uri.toString()))
                                selectedIndex = musicItems.size();

                            item.path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                            musicItems.add(item);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                    cursor = null;
                }
            if (cursor != null)
                cursor.close();
            cursor = null;
        }

        @Override
        public int getCount() {
            return musicItems.size();
        }

        @Override
        public Object getItem(int position) {
            return musicItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // IDs are offset by one, so row 0 gets ID 1; onItemClick uses the position, not this
            // ID.
            return position + 1;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {

            if (view == null) {
                view = inflater.inflate(R.layout.music_item, null);
            }

            TextView name = (TextView) view.findViewById(R.id.text_name);
            ImageView icon = (ImageView) view.findViewById(R.id.music_item_img);
            name.setText(musicItems.get(pos).title);
            // The icon's enabled state marks the selected row, and recycled views are reset on
            // every call.
            if (selectedIndex == pos) {
                icon.setEnabled(true);
            } else {
                icon.setEnabled(false);
            }

            return view;
        }

    }

    @Override
    public void onClick(View view) {

        // Any click stops the preview first, including select and cancel.
        if (player != null) {
            player.release();
            player = null;
        }

        if (view == backButton) {
            finish();
        } else if (view == selectButton) {
            // With nothing selected, tapping select leaves the activity open.
            if (selectedIndex >= 0) {
                MusicItem item = musicItems.get(selectedIndex);
                Intent data = new Intent();
                Logger.debug("MusicPickActivity", "mUri===" + item.uri);
                data.setData(item.uri);
                data.putExtra("path", item.path);
                // The caller receives the content URI as data and the file path in the "path"
                // extra.
                setResult(RESULT_OK, data);
                finish();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.music_pick);
        // Must come before the adapter is created, because the adapter constructor compares each
        // row against initialUri.
        initialUri = getIntent().getData();

        musicAdapter = new MusicListAdapter(this);

        musicList = (ListView) findViewById(R.id.list_music);
        musicList.setAdapter(musicAdapter);
        musicList.setOnItemClickListener(this);

        topbar = (Topbar) findViewById(R.id.topbar);
        topbar.hideLeftImage();
        topbar.setTitle(R.string.local_music);
        emptyView = (TextView) findViewById(R.id.empty_music_tv);
        findViewById(R.id.image_back_bottom).setVisibility(View.GONE);
        findViewById(R.id.image_next_bottom).setVisibility(View.GONE);

        backButton = (TextView) findViewById(R.id.text_back_bottom);
        selectButton = (TextView) findViewById(R.id.text_select_bottom);

        // With no tracks found, the list and the select button are hidden and the empty message is
        // shown, leaving only cancel.
        selectButton.setVisibility(musicItems != null && musicItems.size() > 0 ? View.VISIBLE : View.GONE);
        musicList.setVisibility(musicItems != null && musicItems.size() > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(musicItems != null && musicItems.size() > 0 ? View.GONE : View.VISIBLE);
        backButton.setText(R.string.cancel);
        selectButton.setText(R.string.select_finish);

        backButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        MusicItem item = musicItems.get(position);
        // The selection is recorded and the list redrawn before playback is attempted, so the row
        // stays marked even if playback then fails; such errors are printed and ignored.
        selectedIndex = position;
        musicAdapter.notifyDataSetChanged();
        try {
            if (player == null) {
                // MediaPlayer.create prepares synchronously, so start can follow immediately.
                player = MediaPlayer.create(this, item.uri);
                player.start();
            } else {
                // A player that already exists is stopped and reset to the idle state, because
                // setDataSource is only allowed in that state.
                player.stop();
                player.reset();
                player.setDataSource(this, item.uri);
                // playback starts once the async preparation is done
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Uses the field, which refers to the same player as mp.
                        player.start();
                    }
                });
                player.prepareAsync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * title is shown in the row, uri is returned as the result data, and path is returned in the
     * "path" extra.
     */
    static class MusicItem {
        String title;
        Uri uri;
        String path;
    }

    @Override
    public void onPause() {

        // Stops any preview when the screen leaves the foreground; the next tap recreates the
        // player through the null branch in onItemClick.
        if (player != null) {
            player.release();
            player = null;
        }

        super.onPause();
    }
}
