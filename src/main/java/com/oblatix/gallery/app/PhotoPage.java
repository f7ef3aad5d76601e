/*
 * Shows one photo or video full-screen in an AlbumView, with the capture date as the title and a
 * location line filled from a cached address or a reverse-geocoding request. onPageCreated picks
 * the data behind the view. With "media-set-path" it uses a MediaSetPhotoSource, whose listener
 * keeps currentIndex, currentItem and the result intent in step with the shown item. Without it, a
 * SingleItemPhotoSource holds just the item found for "media-item-path". onResume and onPause
 * forward to both the source and the view. A tap near the centre of a video opens the player; any
 * other tap toggles the bars. The info button and location line open a details dialog or the map.
 */
package com.oblatix.gallery.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.oblatix.gallery.data.CloudImageItem;
import com.oblatix.gallery.data.ImageItem;
import com.oblatix.gallery.data.LocalVideo;
import com.oblatix.gallery.data.MediaFilter;
import com.oblatix.gallery.data.MediaItem;
import com.oblatix.gallery.data.MediaObject;
import com.oblatix.gallery.data.MediaSet;
import com.oblatix.gallery.ui.AlbumView;
import com.oblatix.gallery.ui.GLView;
import com.oblatix.gallery.ui.PathResolver;
import com.oblatix.gallery.ui.PositionRepository;
import com.oblatix.gallery.util.GalleryUtils;
import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.LibVideoEditor;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.device.PlayerActivity;
import com.oblatix.sports.gallery.MapActivity;
import com.oblatix.sports.http.RetrofitApiClient;
import com.oblatix.sports.noconfusion.response.LocationData;
import com.oblatix.sports.social.eventbus.base.LocalFileNotifyChangeEvent;
import com.oblatix.sports.video.upload.LocalVideoClipActivity;
import com.oblatix.sports.video.upload.PublishVideoActivity;
import com.oblatix.sports.widget.LoaderDialog;
import com.oblatix.sports.widget.MediaInfoDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.geonaute.geyeconnect.R;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhotoPage extends BaseGalleryPage implements View.OnClickListener,
		AlbumView.AlbumTapListener {

	/**
	 * Contract for the model behind albumView: the page drives it with resume and pause, reads the
	 * current item and index from it, and jumps to a given path with moveTo.
	 */
	public static interface PhotoPageCallbacks extends AlbumView.AlbumViewCallbacks {
		void resume();
		void moveTo(MediaFilter itemPath, int indexHint);

		void pause();

		boolean isEmpty();

		int getCurrentIndex();

		MediaObject getCurrentItem();
	}

	/**
	 * One intent reused for the whole page; every change to it is handed back to the base class
	 * through setResult.
	 */
	private final Intent resultIntent = new Intent();
	private boolean isActive;

	private AlbumView albumView;
	private PathResolver pathResolver;

	private PhotoPageCallbacks photoSource;
	private MediaSet mediaSet;
	private int currentIndex = 0;

	/**
	 * Compared by reference in setCurrentItem, so passing the same object again does not redo the
	 * video-mode setup.
	 */
	private MediaObject currentItem = null;
	protected volatile int loadState = 0;
	/**
	 * Title text as it was before updateLocation replaced it with a date.
	 */
	private String defaultTitle = null;
	private AppContext galleryApp;
	private Handler uiHandler;
	private RetrofitApiClient.HttpClientAPI apiClient = RetrofitApiClient.getApi();

	/**
	 * attachHost must have run first, because titleView, locationView and the bar buttons are read
	 * here. glContentView is a field initializer, so it already exists when albumView is added to
	 * it.
	 */
	@Override
	public void onPageCreated(Bundle data, Bundle restoreState) {
		// Resets the shared background colour, which toggleBars may have left black for another
		// page.
		GalleryUtils.backgroundColor = GalleryUtils.defaultBackgroundColor;
		// The title is captured before updateLocation overwrites it with dates, so
		// onBackPressed can put it back.
		defaultTitle = titleView.getText().toString().trim();
		pathResolver = new PathResolver(host, false);
		uiHandler = new Handler();

		albumView = new AlbumView(host);
		albumView.setTapListener(this);
		glContentView.addComponent(albumView);
		
		locationView.setVisibility(View.VISIBLE);
		locationView.setOnClickListener(this);
		galleryApp = (AppContext) ((Activity) host).getApplication();
		String mediaSetPath = data.getString("media-set-path");

		MediaFilter itemPath = MediaFilter.fromString(data
				.getString("media-item-path"));

		if (mediaSetPath != null) {

			mediaSet = host.getMediaLibrary().getMediaSet(mediaSetPath);
			// Defaults to 0 when the caller gives no index hint.
			currentIndex = data.getInt("index-hint", 0);
			// A missing media set is only logged; the source is still built with the null set.
			if (mediaSet == null) {
				Logger.warning("PhotoPage", "failed to restore " + mediaSetPath);
			}

			MediaSetPhotoSource source = new MediaSetPhotoSource(host,albumView,mediaSet, itemPath, currentIndex);

			photoSource = source;
			albumView.setModel(photoSource);

			// The result is filled in before any navigation, so the caller gets the starting index
			// even if the user never moves.
			resultIntent.putExtra("index-hint", currentIndex);
			
			setResult(Activity.RESULT_OK, resultIntent);
			source.setListener(new MediaSetPhotoSource.Listener() {

				@Override
				public void onLoadingStarted() {
					GalleryUtils.setLoadingVisible((Activity) host, true);
				}

				@Override
				public void onLoadingFinished() {
					GalleryUtils.setLoadingVisible((Activity) host, false);
					// Once loading ends, a non-empty source resyncs the item, index and title. An
					// empty source closes the page, but only while it is resumed.
					if (!photoSource.isEmpty()) {
						MediaObject item = photoSource.getCurrentItem();
						if (item != null) {
							setCurrentItem(item);
						}
						currentIndex = photoSource.getCurrentIndex();
						updateLocation();
					} else {
						if (isActive) {
							host.getDataManager().finishPage(PhotoPage.this);
						}
					}

				}

				@Override
				public void onVideoProgress(long timeMs, boolean isPlaying) {
				}

				@Override
				public void onPhotoChanged(int index, MediaFilter itemPath) {
					Logger.debug("PhotoPage", "index = " + index);
					// Stops the geocode request made for the previous photo; onResponse also
					// checks the item id in case a reply still arrives.
					if (geoCall != null) {
						geoCall.cancel();
						geoCall = null;
					}
					currentIndex = index;
					resultIntent.putExtra("index-hint", currentIndex);
					// A null path removes the extra so the caller never receives a stale item
					// path.
					if (itemPath != null) {
						resultIntent.putExtra("media-item-path", itemPath.toString());
						MediaObject item = photoSource.getCurrentItem();
						
						if (item != null) {
							setCurrentItem(item);
						}
					} else {
						resultIntent.removeExtra("media-item-path");
					}

					setResult(Activity.RESULT_OK, resultIntent);
					// The update is posted to uiHandler, which was created in onPageCreated. The
					// title and location views are therefore touched on that handler's thread.
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							updateLocation();
						}
					});
				}

				@Override
				public void onPhotoAvailable(int index) {

					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							updateLocation();
						}
					});
				}
			});
		} else {
			// No listener exists on this path, so the current item is set directly from the path
			// lookup.
			MediaObject item = (MediaObject) host.getMediaLibrary().getMediaObjectByPath(
					itemPath);

			photoSource = new SingleItemPhotoSource(host, albumView, item);

			albumView.setModel(photoSource);
			setCurrentItem(item);
		}
		
		albumView.setStartPath(itemPath);
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// For request code 2, a successful result with data maps the returned Uri back to a
		// library path and moves the source there, using currentIndex as a hint. Nothing happens
		// when the Uri is unknown.
		case 2:
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri uri = data.getData();
				MediaFilter item = galleryApp.getMediaLibrary()
						.findPathByUri(uri);
				if (item != null) {
					photoSource.moveTo(item, currentIndex);
				}
			}
			break;
		}
	}
	
	
	/**
	 * The root view gives albumView its full width and height, and resets the shared position
	 * offset on each layout.
	 */
	private GLView glContentView = new GLView() {
		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			albumView.layout(0, 0, right - left, bottom - top);
			PositionRepository.getInstance(host).setOffset(0, 0);
		}
	};
	

	// type: 1 for an image, 0 for a video
	private void showInfoDialog(int type, MediaItem item, String filePath) {
		int frameRate = 0;
		int videoHeight = 0;
		int videoWidth = 0;
		long duration = 0;
		String resolution = "";
		long dateTaken = 0;
		int result;
		SimpleDateFormat timeFormat = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());

		if (type == 1) {
			ImageItem imgItem = (ImageItem) item;
			timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			dateTaken = imgItem.dateTaken;
			Date date = new Date(dateTaken);
			String dateStr = dateFormat.format(date);
			
			int w = imgItem.getWidth();
			int h = imgItem.getHeight();

			// A width of 0 means the size is unknown. The file's header is read with
			// inJustDecodeBounds, which gives the dimensions without decoding any pixels.
			if (w == 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imgItem.filePath, options);
				w = options.outWidth;
				h = options.outHeight;

			}
			// Images have no duration or frame rate, so those dialog fields are passed as empty
			// strings.
			MediaInfoDialog.showMediaInfo((Activity) host, type, dateStr, "",
					w + "x" + h, "", "", imgItem.fileSize,item.latitude,item.longitude,item.location);

			Logger.debug("PhotoPage", "date = " + date);
			Logger.debug("PhotoPage", "w = " + w + ",h = " + h);
		} else if (type == 0) {
			LocalVideo localVideo = (LocalVideo) item;
			// The GMT+0 time zone makes a millisecond duration format as elapsed time: 75000 ms
			// becomes "00:01:15".
			timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			dateTaken = localVideo.dateTaken;
			Date date = new Date(dateTaken);
			String dateStr = dateFormat.format(date);
			duration = localVideo.durationMs;
			String durationStr = timeFormat.format(new Date(duration));
			// A returned value of 0 counts as failure. Otherwise the handle is used to read the
			// size and frame rate and is then closed. Resolution stays empty unless both
			// dimensions are non-zero.
			result = LibVideoEditor.openInputFile(filePath, 0);
			if (result != 0) {
				videoWidth = LibVideoEditor.getVideoWidth(result);
				videoHeight = LibVideoEditor.getVideoHeight(result);
				frameRate = LibVideoEditor.getVideoFrameRate(result);
				Logger.debug("PhotoPage", "frame rate = " + frameRate);
				LibVideoEditor.closeInputFile(result);
			}

			if (videoWidth != 0 && videoHeight != 0) {
				resolution = "" + videoWidth + "x" + videoHeight;
			}
			MediaInfoDialog.showMediaInfo((Activity) host, type, dateStr,
					durationStr, resolution, "" + frameRate, "",
					localVideo.fileSize,item.latitude,item.longitude,item.location);
		}

	}

	/**
	 * Starts the player with the item id, whether it is a CloudImageItem, and "album-edit". That
	 * flag is true only for a LocalVideo whose path contains the edited-files directory.
	 */
	public static void openPlayer(Activity from, MediaObject item) {

		boolean isOnline = item instanceof CloudImageItem;

		Intent intent = new Intent(from, PlayerActivity.class);
		intent.putExtra("file_id", item.getId());
		intent.putExtra("album-online", isOnline);
		boolean isEditVideo;

		if (item instanceof LocalVideo) {
			isEditVideo = ((LocalVideo) item).filePath
					.contains(MediaDatabase.editedDir);
			intent.putExtra("album-edit", isEditVideo);
		} else {
			intent.putExtra("album-edit", false);
		}

		from.startActivity(intent);
	}

	/**
	 * A null item clears currentItem and leaves the view untouched. A video turns on video mode at
	 * its saved start position and enables the left button, which stays disabled for anything
	 * else.
	 */
	private void setCurrentItem(MediaObject item) {
		if (currentItem == item)
			return;
		currentItem = item;
		if (currentItem == null) {
			return;
		}
		// media type 4 is a local video
		if (item.getMediaType() == 4) {
			LocalVideo localVideo = (LocalVideo) item;

			albumView.setVideoMode(true, localVideo.startPosition);
			leftButton.setEnabled(true);
		} else {
			albumView.setVideoMode(false, 0);
			leftButton.setEnabled(false);
		}
	}

	/**
	 * A null text clears both the text and the icon. Otherwise the place icon gets square bounds
	 * from its minimum height, for example 24 by 24 for a 24-pixel drawable.
	 */
	private void setLocationText(CharSequence text) {
		Drawable locationDraw;
		if (null == text) {
			locationView.setText("");
			locationView.setCompoundDrawables(null, null, null, null);
		} else {
	
			Resources res = host.getResources();
			locationDraw = res.getDrawable(R.drawable.icn_place);
			locationDraw.setBounds(new Rect(0, 0, locationDraw
					.getMinimumHeight(), locationDraw.getMinimumHeight()));
			locationView.setCompoundDrawables(locationDraw, null, null, null);
			locationView.setText(text);
		}
	}

	/**
	 * The latest reverse-geocode request; onPhotoChanged cancels it when the user moves to another
	 * item.
	 */
	private Call<LocationData> geoCall = null;

	/**
	 * The title shows the capture date, or date 0 when the item is neither an image nor a local
	 * video. A cached address is shown directly. Otherwise the text is cleared and a lookup is
	 * made, but only when both coordinates are non-zero. With no current item only the title is set.
	 */
	private void updateLocation() {
		long dateTaken = 0;
		MediaItem item = (MediaItem) photoSource
				.getCurrentItem();
		if (item instanceof ImageItem) {
			dateTaken = item.dateTaken;
		} else if (item instanceof LocalVideo) {
			dateTaken = item.dateTaken;
		}
		// A dateTaken of 0 is still formatted and shown.
		String datestr = Util.formatRelativeDate(host.getAndroidContext(),
				dateTaken);
		titleView.setText(datestr);
		if (item == null) {
			return;
		}

		if (item.location != null) {
			setLocationText(item.location);
		} else {
			setLocationText(item.location);
			// A coordinate of exactly 0 counts as missing, so no lookup happens unless both values
			// are non-zero.
			if (item.latitude != 0 && item.longitude != 0) {
				Callback<LocationData> callback = new Callback<LocationData>() {
					@Override
					public void onFailure(
							Call<LocationData> call,
							Throwable t) {
					}

					@Override
					public void onResponse(
							Call<LocationData> call,
							Response<LocationData> response) {
						// Retrofit gives a null body for unsuccessful HTTP responses, and then
						// nothing changes.
						LocationData result = response
								.body();
						MediaItem current = (MediaItem) photoSource
								.getCurrentItem();
						if (result != null && result.status.equals("OK")) {
							// The first result's formatted address is stored on the item, so later
							// visits use the cached address without a request. The id check drops
							// replies for a photo the user has already left.
							if (result.results.size() > 0 && current != null && item.getId() == current.getId()) {
								current.location = result.results.get(0).formatted_address;
								setLocationText(current.location);
								for (LocationData.Result r : result.results) {
									Logger.debug("haha", "type = " + r.types
											+ ",addr = " + r.formatted_address);
								}
							}
						}
					}
				};

				// Builds "lat,lng", for example "48.85,2.35", and a language tag from the default
				// locale, for example "fr-FR".
				String position = item.latitude + "," + item.longitude;

				geoCall = apiClient.getGeo(RetrofitApiClient.getGeocodeUrl(), position, Locale.getDefault()
						.getLanguage() + "-" + Locale.getDefault().getCountry());
				geoCall.enqueue(callback);
			}
		}
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onPause() {
		// super.onPause unregisters the battery receiver. isActive becomes false so a load
		// finishing in the background does not close the page.
		super.onPause();
		isActive = false;
		albumView.pause();
		photoSource.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		// Sets this page's view back into the host's GL root before resuming the source and view;
		// syncBars then makes the colour and bottom bar match the top bar's state.
		attachContentPane(glContentView);
		photoSource.resume();
		albumView.resume();

		syncBars();

	}

	@Override
	protected void onStopped() {
		super.onStopped();
		// These are host-level views that this page made visible, so they are hidden again when it
		// stops.
		infoButton.setVisibility(View.GONE);
		locationView.setVisibility(View.GONE);
	}

	@Override
	public void startPublish(LocalVideo item, Activity from) {
		// isEdited is true for any path outside the downloaded directory. Downloaded videos need a
		// space check and a duration over 1000 ms, so exactly 1000 ms is rejected, before the clip
		// screen opens. Other videos go straight to the publish screen.
		boolean isEdited = !item.filePath.contains(MediaDatabase.downloadedDir);

		Uri uri = item.getUri();
		if (!isEdited) {

			if (!Util.checkSpaceAndWarn(from, 1L)) {
				return;
			}

			if (item.durationMs <= 1000) {
				ToastUtil.showToast(from, R.string.select_video_time_err);
				return;
			}

			Intent intent = new Intent(from, LocalVideoClipActivity.class);
			intent.setData(uri);
			intent.putExtra("album-edit", isEdited);

			from.startActivity(intent);
		} else {

			Intent intent = new Intent(from, PublishVideoActivity.class);
			intent.putExtra("album-edit", isEdited);
			intent.setData(uri);
			from.startActivity(intent);
		}
	}

	@Override
	public void performDelete(Object object) {
		// The loader is shown on the UI thread and the delete runs on the thread pool. The object
		// is used as a single MediaItem, which is what onDeleteClicked passes.
		new AsyncTask<Void, Void, Integer>() {
			protected void onPreExecute() {
				LoaderDialog.showLoader((Activity) host,
						DomorApplication.getAppResources().getString(
								R.string.deleting_file), false, false, null);
			};

			@Override
			protected void onProgressUpdate(Void... values) {
				super.onProgressUpdate(values);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				int result = 0;
				MediaItem item = (MediaItem) object;
				item.delete();

				if (item.filePath.contains(MediaDatabase.downloadedDir)) {
					DomorApplication.getInstance().initialized = true;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// doInBackground returns 0, so the success toast is shown; a negative value would
				// show the error toast. The change event is posted in both cases.
				onDeleteResult(result);
			}

			protected void onDeleteResult(Integer result) {
				LoaderDialog.dismissLoader((Activity) host);
				if (result < 0) {
					ToastUtil
							.showToast((Activity) host,
									R.string.delete_file_error);
				} else {
					ToastUtil.showToast((Activity) host,
							R.string.delete_file_success);
				}

				EventBus.getDefault().post(
						new LocalFileNotifyChangeEvent());
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}



	@Override
	@SuppressLint("DefaultLocale")
	public void onPublishClicked() {

		MediaObject item = photoSource.getCurrentItem();
		if (item == null)
			return;
		// 0x80 marks items that can be played as video
		boolean isVideo = (item.getSupportedOperations() & 0x80) != 0;
		// Only video-capable items go on to publishing; the cast to LocalVideo depends on that.
		if (isVideo) {
			publishVideo((LocalVideo) item);
		}

	}

	@Override
	public void onDeleteClicked() {

		confirmDelete(photoSource.getCurrentItem());
	}

	@Override
	public void showBottomBar() {
		setBottomBarVisible(true);
	}

	@Override
	public void bindInfoButton() {
		// Runs from both attachHost and onStart, so repeated calls must leave the same state.
		infoButton.setImageResource(R.drawable.btn_info);
		infoButton.setVisibility(View.VISIBLE);
		infoButton.setOnClickListener(this);
	}

	@Override
	public void bindBottomButtons() {
		// setCurrentItem later enables the left share button only for videos, overriding this
		// call.
		leftButton.setEnabled(true);
		rightButton.setEnabled(true);

		leftButton.setImageResource(R.drawable.btn_share);
		setBottomBarVisible(true);
	}

	@Override
	public void onClick(View view) {

		MediaItem item = (MediaItem) photoSource.getCurrentItem();
		if (item == null) {
			return;
		}

		String filePath = null;
		// Image items set type 1 and video items type 0; any other item keeps type 0 with a null
		// path.
		int type = 0;

		if (item instanceof ImageItem) {
			filePath = item.filePath;
			type = 1;
		} else if (item instanceof LocalVideo) {
			filePath = item.filePath;
			type = 0;
		}

		if (view == infoButton) {
			showInfoDialog(type, item, filePath);
		}else if(view == locationView){
			// The map opens only when the item has coordinates and an address is already shown.
			if(item.latitude!=0 && item.longitude!=0 && !TextUtils.isEmpty(locationView.getText())){
				Activity activity = (Activity) host;
				Intent intent = new Intent(activity, MapActivity.class);
				intent.putExtra("id", item.getId());
				activity.startActivity(intent);
			}
		}

	}

	/**
	 * Switches between a black immersive view with no bars or location line and the default colour
	 * with everything visible.
	 */
	private void toggleBars() {
		if (topBar.getVisibility() == View.VISIBLE) {
			GalleryUtils.backgroundColor = Color.BLACK;
			albumView.updateBackgroundColor();
			topBar.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			locationView.setVisibility(View.GONE);
		
		} else {

			GalleryUtils.backgroundColor = GalleryUtils.defaultBackgroundColor;
			albumView.updateBackgroundColor();
			topBar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			locationView.setVisibility(View.VISIBLE);

		}
		albumView.invalidate();
	}

	/**
	 * Re-applies the colour and bottom bar from the top bar's current visibility without toggling
	 * it.
	 */
	private void syncBars() {
		if (topBar.getVisibility() == View.VISIBLE) {
			GalleryUtils.backgroundColor = GalleryUtils.defaultBackgroundColor;
			albumView.updateBackgroundColor();
			bottomBar.setVisibility(View.VISIBLE);
		} else {
			GalleryUtils.backgroundColor = Color.BLACK;
			bottomBar.setVisibility(View.GONE);
		}

		albumView.invalidate();
	}

	@Override
	public void onSingleTapUp(int x, int y) {
		MediaObject item = photoSource.getCurrentItem();
		if (item == null) {
			return;
		}
		int type = item.getSupportedOperations();
		boolean isVideo = (type & 0x80) != 0;

		boolean clickPlay = false;

		if (isVideo) {
			// A tap counts as central when it lies within one twelfth of the width and height from
			// the centre. With a width of 1200, x = 690 gives 90 × 12 = 1080 ≤ 1200 and plays,
			// while x = 710 gives 1320 and toggles the bars.
			int viewWidth = albumView.getWidth();
			int viewHeight = albumView.getHeight();

			// only a tap near the centre of the view starts playback
			if (Math.abs(x - viewWidth / 2) * 12 <= viewWidth
					&& Math.abs(y - viewHeight / 2) * 12 <= viewHeight) {
				clickPlay = true;
			}

		}

		if (isVideo && clickPlay) {
			openPlayer((Activity) host, item);
		} else {
			toggleBars();
		}
	}

	@Override
	protected void onBackPressed() {
		setBottomBarVisible(false);

		// Stores a single position at the centre of the view with z = -1000, keyed by the identity
		// hash of the path object, so a lookup must use that same path instance.
		PositionRepository repository = PositionRepository.getInstance(host);
		repository.clear();
		if (currentItem != null) {
			PositionRepository.Position position = new PositionRepository.Position();
			position.x = glContentView.getWidth() / 2;
			position.y = glContentView.getHeight() / 2;
			position.z = -1000;
			repository.putPosition(Long.valueOf(System.identityHashCode((currentItem.getPath()))),
					position);
		}

		// Removing the listener stops later load callbacks from updating or closing a page that is
		// being closed.
		if (photoSource instanceof MediaSetPhotoSource) {
			((MediaSetPhotoSource) photoSource).setListener(null);
		}
		// Restores the captured title unless it was the app name, then lets the base class finish
		// the page.
		if (!defaultTitle.equals(host.getAndroidContext().getResources().getString(R.string.app_name)))
			titleView.setText(defaultTitle);
		
		super.onBackPressed();

	}
	
	
}
