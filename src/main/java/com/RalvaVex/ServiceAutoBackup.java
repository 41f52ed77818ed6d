/*
 * Keeps the auto-backup settings, the media file lists and the upload progress in static fields,
 * which the SettingAutoBackup screen reads and updates directly. onCreate stores the application
 * context and loads the saved settings; every later static call depends on that context.
 * startAutoUpload rebuilds the list of photos, plus videos if enabled, and starts a worker thread
 * that uploads them one at a time from the saved index onward. It retries a failing file, stops on
 * missing media or low space, and then broadcasts the result. Screen updates are posted through
 * the shared Handler.
 */
package com.RalvaVex;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.elements.DataFile;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The service does no work when started; the upload logic lives in static methods that run while
 * its process is alive.
 */
public class ServiceAutoBackup extends Service{

	/**
	 * Both media lists are sorted by last-modified time, oldest first.
	 */
	public static ArrayList<DataFile>	photoList;
	public static ArrayList<DataFile>	videoList;
	/**
	 * Photos come first and videos follow, so numberOfUploaded is an index into this combined
	 * order.
	 */
	public static ArrayList<DataFile>	uploadList;
	/**
	 * Names returned by listing the backup folder, passed to each upload call.
	 */
	public static ArrayList<String>		remoteList;
	private static SettingAutoBackup	activity;
	private static SharedPreferences	preferences;
	public static Context				context;
	/**
	 * Reused for every result broadcast.
	 */
	static Intent						intent;

	/**
	 * uploading stops a second worker from starting; the worker also checks it and autoUpload
	 * before each file, so clearing either ends the loop.
	 */
	public static boolean autoUpload = false, videoUpload = false, uploading = false;
	public static String target = "card", targetPath = "", backupFolderPath = "", deviceSSID = "";
	/**
	 * videoSizeUploadLimited is in MiB, and 0 means no limit; numberOfUploaded is saved after each
	 * successful file so a later run can resume from it.
	 */
	public static int videoSizeUploadLimited = 0, numberOfUploaded = 0;

	public static float  processPercent = 0;
	public static String totalFile;

