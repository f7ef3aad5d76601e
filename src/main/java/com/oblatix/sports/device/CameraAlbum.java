/*
 * Mirrors the camera's DCIM media listing into the local media database, shows it as a
 * date-sectioned grid, and downloads or deletes the selected files. onCreate first fills the grid
 * from the database, then asks the camera for the root DCIM listing, either inline on a background
 * thread or as a request whose reply arrives in onJsonResponse and starts that thread. The sync
 * thread picks out folder entries, syncFolders reconciles the folder rows, and syncFolder with
 * syncFilesInFolder reconciles each folder's file rows; listeners are then told to refresh. The
 * sync thread and the response callback share listing, responseCode and waitObject, and the
 * callback signals waitObject so the blocked thread resumes. Downloads collect the selection into
 * the application's global file list and either run a single job through DownloadManager or open
 * DownloadActivity; deletes go through FileDeleteTask one item at a time.
 */
package com.oblatix.sports.device;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.oblatix.gallery.app.AppContext;
import com.oblatix.gallery.common.BitmapCodec;
import com.oblatix.gallery.data.CloudImageItem;
import com.oblatix.gallery.data.ImageCacheService;
import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.NamedThreadFactory;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.common.WaitObject;
import com.oblatix.sports.data.DownloadManager;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.FolderItem;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.gallery.BaseFragment;
import com.oblatix.sports.gallery.BaseGridFragment;
import com.oblatix.sports.gallery.FileDeleteTask;
import com.oblatix.sports.gallery.StickyGridAdapter;
import com.oblatix.sports.gallery.StickyGridAdapter.GridItem;
import com.oblatix.sports.social.eventbus.base.CameraFileDeleteEvent;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.DownloadProgressDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.oblatix.sports.widget.Topbar;
import com.oblatix.sports.workshop.DownloadActivity;
import com.oblatix.sports.workshop.DownloadActivity.DownloadJob;
import com.geonaute.geyeconnect.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts the camera grid fragment and acts as its FragmentCallback, download listener
 * and top-bar handler; currentFragment receives the button and back actions.
 */
