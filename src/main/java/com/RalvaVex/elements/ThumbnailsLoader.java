/*
 * Loads image thumbnails into ImageViews without blocking the UI thread. DisplayImage shows a
 * bitmap from the in-memory map at once; otherwise it shows a placeholder icon chosen by file
 * extension and pushes a task onto a stack. One background PhotosLoader thread pops tasks, newest
 * first, and gets each bitmap with getBitmap, which tries the disk cache, then a local file, then
 * a download. It stores the result in the map and posts a BitmapDisplayer to the UI thread. The
 * map and the stack are each guarded by synchronizing on themselves, and folderPath, fragmentType
 * and activity are written by DisplayImage and read later on the loader thread.
 */
package com.RalvaVex.elements;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.RalvaVex.R;
import com.RalvaVex.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class ThumbnailsLoader {
	
	/**
	 * Memory cache keyed by url, shared by the UI thread, the loader thread and the clearCache
	 * thread, so every access locks the map. A failed load stores null, so a later DisplayImage
	 * finds nothing and queues the url again.
	 */
	private HashMap<String, Bitmap> 	cache = new HashMap<String, Bitmap>();
	ArrayList<ImageView>				imageList = new ArrayList<ImageView>();
	ArrayList<String> urlList = new ArrayList<String>();
	private String						folderPath;
	private String						fragmentType;
	
	private File 						cacheDir;
	private String lastVisibleUrl;
	/**
	 * Set by decodeFile when free memory runs low; the loader loop then exits after its current
	 * task.
	 */
	public boolean 						stopThreads = false;
	public PhotosLoader photoLoaderThread = new PhotosLoader();
	/**
	 * Target edge in pixels for decodeFile's sampling, and the bound DisplayImage uses to choose a
	 * scale type for cached bitmaps.
	 */
	public int REQUIRED_SIZE = Utilities.THUMBNAIL_SIZE;
	PhotosQueue photosQueue = new PhotosQueue();
	final int THRESHOLD = 2;
	private Activity activity;

	/**
	 * Placeholder drawables, chosen by extension, shown while a load is pending or after it fails.
	 */
	final int stub_id_jpg = R.drawable.icon_jpg;
	final int stub_id_png = R.drawable.icon_png;
	final int stub_id_gif = R.drawable.icon_gif;

	/**
	 * Uses the external thumbnails folder when storage is mounted, first asking Utilities to
	 * create the folders if either path is still empty. Otherwise it uses the app's internal cache
	 * directory, and it creates whichever directory it picked.
	 */
	public ThumbnailsLoader(Context context, String folderPath) {
		// Slightly below normal priority, so decoding yields to the UI thread.
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		this.folderPath = folderPath;
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (Utilities.RalvaVex_THUMBNAILS.equals("") || Utilities.RalvaVex_CACHE.equals("")) {
				Utilities.createCacheFolder(context);
			}
			cacheDir = new File(Utilities.RalvaVex_THUMBNAILS);
		} else {
			cacheDir = context.getCacheDir();
		}

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/**
	 * Wipes both caches once the disk folder passes 100 MB, as measured by
	 * Utilities.folderSizebyMB.
	 */
	public void clearCacheWhenOverLimit() {
		if (cacheDir.exists()) {
			if (Utilities.folderSizebyMB(cacheDir) > 100) {
				clearCache();
			}
		}
	}

	/**
	 * Touches the ImageView, so it runs on the UI thread. It overwrites folderPath, fragmentType
	 * and activity for every call, so a queued task is decoded with the values from the latest
	 * call, not from the call that queued it.
	 */
	public void DisplayImage(String url, String parentPath, String fragmentType, Activity activity, ImageView imageView) {
		lastVisibleUrl = url;
		urlList.add(url);
		imageList.add(imageView);
		this.folderPath = parentPath;
		this.fragmentType = fragmentType;
		this.activity = activity;
		Bitmap bitmap;
		synchronized (cache) {
			bitmap = cache.get(url);
		}
		if (bitmap != null) {
			// With REQUIRED_SIZE 100, a 150x90 bitmap is shown centered and unscaled, while an
			// 80x80 bitmap is stretched to fill the view.
			if (bitmap.getWidth() > REQUIRED_SIZE || bitmap.getHeight() > REQUIRED_SIZE) {
				imageView.setScaleType(ScaleType.CENTER);
			} else {
				imageView.setScaleType(ScaleType.FIT_XY);
			}
			imageView.setImageBitmap(bitmap);

		} else {
			queuePhoto(url, activity, imageView);
			String ext = Utilities.getExtension(url);
			if (ext.equalsIgnoreCase("gif")) {
				imageView.setImageResource(stub_id_gif);

			} else if (ext.equalsIgnoreCase("png")) {
				imageView.setImageResource(stub_id_png);

			} else {
				imageView.setImageResource(stub_id_jpg);
			}
		}
	}

	/**
	 * Clean removes earlier tasks for the same view, so a recycled view only loads its newest url.
	 * notifyAll wakes the loader if it is waiting on the empty stack. Once stopThread has run, the
	 * thread's state is no longer NEW, so no new loader starts.
	 */
	private void queuePhoto(String url, Activity aActivity, ImageView imageView) {
			// This ImageView might have been used for other images, so we clear
			// the queue of old tasks before starting.
			photosQueue.Clean(imageView);
			PhotoToLoad p = new PhotoToLoad(url, imageView);
			synchronized (photosQueue.photosToLoad) {
				photosQueue.photosToLoad.push(p);
				photosQueue.photosToLoad.notifyAll();
			}

			// start thread if it's not started yet
			if (photoLoaderThread.getState() == Thread.State.NEW)
				photoLoaderThread.start();
	}

	private Bitmap getBitmap(String url) {
		Bitmap b = null;
		// Lay bitmap cua file ban dau
		Bitmap bitmap = null;
		// Lay cache
		File cacheFile = null;
		String cacheImage = "";
		
		// In "phone" mode the url is a local path and is itself the cache file. It is first scaled
		// to the screen by resizeBitmap, which reads activity's window, and then rotated.
		if (fragmentType.equals("phone")) {
			cacheImage = url;
			cacheFile = new File(cacheImage);
			if (cacheFile.exists()) {
				b = resizeBitmap(cacheFile);
				bitmap = Utilities.rotateImage(cacheFile.getAbsolutePath(), b);
				if (bitmap != null) {
					return bitmap;
				}
			}
		} else {
			// The disk cache name joins the folder path after HostWebURL, with slashes removed, to
			// the file name, so equal names in different folders stay apart. split treats
			// HostWebURL as a regular expression. A folder path with nothing after HostWebURL
			// gives the file name alone.
			String fileName = url.substring(url.lastIndexOf('/') + 1);
			
			// For example, a folderPath of HostWebURL + "album/trip/" and a url ending in "/a.jpg"
			// give the cache name "albumtripa.jpg", provided HostWebURL matches itself as a regex.
			String[] pathParts = folderPath.split(Utilities.HostWebURL);
			cacheImage = fileName;
			if (pathParts.length > 1) {
				cacheImage = pathParts[1].replace("/", "") + fileName;
			}
	
			cacheFile = new File(cacheDir, cacheImage);
		}
		
		// In phone mode this retries the same file with decodeFile when the screen-sized decode
		// gave null.
		if (cacheFile.exists()) {
			bitmap = decodeFile(cacheFile);
			if (bitmap != null) {
				return bitmap;
			}
		}

		// from a local file or from web
		try {
			// Here the url is treated as a path first. A local file is decoded directly and never
			// copied into the cache folder.
			File localImg = new File(url);
			if (localImg.exists()) {
				InputStream is = new FileInputStream(localImg);
				bitmap = decodeFile(localImg);
				is.close();
				return bitmap;
			} else {
				// Downloads into the cache file, then shrinks it in place before decoding, so
				// later loads read the small copy. A download that fails midway is deleted, not
				// kept as the cached image.
				InputStream is = (InputStream) Utilities.getMethod(Utilities.encode(url)).get("inputStream");
				OutputStream os = new FileOutputStream(cacheFile);
				try {
					CopyStream(is, os);
				} catch (Exception e) {
					os.close();
					cacheFile.delete();
					throw e;
				} finally {
					os.close();
					is.close();
				}
				storeResizeImage(cacheFile);
				bitmap = decodeFile(cacheFile);
				return bitmap;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	// Task for the queue
	private class PhotoToLoad {
		public String url;
		public ImageView imageView;

		public PhotoToLoad(String u, ImageView i) {
			url = u;
			imageView = i;
		}
	}

	/**
	 * A stack, so the views requested most recently, such as rows just scrolled into sight, load
	 * first. The loader's wait and queuePhoto's notifyAll use this stack's monitor.
	 */
	class PhotosQueue {
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		// removes all instances of this ImageView
		public void Clean(ImageView image) {
			synchronized (photosToLoad) {
				// j only advances when nothing was removed, so adjacent entries for the same view
				// are all caught. Matching is by object identity.
				for (int j = 0; j < photosToLoad.size();) {
					if (photosToLoad.get(j).imageView == image)
						photosToLoad.remove(j);
					else
						++j;
				}
			}
		}
	}

	/**
	 * Decoding runs outside both locks, so the UI thread can keep pushing tasks while a bitmap
	 * loads. An interrupt during wait throws, and the catch ends the thread.
	 */
	class PhotosLoader extends Thread {
		@Override
		public void run() {
			try {
				do {
					synchronized (photosQueue.photosToLoad) {
						// The pop below checks the size again, so an early wake-up on an empty
						// stack just loops.
						if (photosQueue.photosToLoad.size() == 0) {
							photosQueue.photosToLoad.wait();
						}
					}
					PhotoToLoad photoToLoad = null;
					synchronized (photosQueue.photosToLoad) {
						if (photosQueue.photosToLoad.size() != 0)
							photoToLoad = photosQueue.photosToLoad.pop();
					}
					if (photoToLoad != null) {
						Bitmap bmp = getBitmap(photoToLoad.url);
						synchronized (cache) {
							cache.put(photoToLoad.url, bmp);
						}
						BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView, photoToLoad.url);
							// The view's context must be an Activity. A failed cast is caught by
							// the outer handler and ends the loader thread.
							Activity a = (Activity) photoToLoad.imageView.getContext();
							a.runOnUiThread(bd);
					}
				} while (!Thread.interrupted() && !stopThreads);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// clears the queue and interrupts the loader thread
	public void stopThread() {
		// The interrupt makes a pending wait throw, so run leaves its loop.
		photosQueue.photosToLoad.clear();
		photoLoaderThread.interrupt();
	}

	// Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;
		String url;

		public BitmapDisplayer(Bitmap b, ImageView i, String u) {
			bitmap = b;
			imageView = i;
			url = u;
		}

		public void run() {
			// Each view given to DisplayImage must carry a tag, because getTag().equals would
			// throw on null. Views tagged "non" are left untouched. The size test here uses a
			// fixed 112 pixels rather than REQUIRED_SIZE: 100x100 is stretched, 120x80 is
			// centered.
			if (!imageView.getTag().equals("non")) {
				if (bitmap != null) {
					if (bitmap.getWidth() < 112
							&& bitmap.getHeight() < 112) {
						imageView.setScaleType(ScaleType.FIT_XY);
					} else {
						imageView.setScaleType(ScaleType.CENTER);
					}
					imageView.setImageBitmap(bitmap);
				} else {
					String ext = Utilities.getExtension(url);
					if (ext.equalsIgnoreCase("gif")) {
						imageView.setImageResource(stub_id_gif);

					} else if (ext.equalsIgnoreCase("png")) {
						imageView.setImageResource(stub_id_png);

					} else {
						imageView.setImageResource(stub_id_jpg);
					}
				}
			}
		}
	}

	/**
	 * Runs on its own thread so file deletion doesn't block the caller. If listFiles returns null,
	 * the loop throws and the handler catches it after the memory map is already empty.
	 */
	public void clearCache() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// clear all bitmaps in memory and the cached files
					synchronized (cache) {
						cache.clear();
					}
					File[] files = cacheDir.listFiles();
					for (File f : files)
						f.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Drops pending tasks, so their views keep showing placeholders.
	 */
	public void stopQueue() {
		photosQueue.photosToLoad.clear();
	}

	/**
	 * Affects later decodes and the scale-type choice in DisplayImage.
	 */
	public void setRequiredSize(int value) {
		REQUIRED_SIZE = value;
	}

	/**
	 * Copies in 1 KB chunks until end of stream. Neither stream is closed here; getBitmap closes
	 * both.
	 */
	private void CopyStream(InputStream is, OutputStream os) throws IOException {
		final int buf_size = 1024;
		byte[] bytes = new byte[buf_size];
		for (;;) {
			int count = is.read(bytes, 0, buf_size);
			if (count == -1)
				break;
			// A read or write error is thrown to the caller.
			os.write(bytes, 0, count);
		}
	}

	// decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f) {
		Bitmap bm = null;
		if (!Utilities.checkFreeMemory()) {
			stopThreads = true;
			stopQueue();
		} else {
			// decode image size
			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				FileInputStream in = new FileInputStream(f);
				BitmapFactory.decodeStream(in, null, o);
				in.close();

				// Find the correct scale value. It should be the power of 2.
				int scale = 1;
				// The floor is written back to the field, so it also holds for later calls.
				if (REQUIRED_SIZE < 30)
					REQUIRED_SIZE = 30;
				int width_tmp = o.outWidth;
				int height_tmp = o.outHeight;
				
				while (true) {
					if (width_tmp / 2 <= REQUIRED_SIZE || height_tmp / 2 <= REQUIRED_SIZE)
						break;
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}
			

				// decode with inSampleSize
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				in = new FileInputStream(f);
				bm = BitmapFactory.decodeStream(in, null, o2);
				in.close();
				bm = Utilities.rotateImage(f.getAbsolutePath(), bm);
			} catch (IOException e) {
			}
		}
		return bm;
	}
	
	/**
	 * The old EXIF is read before the file is overwritten, because the JPEG written by compress
	 * carries none of it. If resizeBitmap returns null, the downloaded file stays as it was. I/O
	 * errors are ignored, which can leave a partly written file.
	 */
	private void storeResizeImage(File file) {
		try {
			// Luu metadata
			ExifInterface oldexif = new ExifInterface(file.getAbsolutePath());
			Bitmap b = resizeBitmap(file);
			if (b != null) {
				FileOutputStream out = new FileOutputStream(file);
				b.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close(); 
				b.recycle();
				System.gc();
				
				// Khoi phuc Exif Information
				ExifInterface newexif = new ExifInterface(file.getAbsolutePath());
				writeExifInfo(oldexif, newexif);
			}
		} catch (IOException e) {
		}
	}	
	
	/**
	 * Sample size is twice the ceiling of the larger image-to-screen ratio. A 4000x3000 image on a
	 * 1080x1920 screen gives ratios 3.7 and 1.56, so ceil gives 4 and the sample size is 8. Even a
	 * 500x400 image gives 2, so it is always at least halved.
	 */
	@SuppressLint("NewApi")
	private Bitmap resizeBitmap(File file) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		Point size = new Point();
		
		int width;
		int height;
		WindowManager w = activity.getWindowManager();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			w.getDefaultDisplay().getSize(size);

			width = size.x;
			height = size.y;
		} else {
			Display d = w.getDefaultDisplay();
			width = d.getWidth();
			height = d.getHeight();
		}
		
		double scaleFactor = (int) Math.ceil(Math.max((double) options.outWidth / width, (double) options.outHeight / height));
		if (scaleFactor < 0)
			scaleFactor = 2;
		scaleFactor = 2 * scaleFactor;
		options.inSampleSize =  (int) scaleFactor;
		

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
	
	/**
	 * Copies each tag only when the old file has it, with each group gated by the API level
	 * checked here. saveAttributes then writes the tags into the file, and a failure is ignored.
	 */
	private void writeExifInfo(ExifInterface oldexif, ExifInterface newexif) {
		//oldexif = Metadata Cu, newexif: Metadata Moi
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (oldexif.getAttribute(ExifInterface.TAG_APERTURE) != null)
				newexif.setAttribute(ExifInterface.TAG_APERTURE, oldexif.getAttribute(ExifInterface.TAG_APERTURE));
			if (oldexif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null)
				newexif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, oldexif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
			if (oldexif.getAttribute(ExifInterface.TAG_ISO) != null)
				newexif.setAttribute(ExifInterface.TAG_ISO, oldexif.getAttribute(ExifInterface.TAG_ISO));
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null)
				newexif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
			if (oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null)
				newexif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			if (oldexif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null)
				newexif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, oldexif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
			if (oldexif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null)
				newexif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, oldexif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
			if (oldexif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null)
				newexif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, oldexif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
			if (oldexif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null)
				newexif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, oldexif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) + "");
		}
		
		if (oldexif.getAttribute(ExifInterface.TAG_DATETIME) != null)
			newexif.setAttribute(ExifInterface.TAG_DATETIME, oldexif.getAttribute(ExifInterface.TAG_DATETIME));
		if (oldexif.getAttribute(ExifInterface.TAG_FLASH) != null)
			newexif.setAttribute(ExifInterface.TAG_FLASH, oldexif.getAttribute(ExifInterface.TAG_FLASH));
		if (oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null)
			newexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
		if (oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null)
			newexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
		if (oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null)
			newexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
		if (oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null)
			newexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
		if (oldexif.getAttribute(ExifInterface.TAG_MAKE) != null)
			newexif.setAttribute(ExifInterface.TAG_MAKE, oldexif.getAttribute(ExifInterface.TAG_MAKE));
		if (oldexif.getAttribute(ExifInterface.TAG_MODEL) != null)
			newexif.setAttribute(ExifInterface.TAG_MODEL, oldexif.getAttribute(ExifInterface.TAG_MODEL));
		if (oldexif.getAttribute(ExifInterface.TAG_ORIENTATION) != null)
			newexif.setAttribute(ExifInterface.TAG_ORIENTATION, oldexif.getAttribute(ExifInterface.TAG_ORIENTATION));
		if (oldexif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null)
			newexif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, oldexif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
		try {
			newexif.saveAttributes();
		} catch (IOException e) {
		}
	}

}
