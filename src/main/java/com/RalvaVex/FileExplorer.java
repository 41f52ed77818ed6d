/*
 * Browses a folder on local storage (fragmentType "phone") or on a WebDAV server, shows its
 * entries in a pull-to-refresh list, and opens the chosen item. A stack of folder paths
 * (arrayPath) and a parallel list of display names (arrayPathNavigation) drive the breadcrumb bar:
 * tapping a folder pushes onto it, while breadcrumb taps and Back pop it, and each change calls
 * loadContent. loadContent fills the static folder and file lists on a worker thread, then on the
 * UI thread merges and sorts them into allItem by sortType and the saved direction, and rebinds
 * the list adapter. Tapping a file routes it by extension to the photo, music or video screen, or
 * to another app; server files go to another app only after a download into a local cache.
 */
package com.RalvaVex;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.RalvaVex.adapter.AdapterFileExplorer;
import com.RalvaVex.adapter.AdapterPath;
import com.RalvaVex.elements.ActionItem;
import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.elements.DataFile;
import com.RalvaVex.elements.QuickAction;
import com.RalvaVex.elements.QuickAction.OnActionItemClickListener;
import com.RalvaVex.utils.Utilities;
import com.devsmart.android.ui.HorizontalListView;

import eu.erikw.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.property.DavPropertySet;

public class FileExplorer extends Activity {
	/**
	 * Merged, sorted list bound to the file adapter. Item taps index into it by list position. It
	 * is static, so setSort and other classes read and reorder the same instance.
	 */
	public static ArrayList<DataFile> allItem = new ArrayList<DataFile>();
	/**
	 * loadContent fills folders and files separately, and the sort methods merge the two into
	 * allItem.
	 */
	static ArrayList<DataFile> foldersItem = new ArrayList<DataFile>();
	static ArrayList<DataFile> filesItem = new ArrayList<DataFile>();
	AdapterFileExplorer adapterFiles;
	/**
	 * Stack of folder paths. The last element is the folder on screen, and it is seeded with the
	 * folderPath extra in onCreate. Every push or pop must be mirrored in arrayPathNavigation.
	 */
	ArrayList<String> arrayPath;
	/**
	 * Display names parallel to arrayPath, shown by adapterPath in the breadcrumb bar.
	 */
	ArrayList<String> arrayPathNavigation = new ArrayList<String>();
	ProgressDialog searchProgress;
	Dialog waiting;
	private Thread downloadFile_Thread;

	AdapterPath adapterPath;
	RelativeLayout bottomLayout;
	ImageButton btHome, btSort;
	ImageView navigationBar;
	RelativeLayout.LayoutParams navLayoutParam;
	/**
	 * Width computed from adapterPath. It sizes the breadcrumb list and the navigation bar after
	 * each change.
	 */
	int currentWidthPath = 0, miniMizeWidth = 0;

	static PullToRefreshListView listFile;

	Handler handler = new Handler();
	QuickAction quickAction, quickActionSort;

	/**
	 * Read from the intent extras. folderPath is then rewritten to the current folder on each
	 * navigation and load.
	 */
	String fragmentType = "", folderPath = "", fileName = "";
	/**
	 * First visible list position saved per depth, indexed by the stack size before a folder is
	 * pushed. When Back returns to that depth, loadContent restores it. Depths of 30 or more are
	 * not tracked, and 0 means nothing to restore.
	 */
	int[] selectionIndexArray = new int[30];
	/**
	 * loadContent ignores calls while this is true. The worker thread sets it and clears it again.
	 */
	boolean isLoading = false;
	/**
	 * 0 = name, 1 = date, 2 = type. It picks the sort method after loading and the flag passed to
	 * the WebDAV query.
	 */
	private int sortType = 0;
	HorizontalListView listPath;
	CustomAlertDialogBuilder cannotCommunicate;
	CustomAlertDialogBuilder unsupported_dialog;

	/**
	 * Default shared preferences. KEY_SORT holds the sort type and INCREASING holds the direction
	 * that every sort method re-reads.
	 */
	public static SharedPreferences preSort;
	public static SharedPreferences.Editor editor;
	public static int type_sort;
	public static String KEY_SORT = "SORT";

