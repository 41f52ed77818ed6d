/*
 * Shows a swipeable full-screen pager of photos named in the intent's "fileList", with
 * previous/next, open-in, edit and delete controls and top/bottom bars toggled by a "TouchMode"
 * broadcast. Each page change puts the current name in downloadQueue, and restartAsyncTask cancels
 * the running AsyncImageDownloader and starts a new one. For "phone" sources the task returns the
 * folder and name as they are; otherwise it fetches the file over HTTP into a local cache, shrinks
 * it to the screen and rewrites it as JPEG with its EXIF tags. onPostExecute then decodes on a
 * plain thread, turns the bitmap upright by EXIF orientation and posts it into the TouchImageView
 * tagged "<index>_image". currentIndex, currentImageName, fileList and downloadQueue are shared by
 * the UI handlers, the delete thread and the decode thread.
 */
package com.RalvaVex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.elements.FastBitmapDrawable;
import com.RalvaVex.elements.TouchImageView;
import com.RalvaVex.gallery.AdapterPhotoBrowser;
import com.RalvaVex.gallery.CustomViewPager;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * Serves as the click listener for its own toolbar buttons, so onClick dispatches on the view id.
 */
public class ViewPhotoActivity extends Activity implements View.OnClickListener {
	// VARIABLE VIEW
	RelativeLayout bottom, top; // Top and bottom control screen
	/**
	 * Rebuilt from fileList after a delete so the pager shows the shortened list.
	 */
	AdapterPhotoBrowser adapter;
	CustomViewPager viewPager;
	ProgressBar progress_dl;
	Dialog myProgress;
	ProgressDialog loadingDialog;
	TextView txtDownloadFileName, txtDownloadCount;
	CustomAlertDialogBuilder dlConfirmDelete, dlCompletedDelete;
	/**
	 * True while the top and bottom bars are visible; each SINGLETAP broadcast flips it.
	 */
	boolean isDisplayed = true;
	/**
	 * Position in fileList of the photo on screen. onPageSelected and the previous/next buttons
	 * keep it in step with the pager, and the delete and decode paths read it.
	 */
	int currentIndex;
	int maxTextureSize = 0;
	/**
	 * Compared against "phone", "card" and "usb"; "phone" means the folder is on local storage,
	 * any other value means a remote folder with a local cache.
	 */
	String fragmentType;

	// ****************************************************************************************************

	// VARIABLE FOR TOUCH GESTURE
	final int SCROLL_STATE_IDLE = 0;
	/**
	 * These match the ViewPager scroll states 0, 1 and 2 that onPageScrollStateChanged receives.
	 */
	final int SCROLL_STATE_DRAGGING = 1;
	final int SCROLL_STATE_SETTING = 2;
	/**
	 * doInBackground is executed with a single list, so its varargs array is read at index 0.
	 */
	final int DOWNLOAD_INDEX = 0;

	// ****************************************************************************************************

	// VARIABLE FOR TOUCH EVENT
	final int LEFTSWIPE = 0;
	/**
	 * ACTION codes carried by the TouchMode broadcast; touchModeReceiver acts only on SINGLETAP,
	 * value 4.
	 */
	final int RIGHTSWIPE = 1;
	final int BOTTOMSWIPE = 2;
	final int TOPSWIPE = 3;
	final int SINGLETAP = 4;

	// ****************************************************************************************************

	// VARIABLE DOWNLOAD FILE
	String fileSourcePath = "", url;
	/**
	 * Set by updateTextlabel. Used for the delete prompt, the edit intent and the check that a
	 * finished download still belongs to the page on screen.
	 */
	String currentImageName = "";
	ArrayList<String> fileList = new ArrayList<String>();
	/**
	 * Created with the activity on the main thread, so runnables posted from worker threads run
	 * where dialogs may be shown.
	 */
	Handler handler = new Handler();
	/**
	 * setDownloadQueue puts exactly one name in it, the current page's, each time it runs.
	 */
	ArrayList<String> downloadQueue = new ArrayList<String>();
	AsyncImageDownloader asyncImageDownloader = null;
	/**
	 * The last HTTP GET, kept on the activity so stopDownloadImage can abort it from the main
	 * thread while the worker is blocked reading.
	 */
	GetMethod getMethod = null;
	/**
	 * The bitmap last put on screen, kept so the back button and onDestroy can recycle it.
	 */
	Bitmap bitmap = null;
	// ****************************************************************************************************

	// HANDLE NOTIFY FILE DOWNLOADED
	final int FILE_OPERATION_DONE = 0;
	// ************************************************************************************************

