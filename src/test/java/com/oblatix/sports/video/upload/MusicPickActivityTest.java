package com.oblatix.sports.video.upload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import com.geonaute.geyeconnect.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicPickActivityTest {
	final List<MediaPlayer> players = new ArrayList<>();

	Uri song(String title, long ms, int music) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("_data", "/sdcard/Music/" + title + ".mp3");
		v.put("duration", ms);
		v.put("is_music", music);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
		return uri;
	}

	MusicPickActivity open(Uri picked) {
		Intent intent = new Intent(); // as LocalVideoClipActivity's "local music" item builds it
		intent.setClass(RuntimeEnvironment.getApplication(), MusicPickActivity.class);
		intent.setData(picked);
		MusicPickActivity a = Robolectric.buildActivity(MusicPickActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	@Test
	public void listsMusicPreviewsAndReturnsPick() {
		TestMediaProvider.register();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		song("ringtone", 120000, 0);
		song("jingle", 60000, 1);
		Uri first = song("first", 180000, 1), second = song("second", 200000, 1);
		MusicPickActivity a = open(null);
		ListView list = a.findViewById(R.id.list_music);
		assertEquals(2, list.getCount()); // music over 90 s only
		list.performItemClick(list.getChildAt(0), 0, 1);
		assertTrue(players.get(0).isPlaying());
		list.performItemClick(list.getChildAt(1), 1, 2); // the next tap reloads the same player
		ShadowLooper.idleMainLooper();
		assertEquals(DataSource.toDataSource(a, second), shadowOf(players.get(0)).getDataSource());
		assertTrue(players.get(0).isPlaying());
		assertTrue(list.getChildAt(1).findViewById(R.id.music_item_img).isEnabled());
		a.findViewById(R.id.text_select_bottom).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(second, shadowOf(a).getResultIntent().getData());
		assertEquals("/sdcard/Music/second.mp3", shadowOf(a).getResultIntent().getStringExtra("path"));
		assertTrue(a.isFinishing());

		a = open(first); // the caller passes the last pick: it is preselected
		a.findViewById(R.id.text_select_bottom).performClick();
		assertEquals(first, shadowOf(a).getResultIntent().getData());
		a = open(null);
		a.findViewById(R.id.text_back_bottom).performClick(); // Cancel
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}