	public static String INCREASING = "INCREASING";
	public static boolean increasing = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the saved direction before any list is sorted.
		preSort = PreferenceManager.getDefaultSharedPreferences(this);
		increasing = preSort.getBoolean(INCREASING, true);
		// The music branch below writes through this shared preference object before launching the
		// player.
		ViewPlaybackActivity.songPost = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.activity_file_exploser);
		ServiceMediaPlayer.activityFileExplore = this;
		// Phones are locked to portrait; tablets may rotate.
		if (!Utilities.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// All three extras are read without checks, so the launching intent must carry a bundle.
		fragmentType = getIntent().getExtras().getString("fragmentType");
		folderPath = getIntent().getExtras().getString("folderPath");
		fileName = getIntent().getExtras().getString("fileName");
		waiting = new Dialog(this);
		waiting.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waiting.setContentView(R.layout.dialog_waiting);
		waiting.setCancelable(false);

		cannotCommunicate = new CustomAlertDialogBuilder(this);
		cannotCommunicate.setMessage(getResources().getString(R.string.cannot_communicate));
		cannotCommunicate.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		searchProgress = new ProgressDialog(this);
		searchProgress.setMessage(getString(R.string.loading));
		searchProgress.setCancelable(false);
		searchProgress.setCanceledOnTouchOutside(false);

		unsupported_dialog = new CustomAlertDialogBuilder(this);
		unsupported_dialog.setMessage(R.string.cannot_open_this_file);
		unsupported_dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		btHome = (ImageButton) findViewById(R.id.imHome);
		btHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Empties the path stack before closing the screen.
				arrayPath.removeAll(arrayPath);
				finish();
			}
		});
		navigationBar = (ImageView) findViewById(R.id.tvNavigation);
		btSort = (ImageButton) findViewById(R.id.imSort);
		btSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sort button opens the select/sort menu, not the sort list directly.
				quickAction.show(btSort);

			}
		});
		bottomLayout = (RelativeLayout) findViewById(R.id.bottomActionBar);
		listFile = (PullToRefreshListView) findViewById(R.id.lvFileExploser);
		listFile.setTextRefreshing("");
		registerForContextMenu(listFile);
		listFile.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			public void onRefresh() {
				// Reloads the folder on top of the stack. loadContent only starts the worker, so
				// the pull indicator is reset at once and the progress dialog covers the actual
				// load.
				loadContent(arrayPath.get(arrayPath.size() - 1));
				listFile.onRefreshComplete();
			}
		});
		listFile.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				/**
				 * If selected item is a folder, reload list with that item's
				 * childs Otherwise, open an activity to decode and show photo
				 * or music
				 */
				try {
					// Any exception in this handler, such as an index outside allItem, is
					// swallowed by the outer catch.
					DataFile item = allItem.get(position);
					int path_len = arrayPath.size();
					// Saves the scroll position of the current depth before the push, so that
					// coming back here can restore it.
					if (path_len < selectionIndexArray.length) {
						selectionIndexArray[path_len] = listFile.getFirstVisiblePosition();
					}
					if (item.isFolder()) {
						arrayPath.add(item.getPath());
						arrayPathNavigation.add(item.getName());
						adapterPath.notifyDataSetChanged();
						// Re-reads the stored sort type so the new folder uses the last chosen
						// order.
						sortType = preSort.getInt(KEY_SORT, 2);
						loadContent(item.getPath());
					} else {
						String extName = "";
						String fileName = item.getName();
						try {
							// The extension keeps its dot and is lowercased, e.g. "Song.MP3" gives
							// ".mp3". A name with no dot leaves it empty and shows the unsupported
							// dialog.
							int lastIndexoOfDot = fileName.lastIndexOf(".");
							if (lastIndexoOfDot != -1) {
								extName = fileName.substring(lastIndexoOfDot, fileName.length()).toLowerCase();
							}
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
						}
						if (extName.equals("")) {
							unsupported_dialog.show();
						} else if (Utilities.checkContainsImage(extName)) {
							Intent inte = new Intent(FileExplorer.this, ViewPhotoActivity.class);
							inte.putExtra("folderPath", item.getParentPath());
							inte.putExtra("fileName", fileName);
							inte.putExtra("fragmentType", fragmentType);
							// Passes the names of all photos in the current list so the viewer can
							// page through them.
							inte.putStringArrayListExtra("fileList", Utilities.getPhotoNameItemList(allItem));
							startActivityForResult(inte, 1);
						} else if (Utilities.checkContainsMusic(extName)) {
							// The test is true when extName is ".m4a" or any substring of it;
							// those names get the toast instead of the player.
							if (!".m4a".contains(extName)) {
								//Launch activity to decode music file
								ViewPlaybackActivity.song_editor = ViewPlaybackActivity.songPost.edit();
								ViewPlaybackActivity.song_editor.putBoolean(ViewPlaybackActivity.KEY_DES, false);
								ViewPlaybackActivity.song_editor.commit();
								Intent inte = new Intent(FileExplorer.this, ViewPlaybackActivity.class);
								// Sends the current folder path and this file's name, plus the
								// list of audio names from allItem.
								inte.putExtra("folderPath", folderPath);
								inte.putExtra("fileName", fileName);
								inte.putExtra("name", fileName);
								inte.putExtra("fragmentType", fragmentType);
								inte.putStringArrayListExtra("fileList", Utilities.getAudioNameItemList(allItem));
								startActivityForResult(inte, 1);
							} else {
								//.m4a files are not played here
								Toast.makeText(getApplicationContext(), R.string.cannot_open_this_file, Toast.LENGTH_LONG).show();
							}
						} else if (Utilities.checkContainsVideo(extName)) {
							/**
							 * If in TOGO Drive there is a streaming file,
							 * pause that to view the video
							 */
							if (ServiceMediaPlayer.mediaPlayer != null && ServiceMediaPlayer.mediaPlayer.isPlaying()) {
								ServiceMediaPlayer.mediaPlayer.pause();
								ServiceMediaPlayer.removeDefaultNotification(null);
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								/**
								 * On KitKat and later, formats other than mp4
								 * and 3gp are opened via an Intent
								 */
								String fileExtension = item.getPath().substring(item.getPath().lastIndexOf(".") + 1, item.getPath().length()).toLowerCase();
								String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
								if (mimeType == null) {
									mimeType = "*/" + fileExtension;
								}
								checkVideoFormatForKitKat(item, fileName, fileExtension, mimeType);
							} else {

								Intent inte = new Intent(FileExplorer.this, ViewVideoActivity.class);
								inte.putExtra("folderPath", folderPath);
								inte.putExtra("fileName", fileName);
								inte.putExtra("fragmentType", fragmentType);
								inte.putStringArrayListExtra("fileList", Utilities.getVideoNameItemList(allItem));
								startActivityForResult(inte, 1);
							}
						} else {
							//Open file from external storage
							if (fragmentType.equalsIgnoreCase("phone")) {
								Utilities.openAppFunction(new File(item.getPath()), FileExplorer.this);
							} else {
								//Open file from TOGO Drive server
								downloadAndOpenAppFunction(item);
							}
						}
					}
				} catch (Exception e) {
				}
			}
		});

		// Both popups must exist before the sort button is tapped. The path stack is seeded here,
		// before onResume first reads its top.
		initPopupSelect();
		initPopupSort();
		arrayPath = new ArrayList<String>();
		arrayPath.add(folderPath);
		arrayPathNavigation.add(fileName);
		adapterPath = new AdapterPath(arrayPathNavigation, getApplicationContext());
		listPath = (HorizontalListView) findViewById(R.id.listPath);
		listPath.setAdapter(adapterPath);
		listPath.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Tapping the last crumb skips the reload and only scrolls the bar.
					if (position != (arrayPath.size() - 1)) {
						folderPath = arrayPath.get(position);
						// Pops down to the tapped crumb. Example: stack [A, B, C, D] and position
						// 1 removes D and C, leaving [A, B], and then B is loaded.
						while (position < arrayPath.size() - 1) {
							arrayPath.remove(arrayPath.size() - 1);
							arrayPathNavigation.remove(arrayPathNavigation.size() - 1);
						}
						loadContent(folderPath);
						adapterPath.notifyDataSetChanged();
						// Recomputes the breadcrumb width after the stack shrinks and reapplies it
						// to the right of the home button.
						currentWidthPath = Utilities.getWidthAdapter(adapterPath, FileExplorer.this);
						navLayoutParam = new RelativeLayout.LayoutParams(currentWidthPath, LayoutParams.MATCH_PARENT);
						navLayoutParam.addRule(RelativeLayout.RIGHT_OF, R.id.imHome);
						listPath.setLayoutParams(navLayoutParam);
					}
					// Scrolls the breadcrumb bar to offset 500 after a 500 ms delay.
					listPath.postDelayed(new Runnable() {
						public void run() {
							listPath.scrollTo(500);
						}
					}, 500);
				} catch (Exception e) {
				}
			}
		});

	}

	protected void onResume() {

		try {

			// Runs on every resume, including the first after onCreate, so this is where the
			// initial folder is loaded. It also picks up a sort type saved elsewhere.
			sortType = preSort.getInt(KEY_SORT, 2);
			loadContent(arrayPath.get(arrayPath.size() - 1));
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back pops one folder level, and at the root closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// With more than one level on the stack, Back pops one level and reloads the parent.
			// At the root it closes the screen. Back is not passed to super.
			if (arrayPath.size() > 1) {
				try {
					arrayPath.remove(arrayPath.size() - 1);
					arrayPathNavigation.remove(arrayPathNavigation.size() - 1);
					// The new top of the stack becomes the current folder.
					folderPath = arrayPath.get(arrayPath.size() - 1);

					loadContent(folderPath);
					adapterPath.notifyDataSetChanged();
					currentWidthPath = Utilities.getWidthAdapter(adapterPath, this);
					navLayoutParam = new RelativeLayout.LayoutParams(currentWidthPath, LayoutParams.MATCH_PARENT);
					navLayoutParam.addRule(RelativeLayout.RIGHT_OF, R.id.imHome);
					listPath.setLayoutParams(navLayoutParam);
					listPath.postDelayed(new Runnable() {
						public void run() {
							listPath.scrollTo(500);
						}
					}, 500);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				finish();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Init popup view when user chooses EDIT button
	 */
	private void initPopupSelect() {
		// Action ids 0 and 1 are matched by the switch in the listener below.
		ActionItem itemSelect = new ActionItem(0, getString(R.string.select_file), null);
		ActionItem itemSort = new ActionItem(1, getString(R.string.sort), null);
		quickAction = new QuickAction(getApplicationContext(), LinearLayout.VERTICAL);
		quickAction.addActionItem(itemSelect);
		quickAction.addActionItem(itemSort);
		quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {

			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId) {
					// Select item
					case 0:
						// Opens the selection screen on the current folder, its display name and
						// the current scroll position.
						Intent intent = new Intent(FileExplorer.this, SelectModeActivity.class);
						intent.putExtra("fragmentType", fragmentType);
						intent.putExtra("folderPath", arrayPath.get(arrayPath.size() - 1));
						intent.putExtra("fileName", arrayPathNavigation.get(arrayPathNavigation.size() - 1));
						intent.putExtra("startPosition", listFile.getFirstVisiblePosition());
						startActivity(intent);
						break;
					// Show popup sort
					case 1:
						quickActionSort.show(btSort);
						break;

					default:
						break;
				}
			}
		});
	}

	/**
	 * Init sort popup, do sort when user chooses options
	 */
	private void initPopupSort() {
		// Ids 0–4 map as follows: 0 name ascending, 1 name descending, 2 date newest first
		// (descending), 3 date oldest first (ascending), 4 type.
		ActionItem itemNameAZ = new ActionItem(0, getString(R.string.name_a_z), null);
		ActionItem itemNameZA = new ActionItem(1, getString(R.string.name_z_a), null);
		ActionItem itemDateNewOld = new ActionItem(2, getString(R.string.date_new_old), null);
		ActionItem itemDateOldNew = new ActionItem(3, getString(R.string.date_old_new), null);
		ActionItem itemType = new ActionItem(4, getString(R.string.file_type), null);
		quickActionSort = new QuickAction(getApplicationContext(), LinearLayout.VERTICAL);
		quickActionSort.addActionItem(itemNameAZ);
		quickActionSort.addActionItem(itemNameZA);
		quickActionSort.addActionItem(itemDateNewOld);
		quickActionSort.addActionItem(itemDateOldNew);
		quickActionSort.addActionItem(itemType);
		quickActionSort.setOnActionItemClickListener(new OnActionItemClickListener() {

			public void onItemClick(QuickAction source, int pos, int actionId) {
				// The handler runs on the UI thread and commits before it returns. The sort that
				// loadContent posts back to this thread therefore runs after the commit and reads
				// the new INCREASING value. If a load is already running, loadContent ignores the
				// call and the choice is only stored.
				editor = preSort.edit();
				switch (actionId) {
					case 0:
						sortType = 0;
						increasing = true;
						loadContent(arrayPath.get(arrayPath.size() - 1));
						editor.putInt(KEY_SORT, 0);
						break;
					case 1:
						sortType = 0;
						increasing = false;
						loadContent(arrayPath.get(arrayPath.size() - 1));
						editor.putInt(KEY_SORT, 0);
						break;
					case 2:
						sortType = 1;
						increasing = false;
						loadContent(arrayPath.get(arrayPath.size() - 1));
						editor.putInt(KEY_SORT, 1);
						break;
					case 3:
						sortType = 1;
						increasing = true;
						loadContent(arrayPath.get(arrayPath.size() - 1));
						editor.putInt(KEY_SORT, 1);
						break;
					case 4:
						// Choosing type again flips the direction each time; that direction then
						// orders folder names and file names.
						sortType = 2;
						if (increasing) {
							increasing = false;
						} else {
							increasing = true;
						}
						loadContent(arrayPath.get(arrayPath.size() - 1));
						editor.putInt(KEY_SORT, 2);
						break;
					default:
						break;
				}
				editor.putBoolean(INCREASING, increasing);
				editor.commit();
			}
		});
	}

	private void loadContent(final String path) {
		// Before starting, stops the previous adapter's thumbnail and cache threads and clears all
		// three lists. The progress dialog is shown through the handler.
		if (!isLoading) {
			// Prepare tasks before executing
			if (adapterFiles != null) {
				adapterFiles.thumbnailsLoader.stopThreads = true;
				Utilities.stopCacheThread(adapterFiles);
			}
			folderPath = path;
			allItem.clear();
			foldersItem.clear();
			filesItem.clear();
			handler.post(new Runnable() {

				public void run() {
					searchProgress.show();
				}
			});
			new Thread(new Runnable() {

				public void run() {
					isLoading = true;
					// Local branch. A null from listFiles (e.g. an unreadable folder) leaves the
					// lists empty. Names starting with "." are skipped.
					if (fragmentType.equalsIgnoreCase("phone")) {
						File currentFile = new File(path);
						if (currentFile != null) {
							File[] files = currentFile.listFiles();
							// listFiles() returns null for unreadable folders
							if (files != null) {
								for (File file : files) {
									DataFile item = new DataFile(file);
									if (!item.getName().startsWith(".")) {
										if (item.isFolder()) {
											foldersItem.add(item);
										} else {
											filesItem.add(item);
										}
									}
								}
							}
						}
					} else {
						MultiStatusResponse[] responses;
						// Name and type sorts query with the flag true, and date sort with false.
						if (sortType == 0 || sortType == 2) {
							responses = Utilities.findMethod(
									Utilities.encode(path),
									true);
						} else {
							responses = Utilities
									.findMethod(
											Utilities.encode(path),
											false);
						}
						String firstitem = "";
						if (responses != null) {
							for (int i = 0; i < responses.length; i++) {
								MultiStatusResponse currResponse = responses[i];
								// Responses without a status are skipped. The status code of the
								// first entry selects which property set is read.
								if (currResponse.getStatus().length == 0) {
									continue;
								}

								int status = currResponse.getStatus()[0]
										.getStatusCode();
								DavPropertySet propSet = currResponse
										.getProperties(status);
								String href = currResponse.getHref();
								String mContentType = Utilities
										.getContentType(propSet);
								String lastmodified = Utilities
										.getLastModified(propSet);
								String sizeStr = Utilities.getSize(propSet);
								long size = 0;
								try {
									// A missing or non-numeric size leaves the size at 0.
									size = Long.parseLong(sizeStr);
								} catch (Exception e) {
								}
								try {
									href = URLDecoder.decode(href, "UTF-8");
								} catch (IOException e) {
									e.printStackTrace();
								}
								// The first response is the listed folder itself. Its decoded href
								// is the prefix cut from every later href to get the entry name.
								// Example: first "/dav/pics/" and href "/dav/pics/cat.jpg" give
								// "cat.jpg".
								if (i == 0) {
									firstitem = href;
								} else {
									final String fileName = href
											.substring(firstitem.length());
									boolean isFolder = false;
									// Only the content type "httpd/unix-directory" marks an entry
									// as a folder.
									if (mContentType
											.equals("httpd/unix-directory")) {
										isFolder = true;
									} else {
										isFolder = false;
									}

									DataFile item;
									if (!fileName.startsWith(".")) {
										item = new DataFile(fileName, href,
												firstitem, lastmodified, size,
												isFolder);
										if (item.isFolder()) {
											foldersItem.add(item);
										} else {
											filesItem.add(item);
										}
									}

								}
							}
						}

					}
					runOnUiThread(new Runnable() {

						public void run() {
							// UI step: sorts into allItem, resizes the breadcrumb list and the
							// navigation bar (crumbs plus home button width), binds a new adapter,
							// then restores any saved scroll position.
							if (sortType == 0) {
								sortByName();
							} else if (sortType == 1) {
								sortByDate();
							} else if (sortType == 2) {
								sortByType();
							}
							currentWidthPath = Utilities.getWidthAdapter(adapterPath, FileExplorer.this);
							navLayoutParam = new RelativeLayout.LayoutParams(currentWidthPath, LayoutParams.MATCH_PARENT);
							navLayoutParam.addRule(RelativeLayout.RIGHT_OF, R.id.imHome);
							listPath.setLayoutParams(navLayoutParam);
							navigationBar.getLayoutParams().width = (currentWidthPath + btHome.getLayoutParams().width);
							adapterFiles = new AdapterFileExplorer(allItem,
									fragmentType, FileExplorer.this);
							listFile.setAdapter(adapterFiles);
							listPath.scrollTo(500);
							int path_len = arrayPath.size();
							// Restores a nonzero saved position only if it still fits the new
							// list, then resets it so it is used once.
							if (path_len < selectionIndexArray.length && selectionIndexArray[path_len] != 0) {
								if (selectionIndexArray[path_len] < allItem.size()) {
									listFile.setSelection(selectionIndexArray[path_len]);
								}
								selectionIndexArray[path_len] = 0;
							}
							isLoading = false;
							searchProgress.cancel();
						}
					});
					isLoading = false;
				}
			}).start();
		}

	}

	/**
	 * Merges folders and files and sorts the whole list by name, ignoring case, so folders and
	 * files interleave. The direction is re-read from the preferences.
	 */
	private static void sortByName() {
		increasing = preSort.getBoolean(INCREASING, true);
		allItem.clear();
		allItem.addAll(foldersItem);
		allItem.addAll(filesItem);
		Collections.sort(allItem, new Comparator<DataFile>() {

			public int compare(DataFile a, DataFile b) {
				if (increasing) {
					return a.getName().compareToIgnoreCase(b.getName());
				} else {
					return b.getName().compareToIgnoreCase(a.getName());
				}
			}
		});
	}

	/**
	 * Folders come first, sorted by name. Files are sorted by name and then by extension.
	 * Collections.sort is stable, so files that share an extension keep their name order. The
	 * extension pass is always ascending; only the name order follows the direction.
	 */
	private static void sortByType() {
		increasing = preSort.getBoolean(INCREASING, true);
		allItem.clear();
		Collections.sort(foldersItem, new Comparator<DataFile>() {

			public int compare(DataFile a, DataFile b) {
				if (increasing) {
					return a.getName().compareToIgnoreCase(b.getName());
				} else {
					return b.getName().compareToIgnoreCase(a.getName());
				}
			}
		});
		Collections.sort(filesItem, new Comparator<DataFile>() {

			public int compare(DataFile a, DataFile b) {
				if (increasing) {
					return a.getName().compareToIgnoreCase(b.getName());
				} else {
					return b.getName().compareToIgnoreCase(a.getName());
				}
			}
		});
		Collections.sort(filesItem, new Comparator<DataFile>() {

			public int compare(DataFile a, DataFile b) {
				String ax = Utilities.getExtension(a.getName());
				String bx = Utilities.getExtension(b.getName());
				return ax.compareToIgnoreCase(bx);
			}
		});
		allItem.addAll(foldersItem);
		allItem.addAll(filesItem);

	}

	/**
	 * Sorts the merged list by the text form of getLastModifyDate(), compared without case. This
	 * matches time order only when that text sorts the same way.
	 */
	private static void sortByDate() {
		increasing = preSort.getBoolean(INCREASING, true);
		allItem.clear();
		allItem.addAll(foldersItem);
		allItem.addAll(filesItem);
		Collections.sort(allItem, new Comparator<DataFile>() {

			public int compare(DataFile a, DataFile b) {
				String dA = a.getLastModifyDate() + "";
				String dB = b.getLastModifyDate() + "";
				if (increasing) {
					return dA.compareToIgnoreCase(dB);
				} else {
					return dB.compareToIgnoreCase(dA);
				}

			}
		});
	}

	private void downloadAndOpenAppFunction(final DataFile item) {
		final String fileName = item.getName();
		// The host URL prefix is cut off the parent path. Example: a parent path of HostWebURL
		// followed by "/a/b" gives the folder RalvaVex_CACHE + "/a/b".
		final File tempFolder = new File(Utilities.RalvaVex_CACHE + item.getParentPath().substring(Utilities.HostWebURL.length()));
		final String internalFile = tempFolder.getAbsolutePath() + "/" + fileName;
		File cacheBase = new File(Utilities.RalvaVex_CACHE);
		// The local folder is built from the remote parent path, so a server-supplied name decides
		// where it lands. Both the folder and the target file must resolve inside RalvaVex_CACHE,
		// or the file is refused with the unsupported dialog.
		if (!isWithinFolder(cacheBase, tempFolder) || !isWithinFolder(cacheBase, new File(internalFile))) {
			unsupported_dialog.show();
			return;
		}
		if (!tempFolder.exists()) {
			tempFolder.mkdirs();
		}
		File f = new File(internalFile);
		// A cached copy is reused only when its length equals the remote size. Otherwise it is
		// downloaded again.
		if (f.exists()) {
			long remoteSize = Utilities.getFileSize(item.getPath());
			if (remoteSize == f.length()) {
				Utilities.openAppFunction(f, this);
				return;
			}
		}
		final Dialog myProgress = new Dialog(FileExplorer.this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_download);
		final ProgressBar progress_dl = (ProgressBar) myProgress.findViewById(R.id.progressbar_copy);
		progress_dl.setMax(100);
		final TextView txtFileName = (TextView) myProgress.findViewById(R.id.txtfilename);
		txtFileName.setText(getString(R.string.loading) + fileName);
		final TextView txtCount = (TextView) myProgress.findViewById(R.id.txtcountfile);
		txtCount.setText("0%");
		// Cancel sets the shared stop flag, interrupts the download thread and closes the dialog
		// 500 ms later.
		myProgress.findViewById(R.id.cancel_download).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Utilities.stopThreadFlag = true;
				handler.postDelayed(new Runnable() {
					public void run() {
						myProgress.cancel();
					}
				}, 500);
				if (Utilities.stopThreadFlag && downloadFile_Thread != null) {
					downloadFile_Thread.interrupt();
				}
			}
		});
		// Back cannot dismiss the dialog; only cancel or the end of the download closes it.
		myProgress.setCancelable(false);
		myProgress.show();
		downloadFile_Thread = new Thread(new Runnable() {
			public void run() {
				// Downloads the item from its remote parent folder into tempFolder and updates the
				// text and progress views through the handler.
				final int downloadResult = Utilities.downloadWithProcessAndCheck(item.getParentPath(), tempFolder.getAbsolutePath(), item.getName(), txtFileName, txtCount, progress_dl, handler, false);
				handler.post(new Runnable() {
					public void run() {
						myProgress.cancel();
						// Only a result of 1 opens the file. Any other result just closes the
						// dialog.
						if (downloadResult == 1) {
							Utilities.openAppFunction(new File(internalFile), FileExplorer.this);
						}
					}
				});
			}
		});
		downloadFile_Thread.start();
	}

	private static boolean isWithinFolder(File base, File file) {
		try {
			// Canonical paths resolve ".." and symbolic links before the comparison. Example: base
			// "/c" and "/c/../x" resolve to "/x", which is outside.
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			// The trailing separator stops a sibling such as "/cache2" from matching base
			// "/cache". A path equal to the base itself counts as inside. Any IOException counts
			// as outside.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return path.equals(basePath) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reorders allItem from the static folder and file lists without notifying any adapter. Type
	 * values other than 0–2 leave it unchanged.
	 */
	public static void setSort(int type) {
		if (type == 0) {
			sortByName();
		} else if (type == 1) {
			sortByDate();
		} else if (type == 2) {
			sortByType();
		}

	}

	protected void onDestroy() {
		try {
			// Cache-clearing errors on destroy are ignored.
			Utilities.clearCache(adapterFiles);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	protected void onPause() {
		// Stops the adapter's cache thread whenever the screen leaves the foreground.
		Utilities.stopCacheThread(adapterFiles);
		super.onPause();
	}

	/**
	 * Opens .3gp and .mp4 files in the app's video view; other formats are
	 * handed to another app via an Intent, after an optional note.
	 */
	private void checkVideoFormatForKitKat(final DataFile selectedItem, String fileName, String fileExtension, final String mimeType) {
		if (fileExtension.equals("mp4") || fileExtension.equals("3gp")) {
			Intent inte = new Intent(FileExplorer.this, ViewVideoActivity.class);
			// Passes the current folder, the file name and all video names in the list.
			inte.putExtra("folderPath", folderPath);
			inte.putExtra("fileName", fileName);
			inte.putExtra("fragmentType", fragmentType);
			inte.putStringArrayListExtra("fileList", Utilities.getVideoNameItemList(allItem));
			startActivityForResult(inte, 1);
		} else {
			boolean result;
			final SharedPreferences sharedPreferences = getSharedPreferences("ralvavex_preferences", Context.MODE_PRIVATE);
			// The note is on by default, so it appears until the user ticks the checkbox. It is
			// stored in a separate private preference file.
			result = sharedPreferences.getBoolean("Note_Open_In", true);
			if (result) {
				// The note dialog is built and shown through the handler. The intent is only sent
				// after OK is pressed.
				handler.post(new Runnable() {
					public void run() {
						final CheckBox checkBox = new CheckBox(FileExplorer.this);
						checkBox.setText(R.string.dont_show_again);
						LinearLayout linearLayout = new LinearLayout(FileExplorer.this);
						linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						linearLayout.addView(checkBox);

						CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(FileExplorer.this);
						alertDialogBuilder.setView(linearLayout);
						alertDialogBuilder.setTitle(R.string.information);
						alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
						alertDialogBuilder.setMessage(R.string.open_in_for_kitkat);
						alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();

								// Note "open in" was shown. If the checkbox is
								// checked, do not show it again.
								SharedPreferences.Editor editor = sharedPreferences.edit();
								// Stores the inverse of the checkbox, so a ticked box turns the
								// note off for later videos.
								editor.putBoolean("Note_Open_In", !checkBox.isChecked());
								editor.commit();
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									// The item is passed as a file URI on the phone and as its
									// encoded URL on the box. If no app matches, the unsupported
									// dialog is shown.
									intent.setDataAndType(fragmentType.equalsIgnoreCase("phone") ? Uri.fromFile(new File(selectedItem.getPath())) : Uri.parse(Utilities.encode(selectedItem.getPath())), mimeType);
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
									unsupported_dialog.show();
								}
							}
						});
						alertDialogBuilder.setCancelable(false);

						// show it
						alertDialogBuilder.show();
					}
				});
			} else {
				// With the note turned off, the video goes straight to another app. Local files
				// use a file URI and server files their encoded URL. If no app can open it, the
				// unsupported dialog is shown.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(fragmentType.equalsIgnoreCase("phone") ? Uri.fromFile(new File(selectedItem.getPath())) : Uri.parse(Utilities.encode(selectedItem.getPath())), mimeType);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					unsupported_dialog.show();
				}
			}
		}

	}
}
