package com.oblatix.sports.video.upload;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowContentResolver;

/** The platform's media provider as an app of this target SDK sees it: it takes the _data path; queries read back the rows inserted. */
class TestMediaProvider extends ContentProvider {
	final List<ContentValues> inserted = new ArrayList<>();
	private final SQLiteDatabase db = SQLiteDatabase.create(null);

	static TestMediaProvider register() {
		TestMediaProvider p = new TestMediaProvider();
		p.db.execSQL("create table media (_id integer primary key, title text, _data text, datetaken int, duration int, is_music int)");
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, p);
		return p;
	}

	public boolean onCreate() { return true; }
	public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return db.query("media", p, s, a, null, null, o); }
	public String getType(Uri u) { return null; }
	public Uri insert(Uri u, ContentValues v) { inserted.add(v); return ContentUris.withAppendedId(u, db.insert("media", null, v)); }
	public int delete(Uri u, String s, String[] a) { return 0; }
	public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
