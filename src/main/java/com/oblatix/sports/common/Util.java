/*
 * Collects static Android helpers used across the app: unit and time formatting, bitmap squaring
 * and thumbnail caching, surface sizing, network and storage checks with warning dialogs, and
 * small file, package and preference utilities. Two methods read media metadata over HTTP with
 * Range requests. They parse a JPEG header, or an MP4 header and trailer, at fixed byte offsets
 * through the shared readFully, skipFully and bytesToLong helpers. cacheThumbnail builds 320-pixel
 * square thumbnails and stores them in ImageCacheService, and loadCachedThumbnail reads them back
 * under the same key. The only shared state is static: appContext must be set through
 * setAppContext before isPackageInstalled runs.
 */
package com.oblatix.sports.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.oblatix.gallery.common.BitmapCodec;
import com.oblatix.gallery.data.ImageCacheService;
import com.oblatix.gallery.data.ImageItem;
import com.oblatix.gallery.data.LocalVideo;
import com.oblatix.gallery.data.MediaFilter;
import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.geonaute.geyeconnect.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Util {
	
	private static final String TAG = Logger.getTag(Util.class);

	/**
	 * Result of readCameraMediaInfo: payload stays null when no preview was located or fetched,
	 * and imageType stays 0 when it was not parsed or not found.
	 */
	public static class CameraMediaInfoData{
		public byte[] payload;
		public int imageType;
	}

	/**
	 * Filled by readVideoInfoFromUrl; each field keeps its default of 0 or null when the step that
	 * reads it fails or is skipped.
	 */
	public static class VideoInfo {
		public int width;
		public int height;
		public int durationSeconds;
		public byte[] tags; // each entry takes four bytes
		public int tagCount; // number of entries in tags
		public int frameRate;
	}

	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel for positive input, e.g. density
	 * 2.625 and 10 dp give 26.25 + 0.5 = 26.75, truncated to 26.
	 */
	public static int dpToPx(Context context, float dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return (int) (metrics.density * dp + 0.5f);
	}

	/**
	 * Returns null when the view is null or the window has zero size, so fitSurfaceView then
	 * leaves the layout alone.
	 */
	public static Point computeFitSize(Activity act, SurfaceView sfv, int orgW, int orgH) {
		Point size = null;
		if (sfv == null) {
			return size;
		}
		int vw = orgW;
		int vh = orgH;
		// A zero width or height falls back to a 16:9 ratio so the later division by vh is never
		// by zero.
		if (vh == 0 || vw == 0) {
			vw = 16;
			vh = 9;
		}

		int w = act.getWindow().getDecorView().getWidth();
		int h = act.getWindow().getDecorView().getHeight();

		double rw = w;
		double rh = h;

		boolean isPortrait = act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// The decor view can still report the previous orientation's size, so width and height are
		// swapped when they disagree with the configuration.
		if ((w > h && isPortrait) || (w < h && !isPortrait)) {
			rw = h;
			rh = w;
		}
		if ((rw * rh) == 0 || (vw * vh) == 0) {
			return size;
		}
		double fw = vw;
		double wr = (double) vw / (double) vh;

		// Letterboxes or pillarboxes: e.g. a 1920x1080 display with a 4:3 video has 1.78 > 1.33,
		// so rw becomes 1080 * 1.333 = 1440 and the result is 1440x1080.
		if ((rw / rh) < wr) {
			rh = rw / wr;
		} else {
			rw = rh * wr;
		}
		// rw x rh is now the largest area of the video's aspect ratio that fits the display
		int fitWidth = (int) Math.ceil((rw * vw) / fw);
		int fitHeight = (int) Math.ceil((rh * vh) / ((double) vh));

		size = new Point(fitWidth, fitHeight);
		return size;
	}

	/**
	 * Reads the JPEG header of a camera file over HTTP: the image type from the
	 * maker note in the APP1 segment and the embedded preview located through the APP2 segment.
	 * 
	 * @param url
	 * @param parseImageType
	 * @return
	 */
	public static CameraMediaInfoData readCameraMediaInfo(final String url, boolean parseImageType) {

		// Runs in two passes: the first request parses the header segments, and a second request
		// fetches the preview bytes that the APP2 segment points to.
		HttpURLConnection connection = null;
		InputStream in = null;

		byte[] header = new byte[8];
		int length = 0;
		int offset = 0;
		byte[] thumbnail = null;
		int imageType = 0;

		try {
			URL realUrl = new URL(url);
			connection = (HttpURLConnection) realUrl.openConnection();
			connection.setRequestMethod("GET");
			// HTTP ranges are inclusive, so this asks for at most 65537 bytes of the file's start,
			// enough for the header segments parsed below.
			connection.setRequestProperty("Range", "bytes=0-" + 16 * 4096);
			in = connection.getInputStream();
			if (in != null) {
				readFully(header, in, 2);
				// Only data that starts with the JPEG start-of-image marker bytes is parsed;
				// anything else returns an empty result.
				if (((int) header[0] & 0xff) == 0xff && ((int) header[1] & 0xff) == 0xd8) {
					// SOI
					while (true) {
						readFully(header, in, 4);
						// Each segment header is two marker bytes and a big-endian length that
						// counts its own two bytes, hence the subtraction of 2 to get the payload
						// size.
						length = (int) bytesToLong(header, 2, 2);
						length -= 2;
						if (length < 0) {
							break;
						}
						// With parseImageType the whole APP1 payload is read and scanned;
						// otherwise it is skipped so the loop can reach the following segment.
						if (((int) header[0] & 0xff) == 0xff && ((int) header[1] & 0xff) == 0xe1) {
							if (parseImageType) {
								byte[] exifHeader = new byte[length];
								// A short read means the stream ended inside the segment, so an
								// empty info object is returned.
								if (readFully(exifHeader, in, length) != length) {
									return new CameraMediaInfoData();
								}
								for (int i = 0; i < length - 1; ++i) {
									// On the first match the index jumps eight bytes to a 4-byte
									// big-endian value; adding 12 and subtracting 6 gives the byte
									// read as imageType, e.g. a value of 100 reads index 106.
									if (((int) exifHeader[i] & 0xff) == 0x92 && ((int) exifHeader[i + 1] & 0xff) == 0x7c) {
										i += 8;
										if (i >= length) {
											// This path returns null, unlike the other early exits
											// which return an empty object, so callers must handle
											// both.
											return null;
										}
										if (i + 4 > length) {
											break;
										}
										long idx = bytesToLong(exifHeader, i, 4);
										idx = idx + 12 - 6;
										if (idx >= 0 && idx < length) {
											imageType = (int) exifHeader[(int) idx] & 0xff;
										}
										// Only the first match is used; the break leaves the scan,
										// and the outer loop then reads the next segment header.
										break;
									}
								}
							} else {
								if (skipFully(in, length) != length) {
									return new CameraMediaInfoData();
								}
							}
						} else if (((int) header[0] & 0xff) == 0xff && ((int) header[1] & 0xff) == 0xe2) {
							byte[] bytes = new byte[150];

							readFully(bytes, in, bytes.length);

							// The APP2 payload gives the preview's file offset at bytes 82 to 85
							// and its length at bytes 98 to 101; parsing stops after it.
							offset = (int) bytesToLong(bytes, 82, 4);
							length = (int) bytesToLong(bytes, 98, 4);
							break;
						} else {
							// Any segment other than APP1 or APP2 ends the walk, leaving offset 0
							// so no preview is fetched.
							break;
						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		// The preview is fetched only when the APP2 values look usable: a positive offset and a
		// length under 1 MiB, which also caps the allocation below.
		if (length > 0 && length < 1 * 1024 * 1024 && offset > 0) {

			try {
				URL realUrl = new URL(url);
				connection = (HttpURLConnection) realUrl.openConnection();
				connection.setRequestMethod("GET");
				// An open-ended range starting at the preview offset; only the first length bytes
				// are read from it.
				connection.setRequestProperty("Range", "bytes=" + offset + "-");
				thumbnail = new byte[length];
				in = connection.getInputStream();

				readFully(thumbnail, in, length);

				in.close();

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

		CameraMediaInfoData info = new CameraMediaInfoData();
		info.payload = thumbnail;
		info.imageType = imageType;
		return info;
	}

	/**
	 * Formatting in GMT keeps the epoch offset at zero, so the date acts as a plain duration; the
	 * pattern has no hour field, so 3725 seconds gives "02:05".
	 */
	public static String formatDuration(int seconds) {
		Date d = new Date();
		d.setTime(seconds * 1000L);

		SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("GMT+0"));

		return format.format(d);
	}

	/**
	 * The same GMT trick applies, so millis is treated as an elapsed time rather than a wall-clock
	 * time.
	 */
	public static String formatTimeWithPattern(long millis, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("GMT+0"));

		Date d = new Date();
		d.setTime(millis);

		return format.format(d);
	}
	
	/**
	 * Fields are compared in the default time zone; the month has 1 added because Calendar.MONTH
	 * is zero-based, and output is unpadded, e.g. "3-7" in the current year or "2019-3-7"
	 * otherwise.
	 */
	public static String formatRelativeDate(Context context, long time) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());

		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);

		int yearDiff = now.get(Calendar.YEAR) - then.get(Calendar.YEAR);
		int monthDiff = now.get(Calendar.MONTH) - then.get(Calendar.MONTH);
		int dayDiff = now.get(Calendar.DAY_OF_MONTH) - then.get(Calendar.DAY_OF_MONTH);

		if (yearDiff == 0 && monthDiff == 0 && dayDiff == 0) {
			return context.getString(R.string.today);
		}
		if (yearDiff == 0) {
			return String.format("%1$d-%2$d", then.get(Calendar.MONTH) + 1, then.get(Calendar.DAY_OF_MONTH));
		}
		return String.format("%1$d-%2$d-%3$d", then.get(Calendar.YEAR), then.get(Calendar.MONTH) + 1,
				then.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * A single read may return fewer bytes than asked, so this loops until target bytes arrive or
	 * the stream ends; the return value is less than target only at end of stream.
	 */
	private static int readFully(byte[] data, InputStream in, int target) throws IOException {
		int n = 0;
		int total = 0;
		int left = target;
		while (total < target && n != -1) {
			n = in.read(data, total, left);
			if (n != -1) {
				total += n;
				left = left - n;
			}
		}
		return total;
	}

	/**
	 * When skip returns 0 and the one-byte read succeeds, that byte counts as skipped, which is
	 * why the step is at least 1.
	 */
	private static long skipFully(InputStream in, long n) throws IOException {
		long t = 0;
		while (t < n) {
			long skipped = in.skip(n - t);
			// skip also gives 0 at the end of the stream; a read of -1 tells the two apart.
			if (skipped == 0 && in.read() == -1) {
				break;
			}
			t += Math.max(skipped, 1);
		}
		return t;
	}

	/**
	 * Reads len bytes big-endian as an unsigned value, e.g. bytes 0x01 0x02 give 258; len must be
	 * at most 8 and start + len within the array.
	 */
	public static long bytesToLong(byte[] bytes, int start, int len) {
		int end = start + len;
		long res = 0;
		for (int i = start; i < end; ++i) {
			// Both this adjustment and the 0xff mask below make each byte unsigned, so 0xff counts
			// as 255, not -1.
			long c = ((int) bytes[i] < 0) ? ((int) bytes[i]) + 256 : (int) bytes[i];

			res += (((long) (c & 0xff)) << ((len - 1 - (i - start)) * 8));
		}
		return res;
	}

	public static CharSequence buildTitleWithSubtitle(Context context, int nameId, String type) {
		CharSequence name = context.getString(nameId);
		SpannableString res = new SpannableString(name + "\r\n" + "(" + type + ")");
		// The 0.8 size span starts right after the name and covers the line break and the
		// bracketed subtitle, so only the name keeps full size.
		res.setSpan(new RelativeSizeSpan(0.8f), String.valueOf(name).length(), res.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return res.subSequence(0, res.length());
	}

	public static CharSequence buildTitleWithTwoSubtitles(Context context, int nameId, String s1, String s2) {
		CharSequence name = context.getString(nameId);
		// Here the smaller span covers both subtitle lines.
		SpannableString res = new SpannableString(name + "\r\n" + s1 + "\r\n" + "(" + s2 + ")");
		res.setSpan(new RelativeSizeSpan(0.8f), String.valueOf(name).length(), res.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return res.subSequence(0, res.length());
	}

	/**
	 * Returns null when the package lookup fails.
	 */
	public static String getAppVersionName() {
		try {
			String pkName = DomorApplication.getInstance().getPackageName();
			return DomorApplication.getInstance().getPackageManager().getPackageInfo(pkName, 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String cameraHost = "192.168.42.1";
	
	/**
	 * Returns null both for a null reader and at end of stream, so callers cannot tell the two
	 * apart.
	 */
	public static String readResponseLine(BufferedReader rsp) throws IOException {
		String line = null; 
		if (rsp != null) {
			line = rsp.readLine();
			Logger.info("oblatix_camera", "Util getResponse = " + line);
			return line;
		}  
		return line;
	}
	
	/**
	 * Must be set through setAppContext before isPackageInstalled is called.
	 */
	private static Context appContext = null;
	public static void setAppContext(Context context) {
		appContext = context;
	}

	/**
	 * Each request is one CRLF-terminated line flushed at once, so it is sent before any response
	 * is read.
	 */
	public static void writeRequestLine(BufferedWriter req, String line) throws IOException {
		if (req != null) {
			Logger.error("oblatix_camera", "Util request = " + line);
			req.write(line + "\r\n");
			req.flush();
		}
	}
	
	public static long date1900Millis = 0L; 
	public static long date1990Millis = 0L;
	public static long date1800Millis = 0L;
	
	static {
		date1900Millis = new GregorianCalendar (1900, 0, 1).getTimeInMillis();
		date1990Millis = new GregorianCalendar (1990, 0, 1).getTimeInMillis();
		date1800Millis = new GregorianCalendar (1800, 0, 1).getTimeInMillis();
	}
	
	/**
	 * getConfig can return null for some bitmap formats; RGB_565 is the fallback so createBitmap
	 * always gets a config.
	 */
	private static Bitmap.Config getSafeConfig(Bitmap bitmap) {
	    Bitmap.Config config = bitmap.getConfig();
	    return (config == null) ? Bitmap.Config.RGB_565 : config;
	}
	
	/**
	 * Center-crops to a square no larger than targetSize; a square source already within
	 * targetSize is returned as is and never recycled.
	 */
	public static Bitmap scaleToSquare(Bitmap source, int targetSize, boolean recycleOriginal) {
		Bitmap result = source;
		int w = source.getWidth();
        int h = source.getHeight();
        int minor = Math.min(w, h);
        if (w != h || minor > targetSize) {
            int dstSize = Math.min(targetSize, minor);
			// Taking the larger scale makes the shorter side fill the square, e.g. 640x480 at 320
			// gives scale 0.667, draws 427x320, and shifts left by 53.5 to crop both sides evenly.
			float scale = Math.max((float) dstSize / source.getWidth(),
                    (float) dstSize / source.getHeight());
            result = Bitmap.createBitmap(dstSize, dstSize, getSafeConfig(source));
            int width = Math.round(scale * source.getWidth());
            int height = Math.round(scale * source.getHeight());
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            canvas.translate((dstSize - width) / 2f, (dstSize - height) / 2f);
            canvas.scale(scale, scale);
			canvas.drawBitmap(source, 0, 0, paint);
			// The source is recycled only when a new bitmap was made, so callers must not use it
			// afterward when they pass true.
			if (recycleOriginal) {
				source.recycle();
			}
		}
		return result;
	}
	
	/**
	 * Returns null for types other than 1 and 2, or when no entry exists for this file's date and
	 * size.
	 */
	public static Bitmap loadCachedThumbnail(ImageCacheService cache, FileItem f) {
		Bitmap bmp = null;

		MediaFilter mf = null;
		if (f.type == 1) { // video
			mf = LocalVideo.ITEM_PATH.getChild(f.fileId);
		} else if (f.type == 2) { // photo
			mf = ImageItem.ITEM_PATH.getChild(f.fileId);
		}
		if (mf != null) {
			// cache entry type 2 holds the thumbnail
			ImageCacheService.CachedImage img = cache.getCachedImage(mf, 2, f.dateTaken, f.fileSize);
			if (img != null) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// The encoded image starts at img.offset within img.data, so decoding begins there
				// and runs to the end of the array.
				bmp = BitmapFactory.decodeByteArray(img.data, img.offset, img.data.length - img.offset, opt);
			}
		}
		return bmp;
	}

	/**
	 * Returns true only when a new thumbnail was stored; an existing entry, an unknown type or a
	 * failed decode all give false.
	 */
	public static boolean cacheThumbnail(ImageCacheService cache, FileItem f) {
		boolean result = false;
		MediaFilter mf = null;
		if (f.type == 1) { // video
			mf = LocalVideo.ITEM_PATH.getChild(f.fileId);
		} else if (f.type == 2) { // photo
			mf = ImageItem.ITEM_PATH.getChild(f.fileId);
		}
		if (mf != null) {
			if (cache.getCachedImage(mf, 2, f.dateTaken, f.fileSize) == null) {
				Bitmap bmp = null;
				if (f.type == 2) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					try {
						ExifInterface ei = new ExifInterface(f.path);
						// The EXIF thumbnail is tried first because decoding it is much cheaper
						// than decoding the full photo.
						byte[] d = ei.getThumbnail();
						bmp = d != null ? BitmapFactory.decodeByteArray(d, 0, d.length, opt) : null;
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (bmp == null) {
						// A bounds-only pass gets the dimensions without decoding the pixels, to
						// choose a sample size.
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(f.path, opt);
						opt.inJustDecodeBounds = false;

						final int outMin = opt.outWidth > opt.outHeight ? opt.outHeight : opt.outWidth;
						// thumbnails are 320 pixels wide
						opt.inSampleSize = outMin / 320;
						bmp = BitmapFactory.decodeFile(f.path, opt);
					}
				} else if (f.type == 1) {
					bmp = BitmapCodec.createVideoThumbnail(f.path);
				}

				if (bmp != null) {
					// The intermediate bitmap is recycled here, since only the square result is
					// compressed and stored.
					bmp = scaleToSquare(bmp, 320, true);
				}
				if (bmp != null) {
					cache.putImage(mf, 2, BitmapCodec.compressToBytes(bmp), f.dateTaken, f.fileSize);
					result = true;
				}
			} else {
				// already cached
				result = false;
			}
		}
		return result;
	}

	public static void fitSurfaceView(Activity act, SurfaceView sfv, int orgW, int orgH) {
		if (sfv != null) {
			SurfaceHolder sfh = sfv.getHolder();
			Point size = computeFitSize(act, sfv, orgW, orgH);
			if (size != null) {
				// The buffer keeps the video's own size while the view's layout size is set to the
				// fitted size, so the surface scales the frames to fit.
				sfh.setFixedSize(orgW, orgH);
				ViewGroup.LayoutParams params = sfv.getLayoutParams();
				params.width = size.x;
				params.height = size.y;
				sfv.setLayoutParams(params);
				sfv.invalidate();

			}
		}
	}
	
	public static VideoInfo getVideoInfo(String url) {
		return readVideoInfoFromUrl(url);
	}
	
	/**
	 * Makes three requests: the start of the file to locate a header, a block at that offset for
	 * duration and size, and the file's tail for the tag table.
	 */
	public static VideoInfo readVideoInfoFromUrl(String url) {
		VideoInfo info = new VideoInfo();
		HttpURLConnection connection = null;
		InputStream in = null;

		long startTime = System.currentTimeMillis();
		long moovOffset = 0;
		try {
			URL realUrl = new URL(url);
			connection = (HttpURLConnection) realUrl.openConnection();
			connection.setRequestMethod("GET");

			connection.setRequestProperty("Range", "bytes=" + 0 + "-" + 16 * 4096);

			in = connection.getInputStream();
	        
			startTime = System.currentTimeMillis();
			if (in != null) {
				byte[] fileHeader = new byte[32];
				try {
					// A single read must return all 32 bytes; otherwise the offset stays 0 and the
					// second request is skipped.
					if (in.read(fileHeader) == fileHeader.length) {
						// The offset is the big-endian value at bytes 20 to 23 plus 20.
						moovOffset = bytesToLong(fileHeader, 0 + 20, 4) + 20;
					} else {
						moovOffset = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
					moovOffset = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		Logger.debug("haha", "pos = " + moovOffset + "," + url);

		if (moovOffset > 0) {
			try {
				URL realUrl = new URL(url);
				connection = (HttpURLConnection) realUrl.openConnection();
				connection.setRequestMethod("GET");

				connection.setRequestProperty("Range", "bytes=" + moovOffset + "-");

				byte[] moovHeader = new byte[256];

				in = connection.getInputStream();

				readFully(moovHeader, in, moovHeader.length);

				// Timescale and duration are big-endian at bytes 28 and 32; the zero check guards
				// both divisions, and e.g. timescale 30000 with duration 900000 gives 30 s and a
				// frameRate of 30.
				long timescale = bytesToLong(moovHeader, 28, 4);
				long duration = bytesToLong(moovHeader, 32, 4);
				if (timescale != 0) {
					info.durationSeconds = (int) (duration / timescale);
					info.frameRate = (int) (timescale / 1000);
				}
				// Width and height are read as 2-byte values at bytes 208 and 212 of the block.
				int width = (int) bytesToLong(moovHeader, 208, 2);
				int height = (int) bytesToLong(moovHeader, 212, 2);

				info.width = width;
				info.height = height;

				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		Logger.debug("haha", "time = " + (System.currentTimeMillis() - startTime) + ",file = " + url);

		// read the highlight tag table
		try {
			URL realUrl = new URL(url);
			connection = (HttpURLConnection) realUrl.openConnection();
			connection.setRequestMethod("GET");
			// The string concatenation yields "bytes=-4108", a suffix range asking for the last
			// 4108 bytes: a 12-byte header followed by up to 4096 bytes of table.
			connection.setRequestProperty("Range", "bytes=" + -(1024 * 4 + 12) + "");
			byte[] atom = new byte[12];
			in = connection.getInputStream();

			readFully(atom, in, atom.length);

			int size = (int) bytesToLong(atom, 0, 4);
			int type = (int) bytesToLong(atom, 4, 4);
			int tagCount = (int) bytesToLong(atom, 8, 4);

			// Capping tagCount at 1024 keeps the table at no more than 4096 bytes, which is all
			// the suffix range can hold.
			if (type == 0x686c6774 && tagCount > 0 && tagCount <= 1024) {
				byte[] table = new byte[tagCount * 4];
				readFully(table, in, table.length);

				info.tags = table;
				info.tagCount = tagCount;
			}

			in.close();

		} catch (IOException e) {
			info.tags = null;
			info.tagCount = 0;
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		return info;

	}
	
	/**
	 * getExternalCacheDir returns null when shared storage is unavailable, so the internal cache
	 * directory is used instead.
	 */
	public static File getCacheDirectory(Context ctx) {
		File cacheDir = ctx.getExternalCacheDir();
		if (cacheDir == null) {
			cacheDir = ctx.getCacheDir();
		}
		return cacheDir;
	}
	
	/**
	 * Returns null when the key is absent, the application has no meta-data, or the package lookup
	 * fails.
	 */
	public static String getMetaDataString(Context context, String key) {
		String result = null;
		try {
			PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null) {
				result = appInfo.metaData.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Ignore this exception. result will be null.
		}
		return result;
	}
	
	/**
	 * Only the active network counts, so this is false while another network type is active even
	 * if Wi-Fi is also up.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = conMgr.getActiveNetworkInfo();
		if (network != null && network.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isMobileConnected(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = conMgr.getActiveNetworkInfo();
		if (network != null && network.getType() == ConnectivityManager.TYPE_MOBILE) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Buffers the whole response in memory; any failure, including one partway through the body,
	 * returns null.
	 */
	public static byte[] downloadBytes(String path) {
		byte[] result = null;
		HttpURLConnection con = null;
		InputStream in = null;
		try {
			URL url = new URL(path);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			in = con.getInputStream();
			if (in != null) {
				byte[] temp = new byte[8192];
				ByteArrayOutputStream os = new ByteArrayOutputStream(temp.length);
				int len;
				try {
					while ((len = in.read(temp)) != -1) {
						os.write(temp, 0, len);
					}
					result = os.toByteArray();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}
		return result;
	}

	/**
	 * Wi-Fi reports its type name, mobile reports its subtype name, and anything else, including
	 * no active network, gives "UNKNOWN".
	 */
	public static String getNetworkTypeName(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr != null) {
			NetworkInfo network = conMgr.getActiveNetworkInfo();
			if (network != null) {
				int type = network.getType();
				if (type == ConnectivityManager.TYPE_WIFI) {
					return network.getTypeName();
				} else if (type == ConnectivityManager.TYPE_MOBILE) {
					return network.getSubtypeName();
				} else {
					return "UNKNOWN";
				}
			}
		}
		return "UNKNOWN";
	}

	/**
	 * Depends on appContext having been set by setAppContext.
	 */
	public static boolean isPackageInstalled(String packageName) {
		PackageInfo packageInfo;
		try {
			packageInfo = appContext.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			packageInfo = null;
		}
		return packageInfo != null;
	}
	
	/**
	 * Writes the current logcat output to the given file.
	 */
	public static void dumpLogcat(String fileName) throws IOException
	{
		
		// With -d logcat dumps the current buffer and exits, so the read loop below ends when the
		// process output closes.
		String logcatCmd[] = { "logcat", "-v", "time", "-d" };
		Process logcatProc = Runtime.getRuntime().exec(logcatCmd);
		
		InputStreamReader isr = new InputStreamReader(logcatProc.getInputStream());
		OutputStreamWriter osw;
		osw = new OutputStreamWriter(new FileOutputStream(fileName));
		
		
		BufferedReader bufferedReader = new BufferedReader(isr);
		BufferedWriter bufferedWriter = new BufferedWriter(osw);
		
		
		String line = null;
		while((line=bufferedReader.readLine())!=null)
		    {
			bufferedWriter.write(line);  
			bufferedWriter.newLine();
			
		    }
		
		// Closing the buffered writer flushes the last lines to the file.
		bufferedWriter.close();
		osw.close();
		
		bufferedReader.close();
		isr.close();
	}
	
	/**
	 * Children are deleted first because File.delete fails on a non-empty directory; return values
	 * are ignored, so undeletable entries stay.
	 */
	public static void deleteRecursively(File dir) {
		if (!dir.exists()) {
			return;
		}

		if (dir.isFile()) {
			dir.delete();
			return;
		}

		if (dir.isDirectory()) {
			File[] files = dir.listFiles();

			if (files == null || files.length == 0) {
				dir.delete();
			} else {
				for (int i = 0; i < files.length; i++) {
					deleteRecursively(files[i]);
				}
				dir.delete();
			}

		}
	}

	private static float unusedScale = 0;
	
	/**
	 * The amount of space to be considered as "low on storage".
	 */
	private static final long LOW_STORAGE_THRESHOLD = 100L * 1024L * 1024L; 
	/**
	 * True only for a positive size that fits beyond the 100 MiB reserve, e.g. 500 MiB available
	 * leaves 400 MiB, so 450 MiB gives false.
	 */
	public static boolean hasEnoughSpace( long size) {
        boolean isSuccess = false;
        long available = MediaDatabase.getAvailableStorage();
        if (size > 0) {
        	isSuccess = available - LOW_STORAGE_THRESHOLD > 0 && size <= available - LOW_STORAGE_THRESHOLD;
            	
        }
        return isSuccess;
    }
	
	/**
	 * Runs the same test as hasEnoughSpace, but shows the same dialog on either failure: when the
	 * reserve is already used up, and when the size exceeds what is left beyond it.
	 */
	public static boolean checkSpaceAndWarn(final Activity activity, long size) {
        boolean isSuccess = false;
        long available = MediaDatabase.getAvailableStorage();
        if (size > 0) {
            if (available - LOW_STORAGE_THRESHOLD <= 0) {
                ConfirmInfoDialog.createConfirmDialog(activity, activity.getResources().getString(R.string.phone_not_have_100m_space), activity
                        .getResources().getString(R.string.ok), null, false, false, null,
                        new View.OnClickListener() {
                	
                            @Override
                            public void onClick(View view) {
                                switch (view.getId()) {
                                // ConfirmInfoDialog reports the positive button with view id 1.
                                case 1: // positive button
                                    ConfirmInfoDialog.dismissDialog(activity);
                                    break;
                                default:
                                    break;
                                }
                            }
                        });
            }else if ( size > available - LOW_STORAGE_THRESHOLD){
            	ConfirmInfoDialog.createConfirmDialog(activity, activity.getResources().getString(R.string.phone_not_have_100m_space), activity
                        .getResources().getString(R.string.ok), null, false, false, null,
                        new View.OnClickListener() {
                	
                            @Override
                            public void onClick(View view) {
                                switch (view.getId()) {
                                case 1: // positive button
                                    ConfirmInfoDialog.dismissDialog(activity);
                                    break;
                                default:
                                    break;
                                }
                            }
                        });
            } else {
            	isSuccess = true;
            }
        }
        return isSuccess;
    }
	
	/**
	 * Returns false with no active network, and also when DeviceUtils.isNetworkReady() returns
	 * true; showWarning only controls whether a toast or dialog is shown.
	 */
	public static boolean checkNetworkAndWarn(final Activity activity, final boolean showWarning) {
        boolean result = true;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo currentNetwork = cm.getActiveNetworkInfo();
        if (currentNetwork == null) {
            if (showWarning) {
                 ToastUtil.showToast(activity, R.string.no_connect);
            }
            result = false;
        } else if (DeviceUtils.isNetworkReady()) {
            if (showWarning) {
                ConfirmInfoDialog.createConfirmDialog(activity, activity.getResources().getString(R.string.disconnect_s1_to_select_internet),
                        activity.getResources().getString(R.string.ok), activity.getResources().getString(R.string.cancel), true, true, null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                switch (view.getId()) {
                                case 0: // negative button
                                    ConfirmInfoDialog.dismissDialog(activity);
                                    break;
                                // The positive button dismisses the dialog and then opens the
                                // system Wi-Fi settings.
                                case 1: // positive button
                                    ConfirmInfoDialog.dismissDialog(activity);
                                    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                                    activity.startActivity(intent);
                                    break;
                                default:
                                    break;
                                }
                            }
                        });
            }
            result = false;
        }
        return result;
    }
	
	/**
	 * Returns true only on the first call for each functionName, then stores false; commit writes
	 * synchronously, so the next call already sees it.
	 */
	public static boolean readFirstOpenFlag(Context context, String functionName) {
        Boolean isFirst = true;
        SharedPreferences sp = context.getSharedPreferences("open_first", Context.MODE_PRIVATE);
        isFirst = sp.getBoolean(functionName, true);
        if (isFirst) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(functionName, !isFirst);
            editor.commit();
        }

        return isFirst;
    }
}
