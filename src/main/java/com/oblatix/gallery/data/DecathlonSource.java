/*
 * Turns paths under this source's root into media sets by matching them against fixed patterns and
 * switching on the returned code. The remote lists use CacheRefresher or CacheTask. The all_local
 * paths lead to a LocalAlbumSet or to a merged per-bucket album from it.
 */
package com.oblatix.gallery.data;

import com.oblatix.gallery.app.AppContext;

public class DecathlonSource extends MediaSource {
	public static final MediaFilter allPath = MediaFilter.fromString("/decathlon/all");
	public static final MediaFilter videoPath = MediaFilter
			.fromString("/decathlon/video");

	public static final MediaFilter allItemPath = MediaFilter
			.fromString("/decathlon/all/1");
	public static final MediaFilter videoItemPath = MediaFilter
			.fromString("/decathlon/video/1");
	
	public static final MediaFilter  localAllPath =MediaFilter.fromString("/decathlon/all_local");

	private PathMatcher pathMatcher;

	private AppContext app;

	public DecathlonSource(AppContext app) {
		super("decathlon");
		this.app = app;

		// Codes returned by match pick the case in createMediaObject. The trailing segment of code 6
		// paths is parsed as a bucket id.
		pathMatcher = new PathMatcher();
		pathMatcher.add("/decathlon/all", 0);
		pathMatcher.add("/decathlon/image", 1);
		pathMatcher.add("/decathlon/video", 2);

		pathMatcher.add("/decathlon/all/*", 3);
		pathMatcher.add("/decathlon/video/*", 4);
		pathMatcher.add("/decathlon/all_local", 5);
		pathMatcher.add("/decathlon/all_local/*", 6);
	}

	@Override
	public MediaObject2 createMediaObject(MediaFilter path) {
		MediaSet mediaSet = null;
		// Any code other than 0 to 6 falls through the switch, so null is returned.
		int type = pathMatcher.match(path);
		switch (type) {
		case 0:
		case 1:
		case 2:
			mediaSet = new CacheRefresher(path, app);
			break;
		case 3:
			mediaSet = new CacheTask(path, app);
			break;
		case 4:
			// The extra argument 1 is the only difference from the case 3 list.
			mediaSet = new CacheTask(path, app, 1);
			break;
		case 5:
			mediaSet = new LocalAlbumSet(path, app);
			break;
		case 6:
			DataManager dm = app.getMediaLibrary();
			// A non-numeric suffix makes parseInt throw NumberFormatException; e.g. all_local/123
			// gives bucket 123.
			int bucketId = Integer.parseInt(path.getSuffix());
			// Kind 6 builds a merged image and video album; the empty name is replaced for the
			// downloaded and edited buckets.
			mediaSet = LocalAlbumSet.createAlbum(app, dm,
					6,
					localAllPath, bucketId, "");
			break;
		}
		return mediaSet;
	}
}
