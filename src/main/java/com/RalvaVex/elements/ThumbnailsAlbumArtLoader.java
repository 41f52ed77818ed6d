/*
 * Loads album-art thumbnails for audio files into ImageViews without blocking the UI thread.
 * DisplayImage records each view and URL request and serves a hit from the in-memory map at once.
 * On a miss it shows the default cover and pushes a task onto a stack, which a single low-priority
 * PhotosLoader thread drains newest-first. The loader tries a file in the thumbnail folder named
 * after the URL's hash, then the track's embedded picture, then the MediaStore album art. It
 * stores the result in the map and posts it through BitmapDisplayer to the UI thread of the view's
 * Activity, which drops results that a later request for the same view has superseded.
 */
package com.RalvaVex.elements;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.RalvaVex.R;
import com.RalvaVex.ServiceMediaPlayer;
import com.RalvaVex.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class ThumbnailsAlbumArtLoader {
	/**
	 * Memory cache keyed by URL. It is guarded by locking the map itself, because the loader
	 * thread, clearCache's thread and the caller all touch it.
	 */
	private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	/**
	 * imageList and urlList are parallel: each DisplayImage call appends to both, so the same
	 * index pairs a view with a URL it asked for.
	 */
	ArrayList<ImageView> imageList = new ArrayList<ImageView>();
	ArrayList<String> urlList = new ArrayList<String>();
	public boolean stopThreads = false;
	public PhotosLoader photoLoaderThread = new PhotosLoader();
	/**
	 * Target edge length in pixels for decodeFile's downsampling; values below 30 are raised to 30
	 * there.
	 */
	public int REQUIRED_SIZE = Utilities.THUMBNAIL_SIZE;

	final int stub_id = R.drawable.coverart_default;
	PhotosQueue photosQueue = new PhotosQueue();
	private String folderPath;
	private File cacheDir;
	private String lastVisibleUrl;
	private Context context;

	/**
	 * The thumbnail folder lives under Utilities.RalvaVex_THUMBNAILS when external storage is
	 * mounted, otherwise in the app's private cache directory, and is created if absent.
	 */
	public ThumbnailsAlbumArtLoader(Context context, String folderPath) {
		// Make background thread low priority, to avoid affecting UI
		// performance
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		this.folderPath = folderPath;
		this.context = context;

		// Find the dir to save cached images
		if (android.os.Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
			cacheDir = new File(Utilities.RalvaVex_THUMBNAILS);
		else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	/**
	 * Must run on the UI thread, since it sets the view's bitmap directly.
	 */
	public void DisplayImage(String url, Context act, ImageView image) {
		lastVisibleUrl = url;

		urlList.add(url);
		imageList.add(image);

		// if the total folder size is big (50mb in this case), clean the
		// folder...
		if (cacheDir.exists() && Utilities.folderSizebyMB(cacheDir) > 50) {
			clearCache();
		}

		Bitmap bitmap;
		synchronized (cache) {
			bitmap = cache.get(url);
		}
		// A null result stored by the loader reads the same as a miss, so a failed URL is queued
		// again on its next request.
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else {
			queuePhoto(url, act, image);
			image.setImageBitmap(Utilities.getBitmapFromResource(context,
					R.drawable.coverart_default));

		}
	}

	private void queuePhoto(String url, Context act, ImageView imageView) {
		// Drops any still-pending task for this view first, so a recycled view loads only its
		// newest URL.
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, imageView);
		synchronized (photosQueue.photosToLoad) {
			// A stack makes the most recently requested image load first. notifyAll wakes the
			// loader if it is waiting on an empty queue.
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// A Thread cannot be restarted, so a loader that has exited, for example after low memory
		// set stopThreads, is replaced with a fresh one. stopThreads is reset so the new one does
		// not exit at once.
		if (photoLoaderThread.getState() == Thread.State.TERMINATED) {
			stopThreads = false;
			photoLoaderThread = null;
			photoLoaderThread = new PhotosLoader();
		}
		// start thread if it's not started yet
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}

	private Bitmap getBitmap(String url) {
        // The file name is the URL's hashCode, so two URLs with equal hashes share one cached
        // file.
        String hashCodeName = String.valueOf(url.hashCode());
		File f = new File(cacheDir, hashCodeName);

		// from sd cache
		if (f.exists()) {
			 // check if the image is bigger than 1mb
			if (f.length() > 1000000)
				Utilities.decreaseImage(f);
			
			Bitmap b = decodeFile(f);
			// A failed decode, including the low-memory case, falls through to reading the art
			// from the media itself.
			if (b != null)
				return b;
		}

		// from the stream
		Bitmap bmp = null;
		try {           
			bmp = getAlbumArt(url);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bmp;
	}

    @SuppressLint("NewApi")
	Bitmap getAlbumArt(String songURL) {
        MediaMetadataRetriever mmrArt = new MediaMetadataRetriever();
        byte [] album_thumbnail;
        Bitmap mBitmap = null;
        String fileName;
        
        try {
        	// Takes the name between the last "/" and the last ".": "/music/song.mp3" gives
        	// "song". With no "." after the last "/", as in "/a.b/song", the end index falls
        	// before the start, substring throws, and null is returned.
        	fileName = songURL.substring(songURL.lastIndexOf("/")+1, songURL.lastIndexOf("."));
        } catch (Exception e){
        	return mBitmap;
        }

        try {
            // Network URLs are read directly from API 14 on, with an empty header map. Older
            // versions read the copy under RalvaVex_CACHE, whose name has no extension.
            if(URLUtil.isNetworkUrl(songURL)){                  	            	           	
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
                	mmrArt.setDataSource(songURL, new HashMap<String, String>());		 
                else{
	                File mediaFile = new File(Utilities.RalvaVex_CACHE + ServiceMediaPlayer.folderPath + "/" + fileName);
	                FileInputStream in = new FileInputStream(mediaFile.getAbsolutePath());
	                try {
	                	mmrArt.setDataSource(in.getFD());
	                } finally {
	                	in.close();
	                }
                }   
            } else {
            	FileInputStream in = new FileInputStream(songURL);
            	try {
            		mmrArt.setDataSource(in.getFD());
            	} finally {
            		in.close();
            	}
            }
             
            // Embedded art is tried first. Without it, the album art is looked up in MediaStore
            // through the track whose DISPLAY_NAME equals the file name with its extension.
            album_thumbnail = mmrArt.getEmbeddedPicture();

            // The embedded picture is decoded with inSampleSize 2, halving both dimensions;
            // REQUIRED_SIZE is not applied on this path.
            if(album_thumbnail != null){   
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = 2;
                mBitmap = BitmapFactory.decodeByteArray(album_thumbnail, 0, album_thumbnail.length,
                                           options);
                
            } else {
            	String albumart = "";            	
            	   
            	try {          
		            Cursor curMedia = context.getContentResolver().query(
		            					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		                                new String[] { AudioColumns.ALBUM_ID },
		                                AudioColumns.DISPLAY_NAME + "=?",
		                                new String[] { songURL.substring(songURL.lastIndexOf("/")+1) },
		                                null);
		            // With no matching row, moveToFirst fails and getString throws; the catch
		            // turns that into an empty id, which yields a null bitmap.
		            curMedia.moveToFirst();
		            final String ALBUM_ID_KEY = AudioColumns.ALBUM_ID;
		            final String albumId = curMedia.getString(
		                    curMedia.getColumnIndex(ALBUM_ID_KEY)
		            );
		            curMedia.close();
		            albumart = albumId;
		        } catch (Exception e){
		        	albumart = "";
		        }
            
            	if(albumart.equals(""))
            		mBitmap = null;
            	else {    		               
		            Cursor curAlbum = 
		            		context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
		                    new String[] {AlbumColumns.ALBUM_ART}, 
		                    "_id=?", 
		                    new String[] {albumart},
		                    null);
		           
		            if (curAlbum != null) {
		            	
			            // An empty album cursor throws at getString and is caught by the outer
			            // handler, giving null. A null ALBUM_ART path makes new File throw, which
			            // the inner catch turns into null.
			            curAlbum.moveToFirst();
			            String path = curAlbum.getString(curAlbum.getColumnIndex(
						                         AlbumColumns.ALBUM_ART));
			            curAlbum.close();
			            
			            try {
			                BitmapFactory.Options options = new BitmapFactory.Options();
			                options.inPurgeable = true;
			                options.inInputShareable = true;
			                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			                options.inSampleSize = 2;
			            	mBitmap = BitmapFactory.decodeFile((new File(path)).getAbsolutePath(), 
			        				options);
			            } catch (Exception e){
			            	 e.printStackTrace();
			            	 mBitmap = null;
			            } 
		            }		         
	            }  
            }            
        } catch (Exception e){
        	e.printStackTrace();
       	    mBitmap = null;
        } finally {
        	// The retriever is released on every path, including after failures; errors from
        	// release itself are ignored.
        	try {
        		mmrArt.release();
        	} catch (Exception e) {
        	}
        }

        
        return mBitmap;
    }	
	
	private void CopyStream(InputStream is, OutputStream os) {
		try {
			byte[] bytes = new byte[1024];
			while (true) {
				int count = is.read(bytes, 0, 1024);
				if (count == -1)
					return;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
		}
	}

	// decode the file to prevent out of memory errors
	private Bitmap decodeFile(File f) {
		// check free memory, if it's too low, you can recover some memory
		if (!Utilities.checkFreeMemory()) {
			// Under low memory this sets stopThreads and empties the queue, so the loader exits
			// after its current item; queuePhoto starts a new loader on the next request.
			stopThreads = true;
			stopQueue();
			return null;
		}
		Bitmap b = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions, without allocating pixels.
			o.inJustDecodeBounds = true;

			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			// The new size we want to scale to
			if (REQUIRED_SIZE < 30)
				REQUIRED_SIZE = 30;

			// Find the correct scale value
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			
			// Halves while both halves stay above REQUIRED_SIZE. For 1000x800 with 100: 500x400
			// gives scale 2, then 250x200 gives scale 4, and 125x100 stops because 100 is not
			// above 100, so the image decodes at about 250x200.
			while (true) {
				if (width_tmp / 2 > REQUIRED_SIZE
						&& height_tmp / 2 > REQUIRED_SIZE) {
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				} else {
					break;
				}
					
			}
			
			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			// rotate the picture if it needs
			in = new FileInputStream(f);
			// The second pass decodes at the chosen sample size, then rotates the bitmap through
			// Utilities.rotateImage using the file's path.
			b = Utilities.rotateImage(f.getAbsolutePath(),
					BitmapFactory.decodeStream(in, null,
							o2));
			in.close();
			
		} catch (IOException e) {
		}
		return b;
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
	 * Clears pending work and interrupts the loader. A loader blocked in wait exits through
	 * InterruptedException, and a busy one exits at its next interrupted check.
	 */
	public void stopThread() {
		photosQueue.photosToLoad.clear();
		photoLoaderThread.interrupt();
	}

	// clean cache in another thread, saves time
	public void clearCache() {
		// The memory map is cleared before the files are deleted; both run on a new thread each
		// time this is called.
		new Thread(new Runnable() {
			public void run() {
				synchronized (cache) {
					cache.clear();
				}
				File[] files = cacheDir.listFiles();
				for (File f : files)
					f.delete();
			}
		}).start();
	}

	public void stopQueue() {
		photosQueue.photosToLoad.clear();
	}

	// stores list of images to download
	class PhotosQueue {
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		// removes all instances of this ImageView
		public void Clean(ImageView view) {
			synchronized (photosToLoad) {
				// j advances only when nothing is removed, because remove shifts the later entries
				// down into index j.
				for (int j = 0; j < photosToLoad.size();) {
					if (photosToLoad.get(j).imageView == view)
						photosToLoad.remove(j);
					else
						++j;
				}
			}
		}
	}

	class PhotosLoader extends Thread {
		public void run() {
            try {
                do {
                    // thread waits until there are images in the queue to be retrieved
                    synchronized (photosQueue.photosToLoad) {
                        // wait releases the lock until queuePhoto's notifyAll arrives.
                        if (photosQueue.photosToLoad.size() == 0) {
                            photosQueue.photosToLoad.wait();
                        }
                    }

                    PhotoToLoad photoToLoad = null;
                    // Checks again under the lock, because stopQueue or Clean may have emptied the
                    // stack after the wait.
                    synchronized (photosQueue.photosToLoad) {
                        if (photosQueue.photosToLoad.size() != 0)
                            photoToLoad = photosQueue.photosToLoad.pop();
                    }
                    if (photoToLoad != null) {
                        Bitmap bmp = getBitmap(photoToLoad.url);
                        synchronized (cache) {
                            cache.put(photoToLoad.url, bmp);
                        }

                        {
                            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView, photoToLoad.url);
                            // Requires each view's Context to be an Activity, since the result is
                            // posted to that Activity's UI thread; any other Context makes the
                            // cast throw and ends the loader.
                            Activity a = (Activity) photoToLoad.imageView.getContext();
                            a.runOnUiThread(bd);
                        }
                    }
                    // Both exit checks run only after an item has been handled or found missing,
                    // so a stop request takes effect between images.
                    if (Thread.interrupted())
                        return;
                    if (stopThreads)
                        return;
                } while (true);
            } catch (InterruptedException e) {

            }
        }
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
			// A view asked for another URL since this load began keeps that URL's image.
			if (!url.equals(urlList.get(imageList.lastIndexOf(imageView))))
				return;
			// A null result shows the default cover rather than leaving the earlier image in
			// place.
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView
						.setImageBitmap(Utilities.getBitmapFromResource(context,
								R.drawable.coverart_default));
		}
	}

	public void setRequiredSize(int size) {
		REQUIRED_SIZE = size;
	}
}
