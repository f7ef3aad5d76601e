/*
 * Wraps the YouTube Data API client to upload a video from a content Uri. A weakly held singleton
 * from getInstance builds one OAuth2 credential and YouTube client. uploadVideo runs a chunked,
 * resumable insert and posts percentages as UploadProgressEvent on the default EventBus. The
 * interrupted flag is shared between callers of setInterrupted and the progress listener, which
 * aborts the upload by throwing on its next callback; each uploadVideo call clears the flag first.
 */
package com.oblatix.sports.video.youtube;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.oblatix.sports.video.upload.PublishVideoActivity;
import com.geonaute.geyeconnect.R;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class YoutubeApiUtils {
	/**
	 * Held weakly, so the instance can be collected once nothing else references it, and the next
	 * getInstance then builds a fresh one.
	 */
	private static volatile WeakReference<YoutubeApiUtils> instanceRef;
	public static final List<String> SCOPES = Lists.newArrayList(new String[]{"https://www.googleapis.com/auth/youtube.force-ssl", "https://www.googleapis.com/auth/youtube", "https://www.googleapis.com/auth/youtube.readonly", "https://www.googleapis.com/auth/youtube.upload", "https://www.googleapis.com/auth/youtubepartner-channel-audit"});
	private final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
	private final JsonFactory jsonFactory = new GsonFactory();
	private volatile WeakReference<Context> contextRef;

	/**
	 * Volatile so that a write from another thread, such as the dialog's click handler, is seen by
	 * the progress listener running on the uploading thread.
	 */
	private volatile boolean interrupted=false;
	/**
	 * Creates the instance with double-checked locking on the class, so concurrent callers share
	 * one instance. Every call also stores the passed context when it differs from the stored one.
	 */
	public static YoutubeApiUtils getInstance(Context context) {
		if (instanceRef==null || instanceRef.get()==null) {
			synchronized (YoutubeApiUtils.class) {
				if (instanceRef==null || instanceRef.get()==null) {
					YoutubeApiUtils utils = new YoutubeApiUtils(context);
					instanceRef = new WeakReference<YoutubeApiUtils>(utils);
				}
			}
		}
		instanceRef.get().setContext(context);
		return instanceRef.get();
	}

	private final YouTube youtube;

	private GoogleAccountCredential credential;
	private YoutubeApiUtils(Context context) {
		if (context==null) {
			throw new NullPointerException("context params couldn't be null in YoutubeAPIUtils construct");
		}
		// Only the application context is kept here, but setContext later stores whatever context
		// it is given.
		contextRef = new WeakReference<Context>(context.getApplicationContext());
		credential = GoogleAccountCredential.usingOAuth2(context, SCOPES);
		// The root URL can be overridden through the "youtube_root_url" key in the default shared
		// preferences; otherwise the library default is used.
		youtube = new YouTube.Builder(httpTransport, jsonFactory, credential)
		.setRootUrl(PreferenceManager.getDefaultSharedPreferences(context).getString("youtube_root_url", YouTube.DEFAULT_ROOT_URL))
		.setApplicationName(context.getString(R.string.app_name)).build();
	}
	public GoogleAccountCredential getCredential() {
		return credential;
	}


	public Video uploadVideo(Uri videoUri, String title, String description, List<String> tags, String privacyStatus,ThumbnailDetails thumbnail) throws GoogleJsonResponseException, UserRecoverableAuthIOException {
		// Cleared at the start so an interrupt from an earlier upload does not abort this one.
		interrupted=false;
		Video v = null;
		try {
			Video videoObjectDefiningMetadata = new Video();
			VideoStatus status = new VideoStatus();
			// Default privacy, replaced below only by a non-empty privacyStatus. An empty title,
			// description, tag list or null thumbnail leaves that field unset.
			status.setPrivacyStatus("public");
			videoObjectDefiningMetadata.setStatus(status);

			VideoSnippet snippet = new VideoSnippet();

			if (!TextUtils.isEmpty(title)) {
				snippet.setTitle(title);
			}
			if (!TextUtils.isEmpty(description)) {
				snippet.setDescription(description);
			}
			if (tags!=null && tags.size()!=0) {
				snippet.setTags(tags);
			}
			if (!TextUtils.isEmpty(privacyStatus)) {
				status.setPrivacyStatus(privacyStatus);
			}
			if (thumbnail!=null) {
				snippet.setThumbnails(thumbnail);
			}
			videoObjectDefiningMetadata.setSnippet(snippet);
			
			
			InputStreamContent mediaContent = new InputStreamContent("video/*", this.contextRef.get().getContentResolver().openInputStream(videoUri));
			// The stream has no known size, so the length comes from the file descriptor's stat
			// size, and the descriptor is closed right after.
			ParcelFileDescriptor pfd = contextRef.get().getContentResolver().openFileDescriptor(videoUri, "r");
			mediaContent.setLength(pfd.getStatSize());
			pfd.close();

			YouTube.Videos.Insert insert = youtube.videos().insert("snippet,statistics,status", videoObjectDefiningMetadata, mediaContent);

			MediaHttpUploader uploader = insert.getMediaHttpUploader();
			// Forces the resumable protocol in the smallest chunks the library allows, so the
			// listener runs after each chunk and an interrupt takes effect between chunks.
			uploader.setDirectUploadEnabled(false);
			uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);

			// Reports progress and aborts the upload once the user has interrupted it
			MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {
				@Override
				public void progressChanged(MediaHttpUploader uploader) throws IOException {
					switch (uploader.getUploadState()) {
					case INITIATION_STARTED:
						if (interrupted) {
							throw new IOException("interrupted by user");
						}
						break;
					case INITIATION_COMPLETE:
						if (interrupted) {
							throw new IOException("interrupted by user");
						}
						break;
					case MEDIA_IN_PROGRESS:
						if (interrupted) {
							throw new IOException("interrupted by user");
						}
						// getProgress is a fraction of the length set above, so 0.423 becomes 42.
						// The int cast truncates, so 0.999 becomes 99.
						PublishVideoActivity.UploadProgressEvent event = new PublishVideoActivity.UploadProgressEvent((int) (uploader.getProgress() * 100));
						EventBus.getDefault().post(event);
						break;
					case MEDIA_COMPLETE:
						event = new PublishVideoActivity.UploadProgressEvent(100);	
						EventBus.getDefault().post(event);
						break;
					default:
						break;
					}
				}
			};

			uploader.setProgressListener(progressListener);

			v = insert.execute();
		} catch (GoogleJsonResponseException e) {
			throw e;
		}catch (UserRecoverableAuthIOException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Throwable t) {
			t.printStackTrace();
		}

		return v;
	}


	public void setContext(Context context) {
		// Replaces the reference only for a non-null context that differs from the stored one, or
		// when the stored one was collected.
		if (context!=null && (contextRef==null||contextRef.get()==null||contextRef.get()!=context)) {
			contextRef = new WeakReference<Context>(context);
		}
	}
	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}
	public boolean isInterrupted() {
		return interrupted;
	}
}