	// END OF VARIABLE DECLARATION

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_view);
		maxTextureSize = Utilities.getMaximumTextureSize();
		Bundle bundle = getIntent().getExtras();
		// Missing extras fall back to empty strings, so the later equals and equalsIgnoreCase
		// calls have a value to work on.
		fileSourcePath = bundle.getString("folderPath") == null ? ""
				: bundle.getString("folderPath");
		currentImageName = bundle.getString("fileName") == null ? ""
				: bundle.getString("fileName");
		fragmentType = bundle.getString("fragmentType") == null ? ""
				: bundle.getString("fragmentType");
		fileList.removeAll(fileList);
		fileList = bundle.getStringArrayList("fileList");
		// Must be set before setViewPager, which opens the pager at this position.
		currentIndex = fileList.indexOf(currentImageName);

		// Set Lay out for view pager. SetOnclick for button
		// Back,Delete,Open,Edit,Pre,Next
		setViewPager();
		setLoadingProgress();
		setDownloadProgress();
		setConfirmDeleteDialog();
		setCompleteDeleteDialog();

		this.bottom = (RelativeLayout) findViewById(R.id.bottomBarImageView);
		this.top = (RelativeLayout) findViewById(R.id.popup_window_top);
		findViewById(R.id.btPreImageView).setOnClickListener(this);
		findViewById(R.id.btNextImageView).setOnClickListener(this);
		findViewById(R.id.menu_back).setOnClickListener(this);
		findViewById(R.id.menu_open_in).setOnClickListener(this);
		findViewById(R.id.menu_edit).setOnClickListener(this);

		// For a local folder that the storage check reports as not writable, delete is dimmed and
		// gets no listener, so taps on it do nothing.
		if (fragmentType.equalsIgnoreCase("phone")
				&& !Utilities.checkStorageIsWritableAtInternalPath(fileSourcePath)) {
			findViewById(R.id.menu_delete).setAlpha(0.5F);
		} else {
			findViewById(R.id.menu_delete).setOnClickListener(this);
		}
		// Registered once here and unregistered in onDestroy, so each tap is delivered once.
		registerReceiver(touchModeReceiver, new IntentFilter("TouchMode"));
	}

	@Override
	protected void onResume() {
		// The runnable waits behind the view work already queued on the main thread. By then the
		// pager has built its pages, so the downloader can find them by tag.
		viewPager.post(new Runnable() {

			@Override
			public void run() {
				updateTextlabel();
				setDownloadQueue();
				restartAsyncTask();
			}
		});

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Aborts any HTTP read and cancels the task; onResume queues the current page again.
		stopDownloadImage();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-pins the bottom bar to the parent's bottom and the top bar to its top after a
		// configuration change.
		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottom.setLayoutParams(layoutParams1);

		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		top.setLayoutParams(layoutParams2);

		// A task that is still running is left alone; only a cancelled or finished one is
		// replaced, so a change of orientation reloads the page image.
		if (asyncImageDownloader != null) {
			if (asyncImageDownloader.isCancelled()
					|| asyncImageDownloader.getStatus() != AsyncTask.Status.RUNNING) {
				setDownloadQueue();
				restartAsyncTask();
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Frees the pixel memory of the last shown bitmap before the activity goes away.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
			System.gc();
		}
		unregisterReceiver(touchModeReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the EditActivity started from the edit button. A rename replaces the
		// name at currentIndex; a delete removes the name and clamps the index. Example: with
		// three files at index 2, deleting leaves two, and 2 >= 1 moves the index to 1.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			String operation = data.getStringExtra("Operation");
			if (operation.equals("Rename")) {
				String newName = data.getStringExtra("NewName");
				fileList.set(currentIndex, newName);
			} else if (operation.equals("Delete")) {
				fileList.remove(currentImageName);
				// Nothing left to show once the last photo is gone, so the viewer closes.
				if (fileList.size() == 0) {
					finish();
					return;
				} else {
					adapter = new AdapterPhotoBrowser(this, fileList);
					if (currentIndex >= fileList.size() - 1) {
						currentIndex = fileList.size() - 1;
					}
				}
			}
			// Setting the adapter again makes the pager rebuild its pages, so a renamed or removed
			// entry shows at once.
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(currentIndex);
			updateTextlabel();
			setDownloadQueue();
			restartAsyncTask();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_open_in:
			// For "phone" this is the file in its own folder; otherwise it is the cached download.
			File fileToOpen = getFileInLocal(fileSourcePath, currentImageName);
			Utilities.openAppFunction(fileToOpen, this);

			break;
		case R.id.menu_edit:
			// The download is stopped before leaving, and the editor's answer returns through
			// onActivityResult with request code 0.
			stopDownloadImage();
			Intent in = new Intent(this, EditActivity.class);
			in.putExtra("fragmentType", fragmentType);
			in.putExtra("fileName", currentImageName);
			in.putExtra("folderPath", fileSourcePath);
			startActivityForResult(in, 0);
			break;

		case R.id.menu_delete:
			// Read-only devices that are not "phone" get a notice instead of the confirm dialog.
			// The box is asked on a worker thread and the answer is shown through handler.
			new Thread(new Runnable() {

				public void run() {
					final boolean readOnly = !fragmentType.equalsIgnoreCase("phone")
							&& Device.isReadOnly(fragmentType);
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (readOnly) {
								CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
										ViewPhotoActivity.this);
								alert.setMessage(R.string.device_is_read_only);
								alert.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
								alert.show();
							} else {
								dlConfirmDelete.setMessage(getString(R.string.will_be_deleted)
										.replace("#s", currentImageName));
								dlConfirmDelete.show();
							}
						}
					});
				}
			}).start();

			break;
		case R.id.menu_back:
			// Frees the shown bitmap before finishing, as onDestroy also does.
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
				System.gc();
			}

			finish();
			break;
		case R.id.btNextImageView:
			// Moves forward only when not on the last page. Example: with five files at index 4,
			// currentIndex stays 4 and nothing happens; at index 1 it becomes 2 and the pager
			// animates there. onPageSelected then updates the label and queue.
			int nextindex = currentIndex;
			if (currentIndex != fileList.size() - 1)
				currentIndex++;
			if (nextindex != currentIndex) {
				stopDownloadImage();
				viewPager.setCurrentItem(currentIndex, true);
			}
			break;
		case R.id.btPreImageView:
			// Mirror of the next button: at index 0 nothing moves, otherwise the pager animates
			// one page back.
			int preindex = currentIndex;
			if (currentIndex != 0)
				currentIndex--;
			if (preindex != currentIndex) {
				stopDownloadImage();
				viewPager.setCurrentItem(currentIndex, true);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Non-cancelable dialog shown while deleteAction runs and closed through handler when it ends.
	 */
	private void setLoadingProgress() {
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.deleting));
		loadingDialog.setCancelable(false);
	}

	private void setDownloadProgress() {
		myProgress = new Dialog(this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_download);
		progress_dl = (ProgressBar) myProgress
				.findViewById(R.id.progressbar_copy);
		txtDownloadFileName = (TextView) myProgress
				.findViewById(R.id.txtfilename);
		txtDownloadCount = (TextView) myProgress
				.findViewById(R.id.txtcountfile);

		// Cancel on the download dialog closes the whole viewer, not just the dialog.
		myProgress.findViewById(R.id.cancel_download).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	private void setConfirmDeleteDialog() {
		// OK shows the loading dialog at once, then runs deleteAction on a new thread because it
		// does file and possibly network I/O.
		dlConfirmDelete = new CustomAlertDialogBuilder(this);
		dlConfirmDelete.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						loadingDialog.show();
						new Thread(new Runnable() {

							public void run() {
								deleteAction();
							}
						}).start();
					}
				});

		dlConfirmDelete.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
	}

	private void deleteAction() {
		// Folder and name joined with "/"; for remote folders the path is URL-decoded before
		// Utilities.delete gets it.
		url = fileSourcePath + "/" + currentImageName;
		if ((fragmentType.equalsIgnoreCase("card") && !Utilities
				.isSdAvailable())
				|| (fragmentType.equalsIgnoreCase("usb") && !Utilities
						.isUsbAvailable())) {
			// The SD card or USB storage in use is not available now.

			final CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(
					this);
			alertDialog.setMessage(getResources().getString(
					R.string.cannot_communicate));
			alertDialog.setNegativeButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			// This runs on the delete's worker thread; dialogs are shown on the main thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
					loadingDialog.cancel();
					alertDialog.show();
				}
			});
		} else {
			boolean result = false;
			// Local files go through deleteInternalFile. Other sources are checked first with
			// Device.getFreeSpace, where -2 marks read-only.
			if (fragmentType.equalsIgnoreCase("phone")) {
				result = Utilities.deleteInternalFile(url);
			} else {
				// check read only
				if (Device.getFreeSpace(fragmentType) == -2) {
					// device is readonly ==> warning
					final CustomAlertDialogBuilder dialogWarning = new CustomAlertDialogBuilder(
							this);
					dialogWarning.setTitle(R.string.warning);
					dialogWarning.setMessage(R.string.device_is_read_only);
					dialogWarning.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					handler.post(new Runnable() {

						@Override
						public void run() {
							dialogWarning.show();
						}
					});
				} else {
					// After a remote delete succeeds, the cached local copy is removed too, so it
					// cannot be reused if the name comes back.
					result = Utilities.delete(URLDecoder.decode(url));
					if (result) {
						File fileDel = getFileInLocal(fileSourcePath,
								currentImageName);
						if (fileDel.exists()) {
							fileDel.delete();
						}
					}
				}
			}
			// The progress dialog closes whatever the outcome; only a delete that succeeded shows
			// the completion dialog.
			final boolean deleted = result;
			handler.post(new Runnable() {

				@Override
				public void run() {
					loadingDialog.cancel();
					if (deleted)
						dlCompletedDelete.show();
				}
			});
		}
	}

	private void setCompleteDeleteDialog() {
		// OK on this dialog shrinks fileList and moves the pager. If the last item was removed the
		// index steps back. Example: four files at index 3 leave three, 3 == 3, so index 2 is
		// shown.
		dlCompletedDelete = new CustomAlertDialogBuilder(this);
		dlCompletedDelete.setTitle(getString(R.string.done));
		
		dlCompletedDelete.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						fileList.remove(currentIndex);
						if (fileList.size() == 0) {
							finish();
						} else {
							if (currentIndex == fileList.size()) {
								currentIndex--;
							}
							adapter = new AdapterPhotoBrowser(
									ViewPhotoActivity.this, fileList);
							viewPager.setAdapter(adapter);
							viewPager.setCurrentItem(currentIndex);
							updateTextlabel();
							setDownloadQueue();
							restartAsyncTask();
							
						}
					}
				});

	}

	/**
	 * Maps a folder and name to the local file the viewer decodes. For "phone" it is the file
	 * itself. Otherwise it lives in the PhotoView cache directory, named by the part of filePath
	 * after Utilities.HostWebURL with slashes removed, followed by fileName. Example:
	 * "<HostWebURL>/a/b" and "x.jpg" give "abx.jpg".
	 */
	private File getFileInLocal(String filePath, String fileName) {
		File mediaStorageDir = null;
		String fileNameLocal = "";
		if (fragmentType.equals("phone")) {
			fileNameLocal = fileName;
			mediaStorageDir = new File(filePath + "/");
		} else {
			mediaStorageDir = new File(Utilities.RalvaVex_CACHE
					+ "/PhotoView");
			// A plain file sitting at the cache path is deleted so that mkdirs can create the
			// directory there.
			if (!mediaStorageDir.isDirectory()) {
				mediaStorageDir.delete();
			}
			if (mediaStorageDir == null || !mediaStorageDir.exists()) {
				mediaStorageDir.mkdirs();
			}
			String[] prefixs = filePath.split(Utilities.HostWebURL);
			// If filePath does not contain HostWebURL the split yields one part, fileNameLocal
			// stays empty and the returned File is the cache directory itself.
			if (prefixs.length > 1) {
				fileNameLocal = prefixs[1].replace("/", "") + fileName;
			}
		}
		File imgFile = new File(mediaStorageDir.getAbsolutePath(), fileNameLocal);
		return imgFile;
	}

	private void setViewPager() {
		// The adapter shares the fileList object, and the pager opens at currentIndex with
		// onPageChanged listening.
		adapter = new AdapterPhotoBrowser(this, fileList);
		viewPager = (CustomViewPager) findViewById(R.id.viewPager);
		viewPager.setBackgroundColor(Color.argb(255, 0, 0, 0));
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(currentIndex);
		viewPager.setOnPageChangeListener(onPageChanged);
	}

	/**
	 * Shows or hides both bars on SINGLETAP. A broadcast without an ACTION extra reads as -1 and
	 * is ignored.
	 */
	protected BroadcastReceiver touchModeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int event = intent.getIntExtra("ACTION", -1);

			switch (event) {
			case SINGLETAP:
				if (isDisplayed) // Hide
				{

					bottom.setVisibility(View.GONE);
					top.setVisibility(View.GONE);

					isDisplayed = false;
				} else // Show
				{
					bottom.setVisibility(View.VISIBLE);
					top.setVisibility(View.VISIBLE);

					isDisplayed = true;
				}
				break;
			default:
				break;
			}
		}
	};

	ViewPager.OnPageChangeListener onPageChanged = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {

			// currentIndex still holds the page being left here, so a zoomed image there is reset
			// to its default scale before the index moves to the new position.
			TouchImageView currentImage = (TouchImageView) viewPager
					.findViewWithTag(currentIndex + "_image");
			if (currentImage != null) {
				if (((FastBitmapDrawable) currentImage.getDrawable()) != null) {
					if (currentImage.isScaling()) {
						Bitmap mbitmap = (((FastBitmapDrawable) currentImage
								.getDrawable()).getBitmap());
						// Only resets when the decoded bitmap has a width or height above zero.
						if (mbitmap.getWidth() != 0 || mbitmap.getHeight() != 0) {
							currentImage.resetToDefaultScale();
						}
					}
				}

			}

			currentIndex = position;
			updateTextlabel();
			setDownloadQueue();
			restartAsyncTask();
		}

		public void onPageScrolled(int position, float offset, int offsetPixel) {
		}

		// Dragging stops the download so a swipe does not compete with it. At idle the current
		// page is queued again only if no task is running and its image still has no drawable.
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case SCROLL_STATE_DRAGGING:
				stopDownloadImage();
				break;
			case SCROLL_STATE_IDLE:
				if (asyncImageDownloader != null) {
					if (asyncImageDownloader.isCancelled()
							|| asyncImageDownloader.getStatus() != AsyncTask.Status.RUNNING) {
						TouchImageView currentImage = (TouchImageView) viewPager
								.findViewWithTag(currentIndex + "_image");

						if (currentImage != null) {
							if (((FastBitmapDrawable) currentImage
									.getDrawable()) == null) {
								setDownloadQueue();
								restartAsyncTask();
							}
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Also sets currentImageName, which every delete, edit and decode check reads. Example: index
	 * 2 of ten files shows "3/10".
	 */
	private void updateTextlabel() {

		TextView filename = (TextView) findViewById(R.id.filename);
		filename.setText(fileList.get(currentIndex));
		currentImageName = fileList.get(currentIndex);
		TextView countfile = (TextView) findViewById(R.id.countfile);
		countfile.setText((currentIndex + 1) + "/" + fileList.size());

		updateButtonStatus();
	}

	/**
	 * Both arrows are first enabled. Then the first page disables the previous arrow, or else the
	 * last page disables the next arrow.
	 */
	private void updateButtonStatus() {
		findViewById(R.id.btPreImageView).setClickable(true);
		findViewById(R.id.btPreImageView).setBackgroundResource(
				R.drawable.icon_leftarrow);

		findViewById(R.id.btNextImageView).setClickable(true);
		findViewById(R.id.btNextImageView).setBackgroundResource(
				R.drawable.icon_rightarrow);

		if (currentIndex == 0) {
			findViewById(R.id.btPreImageView).setClickable(false);
			findViewById(R.id.btPreImageView).setBackgroundResource(
					R.drawable.icon_leftarrow_disable);
		} else if (currentIndex == fileList.size() - 1) {
			findViewById(R.id.btNextImageView).setClickable(false);
			findViewById(R.id.btNextImageView).setBackgroundResource(
					R.drawable.icon_rightarrow_disable);
		}
	}

	/**
	 * Every branch adds the same entry, so the queue always ends holding only the current page's
	 * name.
	 */
	private void setDownloadQueue() {
		downloadQueue.clear();
		if (currentIndex == 0) {
			downloadQueue.add(fileList.get(currentIndex));
		} else if (currentIndex == fileList.size() - 1) {
			downloadQueue.add(fileList.get(currentIndex));
		} else {
			downloadQueue.add(fileList.get(currentIndex));
		}
	}

	/**
	 * An AsyncTask can run once only, so a new one is made each time; cancel(true) also interrupts
	 * the old worker thread.
	 */
	private void restartAsyncTask() {
		if (asyncImageDownloader != null) {
			asyncImageDownloader.cancel(true);
		}
		asyncImageDownloader = null;
		asyncImageDownloader = new AsyncImageDownloader();
		asyncImageDownloader.execute(downloadQueue);
	}

	private void stopDownloadImage() {
		// Aborting the GET makes a blocked read in downloadImage return, so the cancel takes
		// effect promptly for remote folders.
		if (!fragmentType.equals("phone")) {
			if (getMethod != null) {
				getMethod.abort();
			}
		}
		asyncImageDownloader.cancel(true);

	}

	/**
	 * Takes the list of names to load and returns a map with "filePath" and "fileName" for the
	 * image to show, or null.
	 */
	private class AsyncImageDownloader extends
			AsyncTask<ArrayList<String>, Integer, HashMap<String, String>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected HashMap<String, String> doInBackground(ArrayList<String>... v) {
			// This is the activity's downloadQueue, the list passed to execute, shadowed here by a
			// local name.
			ArrayList<String> downloadQueue = v[DOWNLOAD_INDEX];
			String folerPath = "";
			if (downloadQueue.size() == 0) {
				return null;
			}
			String fileName = downloadQueue.get(0);

			// Zoom, scroll and double-tap are turned off on the page's image until onPostExecute
			// turns them back on with the new bitmap.
			TouchImageView currentImage = (TouchImageView) viewPager
					.findViewWithTag(fileList.indexOf(fileName) + "_image");

			if (currentImage != null) {
				currentImage.setScaleEnabled(false);
				currentImage.setScrollEnabled(false);
				currentImage.setDoubleTapToZoomEnabled(false);
			}
			if (!isCancelled()) {
				folerPath = fileSourcePath;
				HashMap<String, String> map = null;
				// Local files need no I/O here; remote ones are fetched or found in the cache by
				// downloadImage.
				if (fragmentType.equals("phone")) {
					map = new HashMap<String, String>();
					map.put("filePath", folerPath);
					map.put("fileName", fileName);
				} else {
					map = downloadImage(folerPath, fileName);
				}
				return map;

			}
			return null;
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(final HashMap<String, String> hashMap) {
			super.onPostExecute(hashMap);

			// A null map means an empty queue, a cancel or a failed download, so the page keeps
			// its loading state.
			if (hashMap != null) {
				if (!isCancelled()) {
					// onPostExecute runs on the main thread, so the decode and rotation move to a
					// plain thread and only the view update is posted back.
					new Thread(new Runnable() {

						@Override
						public void run() {
							final String filePath = hashMap.get("filePath");
							final String fileName = hashMap.get("fileName");
							File imgFile = getFileInLocal(filePath, fileName);

							// Decodes only when the result is for the name now on screen;
							// otherwise it just leaves the queue.
							if (currentImageName == fileName) {
								// Each decode keeps its bitmap to itself, so overlapping decodes do
								// not show or recycle each other's; the field takes the one shown.
								Bitmap bitmap;
								// Local photos are sampled down to the screen here. Remote ones
								// were already shrunk by storeResizeImage on download, so they are
								// decoded as stored.
								if (fragmentType.equals("phone")) {
									bitmap = resizeBitmap(imgFile);

								} else {
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inPurgeable = true;
									options.inInputShareable = true;
									options.inPreferredConfig = Bitmap.Config.ARGB_8888;
									bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
								}
								if (bitmap == null) {
									return;
								}
								bitmap = rotateImage(imgFile.getAbsolutePath(), bitmap);
								if (bitmap == null) {
									return;
								}

								// If the task was cancelled during the decode, the bitmap is
								// recycled and never reaches a view.
								if (!isCancelled()) {
									final Bitmap shown = bitmap;
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// The field takes the bitmap on screen so the back
											// button and onDestroy can recycle it.
											ViewPhotoActivity.this.bitmap = shown;
											TouchImageView currentImage = (TouchImageView) viewPager
													.findViewWithTag(fileList.indexOf(fileName) + "_image");
											if (currentImage != null) {
												currentImage.setImageBitmap(shown);
												currentImage.setScaleEnabled(true);
												currentImage.setScrollEnabled(true);
												currentImage.setDoubleTapToZoomEnabled(true);
												
											}
											// The page's loading animation is tagged
											// "<index>_animation"; it is hidden and stopped once
											// the image is in place.
											ImageView loadingImage = (ImageView) viewPager
													.findViewWithTag(fileList.indexOf(fileName) + "_animation");
											if (loadingImage != null) {
												loadingImage
														.setVisibility(View.GONE);
												((AnimationDrawable) loadingImage
														.getDrawable()).stop();
											}
										}
									});
								} else {
									bitmap.recycle();
									bitmap = null;
									System.gc();
									return;
								}
							}
							// The entry leaves the queue, and another task is started only if
							// names remain.
							downloadQueue.remove(fileName);
							if (downloadQueue.size() != 0) {
								restartAsyncTask();
							}
						}
					}).start();

				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		// METHOD DOWNLOAD IMAGE
		private HashMap<String, String> downloadImage(String filePath,
				String fileName) {
			// Returns the folder and name when a usable cached copy exists or a fetch completed.
			// On an exception the partial file is deleted and null is returned.
			boolean result = false;
			HashMap<String, String> hashMapImageSrc = null;
			InputStream in = null;
			File imgFile = getFileInLocal(filePath, fileName);
			// An empty or undecodable cache file is removed here, so the exists check below
			// fetches it again.
			shouldDeleteFile(imgFile);
			if (!imgFile.exists()) {
				try {
					String urlConverted = "";
					urlConverted = filePath + "/" + fileName;

					// The output file is created before the request. When the stream is null it is
					// left at length zero, and the next call's shouldDeleteFile removes it.
					FileOutputStream fos = new FileOutputStream(
							imgFile.getAbsolutePath());

					in = getMethod(Utilities.encode(urlConverted));

					if (in == null) {
						fos.flush();
						fos.close();
						return hashMapImageSrc;
					}

					int count = -1;
					byte[] data = new byte[1024];
					// Copies in 1024-byte chunks and checks for a cancel between chunks.
					while ((count = in.read(data)) != -1) {
						if (isCancelled())
							break;
						fos.write(data, 0, count);
					}

					in.close();
					fos.flush();
					fos.close();

					// A cancel mid-copy leaves a partial file, which is deleted so it is not taken
					// as a cached image.
					if (isCancelled()) {
						imgFile.delete();
						return hashMapImageSrc;
					}

					result = true;
					// The fresh download is replaced in place by its screen-sized JPEG.
					storeResizeImage(imgFile);

				} catch (MalformedURLException e) {

				} catch (IOException e) {

				} catch (Exception e) {

				}
			} else {
				result = true;
			}

			if (result) {

				hashMapImageSrc = new HashMap<String, String>();
				hashMapImageSrc.put("filePath", filePath);
				hashMapImageSrc.put("fileName", fileName);
			} else {
				imgFile.delete();
			}
			return hashMapImageSrc;
		}

		/**
		 * Treats the file as bad when available() reports zero bytes or a bounds-only decode finds
		 * zero width or height, and deletes it in either case.
		 */
		private void shouldDeleteFile(File imgFile) {
			if (imgFile.exists()) {
				FileInputStream fi = null;
				long size = 0;
				try {
					fi = new FileInputStream(imgFile);
					size = fi.available();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
				if (size == 0) {
					imgFile.delete();
				} else {
					if (fi != null) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPurgeable = true;
						options.inInputShareable = true;
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(imgFile.getAbsolutePath(),
								options);
						if (options.outHeight == 0 || options.outWidth == 0) {
							imgFile.delete();
						}
					}
				}
			}
		}

		/**
		 * Builds a new client on each call with its own multi-threaded connection manager: up to
		 * 20 connections per host, a 60 second connect timeout, and the credentials from Utilities
		 * for any auth scope.
		 */
		private HttpClient getHttpClient() {
			HostConfiguration hostCon = new HostConfiguration();
			hostCon.setHost(Utilities.HostName);
			MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
			HttpConnectionManagerParams params = new HttpConnectionManagerParams();
			int maxHostConnections = 20;
			params.setMaxConnectionsPerHost(hostCon, maxHostConnections);
			params.setConnectionTimeout(60000);
			connectionManager.setParams(params);
			HttpClient client = new HttpClient(connectionManager);
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
					Utilities.Username, Utilities.Password);
			client.getState().setCredentials(AuthScope.ANY, creds);
			client.setHostConfiguration(hostCon);
			return client;
		}

		// EXECUTE HTTP GET AND RETURN THE RESPONSE STREAM
		private InputStream getMethod(String urlImage) {
			@SuppressWarnings("unused")
			int statusCode = -1;
			InputStream in = null;
			HttpClient client = getHttpClient();
			// Stored on the activity field so stopDownloadImage can abort this request. HTTP and
			// I/O errors leave the returned stream null.
			getMethod = null;
			getMethod = new GetMethod(urlImage);
			try {
				statusCode = client.executeMethod(getMethod);
				in = getMethod.getResponseBodyAsStream();
			} catch (HttpException e) {
			} catch (IOException e1) {
			}
			return in;
		}

		/**
		 * Reads the old EXIF before the file is overwritten, since compress writes the JPEG pixels
		 * alone. The tags are then copied onto the new file. Quality is 100, and I/O errors leave
		 * the file as it was written up to that point.
		 */
		private void storeResizeImage(File file) {
			try {

				ExifInterface oldExif = new ExifInterface(file.getAbsolutePath());
				Bitmap bitmap = resizeBitmap(file);
				if (bitmap == null) {
					return;
				}

				FileOutputStream out;
				out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				bitmap.recycle();
				System.gc();
				ExifInterface newExif = new ExifInterface(file.getAbsolutePath());

				writeExifInfo(oldExif, newExif);
			} catch (IOException e) {
			}

		}

		/**
		 * A bounds-only pass reads the image size, then the sample size is the ceiling of the
		 * larger image-to-screen ratio. Example: 4000x3000 on a 1080x1920 screen gives ratios 3.70
		 * and 1.56, so the sample size is 4 and the result is about 1000x750. An image smaller
		 * than the screen gives 1 and is kept at full size.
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
			int screenWidth = 0;
			int screenHeight = 0;
			WindowManager w = getWindowManager();
			// getSize is used from API 11 on; older platforms read the display's width and height
			// directly.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				w.getDefaultDisplay().getSize(size);
				screenWidth = size.x;
				screenHeight = size.y;
			} else {
				Display d = w.getDefaultDisplay();
				screenWidth = d.getWidth();
				screenHeight = d.getHeight();
			}
			double widthRatio = (double) options.outWidth
					/ (double) screenWidth;
			
			double heightRatio = (double) options.outHeight
					/ (double) screenHeight;
			int sampleSize = (int) Math.ceil((Math.max(widthRatio, heightRatio)));
			if (sampleSize < 0) {
				sampleSize = 2;
			}
			options.inSampleSize = sampleSize;
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		}

		/**
		 * Copies each tag that the old file has onto the new one, grouped by the API level at
		 * which the tag constant exists, then writes them with saveAttributes. A write error is
		 * ignored.
		 */
		private void writeExifInfo(ExifInterface oldExif, ExifInterface newExif) {
			int sdkVersion = android.os.Build.VERSION.SDK_INT;

			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
				if (oldExif.getAttribute(ExifInterface.TAG_F_NUMBER) != null)
					newExif.setAttribute(ExifInterface.TAG_F_NUMBER,
							oldExif.getAttribute(ExifInterface.TAG_F_NUMBER));

				if (oldExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null)
					newExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME,
							oldExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));

				if (oldExif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS) != null)
					newExif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS,
							oldExif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
			}
			if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
				if (oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null)
					newExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE,
							oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));

				if (oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null)
					newExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF,
							oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
			}
			if (sdkVersion >= Build.VERSION_CODES.FROYO) {
				if (oldExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null)
					newExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH,
							oldExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));

				if (oldExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null)
					newExif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP,
							oldExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));

				if (oldExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null)
					newExif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD,
							oldExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));

				if (oldExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null)
					newExif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, ""
							+ oldExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
			}

			if (oldExif.getAttribute(ExifInterface.TAG_DATETIME) != null)
				newExif.setAttribute(ExifInterface.TAG_DATETIME,
						oldExif.getAttribute(ExifInterface.TAG_DATETIME));

			if (oldExif.getAttribute(ExifInterface.TAG_FLASH) != null)
				newExif.setAttribute(ExifInterface.TAG_FLASH,
						oldExif.getAttribute(ExifInterface.TAG_FLASH));

			if (oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null)
				newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
						oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));

			if (oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null)
				newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
						oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));

			if (oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null)
				newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
						oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));

			if (oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null)
				newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
						oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));

			if (oldExif.getAttribute(ExifInterface.TAG_MAKE) != null)
				newExif.setAttribute(ExifInterface.TAG_MAKE,
						oldExif.getAttribute(ExifInterface.TAG_MAKE));

			if (oldExif.getAttribute(ExifInterface.TAG_MODEL) != null)
				newExif.setAttribute(ExifInterface.TAG_MODEL,
						oldExif.getAttribute(ExifInterface.TAG_MODEL));

			// Orientation is carried over so rotateImage can still turn the cached copy upright
			// when it is decoded.
			if (oldExif.getAttribute(ExifInterface.TAG_ORIENTATION) != null)
				newExif.setAttribute(ExifInterface.TAG_ORIENTATION,
						oldExif.getAttribute(ExifInterface.TAG_ORIENTATION));

			if (oldExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null)
				newExif.setAttribute(ExifInterface.TAG_WHITE_BALANCE,
						oldExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));

			try {
				newExif.saveAttributes();
			} catch (IOException e) {
			}
		}

		/**
		 * Maps the EXIF orientation to 90, 180 or 270 degrees and rotates with a matrix. The
		 * result is copied to a mutable ARGB_8888 bitmap. Any other orientation, or an unreadable
		 * file, returns the input bitmap unchanged.
		 */
		private Bitmap rotateImage(String path, Bitmap bitmap) {
			ExifInterface exif;
			try {
				exif = new ExifInterface(path);
				int orientation = exif
						.getAttributeInt(ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL);
				int rotate = 0;
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				default:
					break;
				}
				if (rotate != 0) {
					if (bitmap != null) {
						int w = bitmap.getWidth();
						int h = bitmap.getHeight();
						Matrix mtx = new Matrix();
						mtx.preRotate(rotate);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx,
								false);
						bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
					}
				}
			} catch (IOException e) {
			}

			return bitmap;
		}
	}
}