	static Handler handle = new Handler();
	/**
	 * countRetry counts consecutive failures on the current file; backupResult is 1 for success or
	 * an external stop, 0 when retries run out, and -1 for a missing target or too little space.
	 */
	static int countRetry = 0, backupResult = 1;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored statically because getPreference and the MediaStore queries need a context
		// outside any instance.
		context = this.getApplicationContext();
		getPreference();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utilities.Log("LocalService", "Received start id " + startId + ": " + intent);
		// Android does not recreate the service after killing it unless start intents are still
		// pending.
		return START_NOT_STICKY;
	}

	public static void getPreference() {
		// Each default is the field's current value, so a missing key leaves the field unchanged;
		// numberOfUploaded alone falls back to 0.
		preferences = context.getSharedPreferences("RalvaVex", Activity.MODE_PRIVATE);
		autoUpload = preferences.getBoolean("autoUpload", autoUpload);
		videoUpload = preferences.getBoolean("videoUpload", videoUpload);
		target = preferences.getString("target", target);
		targetPath = preferences.getString("targetPath", targetPath);
		videoSizeUploadLimited = preferences.getInt("videoSizeUploadLimited", videoSizeUploadLimited);
		numberOfUploaded = preferences.getInt("numberOfUploaded", 0);
		updateUploadList();
	}

	public static void savePreference() {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("autoUpload", autoUpload);
		editor.putBoolean("videoUpload", videoUpload);
		editor.putString("target", target);
		editor.putString("targetPath", targetPath);
		editor.putInt("videoSizeUploadLimited", videoSizeUploadLimited);
		editor.putInt("numberOfUploaded", numberOfUploaded);

		// commit writes synchronously, so a count saved from the worker thread is already on disk
		// when the call returns.
		editor.commit();
	}

	private static void updatePhotoList() {
		photoList = new ArrayList<DataFile>();
		try {
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };

			// The title ordering is discarded, because sortByDate reorders the rows later.
			Cursor mCursor = context.getContentResolver().query(uri, projection, null, null,
			        "LOWER(" + MediaStore.Images.Media.TITLE + ") ASC");

			if (mCursor.moveToFirst()) {
				String data = "";
				do {
					data = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

					@SuppressWarnings("unused")
					int id = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
					String ext = Utilities.getExtension(data);
					// Rows are kept only if their extension is an image type and the file still
					// exists.
					if (Utilities.checkContainsImage(ext)) {

						File tmp = new File(data);
						if (tmp.exists()) {
							photoList.add(new DataFile(tmp.getName(), data, tmp.getParent(),
							        String.valueOf(tmp.lastModified()), tmp.length(), false));

						}
					}
				} while (mCursor.moveToNext());
				mCursor.close();
				// An empty cursor leaves photoList empty.
				photoList = sortByDate(photoList);
			}
		} catch (Exception e) {

		}
	}

	private static void updateVideoList() {
		videoList = new ArrayList<DataFile>();
		try {
			Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String[] projection = { MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media._ID };

			Cursor mCursor = context.getContentResolver().query(uri, projection, null, null,
			        "LOWER(" + MediaStore.Video.Media.TITLE + ") ASC");

			if (mCursor.moveToFirst()) {
				String data = "";
				do {
					data = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

					@SuppressWarnings("unused")
					int id = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
					String ext = Utilities.getExtension(data);
					// The extension is lowercased before the video type check.
					ext = ext.toLowerCase();
					if (Utilities.checkContainsVideo(ext)) {
						// Too-large or empty videos are dropped before the existence check.
						if (checkVideoSize(data)) {
							File tmp = new File(data);
							if (tmp.exists()) {
								videoList.add(new DataFile(tmp.getName(), data, tmp.getParent(),
								        String.valueOf(tmp.lastModified()), tmp.length(), false));

							}
						}
					}
				} while (mCursor.moveToNext());
				mCursor.close();
				videoList = sortByDate(videoList);
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Sorts the given list in place and returns a copy of it.
	 */
	private static ArrayList<DataFile> sortByDate(ArrayList<DataFile> data) {
		ArrayList<DataFile> sortList = new ArrayList<DataFile>();
		Collections.sort(data, new Comparator<DataFile>() {
			public int compare(DataFile object1, DataFile object2) {
				int result = -1;
				try {
					long date1 = Long.parseLong(object1.getLastModifyDate());
					long date2 = Long.parseLong(object2.getLastModifyDate());
					// Ascending order: for dates 1000 and 2000 this returns -1, so the file with
					// date 1000 comes first.
					if (date1 - date2 > 0) result = 1;
					else if (date1 == date2) result = 0;

				} catch (Exception e) {

				}
				return result;
			}
		});
		sortList.addAll(data);
		return sortList;
	}

	public static void updateUploadList() {
		updatePhotoList();
		uploadList = new ArrayList<DataFile>();
		uploadList.addAll(photoList);

		// Toggling videoUpload changes the list length, so a saved count may no longer match it.
		if (videoUpload) {
			updateVideoList();
			uploadList.addAll(videoList);
		}
	}

	public static void startAutoUpload(final Activity act) {
		// These reset before the guard, so they are cleared even when no run starts.
		backupResult = 1;
		countRetry = 0;
		if (!uploading && autoUpload) {
			uploading = true;
			backupFolderPath = Utilities.HostWebURL + targetPath;

			updateUploadList();

			// numberOfUploaded counts the files of uploadList that the last run went through. When
			// it equals the list size, everything counts as uploaded; otherwise the run walks the
			// rebuilt list from its start, and the upload skips what the backup folder holds.
			if (numberOfUploaded == uploadList.size()) {
				uploading = false; // no worker runs, so a later call may start one

				handle.post(new Runnable() {

					@Override
					public void run() {
						if (SettingAutoBackup.progressbarUpload != null) SettingAutoBackup.progressbarUpload.setProgress(100);
						if (SettingAutoBackup.tvTotaltFileUpload != null) SettingAutoBackup.tvTotaltFileUpload.setText(context.getString(R.string.complete));
					}
				});
			} else {
				// The walk restarts from zero.
				numberOfUploaded = 0;
				handle.post(new Runnable() {

					@Override
					public void run() {
						if (SettingAutoBackup.tvTotaltFileUpload != null) SettingAutoBackup.tvTotaltFileUpload.setText(numberOfUploaded
						        + "/" + uploadList.size());
					}
				});

				new Thread(new Runnable() {
					@Override
					public void run() {
						// The folder is made and listed here, off the caller's thread, which may be
						// the main thread and must not wait on the box.
						Utilities.createFolderWithTimeout(backupFolderPath, 20000);
						remoteList = Utilities.getSubFilesWithTimeout(backupFolderPath, 20000);
						// If the 20-second listing returns null, the listing is tried once more
						// with a 60-second timeout.
						if (remoteList == null) remoteList = Utilities.getSubFilesWithTimeout(backupFolderPath,
						        60000);
						while (numberOfUploaded < uploadList.size() && uploading && autoUpload) {
							File file1 = new File(uploadList.get(numberOfUploaded).getPath());
							// The progress bar and handler let the upload report per-file progress
							// to the screen.
							int result = Utilities.uploadBackupWithProcess(file1.getParentFile().getAbsolutePath(),
							        backupFolderPath, file1.getName(), target, remoteList, countRetry, numberOfUploaded,
							        SettingAutoBackup.progressbarUpload, handle);

							// check free space
							if (result == 0) {
								// The file size is divided by 1024 before the comparison, and a
								// free-space value of 0 skips the test. For a 5 MiB file (5120)
								// and a free space of 4000, the result becomes -1.
								long targetFreeSpace = Device.getFreeSpace(target);
								long fileSize = file1.length() / 1024;
								if (targetFreeSpace != 0 && targetFreeSpace < fileSize) {
									result = -1;
								}
							}

							// On success the retry count resets, and the count advances and is
							// saved at once.
							if (result == 1) {
								Utilities.Log("ServiceAutoBackup", "Upload Sucees numberOfUploaded : " + numberOfUploaded);
								countRetry = 0;
								numberOfUploaded++;
								savePreference();
								handle.post(new Runnable() {

									@Override
									public void run() {
										if (SettingAutoBackup.tvTotaltFileUpload != null) SettingAutoBackup.tvTotaltFileUpload.setText(numberOfUploaded
										        + "/" + uploadList.size());
										if (SettingAutoBackup.progressbarUpload != null) SettingAutoBackup.progressbarUpload.setProgress(0);
									}
								});

							}else if (result == -1) {
								intent = new Intent("com.RalvaVex.autobackup");
								intent.putExtra("result_code", result);
								context.sendBroadcast(intent);
								uploading = false;
								backupResult = -1;
								countRetry = 0;
								break;
							} else {
								countRetry++;
								// The fourth consecutive failure on one file ends the run with
								// backupResult 0.
								if (countRetry >= 4) {
									intent = new Intent("com.RalvaVex.autobackup");
									intent.putExtra("result_code", result);
									context.sendBroadcast(intent);
									uploading = false;
									backupResult = 0;
									countRetry = 0;
									break;
								}
							}
						}

						try {
							// If the list ran out, uploading is still true and completion is
							// shown. If stopAutoUpload cleared uploading, only the count is saved.
							if (backupResult == 1) {
								savePreference();
								if (uploading) {
									uploading = false;
									handle.post(new Runnable() {

										@Override
										public void run() {
											if (SettingAutoBackup.progressbarUpload != null) SettingAutoBackup.progressbarUpload.setProgress(100);
											if (SettingAutoBackup.tvTotaltFileUpload != null) SettingAutoBackup.tvTotaltFileUpload.setText("Complete");
										}
									});

								}
							} else {
								// Switching autoUpload off before saving keeps later getPreference
								// calls from re-enabling backup.
								autoUpload = false;
								stopAutoUpload();
								savePreference();

								// The dialog or toast is posted only when the settings screen has
								// created its progress bar.
								if (SettingAutoBackup.progressbarUpload != null) handle.post(new Runnable() {

									@Override
									public void run() {
										if (backupResult == -1) {
											try {
												// The dialog is built on the activity passed to
												// startAutoUpload; its OK button repeats the
												// stop-and-save steps.
												CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(act);
												alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
														autoUpload = false;
														stopAutoUpload();
														savePreference();
													}
												});
												alert.setMessage(target.equalsIgnoreCase("card")
												                ? R.string.selected_media_sd_does_not_exist_auto_backup_will_stop
												                : R.string.selected_media_usb_does_not_exist_auto_backup_will_stop);
												alert.show();
												SettingAutoBackup.swAutoUpload.setChecked(false);
												SettingAutoBackup.progressbarUpload.setProgress(0);
												SettingAutoBackup.fuzyView.setVisibility(View.GONE);
												SettingAutoBackup.btTargetSD.setClickable(true);
												SettingAutoBackup.btTargetUSB.setClickable(true);
												SettingAutoBackup.swVideoUpload.setClickable(true);
												SettingAutoBackup.spVideoLimit.setClickable(true);
												SettingAutoBackup.btReset.setClickable(true);
											} catch (Exception e) {

											}
										} else {
											// The failed file is still at index numberOfUploaded,
											// because failures never advance it.
											String message = context.getString(R.string.something_wrong_when_auto_backup)
											        + uploadList.get(numberOfUploaded).getPath();
											Toast.makeText(context, message, Toast.LENGTH_LONG).show();
										}
										// Runs for both failure kinds and turns the switch off and
										// the settings controls back on.
										SettingAutoBackup.swAutoUpload.setChecked(false);
										SettingAutoBackup.progressbarUpload.setProgress(0);
										SettingAutoBackup.fuzyView.setVisibility(View.GONE);
										SettingAutoBackup.btTargetSD.setClickable(true);
										SettingAutoBackup.btTargetUSB.setClickable(true);
										SettingAutoBackup.swVideoUpload.setClickable(true);
										SettingAutoBackup.spVideoLimit.setClickable(true);
										SettingAutoBackup.btReset.setClickable(true);
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	}

	public static void stopAutoUpload() {
		uploading = false;
		savePreference();
		// Sets the stop flag in Utilities, then stops the current upload.
		Utilities.stopThreadBackupFlag = true;
		Utilities.stopBackupUpload();
		handle.post(new Runnable() {

			@Override
			public void run() {
				if (SettingAutoBackup.tvTotaltFileUpload != null) SettingAutoBackup.tvTotaltFileUpload.setText(context.getString(R.string.off));
				if (SettingAutoBackup.progressbarUpload != null) SettingAutoBackup.progressbarUpload.setProgress(0);
			}
		});
	}

	/**
	 * Restores the defaults and rebuilds the list before saving; autoUpload and targetPath keep
	 * their values.
	 */
	public static void resetAutoUpload() {
		numberOfUploaded = 0;
		target = "card";
		videoUpload = false;
		videoSizeUploadLimited = 0;
		updateUploadList();
		savePreference();

	}

	public static boolean checkVideoSize(String filePath) {
		boolean result = true;
		if (videoSizeUploadLimited != 0) {
			File file = new File(filePath);
			// A zero-length or missing file is rejected. With a limit of 100, a 150 MiB file gives
			// 150 ≥ 100 and is rejected. A 99.9 MiB file gives 99 after integer division and is
			// kept.
			if (file.length() == 0) result = false;
			else if (file.length() / (1024 * 1024) >= videoSizeUploadLimited) result = false;
		}
		return result;
	}
}