public class CameraAlbum extends BaseActivity implements OnClickListener,
		DownloadManager.DownloadListener, BaseFragment.FragmentCallback, Topbar.OnTopbarClickListener {
	private static final String TAG = Logger.getTag(CameraAlbum.class);
	private Topbar topbar;
	private BaseGridFragment gridFragment;
	/**
	 * Two-thread pool handed to the grid fragment and to FileDeleteTask; created in onCreate and
	 * shut down in onDestroy.
	 */
	private ThreadPoolExecutor decoderExecutor = null;
	/**
	 * Single-thread pool for thumbnail creation, handed to the grid fragment next to
	 * decoderExecutor.
	 */
	private ThreadPoolExecutor thumbExecutor;

	BaseFragment currentFragment;

	public void setTopbarRightTextColor(ColorStateList color) {
		topbar.setRightTextColor(color);
	}

	/**
	 * Compressed thumbnail cache; entries are keyed by item path, the kind 2, dateTaken and
	 * fileSize, so a file whose date or size changes misses the cache.
	 */
	private ImageCacheService thumbCache;

	private View leftButton;

	private View rightButton;

	private View bottomBar;

	/**
	 * Raw handle from MediaDatabase, used by loadThumbFromDb to read the thumbnails column.
	 */
	private SQLiteDatabase database = null;

	/**
	 * Set in finish and read by the sync thread between entries and folders so it stops early;
	 * volatile because it is written on the UI thread.
	 */
	private volatile boolean exiting = false;

	private DownloadManager downloadManager = null;

	private DownloadProgressDialog downloadDialog;

	/**
	 * True while a camera sync is in progress: set in onCreate or by the sync thread, and cleared
	 * on each path where the sync ends. updateTopbar and deleteSelected read it.
	 */
	private volatile boolean syncing = false;

	/**
	 * Listing array last stored, first the DCIM root and then each folder in turn; written by
	 * onJsonResponse or fetchListing and read by the sync thread.
	 */
	private volatile JSONArray listing = null;

	/**
	 * False until the first successful listing reply; that first reply is the root listing and
	 * starts the sync thread, later ones are folder listings that wake syncFolder.
	 */
	private volatile boolean listingRequested = false;

	private volatile Thread syncThread = null;

	/**
	 * Handshake between onJsonResponse, which signals, and the sync or delete thread blocked in
	 * await.
	 */
	private WaitObject waitObject = new WaitObject();

	/**
	 * Orders newest first, and by file name descending when dates match. Example: a.dateTaken 100
	 * and b.dateTaken 200 give diff 100, so the result is 1 and a sorts after b. The difference is
	 * reduced to its sign so a long gap cannot overflow an int.
	 */
	private Comparator<FileItem> fileComparator = new Comparator<FileItem>() {
		public int compare(FileItem itema, FileItem itemb) {
			int dateResult = 0;
			if (itemb != itema) {
				if (itemb.dateTaken - itema.dateTaken == 0) {
					dateResult = itemb.fileName.compareTo(itema.fileName);
				} else {
					long diff = itemb.dateTaken - itema.dateTaken;
					if (diff != 0) {
						dateResult = diff > 0 ? 1 : -1;
					}
				}
			}
			return dateResult;
		}
	};

	/**
	 * Descending folder name, so "105GEYES" is synced and listed before "104GEYES".
	 */
	private Comparator<FolderItem> folderComparator = new Comparator<FolderItem>() {
		public int compare(FolderItem itema, FolderItem itemb) {
			return itemb.folderName.compareTo(itema.folderName);
		}
	};

	/**
	 * Path of the item's cache entry, built from its fileId under CloudImageItem.itemPath; it is
	 * the key used by both loadCachedBitmap and loadThumbnail.
	 */
	private String getItemPath(StickyGridAdapter.GridItem item) {
		return (CloudImageItem.itemPath.getChild(item.fileId)).toString();
	}

	/**
	 * Syncs one camera folder into the files table. With sync requests the listing is fetched
	 * inline. Otherwise a request is sent and this thread blocks, up to 10 s, until onJsonResponse
	 * stores the listing or the camera's error code and signals. If the wait fails or the camera
	 * refuses the listing, the folder is left untouched.
	 */
	private void syncFolder(FolderItem folder) throws JSONException {
		// The same folder path is used for the inline fetch and the asynchronous request.
		String folderPath = "/tmp/fuse_d/DCIM/" + folder.folderName;
		try {
			if (application.deviceManager.isSynchronous()) {
				this.listing = fetchListing(folderPath);
			} else {
				this.requestFileListing(folderPath);

				// Wait for result.
				if (!this.waitObject.await(10 * 1000L) || this.responseCode != 0) {
					return;
				}
			}
			// Keyed by base name, so a media file and its thumbnail companions merge into one
			// FileItem whatever order the listing gives them in.
			HashMap<String, FileItem> itemMap = new HashMap<String, FileItem>();
			String dateText, key, val, baseName;
			long sizeVal;
			FileItem file;
			String[] parts;

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.getDefault());

			if (this.listing != null) {
				int filesInFolder = this.listing.length();
				for (int i = 0; i < filesInFolder; ++i) {
					// We may be exiting by user request.
					if (this.exiting) {
						return;
					}

					// Each entry is a one-key object whose key is the file name and whose value is
					// "date;size"; only the first key is read.
					JSONObject entry = this.listing.getJSONObject(i);
					Iterator<?> entItr = entry.keys();
					if (entItr.hasNext()) {
						key = entItr.next().toString();
						val = entry.getString(key);
						parts = val.split(";");
						dateText = parts[0];
						// Keeps only digits and minus signs, so "123 bytes" becomes "123" before
						// parsing.
						String numberOnly = Pattern.compile("[^-0-9]")
								.matcher(parts[1]).replaceAll("").trim();
						sizeVal = Long.parseLong(numberOnly);
						// Example: a reported size of -1 becomes 4294967295.
						if (sizeVal < 0) {
							// Size was reported as a signed 32-bit value.
							sizeVal += 4294967296L;
						}

						// Check order matters: "_THM.MP4" also ends with ".MP4", so it has to be
						// tested before the plain ".MP4" branch. Example: "ABCD0001_THM.MP4" and
						// "ABCD0001.MP4" both map to base name "ABCD0001". A ".THM" entry only
						// sets the flag, with no size or date.
						if (key.endsWith(".THM")) {
							baseName = key.split("[_.]")[0];
							file = itemMap.get(baseName);
							if (file == null) {
								file = new FileItem();
								file.fileName = baseName;
								file.type = 1;
								itemMap.put(file.fileName, file);
							}
							file.hasThmImage = true;
						} else if (key.endsWith("_THM.MP4")) {
							baseName = key.split("[_.]")[0];
							file = itemMap.get(baseName);
							if (file == null) {
								file = new FileItem();
								file.fileName = baseName;
								file.type = 1;
								itemMap.put(file.fileName, file);
							}
							file.thumbSize = sizeVal;
							file.hasThmVideo = true;
						} else if (key.endsWith(".JPG")) {
							baseName = key.split("[_.]")[0];
							// Only 8-character base names are kept as photos; others are skipped
							// with no map entry.
							if (!TextUtils.isEmpty(baseName) && baseName.length() == 8) {
								file = itemMap.get(baseName);
								if (file == null) {
									file = new FileItem();
									file.fileName = baseName;
									file.type = 2;
									// "GEYE" names are ungrouped (groupId 0). Other names starting
									// with "G" carry the group in their first three digits once
									// every "G" is removed. Example: "G0030012" gives "0030012",
									// then "003", then group 3, while "G0000012" gives 0 and is
									// skipped.
									if (baseName.startsWith("GEYE")) {
										file.groupId = 0;
									} else if (baseName.startsWith("G")) {
										String subName = baseName.replace("G",
												"");
										if (TextUtils.isEmpty(subName)
												|| !subName.matches("\\d+")) {
											continue;
										}
										file.groupId = Integer
												.parseInt(subName.substring(0,
														3));
										if (file.groupId <= 0) {
											// Group id parse fail.
											continue;
										}
									}
									itemMap.put(file.fileName, file);
								}
								// An unparsable date leaves dateTaken as it was and is not an
								// error.
								try {
									file.dateTaken = df.parse(dateText)
											.getTime();
								} catch (Exception e) {
								}
								file.fileSize = sizeVal;
							}
						} else if (key.endsWith(".MP4")) {
							baseName = key.split("[_.]")[0];
							file = itemMap.get(baseName);
							if (file == null) {
								file = new FileItem();
								file.fileName = baseName;
								file.type = 1;
								itemMap.put(file.fileName, file);
							}
							try {
								file.dateTaken = df.parse(dateText).getTime();
							} catch (Exception e) {
							}
							file.fileSize = sizeVal;
						}
					}
				}
			}
			// Drops entries that only had thumbnail companions, since those never set fileSize.
			this.removeEmptyEntries(itemMap);
			// An empty map still goes through, so every record of a folder that is now empty on
			// the camera gets deleted.
			this.syncFilesInFolder(itemMap, folder);
		} catch (JSONException e) {
		}
	}

	/**
	 * Removes each entry whose fileSize is 0 or below. Keys are collected first because removing
	 * from a HashMap while iterating its entrySet throws ConcurrentModificationException.
	 */
	private void removeEmptyEntries(HashMap<String, FileItem> itemMap) {
		if (itemMap != null && itemMap.size() != 0) {
			ArrayList<String> deleteKeys = new ArrayList<String>();
			String key;
			FileItem file;
			for (Map.Entry<String, FileItem> e : itemMap.entrySet()) {
				key = e.getKey();
				file = e.getValue();
				if (file != null) {
					if (file.fileSize <= 0) {
						deleteKeys.add(key);
					}
				}
			}

			// Remove the unwanted items.
			for (String delKey : deleteKeys) {
				itemMap.remove(delKey);
			}
		}
	}

	/**
	 * Reconciles one folder's database rows with the camera entries in itemMap. An unchanged row
	 * is taken out of the map; a row that is gone or changed is deleted. Whatever is left in the
	 * map is then inserted, so changed files are deleted and inserted again. Only dateTaken and
	 * the two thumbnail flags count as a change; fileSize is not compared.
	 */
	private void syncFilesInFolder(HashMap<String, FileItem> itemMap,
			FolderItem folder) {
		MediaDatabase db = MediaDatabase.getInstance();
		if (db == null) {
			return;
		}
		ArrayList<FileItem> itemList = db
				.queryFileItems(false, false, folder.folderId);
		if (itemMap != null && itemMap.size() > 0) {
			Logger.debug(TAG, "file count = " + itemMap.size());
			if (itemList != null && itemList.size() > 0) {
				// Walks backwards so remove(i) never shifts an index still to be visited.
				for (int i = itemList.size() - 1; i >= 0; --i) {
					FileItem item = itemList.get(i);
					FileItem deviceFile = itemMap.get(item.fileName);
					if (deviceFile == null) {
						// Remove record.
						db.deleteFile(item.fileId);
						itemList.remove(i);
						item.recycleBitmap();
					} else if (deviceFile.dateTaken == item.dateTaken
							&& deviceFile.hasThmVideo == item.hasThmVideo
							&& deviceFile.hasThmImage == item.hasThmImage) {
						// Nothing needs to be done.
						itemMap.remove(item.fileName);
					} else {
						// Remove record.
						db.deleteFile(item.fileId);
						itemList.remove(i);
						item.recycleBitmap();
					}
				}

				if (itemMap.size() > 0) {
					FileItem itm;
					for (String keyName : itemMap.keySet()) {
						itm = itemMap.get(keyName);
						// folder.folderId holds the folder row id returned by insertFolder, and
						// files are stored under it.
						itm.folderId = folder.folderId;
						itm.fileId = db
								.insertFile(itm.fileName, itm.type,
										folder.folderId, itm.dateTaken, null,
										itm.fileSize, itm.hasThmVideo,
										itm.thumbSize, itm.hasThmImage);
						itemList.add(itm);
					}
				}
			} else {
				// No items in db, use all items.
				FileItem itm;
				for (String keyName : itemMap.keySet()) {
					itm = itemMap.get(keyName);
					itm.folderId = folder.folderId;
					itm.fileId = db.insertFile(itm.fileName, itm.type,
							folder.folderId, itm.dateTaken, null,
							itm.fileSize, itm.hasThmVideo, itm.thumbSize,
							itm.hasThmImage);
					// Here only rows with a positive insert id are added to the in-memory list.
					if (itm.fileId > 0) {
						itemList.add(itm);
					}
				}
			}
		} else {
			// No items from device, but there are items to remove in db.
			if (itemList == null || itemList.size() <= 0) {
				return;
			}
			// Remove all items.
			for (int i = itemList.size() - 1; i >= 0; --i) {
				FileItem item = itemList.get(i);
				db.deleteFile(item.fileId);
				itemList.remove(i);
				item.recycleBitmap();
			}
		}

		Collections.sort(itemList, fileComparator);
		itemMap.clear();
		itemList.clear();
	}

	/**
	 * Reconciles folder rows with the folder names found on the camera. Rows whose folder is gone
	 * are marked deleted, new names are inserted, and then each remaining folder's files are
	 * synced in descending name order. Each return path clears syncing and posts the top-bar
	 * reset.
	 */
	private void syncFolders(TreeMap<String, FolderItem> folderMap)
			throws JSONException {
		MediaDatabase db = MediaDatabase.getInstance();
		if (db == null) {
			this.syncing = false;
			this.postTopbarReset();
			return;
		}

		ArrayList<FolderItem> folderList = db.getFolders();

		if (folderMap != null && folderMap.size() > 0) {
			// Sync using folders.
			if (folderList != null && folderList.size() > 0) {
				FolderItem item, deviceFolder;
				for (int i = folderList.size() - 1; i >= 0; --i) {
					item = folderList.get(i);
					deviceFolder = folderMap.get(item.folderName);
					if (deviceFolder == null) {
						// Remove record.
						db.markFolderDeleted(item.folderId);
						folderList.remove(i);
					} else {
						// What stays in folderMap after this loop is the set of folders that are
						// new on the camera.
						folderMap.remove(deviceFolder.folderName);
					}
				}

				// Add the rest of them.
				if (folderMap.size() > 0) {
					FolderItem f;
					for (String keyName : folderMap.keySet()) {
						f = folderMap.get(keyName);
						// folderId receives the new folder row id, which later becomes the folder
						// id of its files.
						f.folderId = db.insertFolder(f.folderName);
						folderList.add(f);
					}
				}
			} else {
				// Add all items.
				FolderItem f;
				for (String keyName : folderMap.keySet()) {
					f = folderMap.get(keyName);
					f.folderId = db.insertFolder(f.folderName);
					folderList.add(f);
				}
			}

		} else {
			// Remove all folders.
			if (folderList == null || folderList.size() <= 0) {
				// No items to remove.
				this.syncing = false;
				this.postTopbarReset();
				return;
			}
			FolderItem item;
			for (int i = folderList.size() - 1; i >= 0; --i) {
				item = folderList.get(i);
				db.markFolderDeleted(item.folderId);
				folderList.remove(i);
			}
		}

		// Ok, we should have a synced list. Store the folders and sort.
		db.replaceFolders(folderList);
		Collections.sort(folderList, folderComparator);

		// Sync the files of each folder.
		for (FolderItem folder : folderList) {
			// We may be exiting by user request.
			if (this.exiting) {
				this.syncing = false;
				this.postTopbarReset();
				return;
			}

			// Each call overwrites listing and blocks for that folder's reply, so folders are
			// synced one after another.
			this.syncFolder(folder);
		}

		this.syncing = false;
		this.postTopbarReset();
	}

	/**
	 * Fragments to refresh after a sync or delete; addAlbumListener keeps each instance at most
	 * once.
	 */
	private ArrayList<FragmentRefreshListener> listeners = new ArrayList<FragmentRefreshListener>();

	private void startSyncThread() throws JSONException {
		// At most one sync thread runs at a time; a second call while it is alive does nothing.
		if (this.syncThread == null || !this.syncThread.isAlive()) {
			// Start Thread.
			this.syncThread = new Thread(new Runnable() {
				public void run() {
					try {

						TreeMap<String, FolderItem> folderMap = new TreeMap<String, FolderItem>();
						FolderItem folder;
						String key;
						String srcPath = "/tmp/fuse_d/DCIM/";

						// In synchronous mode the thread fetches the root listing itself.
						// Otherwise it reads the root listing that onJsonResponse stored just
						// before starting it.
						if (application.deviceManager.isSynchronous()) {
							JSONObject json = CameraAlbum.this.application.deviceManager
									.sendRequest(
											1282,
											srcPath,
											null,
											null,
											10 * 1000L);
							// No reply within 10 s ends the sync with no database change.
							if (json == null) {
								CameraAlbum.this.syncing = false;
								return;
							} else {
								CameraAlbum.this.syncing = true;
								CameraAlbum.this.listing = json
										.optJSONArray("listing");
							}
						}

						// The whole root listing is read into folderMap before syncFolders runs,
						// because syncFolder later replaces listing with folder listings.
						if (CameraAlbum.this.listing != null) {
							int filesInFolder = CameraAlbum.this.listing
									.length();
							for (int i = 0; i < filesInFolder; ++i) {
								// We may be exiting by user request.
								if (CameraAlbum.this.exiting) {
									CameraAlbum.this.syncing = false;
									return;
								}

								JSONObject entry = CameraAlbum.this.listing
										.getJSONObject(i);
								Iterator<?> entItr = entry.keys();
								if (entItr.hasNext()) {
									key = entItr.next().toString();
									// Folder name ends with GEYES at /tmp/fuse_d/DCIM/104GEYES/
									if (key.endsWith("GEYES")) {
										String subName = key.substring(0, 3);
										if (!subName.matches("\\d+")
												|| key.length() != 8) {
											// File name is not normal.
											continue;
										}
										folder = new FolderItem();
										folder.folderName = key;

										folderMap.put(folder.folderName, folder);
									}
								}
							}
						}

						syncFolders(folderMap);

						// Passing null with force true lets every listener refresh after the sync.
						notifyListeners(null, true);

						// Our work is done.
					} catch (JSONException e) {
						CameraAlbum.this.syncing = false;
						CameraAlbum.this.postTopbarReset();
					}
				}
			}, "syncFileThread");
			this.syncThread.start();
		}
	}

	/**
	 * Safe to call from the sync thread; the top-bar views are only touched on the UI thread.
	 */
	private void postTopbarReset() {
		// Stop the loading sign.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resetTopbar();
			}
		});
	}

	/**
	 * Sends a request and blocks up to timeoutMs ms. Returns the retcode that onJsonResponse stored in
	 * responseCode, or -1 if no signal arrived in time.
	 */
	public int sendAndAwait(int msgId, String param, String detail, int timeoutMs) {
		// Used by FileDeleteTask's worker on the asynchronous transport; the 1281 reply signals
		// waitObject in onJsonResponse.
		super.sendRequest(msgId, param, detail);
		boolean signaledOk = this.waitObject
				.await(timeoutMs);
		int ret = this.responseCode;
		if (!signaledOk) {
			ret = -1;
		}
		return ret;
	}

	@Override
	public Bitmap getThumbnail(StickyGridAdapter.GridItem item, boolean large) {
		// Only reads the cache; large is ignored. Creating a missing entry is loadThumbnail's job.
		return loadCachedBitmap(item);
	}

	@Override
	public List<GridItem> getItemsInRange(int groupId, int folderId) {
		// from 0 get data
		if (groupId > 0) {
			return queryGridItemsByGroup(groupId, folderId);
		} else {
			return buildGridItems();
		}
	}

	@Override
	public void onAllFinished() {
	}

	/**
	 * Totals for a selection: byte sums for both download sizes, plus the two flags that choose
	 * warnings in the download dialogs.
	 */
	public static class MediaFileSize {
		public long smallSize = 0l;
		public long largeSize = 0l;
		public boolean hasOversizedVideo = false;
		public boolean hasMissingThumb = false;
	}

	private Bitmap loadCachedBitmap(GridItem item) {
		Bitmap thumbnail = null;
		String itemPath = getItemPath(item);
		ImageCacheService.CachedImage cacheItm = thumbCache.getCachedImage(itemPath,
				2, item.dateTaken,
				item.fileSize);
		if (cacheItm != null) {
			// RGB_565 uses two bytes per pixel instead of four.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// The cached bytes start at offset, so only data.length - offset bytes are decoded.
			thumbnail = BitmapFactory.decodeByteArray(cacheItm.data, cacheItm.offset, cacheItm.data.length
					- cacheItm.offset, options);
		}
		return thumbnail;
	}

	/**
	 * Sums the large and small download sizes of the selection. With addToDownloadList, every item is
	 * also appended to globals.fileItems, which callers clear beforehand.
	 */
	private MediaFileSize computeSelectionSize(
			LongSparseArray<StickyGridAdapter.GridItem> selectedItems,
			boolean addToDownloadList) {
		MediaFileSize size = new MediaFileSize();
		DomorApplication ctx = (DomorApplication) getApplication();
		int selectedCount = selectedItems.size();

		for (int i = 0; i < selectedCount; ++i) {
			FileItem item = selectedItems.valueAt(i);
			size.largeSize += MediaDatabase.getItemSize(item, true);
			size.smallSize += MediaDatabase.getItemSize(item, false);
			if (addToDownloadList) {
				ctx.globals.fileItems.add(item);
			}

			// A type 1 file without a "_THM.MP4" companion (hasThmVideo false) counts as missing its
			// thumbnail video.
			if (item.type == 1
					&& !item.hasThmVideo) {
				size.hasMissingThumb = true;
			}
			// A height above 1080 or a frame rate above 60 flags the selection for the extra warning
			// line in the size dialog.
			if (item.height > 1080 || item.frameRate > 60) {
				size.hasOversizedVideo = true;
			}
		}
		return size;
	}

	/**
	 * Reads one group's members sorted by file name. Each item gets groupId 0 even though the
	 * group_id column is selected, and no tags column is read here.
	 */
	private List<GridItem> queryGridItemsByGroup(int groupId, int folderId) {
		Cursor c = null;
		SQLiteDatabase db = MediaDatabase.getInstance().getDatabase();
		ArrayList<GridItem> gridItems = new ArrayList<GridItem>();
		if (db != null) {
			try {
				StringBuilder fileQuery;
				fileQuery = new StringBuilder(
						"select _id,folder_id,file_type,file_size,file_time,file_name,group_id,has_thm_video,has_thm_image,image_type,thum_size,duration,width,height,rate from files ");
				fileQuery.append("where group_id=" + groupId + " and folder_id=" + folderId
						+ " order by file_name ");

				c = db.rawQuery(fileQuery.toString(), null);
				// The cursor is closed in finally, including when a column read throws.
				if (c != null && c.moveToFirst()) {
					do {
						GridItem itm = new GridItem();
						itm.fileId = c
								.getLong(0);
						itm.folderId = c
								.getInt(1);
						itm.type = c
								.getInt(2);
						itm.fileSize = c
								.getLong(3);
						itm.dateTaken = c
								.getLong(4);
						itm.fileName = c
								.getString(5);
						itm.groupId = 0;
						itm.hasThmVideo = (c
								.getInt(7) != 0);
						itm.hasThmImage = c
								.getInt(8) != 0;
						itm.imageType = c
								.getInt(9);
						itm.thumbSize = c
								.getLong(10);
						itm.durationSeconds = c
								.getInt(11);
						itm.width = c.getInt(12);
						itm.height = c.getInt(13);
						itm.frameRate = c
								.getInt(14);
						gridItems.add(itm);
					} while (c.moveToNext());
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return gridItems;
	}

	/**
	 * Sends a 1282 listing request for one folder; the reply comes back through onJsonResponse.
	 */
	private void requestFileListing(String folderPath) {
		try {
			JSONObject json = new JSONObject();
			json.put("msg_id",
					1282);
			json.put("param", folderPath);
			json.put("detail", "");
			this.forwardJson(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the thumbnail blob stored with the file row and returns null when there is no row or
	 * no blob.
	 */
	private Bitmap loadThumbFromDb(StickyGridAdapter.GridItem item) {
		// Name not used, using file id instead.
		Bitmap bitmap = null;
		byte[] bytes = null;
		String query = "select thumbnails from files where _id=" + item.fileId;
		Cursor c = null;
		try {
			c = database.rawQuery(query, null);
			if (c != null && c.moveToFirst()) {
				bytes = c.getBlob(0);
				if (bytes != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The bounds-only pass fills outWidth and outHeight without allocating pixels.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
					options.inJustDecodeBounds = false;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inSampleSize = (options.outWidth > options.outHeight ? options.outHeight
							: options.outWidth) / 320;
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return bitmap;
	}
	
	/**
	 * Blocks up to 10 s. Returns null when there is no reply or the reply has no "listing" array.
	 */
	private JSONArray fetchListing(String srcPath) {
		JSONObject json;
		JSONArray entries = null;
		try {
			json = new JSONObject();
			json.put("msg_id",
					1282);
			json.put("param", srcPath);
			json.put("detail", "");
			// Uses the deviceManager request that takes a full JSON message, with a 10 s timeout.
			json = this.application.deviceManager.sendRequest(json, 10 * 1000L);
			if (json != null) {
				// getJSONArray throws when "listing" is absent; the catch below then leaves
				// entries null.
				entries = json.getJSONArray("listing");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return entries;
	}

	/**
	 * Reads every file row with its tags column; the rows come back unsorted and buildGridItems
	 * sorts them.
	 */
	private List<GridItem> queryAllGridItems() {
		Cursor c = null;
		SQLiteDatabase db = MediaDatabase.getInstance().getDatabase();
		ArrayList<GridItem> gridItems = new ArrayList<GridItem>();
		if (db != null) {
			try {
				StringBuilder fileQuery;
				fileQuery = new StringBuilder(
						"select _id,folder_id,file_type,file_size,file_time,file_name,group_id,has_thm_video,has_thm_image,image_type,thum_size,duration,width,height,rate,tags from files ");
				c = db.rawQuery(fileQuery.toString(), null);
				if (c != null && c.moveToFirst()) {
					do {
						GridItem itm = new GridItem();
						itm.fileId = c
								.getLong(0);
						itm.folderId = c
								.getInt(1);
						itm.type = c
								.getInt(2);
						itm.fileSize = c
								.getLong(3);
						itm.dateTaken = c
								.getLong(4);
						itm.fileName = c
								.getString(5);
						itm.groupId = c
								.getInt(6);
						itm.hasThmVideo = (c
								.getInt(7) != 0);
						itm.hasThmImage = c
								.getInt(8) != 0;
						itm.imageType = c
								.getInt(9);
						itm.thumbSize = c
								.getLong(10);
						itm.durationSeconds = c
								.getInt(11);
						itm.width = c.getInt(12);
						itm.height = c.getInt(13);
						itm.frameRate = c
								.getInt(14);
						byte[] blobColumn = c
								.getBlob(15);
						// orientation is the tags blob length divided by 4. Example: a 12-byte
						// blob gives 3, and a null blob gives 0.
						itm.orientation = (blobColumn != null) ? (blobColumn.length / 4)
								: 0;

						gridItems.add(itm);
					} while (c.moveToNext());
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return gridItems;
	}

	/**
	 * Static, so section ids keep growing across rebuilds and screens within the process and are
	 * never reused.
	 */
	private static volatile int nextDateId = 1;

	/**
	 * Builds the top-level grid. Rows are sorted newest first and labelled with their date text. A
	 * group with groupId above 0 appears once, through its first (newest) member, and each further
	 * member adds 1 to that head's selectOrder. Returns null when the table is empty.
	 */
	private List<GridItem> buildGridItems() {
		List<GridItem> gridList = queryAllGridItems();

		if (gridList == null || gridList.size() == 0) {
			return null;
		}

		Collections.sort(gridList, fileComparator);

		List<GridItem> itemList = new ArrayList<GridItem>();
		Map<String, Integer> dateIdMap = new HashMap<String, Integer>();

		// stands for group head information.
		String key;
		StickyGridAdapter.GridItem gridHead;
		Map<String, StickyGridAdapter.GridItem> groupMap = new HashMap<String, StickyGridAdapter.GridItem>();

		for (GridItem itm : gridList) {
			Date dt = new Date(itm.dateTaken);

			itm.extraInfo = StickyGridAdapter.dateFormat.format(dt);
			// Groups are per folder, so the same groupId in two folders makes two heads.
			key = itm.folderId + "_" + itm.groupId;

			gridHead = groupMap.get(key);
			if (gridHead != null && itm.groupId > 0) {
				gridHead.selectOrder += 1;

				// do not add this group item to grid list.
				continue;
			}

			// Each distinct date text gets a section id on first sight. Example: dates A, A, B
			// with nextDateId 5 give section ids 5, 5 and 6.
			if (!dateIdMap.containsKey(itm.extraInfo)) {
				itm.sectionId = nextDateId;
				dateIdMap.put(itm.extraInfo, nextDateId);
				++nextDateId;
			} else {
				itm.sectionId = dateIdMap.get(itm.extraInfo);
			}

			itemList.add(itm);

			if (itm.groupId > 0) {
				groupMap.put(key, itm);
				// The head counts itself, so a group of three members ends with selectOrder raised
				// by 3.
				itm.selectOrder += 1;
			}
		}

		groupMap.clear();
		dateIdMap.clear();

		return itemList;
	}

	public void setTopbarRightImage(int resId) {
		topbar.setRightImage(resId);
	}

	@Override
	public void setSelectionEnabled(boolean enabled) {
		if (enabled) {
			bottomBar.setVisibility(View.VISIBLE);
		} else {
			bottomBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void setHasItems(boolean hasItems) {
		if (hasItems) {
			topbar.showRightImage();
		} else {
			topbar.hideRightImage();
		}
	}

	/**
	 * Refused while syncing, since a sync deletes and inserts these rows. FileDeleteTask calls
	 * onDeleteItem per item on decoderExecutor after the user confirms.
	 */
	public void deleteSelected(
			LongSparseArray<StickyGridAdapter.GridItem> items, String title) {
		if (isSyncing()) {
			// If sync thread is running.
			ToastUtil.showToast(this,
					getString(R.string.file_sync_not_delete));
		} else {
			new FileDeleteTask(this, decoderExecutor, new FileDeleteTask.DeleteListener() {
				@Override
				public boolean onDeleteItem(GridItem item) {
					boolean deleted = false;
					// The database row is removed before the camera is asked, so it is gone even
					// when the camera reports failure.
					MediaDatabase.getInstance().deleteFile(item.fileId);

					int retcode;
					String fullName = MediaDatabase.getFusePath(item.folderId,
							item.fileName, item.type, true);

					// Synchronous transport reads "rval" from the reply, with -1 when there is
					// none; otherwise sendAndAwait gives -1 on a 2 s timeout. Only 0 counts as
					// deleted.
					if (application.deviceManager.isSynchronous()) {
						JSONObject json = application.deviceManager
								.sendRequest(1281,
										fullName,
										null,
										null,
										2000L);
						retcode = (json != null) ? json
								.optInt("rval", -1)
								: -1;
					} else {
						retcode = sendAndAwait(
								1281,
								fullName, null,
								2000);
					}
					if (retcode == 0) {
						deleted = true;
					}

					return deleted;
				}

				@Override
				public void onDeleteFinished(int totalCount,
						int successfulCount) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Ends selection mode and forces a refresh on the UI thread, because
							// the task reports completion from its worker.
							currentFragment.endSelection();
							notifyListeners(currentFragment, true);
						}
					});
				}
			}, items).confirmDelete(title);
		}
	}

	/**
	 * Downloads one file: large uses the local media path, otherwise the local file path. It
	 * returns early when the target already exists or space is short.
	 */
	public void downloadFile(final FileItem item, boolean large) {
		String fullPath;
		if (large) {
			fullPath = MediaDatabase.getLocalMediaPath(item.fileId,
					item.fileName, item.type, item.folderId);
		} else {
			fullPath = MediaDatabase.getLocalFilePath(item.fileId,
					item.fileName, item.type, item.folderId);
		}
		File dst = new File(fullPath);
		if (dst.exists() && dst.isFile()) {
			ToastUtil.showToast(this, R.string.file_exist);
			return;
		}

		long itemSize = MediaDatabase.getItemSize(item, large);
		if (!Util.checkSpaceAndWarn(this, itemSize)) {
			return;
		}
		final DownloadJob job = new DownloadJob();
		downloadDialog = new DownloadProgressDialog(
				this,
				getResources().getString(R.string.download_to_local),
				getResources().getString(R.string.cancel),
				(int) (itemSize >> 10), false, false, new OnClickListener() {
					@Override
					public void onClick(View v) {
						downloadDialog.dismiss();
						if (job != null) {
							job.cancel();
						}
					}
				});
		downloadDialog.updateProgressPercent(0, true);
		downloadDialog.show();

		// Start download.
		job.fileItem = item;
		job.largeFile = large;

		// Progress and errors arrive in onProgress and onError.
		downloadManager.enqueue(job);
	}

	@Override
	public void addAlbumListener(FragmentRefreshListener listener) {
		if (listener == null) {
			return;
		}

		for (FragmentRefreshListener f : listeners) {
			if (f == listener) {
				return;
			}
		}
		listeners.add(listener);
	}

	@Override
	public void onFragmentAttached(BaseFragment fragment) {
		// Called from the fragment's onResume: a fragment that is already current comes back with
		// the activity, any other one has just become the shown page.
		if (currentFragment == fragment) {
			fragment.onResumeRefresh();
		} else {
			currentFragment = fragment;
			fragment.onPageSelected();
		}
	}

	@Override
	public void onFragmentTitleChanged(BaseFragment fragment, String newTitle) {
		if (currentFragment == fragment) {
			topbar.setTitle(newTitle);
		}
	}

	public void notifyListeners(BaseFragment fragment, boolean force) {
		int len = listeners.size();
		if (len >= 1) {
			// Runs backwards so a listener that removes itself inside onRefresh does not make the
			// loop skip another.
			for (int i = len - 1; i >= 0; --i) {
				FragmentRefreshListener listener = listeners.get(i);
				listener.onRefresh(fragment, force);
			}
		}
	}

	@Override
	public void onProgress(final DownloadActivity.DownloadJob job) {
		if (downloadDialog != null && downloadDialog.isShowing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Same KiB unit as the dialog maximum set in downloadFile.
					downloadDialog.updateProgressPercent(
							(int) (job.downloadedBytes >> 10), true);
					// Completion is only detected when the byte counts meet and the total is
					// positive, so a zero-byte total never ends the dialog here.
					if (job.totalBytes == job.downloadedBytes && job.totalBytes > 0) {
						// Download finished.
						job.fileItem.status = 1;
						job.state = DownloadActivity.JobState.FINISHEED;
						DomorApplication.getInstance().initialized = true;
						downloadDialog.dismiss();

						String viewer = String.format(
								getString(R.string.download_finished), 1);
						DownloadManager.createViewDialog(CameraAlbum.this, viewer);
					}
				}
			});
		}
	}

	@Override
	public void onError(DownloadJob job) {
		if (downloadDialog != null && downloadDialog.isShowing()) {
			downloadDialog.dismiss();
		}
	}

	@Override
	public void onComplete(DownloadJob job) {
	}

	/**
	 * Always returns true, even when startDownloadChecked starts nothing.
	 */
	public boolean prepareDownloadAll(
			LongSparseArray<StickyGridAdapter.GridItem> items) {
		DomorApplication ctx = (DomorApplication) getApplication();
		if (null == ctx.globals.fileItems) {
			ctx.globals.fileItems = new ArrayList<FileItem>();
		}
		// The global list is cleared first because computeSelectionSize only appends to it.
		ctx.globals.fileItems.clear();
		MediaFileSize fileSizes = computeSelectionSize(items, true);
		currentFragment.endSelection();
		startDownloadChecked(true, fileSizes);
		return true;
	}

	public boolean downloadSelected(
			LongSparseArray<StickyGridAdapter.GridItem> items,
			final boolean singleItem) {
		final FileItem item;
		DomorApplication ctx = (DomorApplication) getApplication();
		if (null == ctx.globals.fileItems) {
			ctx.globals.fileItems = new ArrayList<FileItem>();
		}
		ctx.globals.fileItems.clear();
		final MediaFileSize fileSizes = computeSelectionSize(items, true);
		currentFragment.endSelection();

		// When both sizes match the choice dialog would have nothing to choose, so the large
		// download starts at once.
		if (fileSizes.largeSize == fileSizes.smallSize) {
			if (singleItem) {
				// With singleItem, only the first selected item is downloaded.
				item = ctx.globals.fileItems.get(0);
				downloadFile(item, true);
			} else {
				startDownloadChecked(true, fileSizes);
			}

		} else {
			// Free space text.
			String format = getString(R.string.phone_free_space);
			long freeSpace = MediaDatabase.getAvailableStorage();
			MediaDatabase helper = MediaDatabase.getInstance();
			String freeSpaceStr = helper.formatFileSize(this, freeSpace);
			String freeStorage = String.format(format, freeSpaceStr);

			// The second subtitle warning appears only when a selected video is above 1080 in
			// height or 60 in frame rate.
			CharSequence title = fileSizes.hasOversizedVideo ? Util
					.buildTitleWithTwoSubtitles(this,
							R.string.download_File_type,
							getString(R.string.can_not_process_video), freeStorage)
					: Util.buildTitleWithSubtitle(this,
							R.string.download_File_type, freeStorage);

			CharSequence largeText = Util.buildTitleWithSubtitle(this,
					R.string.download_largeFile,
					helper.formatFileSize(this, fileSizes.largeSize));

			CharSequence smallText = null;

			// The small-file option is offered only when there is a small size to download.
			if (fileSizes.smallSize != 0) {
				smallText = Util.buildTitleWithSubtitle(
						this,
						R.string.download_smallFile,
						helper.formatFileSize(this, fileSizes.smallSize));
			}

			ConfirmInfoDialog.createConfirmDialog(
					this,
					title,
					smallText,
					largeText,
					true,
					true,
					null,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Button id 0 chooses the large download and id 1 the small one.
							switch (v.getId()) {
							// large file
							case 0:
								ConfirmInfoDialog.dismissDialog(CameraAlbum.this);

								if (singleItem) {
									final FileItem item = ctx.globals.fileItems
											.get(0);
									downloadFile(item, true);
								} else {
									startDownloadChecked(true, fileSizes);
								}
								break;
							// small file
							case 1:
								ConfirmInfoDialog.dismissDialog(CameraAlbum.this);
								if (singleItem) {
									final FileItem item = ctx.globals.fileItems
											.get(0);
									downloadFile(item, false);
								} else {
									startDownloadChecked(false, fileSizes);
								}
								break;
							}
						}
					});
		}
		return true;
	}

	@Override
	protected boolean onJsonMessage(JSONObject json) {
		return false;
	}

	/**
	 * Every response stores its retcode in responseCode for sendAndAwait and syncFolder. Without
	 * sync requests, a refused listing ends the sync when it is the top-level one, and wakes
	 * syncFolder otherwise.
	 */
	@Override
	protected boolean onJsonResponse(JSONObject json, int msgId, int retcode) {
		boolean result = false;
		// Stored before the branches so sendAndAwait and syncFolder also see non-zero codes.
		this.responseCode = retcode;
		if (retcode == 0) {
			try {
				switch (msgId) {
				case 1282:
					// The first successful reply is the DCIM root listing and starts the sync
					// thread; later replies are folder listings whose waiter is woken.
					this.listing = json
							.getJSONArray("listing");
					// Sync thread already running or finished.
					if (!CameraAlbum.this.listingRequested) {
						CameraAlbum.this.startSyncThread();
						CameraAlbum.this.listingRequested = true;
					} else {
						this.waitObject.signal();
					}
					result = true;
					break;
				// Response to a file delete request.
				case 1281:
					this.waitObject.signal();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (msgId == 1282 && !application.deviceManager.isSynchronous()) {
			if (!CameraAlbum.this.listingRequested) {
				this.syncing = false;
				this.postTopbarReset();
			} else {
				this.waitObject.signal();
			}
		}
		return result;
	}

	/**
	 * Implemented by the grid fragments; fragment is the one that triggered the change, or null,
	 * and changed forces a reload.
	 */
	public static interface FragmentRefreshListener {
		public void onRefresh(BaseFragment fragment, boolean changed);
	}

	/**
	 * Decodes the thumbnail bytes MediaDatabase returns for the item; null when there are none.
	 */
	public Bitmap loadDecodedBitmap(StickyGridAdapter.GridItem item, boolean large) {
		Bitmap bitmap = null;
		byte[] bytes = MediaDatabase.getInstance().loadThumbnailBytes(item, large);
		if (null != bytes) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = (options.outWidth > options.outHeight ? options.outHeight
					: options.outWidth) / 320;
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		return bitmap;
	}

	@Override
	public void removeAlbumListener(FragmentRefreshListener listener) {
		if (listener == null) {
			return;
		}
		listeners.remove(listener);
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		this.exiting = false;
		setContentView(R.layout.camera_album);
		// The download manager reports progress back to this activity through its listener
		// methods.
		this.downloadManager = new DownloadManager(
				DomorApplication.getInstance(), this);

		// Get the image cache that stores the bitmaps.
		this.thumbCache = ((AppContext) getApplication()).getCameraImageCache();

		MediaDatabase db = MediaDatabase.getInstance();
		this.database = db.getDatabase();

		// Create thread pool for decoding images.
		this.decoderExecutor = new ThreadPoolExecutor(2, 2, 10L,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new NamedThreadFactory("decoder_thread-pool-",
						10));
		this.thumbExecutor = new ThreadPoolExecutor(1, 1, 10L,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new NamedThreadFactory("create_thumbnails_thread-pool-",
						10));

		// Create fragment.
		this.gridFragment = new CameraGridFragment();
		this.gridFragment.setExecutors(this.decoderExecutor,
				this.thumbExecutor);

		// The grid first shows the rows from the last sync, so it has content before the camera
		// answers.
		List<GridItem> gridItems = buildGridItems();
		// Give grid fragment grid items.
		this.gridFragment.setItems(gridItems);

		// Committed at once so the grid listens before the sync thread below can finish.
		getSupportFragmentManager().beginTransaction().replace(R.id.empty_frame, this.gridFragment).commitNow();

		this.leftButton = findViewById(R.id.btn_bottom_left);
		this.rightButton = findViewById(R.id.btn_bottom_right);
		this.leftButton.setOnClickListener(this);
		this.rightButton.setOnClickListener(this);
		this.bottomBar = findViewById(R.id.bottombar);

		this.topbar = (Topbar) findViewById(R.id.topbar);
		this.topbar.setOnTopbarClickListener(this);
		// A sync starts only when DeviceUtils reports the connection OK; otherwise the grid keeps
		// its database contents.
		if (DeviceUtils.isStatusOk()) {
			this.syncing = true;
			if (!application.deviceManager.isSynchronous()) {
				this.sendRequest(
						1282,
						"/tmp/fuse_d/DCIM/", null);
			} else {
				try {
					this.startSyncThread();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void setLoadingState(boolean enabled) {
		if (enabled) {
			topbar.setVisibility(View.VISIBLE);
		} else {
			topbar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		// Resets waitObject's signal state before teardown.
		this.waitObject.setSignaled(false);
		resetTopbar();
		super.onDestroy();

		if (this.decoderExecutor != null) {
			// Queued work is discarded and running tasks are left to finish; shutdown does not
			// interrupt them.
			this.decoderExecutor.getQueue().clear();
			this.decoderExecutor.shutdown();
		}

		if (this.thumbExecutor != null) {
			this.thumbExecutor.getQueue().clear();
			this.thumbExecutor.shutdown();
		}
	}

	public void onEvent(CameraFileDeleteEvent event) {
		notifyListeners(null, true);
	}

	/**
	 * Returns true only when a new thumbnail was made and cached; it returns false both when one
	 * was already cached and when nothing could be decoded. Sources are tried in order: cache,
	 * then the files-table blob, then MediaDatabase's thumbnail bytes.
	 */
	@Override
	public boolean loadThumbnail(GridItem item, boolean large) {
		String itemPath = getItemPath(item);
		ImageCacheService.CachedImage cacheItm = thumbCache.getCachedImage(itemPath,
				2, item.dateTaken, item.fileSize);
		if (null == cacheItm) {

			Bitmap decoded = loadThumbFromDb(item);

			if (null == decoded) {
				byte[] bytes = MediaDatabase.getInstance().loadThumbnailBytes(item, large);
				if (null != bytes) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
					options.inJustDecodeBounds = false;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					// Example: a 1920x1080 image gives 1080 / 320 = 3. The decoder rounds
					// inSampleSize down to a power of two, so it decodes at half size; values
					// below 1 act as 1.
					options.inSampleSize = (options.outWidth > options.outHeight ? options.outHeight
							: options.outWidth) / 320;
					decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
					Logger.debug(TAG, "opts");
				}
			}
			Bitmap bitmap = null;
			if (null != decoded) {
				// Cached thumbnails are 320-pixel squares stored under the item path with
				// dateTaken and fileSize.
				bitmap = Util.scaleToSquare(decoded,
						320, true);
			} else {
				Logger.debug("haha", "file = " + item.fileName);
			}
			if (null != bitmap) {
				// The compressed bytes are what loadCachedBitmap later decodes for getThumbnail.
				byte[] thumbBytes = BitmapCodec.compressToBytes(bitmap);
				thumbCache.putImage(itemPath,
						2, thumbBytes, item.dateTaken, item.fileSize);

			}
			return null != bitmap;
		}
		return false;
	}

	public void showTopbarLoading() {
		topbar.showLoading();
		topbar.hideRightImage();
	}

	public void resetTopbar() {
		topbar.hideLoading();
		topbar.showRightImage();
	}

	/**
	 * Called to bring the top bar in line with the sync state, for example once a fragment is
	 * shown.
	 */
	public void updateTopbar() {
		if (syncing) {
			showTopbarLoading();
		} else {
			resetTopbar();
		}
	}

	public void setTopbarLeftShown(int visibility) {
		if (visibility == View.VISIBLE) {
			topbar.showLeftImage();
		} else {
			topbar.hideLeftImage();
		}
	}

	public void setTopbarRightShown(int visibility) {
		if (visibility == View.VISIBLE) {
			topbar.showRightImage();
		} else {
			topbar.hideRightImage();
		}
	}

	public void setTopbarRightTextColor(int color) {
		topbar.setRightTextColor(color);
	}

	public void setBottomLeftEnabled(boolean enabled) {
		leftButton.setEnabled(enabled);
	}

	public void setBottomRightEnabled(boolean enabled) {
		rightButton.setEnabled(enabled);
	}

	public void setBottomLeftVisibility(int visibility) {
		leftButton.setVisibility(visibility);
	}

	@Override
	public void finish() {
		// Set before super.finish so the sync thread sees the flag at its next check and stops.
		this.exiting = true;
		super.finish();
	}

	@Override
	public boolean isCurrentFragment(BaseFragment fragment) {
		return currentFragment == fragment;
	}

	public boolean isSyncing() {
		return syncing;
	}

	/**
	 * largeFile selects the large size and the large-file download. Returns false when nothing is
	 * to be downloaded or space is short. It returns true as soon as the download or the thumbnail
	 * prompt has started.
	 */
	private boolean startDownloadChecked(boolean largeFile,
			MediaFileSize fileSizes) {
		boolean startedDownload = false;
		long downloadSize;

		downloadSize = (largeFile ? fileSizes.largeSize : fileSizes.smallSize);
		// Zero means there is nothing of the requested size to fetch, so nothing starts.
		if (downloadSize <= 0) {
			return startedDownload;
		}

		if (!Util.checkSpaceAndWarn(this, downloadSize)) {
			return false;
		}

		// Check availability of thumbnails for videos.
		if (fileSizes.hasMissingThumb && !largeFile) {
			ConfirmInfoDialog.createConfirmDialog(
					this,
					getString(R.string.has_no_thum_video),
					getString(R.string.cancel),
					getString(R.string.skip), true, true,
					null, new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Id 0 continues without those videos; id 1 only closes the prompt.
							switch (v.getId()) {
							case 0:
								ConfirmInfoDialog.dismissDialog(CameraAlbum.this);
								startDownload();
								break;
							case 1:
								ConfirmInfoDialog.dismissDialog(CameraAlbum.this);
								break;
							}
						}

						private void startDownload() {
							int size = application.globals.fileItems.size();
							if (size > 0) {
								// Backwards so removals do not skip entries; type 1 items with no
								// thumbnail video are dropped.
								for (int i = size - 1; i >= 0; --i) {
									if (!application.globals.fileItems.get(i).hasThmVideo) {
										if (application.globals.fileItems.get(i).type == 1) {
											// a video without a thumbnail video is dropped.
											application.globals.fileItems.remove(i);
										}
									}
								}

							}

							// If every item was dropped, no activity is started.
							if (application.globals.fileItems.size() > 0) {
								Intent downloadIntent = new Intent(CameraAlbum.this,
										DownloadActivity.class);
								downloadIntent.putExtra(
										"IS_DOWNLOAD_LARGEFILE", largeFile);
								startActivity(downloadIntent);
							}
						}
					});
		} else {
			Intent downloadIntent = new Intent(CameraAlbum.this,
					DownloadActivity.class);
			downloadIntent.putExtra("IS_DOWNLOAD_LARGEFILE", largeFile);
			startActivity(downloadIntent);
		}
		// Reached as soon as the prompt or the activity has started, even if the user later
		// cancels.
		startedDownload = true;
		return startedDownload;
	}

	@Override
	public void onLeftClick() {
		currentFragment.goBack();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	public void goBack() {
		currentFragment.goBack();
	}

	public boolean isBottomBarVisible() {
		return (bottomBar.getVisibility() == View.VISIBLE);
	}

	@Override
	public void onRightClick() {
		// Selection mode can only be toggled when the fragment has items.
		if (currentFragment.getItemCount() > 0) {
			currentFragment.toggleSelection();
		}
	}

	@Override
	public void onClick(View v) {
		// The bottom-left button downloads the current selection and the bottom-right button
		// deletes it, both through the shown fragment.
		if (leftButton == v) {
			currentFragment.downloadSelection();
		} else if (rightButton == v) {
			currentFragment.deleteSelection();
		}
	}
}
