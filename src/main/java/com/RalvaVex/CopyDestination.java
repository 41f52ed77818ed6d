package com.RalvaVex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.RalvaVex.adapter.AdapterFileExplorer;
import com.RalvaVex.adapter.AdapterFragment;
import com.RalvaVex.adapter.AdapterPath;
import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.elements.DataFile;
import com.RalvaVex.elements.StorageOptions;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;
import com.devsmart.android.ui.HorizontalListView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.property.DavPropertySet;

public class CopyDestination extends Activity {
	/**
	 * DNS-SD service types handed to JmDNS; serviceResolved compares each event's type with them
	 * to decide whether it fills the web_* keys or the drive_* keys of a driveList entry.
	 */
	private static final String DRIVE_TYPE = "_drive._tcp.local.";
	private static final String ROUTER_TYPE = "_router._tcp.local.";
	/**
	 * Instance name that JmDNS.create announces for this phone while discovery runs.
	 */
	public static final String HOSTNAME = "RalvaVex";
	/**
	 * Static, so one Wi-Fi multicast lock is shared; StartBonjourDiscover acquires it and
	 * StopBonjourDiscover releases it and sets it back to null, so a stop without a start does
	 * nothing with it.
	 */
	private static WifiManager.MulticastLock mLock = null;

	public static boolean copyDestination = false;
	AdapterFileExplorer adapter ;
	AdapterPath adapterPath;
	CustomAlertDialogBuilder alertDialog;
	ArrayList<String> arraySource;
	Button btOK;
	TextView btnCancel;
	ImageButton btnNewFolder;
	/**
	 * Timer and task that run checkConnection every 60 seconds during a storage-to-storage copy;
	 * copyFileBetweenStorage cancels the timer on every way out of its loop.
	 */
	TimerTask checkConnectionTask;
	Timer checkConnectionTimer;
	ArrayList<String> currentArrayFileName;
	Dialog deleting_dialog;
	AlertDialog.Builder dialogOK;
	AlertDialog.Builder dlCompletedCopy;
	AlertDialog.Builder dlFailCopy;
	AlertDialog.Builder dlNotEnoughSpace;
	CustomAlertDialogBuilder dlNotFound;
	AlertDialog.Builder dlReadOnly;
	ListView listFiles ;
	HorizontalListView listPath;
	ProgressDialog loadingProgress;
	Dialog myProgress;
	LayoutParams navLayoutParam;
	ImageView navigationBar;
	ProgressBar progressCount;
	ProgressBar progressPercent;
	ProgressBar progress_del;
	ProgressDialog searching;
	TextView txtCount;
	TextView txtCountFile_del;
	TextView txtFileName;
	TextView txtFileName_del;
	TextView txtPercent;
	Dialog waiting;
	Handler handle = new Handler();
	/**
	 * isLoading keeps loadContent(path) from starting a second listing while one is in flight.
	 * stopThreadFlag starts true and is cleared only when a transfer begins; the cancel button and
	 * a failed checkConnection set it again, and every copy loop tests it before each item. isRoot
	 * is true while the two-entry root list is shown, and the back key then finishes the activity.
	 */
	boolean  isLoading = false,stopThreadFlag = true,isRoot = false;
	/**
	 * The fragment types hold "phone", "card" or "usb"; fragmentTypeTo is "" while a storage
	 * picker or the root list is shown, which onResume and onKeyDown test. basePath is the top of
	 * the chosen destination storage, where the up-one-level entry leaves to the picker instead.
	 * fileName is the item being transferred and is read by updateTextLabelAndProgress on the UI
	 * thread.
	 */
	String fragmentTypeFrom = "",fragmentTypeTo = "", folderPathFrom = "", folderPathTo ="", fileName = "", basePath = "";
	/**
	 * Replaced in onCreate by SelectModeActivity's static list; the transfers build each source
	 * path from an item's name under folderPathFrom.
	 */
	ArrayList<DataFile> SelectedItems = new ArrayList<DataFile>(); 
	boolean isMove = false;
	/**
	 * allItem is what the file list shows: after sortByName, foldersItem (up-one-level entry
	 * included) followed by filesItem.
	 */
	ArrayList<DataFile> allItem = new ArrayList<DataFile>();
	ArrayList<DataFile> foldersItem = new ArrayList<DataFile>();
	ArrayList<DataFile> filesItem = new ArrayList<DataFile>();

	/**
	 * Saved scroll positions indexed by breadcrumb depth, that is arrayPath.size() when an entry
	 * is tapped; 0 means nothing is saved, and depths of 30 or more are not saved.
	 */
	int[] selectionIndexArray = new int[30];
	/**
	 * Parallel stacks: arrayPath holds the full path or URL of each opened folder and
	 * arrayPathNavigation its breadcrumb label, so every push and pop must touch both to keep
	 * crumb positions matching paths.
	 */
	ArrayList<String> arrayPath = new ArrayList<String>();
	private  ArrayList<String> arrayPathNavigation = new ArrayList<String>();
	/**
	 * IP from the "ip" property of the latest resolved service event.
	 */
	String ip ="";
	int count = 0;
	/**
	 * Keyed by IP; a router-type record and a drive-type record from the same IP merge into one
	 * inner map.
	 */
	HashMap<String,HashMap<String, Object>> driveList = new HashMap<String,HashMap<String, Object>>();
	private JmDNS JmDNS_Obj = null;
	private ServiceListener Drive_Listerner = null;
	Handler searchHandler = new Handler();	
	Handler loadContentHandler = new Handler();
	/**
	 * Set by serviceResolved once a drive port is known, and polled by CheckGetBonjourMsg to stop
	 * waiting.
	 */
	private boolean RalvaVexFlag = false;
	Handler DriveListHandler = new Handler();
	/**
	 * Makes CheckConnectionTask skip its first run, which the timer fires at once because the
	 * delay is 0.
	 */
	boolean  isFirstTime = true;
	/**
	 * Request code for the ACTION_CREATE_DOCUMENT intent, matched in onActivityResult.
	 */
	final int ACTIVITY_RESULT_FOR_COPY_FILE = 200;
	/**
	 * Index of the next selected item; each loop advances it only after that item succeeds, so
	 * after a failure SelectedItems.size() - i is the count not transferred. With five items and
	 * the third failing, i is 2 and the message reports 3.
	 */
	int i= 0;

	/**
	 * The caller must pass isMove, fragmentType and folderPath as extras; the views are wired and
	 * the root list shown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_copy_destination);
        // Device.checkOutOfDate runs on its own thread, so onCreate does not wait for it.
        new Thread(new Runnable() {
            public void run() {
                Device.checkOutOfDate();
            }
        }).start();

		Bundle extras = getIntent().getExtras();
		isMove = extras.getBoolean("isMove");
		fragmentTypeFrom = extras.getString("fragmentType");
		folderPathFrom = extras.getString("folderPath");
		// The list is taken by reference from SelectModeActivity, so it must be filled before this
		// activity starts; initDialog sizes the progress bar from it.
		SelectedItems = SelectModeActivity.SelectedItems;

		btOK = (Button) findViewById(R.id.btOKCopyDestination);

		// OK and new-folder stay hidden until loadContent(path) shows a real destination folder,
		// so nothing can be copied onto the root list or a storage picker.
		btOK.setVisibility(View.GONE);
		btOK.setOnClickListener(listenerCopy);
		if(isMove)
			btOK.setText(R.string.move_here);
		else
			btOK.setText(R.string.copy_here);

		navigationBar = (ImageView) findViewById(R.id.tvNavigationDestination);

		btnCancel = (TextView) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				CopyDestination.this.finish();
			}
		});

		btnNewFolder = (ImageButton)findViewById(R.id.btnNewFolder);
		btnNewFolder.setVisibility(View.GONE);
		btnNewFolder.setOnClickListener(listenerNewFolder);

		listFiles = (ListView) findViewById(R.id.lvFilesCopyDestination);
		listPath = (HorizontalListView) findViewById(R.id.listPathDestination);
		// Tapping a crumb pops both stacks until that crumb is last, then reloads it; tapping the
		// last crumb does nothing. With four crumbs and a tap on position 1, two entries are
		// removed and arrayPath.get(1) is loaded.
		listPath.setOnItemClickListener(new OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				if(position != arrayPath.size() - 1)
				{
					while(position<arrayPath.size() - 1)
					{
						arrayPath.remove(arrayPath.size() - 1);
						arrayPathNavigation.remove(arrayPathNavigation.size() - 1);
					}
					loadContent(arrayPath.get(arrayPath.size() - 1));
					adapterPath.notifyDataSetChanged();
				}
			}
		});

		// initDialog must follow the SelectedItems assignment because it reads the list size;
		// fragmentTypeTo is still "" here, so the percent bar starts visible only when the source
		// is the phone.
		initDialog();
		initDialogLoadingProgress();
		loadRoot();
	}
	/**
	 * Builds and shows the not-found dialog in one call; its OK button only closes it.
	 */
	private void initDialogNotfound() {
        dlNotFound = new CustomAlertDialogBuilder(this);
        dlNotFound.setTitle(R.string.tgb_not_found);
        dlNotFound.setMessage(R.string.please_check_tgb_with_blue_light);
        dlNotFound.setCancelable(false);
        dlNotFound.setPositiveButton(getString(R.string.ok), null);
        dlNotFound.show();
    }
	/**
	 * On OK the success dialog returns RESULT_OK to the caller and finishes.
	 */
	private void initDialogCompleteCopy() {
		dlCompletedCopy = new AlertDialog.Builder(this);
		dlCompletedCopy.setMessage(getString(R.string.done)).setCancelable(
				false).setNegativeButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						setResult(RESULT_OK);
						CopyDestination.this.finish();
					}
				});
		dlCompletedCopy.show();
	}

	/**
	 * The given text replaces the default failed_to_copy message; OK still returns RESULT_OK and
	 * finishes, and the cancelled-transfer path uses this dialog too.
	 */
	private void initDialogFailCopy(String value) {
		dlFailCopy = new AlertDialog.Builder(this);
		dlFailCopy.setMessage(getString(R.string.failed_to_copy)).setCancelable(
				false).setNegativeButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						setResult(RESULT_OK);
						CopyDestination.this.finish();
					}
				});
		dlFailCopy.setMessage(value);
		dlFailCopy.show();
	}

	/**
	 * Closes the activity without setting a result.
	 */
	private void initDialogNoEnoughSpace() {
		dlNotEnoughSpace = new AlertDialog.Builder(this);
		dlNotEnoughSpace.setMessage(
				R.string.there_is_not_enough_free_space_in_the_copy_destination)
				.setCancelable(false).setNegativeButton(R.string.ok,
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								CopyDestination.this.finish();
							}
						});
		dlNotEnoughSpace.show();
	}

	private void initDialogReadOnly() {
		dlReadOnly = new AlertDialog.Builder(this);
		dlReadOnly.setMessage(R.string.device_is_read_only).setCancelable(false)
				.setNegativeButton(R.string.ok,
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		dlReadOnly.show();
	}

	/**
	 * One loading dialog serves folder listings and, after a cancel, the waiting message;
	 * loadContent(path) cancels it once a listing is shown.
	 */
	private void initDialogLoadingProgress() {
		loadingProgress = new ProgressDialog(this);
		loadingProgress.setMessage(getString(R.string.loading));
		loadingProgress.setCancelable(false);
		loadingProgress.setCanceledOnTouchOutside(false);
	}

	private void initDialogSearching() {
	}

	/**
	 * Builds the searching dialog and the copy progress dialog once; the progress views found here
	 * are the ones every transfer updates through handle.
	 */
	private void initDialog() {
        searching = new ProgressDialog(this);
        searching.setMessage(getString(R.string.searching_devices));
        searching.setCancelable(true);
        searching.setCanceledOnTouchOutside(false);
		myProgress = new Dialog(this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_copy);
		// The count bar runs from 0 to SelectedItems.size() and the label starts at "0/N".
		progressCount = (ProgressBar) myProgress.findViewById(R.id.progressbar_count);
		progressCount.setMax(SelectedItems.size());
		txtPercent = (TextView) myProgress.findViewById(R.id.txtpercent);
		progressPercent = (ProgressBar) myProgress.findViewById(R.id.progressbar_percent);
		progressPercent.setMax(100);
		txtFileName = (TextView) myProgress.findViewById(R.id.txtcopytitle);
		txtCount = (TextView) myProgress.findViewById(R.id.txtcountfile);
		txtCount.setText("0/" + String.valueOf(SelectedItems.size()));
		myProgress.setCancelable(false);
		// Cancel raises both stop flags, so the loops here and those inside Utilities end, and
		// stops whichever side runs on the phone: upload when the source is the phone, download
		// when the destination is. The worker then sees stopThreadFlag and shows the cancelled
		// dialog.
		myProgress.findViewById(R.id.cancel_copy).setOnClickListener(
				new android.view.View.OnClickListener() {
			public void onClick(View v) {
				myProgress.cancel();
				stopThreadFlag = true;
				Utilities.stopThreadFlag = true;
				if (fragmentTypeFrom.equalsIgnoreCase("phone")) {
					Utilities.stopUpload();
				}
				if (fragmentTypeTo.equalsIgnoreCase("phone")) {
					Utilities.stopDownload();
				}
				Thread.currentThread().interrupt();

				setResult(RESULT_CANCELED);
				loadingProgress.setMessage(getString(R.string.waiting));
				loadingProgress.show();
			}
		});
		// Percent progress appears only when one side is the phone; storage-to-storage copies
		// report the item count only.
		if (!fragmentTypeTo.equalsIgnoreCase("phone") && !fragmentTypeFrom.equalsIgnoreCase("phone")) {
			progressPercent.setVisibility(View.GONE);
			txtPercent.setVisibility(View.GONE);
		} else {
			progressPercent.setVisibility(View.VISIBLE);
			txtPercent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Prompts for a folder name, alerts on an empty or invalid name or on one already taken, and
	 * otherwise creates the folder in folderPathTo and reloads the current crumb.
	 */
	OnClickListener listenerNewFolder = new OnClickListener()
	{
		public void onClick(View v) {
			CustomAlertDialogBuilder dlCreateFolder = new CustomAlertDialogBuilder(CopyDestination.this);
			final EditText editText = new EditText(CopyDestination.this);
			editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			dlCreateFolder.setView(editText);
			dlCreateFolder.setTitle(getString(R.string.create_folder));
			dlCreateFolder.setCancelable(false);

			dlCreateFolder.setNegativeButton(getString(R.string.cancel),
					new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			dlCreateFolder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, int whichButton) {
					// The name is trimmed, so "  New  " becomes "New" and input made only of
					// spaces counts as empty.
					final String newFolderName = editText.getText().toString().trim();

					if (newFolderName.equals("")) {
						CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(CopyDestination.this);
						alert.setMessage(R.string.please_input_folder_name);
						alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
						alert.show();
					} else if (!Utilities.checkValidName(newFolderName)) {
						CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(CopyDestination.this);
						alert.setMessage(R.string.illigal_name);
						alert.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
						alert.show();

					} else {
						// For the phone the existence check runs here on the UI thread; creation
						// happens further down once the name is free.
						if (fragmentTypeTo.equalsIgnoreCase("phone")) {
							File f = new File(folderPathTo + "/" + newFolderName);
							if (f.exists()) {
								alertDialog = new CustomAlertDialogBuilder(CopyDestination.this);
								alertDialog.setMessage(getResources().getString(R.string.the_folder_name_you_specified_already_exists));
								alertDialog.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										dialog.cancel();
									}
								});
								alertDialog.show();
								return;
							}
							dialog.cancel();
						} else {
							// Remote checks and creation run on a worker thread; only the alert
							// and the reload are posted to handle.
							new Thread(new Runnable() {
								public void run() {
									String fullPath;
									// A name starting with "#" is encoded and appended to
									// folderPathTo as stored; any other name is appended unchanged
									// to the URL-decoded folder path.
									if (newFolderName.startsWith("#")){
										fullPath = folderPathTo + "/" + Utilities.encode(newFolderName);
									} else {
										fullPath = URLDecoder.decode(folderPathTo) + "/" + newFolderName;
									}
									// A match as either a file or a folder makes the name
									// unavailable.
									if (Utilities.existsFile(fullPath)
											|| Utilities.isDirectory(fullPath)) {
										handle.post(new Runnable() {

											public void run() {
												alertDialog = new CustomAlertDialogBuilder(CopyDestination.this);
												alertDialog.setMessage(getResources()
														.getString(
																R.string.the_folder_name_you_specified_already_exists));
												alertDialog.setNegativeButton(
																R.string.ok,
																new DialogInterface.OnClickListener() {

																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		dialog.cancel();
																	}
																});
												alertDialog.show();
											}
										});

									} else {
										dialog.cancel();
										// createFolder gets the stored folder path and the raw
										// name; the listing reload is posted so it runs on the UI
										// thread.
										Utilities.createFolder(folderPathTo,newFolderName);
										
										handle.post(new Runnable() {
											public void run() {
												loadContent(arrayPath.get(arrayPath.size() - 1));
											}
										});
									}
								}
							}).start();
						}
						
						// Reached for the phone only when the name was free, since a taken name
						// returns early above.
						if (fragmentTypeTo.equalsIgnoreCase("phone")) {

							Utilities.createInternalFolder(folderPathTo,
									newFolderName);
							
							loadContent(arrayPath.get(arrayPath.size() - 1));
						}

					}

				}
			});
			dlCreateFolder.show();
		}
	};
	/**
	 * Stops the listing's thumbnail loader, then checks on a worker thread that a card or USB
	 * destination is still available before posting startCopyThread to the UI thread.
	 */
	OnClickListener listenerCopy = new OnClickListener()
	{
		public void onClick(View v) {
			adapter.thumbnailsLoader.stopThreads = true;
			adapter.thumbnailsLoader.stopQueue();
			new Thread(new Runnable() {

				public void run() {
					// Only "card" and "usb" destinations are checked; the alert leaves the user on
					// this screen.
					if ((fragmentTypeTo.equalsIgnoreCase("card") && !Utilities.isSdAvailable()) || (fragmentTypeTo.equalsIgnoreCase("usb") && !Utilities.isUsbAvailable())) {
						handle.post(new Runnable() {

							public void run() {
								alertDialog = new CustomAlertDialogBuilder(CopyDestination.this);
								alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
								alertDialog.setNegativeButton(R.string.ok,
										new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								});
								alertDialog.show();
							}
						});
						return;
					}

					handle.post(new Runnable() {

						public void run() {
							startCopyThread();
						}
					});
				}
			}).start();
		}
	};
	
	/**
	 * Resizes the navigation bar to the crumbs: 52dp in pixels, plus the crumb adapter's width,
	 * plus 1. At density 2 with crumbs 300 px wide the bar is 405 px. listPath is given exactly
	 * the crumb width, placed right of the cancel button and scrolled to offset 500.
	 */
	private void updateNavigationBarWidth() {
		handle.post(new Runnable() {
			public void run() {
				int currentWidth = Utilities.getWidthAdapter(adapterPath, CopyDestination.this);
				navigationBar.getLayoutParams().width = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 52,getResources().getDisplayMetrics())
						+ currentWidth + 1;
				navLayoutParam = new RelativeLayout.LayoutParams(currentWidth,LayoutParams.MATCH_PARENT);
				navLayoutParam.addRule(RelativeLayout.RIGHT_OF,btnCancel.getId());
				listPath.setLayoutParams(navLayoutParam);
				listPath.scrollTo(500);
			}
		});
	}
	
	/**
	 * Refreshes the current folder on return to this screen, only once a destination storage is
	 * chosen and a folder is on the stack.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!fragmentTypeTo.equals("") && arrayPath.size()>0) {
			loadContent(arrayPath.get(arrayPath.size() - 1));
		}
	}
	
	private void startSearch() {
		WifiManager wifi;
		wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		int intaddr = wifi.getConnectionInfo().getIpAddress();
		if ((wifi.getWifiState() != WifiManager.WIFI_STATE_DISABLED) && (intaddr != 0)) {
			try {
				InetAddress defaultGateway = Utilities.intToDefaultGateway(intaddr);
				Device.DriveIP = Utilities.HostName = defaultGateway.toString().substring(1);
				Device.DriveWebPort = "80";
				Utilities.HostPort = "8081";
				Utilities.setBaseURI();
				Device.buildPathsAndAuth();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		searchDrive();
	}
	
	/**
	 * Opens the device side on a worker thread because checkListRemote queries the device's free
	 * space; afterwards the not-found flag is cleared and the searching dialog closed.
	 */
	private void loadContent() {
		new Thread(new Runnable() {

			public void run() {
				checkListRemote();
				Device.notFoundDeviceFlag = false;
				searching.cancel();
			}
		}).start();
	}
	
	/**
	 * Device.getFreeSpace returns -1 when the storage is not connected and -2 when it is
	 * read-only; either shows a warning and opens nothing. Otherwise the storage root URL is
	 * pushed on both stacks, labelled "SD" or "USB", and the crumb adapter and listing are created
	 * on the UI thread. Any type other than "card" is treated as USB.
	 */
	private void checkListRemote() {
		if (fragmentTypeTo.equalsIgnoreCase("card")) {
            long result = Device.getFreeSpace("card");
            if (result == -1) {
                Utilities.showWarningDeviceIsNotConnected("SD card ", this, handle);
            } else if (result == -2) {
                Utilities.showWarningReadOnly("SD card ", this, handle);
            } else {
                basePath = Utilities.HostWebURL + Utilities.CARD_BASE;
                folderPathTo = basePath;
                arrayPath.add(folderPathTo);
                arrayPathNavigation.add("SD");
                handle.post(new Runnable() {

                    public void run() {
                        adapterPath = new AdapterPath(arrayPathNavigation,getApplicationContext());
                        listPath.setAdapter(adapterPath);
                        loadContent(folderPathTo);
                    }
                });
            }
		} else {
            long result = Device.getFreeSpace("usb");
            if (result == -1) {
                Utilities.showWarningDeviceIsNotConnected("USB ", this, handle);
            } else if (result == -2) {
                Utilities.showWarningReadOnly("USB ", this, handle);
            } else {
                basePath = Utilities.HostWebURL + Utilities.USB_BASE;
                folderPathTo = basePath;
				arrayPath.add(folderPathTo);
                arrayPathNavigation.add("USB");
				handle.post(new Runnable() {

					public void run() {
						adapterPath = new AdapterPath(arrayPathNavigation,getApplicationContext());
						listPath.setAdapter(adapterPath);
						loadContent(folderPathTo);
					}
				});
	    	}
	   	}
	}
	
	/**
	 * Back steps out one level: pop a folder while deeper than the storage root; at a storage root
	 * show that storage's picker again; from a picker, where fragmentTypeTo is "", return to the
	 * root list; from the root list, finish. From Memory/DCIM on the phone, four presses go to
	 * Memory, the memory picker, the root list, and close. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(arrayPath.size()>1)
			{				
				try
				{
					arrayPath.remove(arrayPath.size()-1);
					arrayPathNavigation.remove(arrayPathNavigation.size()-1);
					loadContent(arrayPath.get(arrayPath.size()-1));
					
					listPath.postDelayed(new Runnable() {
					    @Override
					    public void run() {
					        listPath.scrollTo(500);
					    }
					}, 500);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (!fragmentTypeTo.equalsIgnoreCase("")) {
				if (fragmentTypeTo.equalsIgnoreCase("phone"))
					loadLocalFiles();
				else
					loadRemoteFiles();
			}
			else if (!isRoot)
				loadRoot();
			else
				finish();

		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * Position 0 is local storage, labelled tablet or phone, and position 1 the networked device,
	 * matching listenerListRoot; the list listener and adapter are set in a runnable posted to
	 * handle.
	 */
	public void loadRoot() {
		this.isRoot = true;
		btOK.setVisibility(View.GONE);
		btnNewFolder.setVisibility(View.GONE);
		ArrayList<Integer> imageId = new ArrayList<Integer>();
		ArrayList<String> array = new ArrayList<String>();
		if (Utilities.isTablet(this))
			array.add(this.getString(R.string.my_tablet));
		else
			array.add(this.getString(R.string.my_phone));
		imageId.add(R.drawable.icon_localstorage);
		array.add("TOGOBOX");
		imageId.add(R.drawable.icon_device);
		final AdapterFragment adapter = new AdapterFragment(array, imageId,getApplicationContext());
		handle.post(new Runnable() {
			public void run() {
				listFiles.setOnItemClickListener(listenerListRoot);
				listFiles.setAdapter(adapter);
				updateNavigationBarWidth();
			}
		});
	}
	
	/**
	 * Position 0 opens local storage; any other position opens the device's storage list.
	 */
	OnItemClickListener listenerListRoot = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
			isRoot = false;
			if (pos == 0)
				loadLocalFiles();
			else
				loadRemoteFiles();
		}
	};
	
	/**
	 * Lists one "Memory N" entry per StorageOptions path after an up-one-level entry, so position
	 * p maps to StorageOptions.paths[p - 1]; with two volumes the list is up, Memory 1, Memory 2.
	 * fragmentTypeTo is set to "" so the back key treats this as a picker.
	 */
	public void loadLocalFiles() {
		btOK.setVisibility(View.GONE);
		btnNewFolder.setVisibility(View.GONE);
		fragmentTypeTo = "";
		StorageOptions.determineStorageOptions();
		int numberMemory = StorageOptions.count;
		ArrayList<String> arrayMemory = new ArrayList<String>();
		ArrayList<Integer> imageId = new ArrayList<Integer>();
		arrayMemory.add(getString(R.string.up_one_level));
		imageId.add(R.drawable.icon_up1level);
		for (int i = 0; i < numberMemory; i++) {
			arrayMemory.add("Memory " + Integer.toString(i + 1));
			imageId.add(R.drawable.icon_localstorage);
		}
		AdapterFragment adapter = new AdapterFragment(arrayMemory, imageId,
				getApplicationContext());
		listFiles.setAdapter(adapter);
		listFiles.setOnItemClickListener(listenerItemLocal);
		// removeAll with the list itself as argument empties it; both stacks restart for the next
		// storage.
		arrayPath.removeAll(arrayPath);
		arrayPathNavigation.removeAll(arrayPathNavigation);
		adapterPath = new AdapterPath(arrayPathNavigation,getApplicationContext());
		listPath.setAdapter(adapterPath);
		updateNavigationBarWidth();
	}
	
	/**
	 * From Android 4.4 on, the chosen volume first goes through checkStorageWritable, which may
	 * send the copy to a user-created document; earlier versions open the volume directly.
	 */
	OnItemClickListener listenerItemLocal = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			if (pos == 0)
				loadRoot();
			else {
				fragmentTypeTo = "phone";
				basePath = StorageOptions.paths[pos - 1];
				folderPathTo = basePath;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					checkStorageWritable();
				} else {
					arrayPath.add(folderPathTo);
					arrayPathNavigation.add("Memory");
					adapterPath = new AdapterPath(arrayPathNavigation,getApplicationContext());
					listPath.setAdapter(adapterPath);
					listPath.setVisibility(View.VISIBLE);
					loadContent(folderPathTo);
				}
			}
		}
	};
	
	/**
	 * Fixed entries in position order: up one level, SD and USB, matching positions 0, 1 and 2 in
	 * listenerItemRemote.
	 */
	public void loadRemoteFiles() {
		btOK.setVisibility(View.GONE);
		btnNewFolder.setVisibility(View.GONE);
		fragmentTypeTo = "";
		ArrayList<String> arrayRemoteFiles = new ArrayList<String>();
		ArrayList<Integer> imageId = new ArrayList<Integer>();
			arrayRemoteFiles.add(getString(R.string.up_one_level));
			imageId.add(R.drawable.icon_up1level);
			arrayRemoteFiles.add("SD");
			imageId.add(R.drawable.icon_card);
			arrayRemoteFiles.add("USB");
			imageId.add(R.drawable.icon_usb);
		btnNewFolder.setVisibility(View.GONE);
		AdapterFragment adapter = new AdapterFragment(arrayRemoteFiles,imageId, getApplicationContext());
		listFiles.setAdapter(adapter);
		listFiles.setOnItemClickListener(listenerItemRemote);
		arrayPath.removeAll(arrayPath);
		arrayPathNavigation.removeAll(arrayPathNavigation);
		adapterPath = new AdapterPath(arrayPathNavigation,getApplicationContext());
		listPath.setAdapter(adapterPath);
		updateNavigationBarWidth();
	}
	
	/**
	 * Picking SD or USB sets the destination type before loadContent(), so checkListRemote knows
	 * which storage to open.
	 */
	OnItemClickListener listenerItemRemote = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			switch (pos) {
			case 0:
				loadRoot();
				break;
			case 1:
				fragmentTypeTo = "card";
				loadContent();
				break;
			case 2:
				fragmentTypeTo = "usb";
				loadContent();
				break;
			}

		}
	};
	
	/**
	 * Always records path as the destination and shows OK and new-folder; the listing starts only
	 * when no other load is running, so a call during a load changes folderPathTo without
	 * reloading. The worker builds folder and file lists, sorts them into allItem and posts the
	 * adapter swap to the UI thread.
	 */
	private void loadContent(final String path) {
		btOK.setVisibility(View.VISIBLE);
		btnNewFolder.setVisibility(View.VISIBLE);
		listPath.setVisibility(View.VISIBLE);
		folderPathTo = path;
		if (!isLoading) {
			allItem.removeAll(allItem);
			foldersItem.removeAll(foldersItem);
			filesItem.removeAll(foldersItem);

			handle.post(new Runnable() {

				public void run() {
					loadingProgress.setMessage(getString(R.string.loading));
					loadingProgress.show();
				}
			});

			new Thread(new Runnable() {
				public void run() {
					isLoading = true;
					// New list objects are made on the worker, so the adapter from the previous
					// load keeps its own list until the posted swap.
					allItem = new ArrayList<DataFile>();
					foldersItem = new ArrayList<DataFile>();
					filesItem = new ArrayList<DataFile>();
					if (fragmentTypeTo.equalsIgnoreCase("phone")) {
						File currentFile = new File(path);
						// The first local entry is the up-one-level item: its path is the current
						// folder and its parent path the parent's absolute path; listenerExploser
						// compares that path with basePath.
						DataFile back = new DataFile(getString(R.string.up_one_level), currentFile.getAbsolutePath(),
								currentFile.getParentFile().getAbsolutePath(),
								true);
						foldersItem.add(back);

						// listFiles() returns null for a folder that is gone or cannot be read
						File[] files = currentFile.listFiles();
						if (files != null)
						for (File file : files){
							DataFile item = new DataFile(file);

							//Check if the file is a hidden file. If it is hidden don't add it.
							if(item.getName().startsWith("."))
								continue;

							if(item.isFolder()){
								foldersItem.add(item);
							}else{
								filesItem.add(item);
							}
						}
					} else {
						MultiStatusResponse[] response = null;
						// The path is encoded before the WebDAV request; a null response gives an
						// empty listing with no up-one-level entry.
						response = Utilities.findMethod(Utilities.encode(path),true);
						if(response!=null){
						MultiStatusResponse currResponse = null;
						String href = "";
						String firstitem="";
						String mContentType = "";
						String lastmodified = "";
						String sizeStr = "";
						long size = 0;
						int status = 200;
						boolean isFolder;
						DavPropertySet propSet;
						for (int i = 0; i < response.length; i++) {
							currResponse = response[i];
							
							// Responses without a status are skipped; the first status code
							// selects which property set is read.
							if(currResponse.getStatus().length == 0) {
								continue;
							}
							
							status = currResponse.getStatus()[0].getStatusCode();
							propSet = currResponse.getProperties(status);
							href = currResponse.getHref();
							mContentType	= Utilities.getContentType(propSet);
							lastmodified	= Utilities.getLastModified(propSet);
							sizeStr = Utilities.getSize(propSet);

							// Reset for each response, so an unparsable size reads as 0 rather
							// than the previous item's size.
							size = 0;
							try {
								size= Long.parseLong(sizeStr);
							} catch (Exception e) {
							}

							try {
								// URLDecoder's UnsupportedEncodingException is an IOException; if
								// decoding fails the encoded href is kept.
								href = URLDecoder.decode(href,"UTF-8");
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							// The response at index 0 is taken as the folder itself: it becomes
							// the up-one-level entry and its href is the prefix cut from every
							// later href. With a first href of /card/Music/ and a child
							// /card/Music/a.mp3, the child name is a.mp3.
							if (i == 0) {
								firstitem = href;
								DataFile back = new DataFile(firstitem);
								back.setName(getString(R.string.up_one_level));
								back.setBackToParent(true);
								foldersItem.add(back);
								continue;
							}
							String fileName = href.substring(firstitem.length());

							// Folders are recognised only by the httpd/unix-directory content
							// type; everything else is listed as a file.
							isFolder = mContentType.equals("httpd/unix-directory");							

							//Check if the file is a hidden file. If it is hidden don't add it.							
							if(fileName.startsWith("."))
								continue;
							DataFile item = new DataFile(fileName,href,firstitem,lastmodified,size,isFolder);
							if(item.isFolder()){
								foldersItem.add(item);
							}else{
								filesItem.add(item);
							}
						}
					  }
					}
					sortByName();
					handle.post(new Runnable() {
						public void run() {
							adapter = new AdapterFileExplorer(allItem,fragmentTypeTo,CopyDestination.this,false);
							listFiles.setAdapter(adapter);
							
							// Restores the scroll position saved for this depth once: only a
							// nonzero entry within allItem's range is applied, and the entry is
							// cleared either way. If the list was at item 17 at depth 2 before a
							// subfolder was opened, going back to depth 2 shows item 17 first.
							int path_len=arrayPath.size();
							if(path_len<selectionIndexArray.length && selectionIndexArray[path_len]!=0){
								if(selectionIndexArray[path_len]<allItem.size()){
									listFiles.setSelection(selectionIndexArray[path_len]);
								}
								selectionIndexArray[path_len]=0;
							}
							listFiles.setOnItemClickListener(listenerExploser);
							updateNavigationBarWidth();
							// The flag is cleared and the dialog closed only after the new adapter
							// is in place.
							isLoading = false;
							loadingProgress.cancel();
						}
					});
				}
			}).start();
		}
	}
	/**
	 * Saves the first visible row for the current depth before navigating. The up-one-level entry
	 * leaves to the storage picker when its path equals basePath, otherwise pops both stacks and
	 * loads its parent path; a folder is pushed on both stacks and loaded. Taps on files do
	 * nothing.
	 */
	OnItemClickListener listenerExploser = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			DataFile item = allItem.get(position);
			
			int path_len=arrayPath.size();
			if(path_len<selectionIndexArray.length){
				selectionIndexArray[path_len]=listFiles.getFirstVisiblePosition();
			}
			
			if(item.isBackToParent())
			{
				
				if(item.getPath().equals(basePath))
				{
					if (fragmentTypeTo.equalsIgnoreCase("phone"))
						loadLocalFiles();
					else
						loadRemoteFiles();
				}
				else
				{
					arrayPath.remove(arrayPath.size() - 1);
					arrayPathNavigation.remove(arrayPathNavigation.size() - 1);
					adapterPath.notifyDataSetChanged();
					loadContent(item.getParentPath());
				}
			}
			else if(item.isFolder()) // navigate on folder
			{
				arrayPath.add(item.getPath());
				arrayPathNavigation.add(item.getName());
				adapterPath.notifyDataSetChanged();
				loadContent(item.getPath());
			}
		}
	};
	
	/**
	 * Rebuilds allItem as sorted folders followed by sorted files, names compared ignoring case;
	 * any comparison involving an up-one-level entry returns 2.
	 */
	private void sortByName() {
		allItem.removeAll(allItem);
		Collections.sort(foldersItem, new Comparator<DataFile>() {
			@Override
			public int compare(DataFile object1, DataFile object2) {
				if (object1.isBackToParent() || object2.isBackToParent())
					return 2;
				return object1.getName().compareToIgnoreCase(object2.getName());
			}
		});
		Collections.sort(filesItem, new Comparator<DataFile>() {
			@Override
			public int compare(DataFile object1, DataFile object2) {
				return object1.getName().compareToIgnoreCase(object2.getName());
			}
		});
		allItem.addAll(foldersItem);
		allItem.addAll(filesItem);
	}
	
	/**
	 * Refuses a transfer when source and destination have the same type and folder, compared
	 * ignoring case, and warns instead. Otherwise the progress dialog opens and copyAction runs on
	 * a worker. A raised stopThreadFlag is checked first and reported as cancelled; then 1 means
	 * success, -1 not enough space and 0 failure, and any other value shows no dialog.
	 */
	private void startCopyThread() {
		if(!fragmentTypeFrom.equalsIgnoreCase(fragmentTypeTo) ||
				!folderPathFrom.equalsIgnoreCase(folderPathTo)){
		myProgress.show();
		new Thread(new Runnable() {
			public void run() {
				final int result = copyAction();
				myProgress.cancel();
				if (stopThreadFlag) {
					handle.post(new Runnable() {
						public void run() {
							if (isMove)
								initDialogFailCopy(getString(R.string.cancel_move));
							else
								initDialogFailCopy(getString(R.string.cancel_copy));
						}
					});
					return;
				}
				if (result == 1) {
					handle.post(new Runnable() {
						public void run() {
							initDialogCompleteCopy();
						}
					});
				} else if (result == -1) {
					handle.post(new Runnable() {
						public void run() {
							initDialogNoEnoughSpace();
						}
					});
				} else if (result == 0 && !stopThreadFlag) {
					handle.post(new Runnable() {
						public void run() {
							// The "#" in the message is replaced by SelectedItems.size() - i, the
							// items not transferred.
							initDialogFailCopy(getString(R.string.files_could_not_be_copied).replace("#", String.valueOf(SelectedItems.size() - i)));
						}
					});
				}
			}
		}).start();
		}else{
			CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
			alert.setTitle(R.string.warning);
			if (isMove)
				alert.setMessage(R.string.move_to_same_folder);
			else
				alert.setMessage(R.string.copy_to_same_folder);
			alert.setCancelable(false);
			alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int which) {
 					dialog.dismiss();
 				}
 			});
 			alert.show();
		}
	}
	/**
	 * Check connection to RalvaVex.
	 * @param fragmentTypeFrom
	 * @param fragmentTypeTo
	 * @return boolean
	 */
	private boolean checkConnection(String fragmentTypeFrom,final String fragmentTypeTo) {
		// Returns false when a storage in use has gone away, after posting an alert that also
		// raises stopThreadFlag. Between two device storages one Device.getFreeSpace() map is read
		// and its "card" or "usb" entry compared with "-1", any type other than "card" counting as
		// USB. With the phone on one side only the other side is queried, by type; phone to phone
		// always returns true.
		final CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
		alert.setNegativeButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		// if neither From nor To is the phone, check both device storages
		if (!fragmentTypeTo.equalsIgnoreCase("phone")
				&& !fragmentTypeFrom.equalsIgnoreCase("phone")) {
			HashMap<String, String> status = Device.getFreeSpace();
			if (fragmentTypeTo.equals("card")) {
				if (status.get("card").equals("-1")) {
					alert.setMessage(R.string.the_memory_card_has_been_removed);
					handle.post(new Runnable() {
						public void run() {
							stopThreadFlag = true;
							alert.show();
						}
					});
					return false;
				}
			} else {
				if (status.get("usb").equals("-1")) {
					alert.setMessage(R.string.the_connection_to_the_usb_device_has_ended);
					handle.post(new Runnable() {
						public void run() {
							stopThreadFlag = true;
							alert.show();
						}
					});
					return false;
				}
			}
			if (fragmentTypeFrom.equals("card")) {
				if (status.get("card").equals("-1")) {
					alert.setMessage(R.string.the_memory_card_has_been_removed);
					handle.post(new Runnable() {
						public void run() {
							stopThreadFlag = true;
							alert.show();
						}
					});
					return false;
				}
			} else {
				if (status.get("usb").equals("-1")) {
					alert.setMessage(R.string.the_connection_to_the_usb_device_has_ended);
					handle.post(new Runnable() {
						public void run() {
							stopThreadFlag = true;
							alert.show();
						}
					});
					return false;
				}
			}
			
		} else {// one side is the phone, check the device side
			if (!fragmentTypeTo.equalsIgnoreCase("phone")) {
				long statusTo = Device.getFreeSpace(fragmentTypeTo.toLowerCase());
				if (statusTo == -1) {
					alert
							.setMessage(fragmentTypeTo.equalsIgnoreCase("card")?R.string.the_memory_card_has_been_removed:R.string.the_connection_to_the_usb_device_has_ended);
					handle.post(new Runnable() {
						public void run() {
							stopThreadFlag = true;
							alert.show();
						}
					});
					return false;
				}
			}
			if (!fragmentTypeFrom.equalsIgnoreCase("phone")) {
				long statusFrom = Device.getFreeSpace(fragmentTypeFrom.toLowerCase());
				if (statusFrom == -1) {
					alert
							.setMessage(fragmentTypeFrom.equalsIgnoreCase("card")?R.string.the_memory_card_has_been_removed:R.string.the_connection_to_the_usb_device_has_ended);
					handle.post(new Runnable() {
						public void run() {
							stopThreadFlag = true;
							alert.show();
						}
					});
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Holds a screen-dim wake lock for the whole transfer, resets the stop flag and item index,
	 * and runs the routine matching the phone and non-phone sides; the four cases cover every
	 * pair. The lock is released before the result is returned.
	 */
	private int copyAction() {
		
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		if (wl != null && !wl.isHeld())
			wl.acquire();
		int result = 0;
		stopThreadFlag = false;
		// i restarts at 0 so the progress label and the failure count describe this run only.
		i = 0;
		progressCount.setMax(SelectedItems.size());
		// copy from phone to phone
		if (fragmentTypeFrom.equalsIgnoreCase("phone") && fragmentTypeTo.equalsIgnoreCase("phone")) {
			result = copyFileToLocal();
		}
		// copy from card/usb to card/usb
		else if (!fragmentTypeFrom.equalsIgnoreCase("phone") && !fragmentTypeTo.equalsIgnoreCase("phone")) {
			result = copyFileBetweenStorage();
		}
		// from phone to card/usb
		else if (fragmentTypeFrom.equalsIgnoreCase("phone") && !fragmentTypeTo.equalsIgnoreCase("phone")) {
			result = uploadFileToStorage();
		}
		// download from card/usb to phone
		else if (!fragmentTypeFrom.equalsIgnoreCase("phone") && fragmentTypeTo.equalsIgnoreCase("phone")) {
			result = downloadFileToLocal();
		}
		if (wl != null && wl.isHeld())
			wl.release();
			return result;
	}
	
	/**
	 * Copies item by item between two phone folders; the first result other than 1 ends the loop
	 * and is returned, and an empty selection returns 0. In a move each source is deleted only
	 * after its copy returned 1.
	 */
	private int copyFileToLocal() {
		int result = 0;
		progressPercent.setVisibility(View.VISIBLE);
		txtPercent.setVisibility(View.VISIBLE);
		while (i < SelectedItems.size()&&(!stopThreadFlag)) {
			if(!checkConnection(fragmentTypeFrom, fragmentTypeTo))
			    return 0;

			fileName = SelectedItems.get(i).getName();
			updateTextLabelAndProgress();
			result = Utilities.copyInternalWithProgress(folderPathFrom, folderPathTo, fileName,txtFileName, txtPercent,
							progressPercent,handle,isMove);
			if (result != 1){
				return result;
			}
			i++;
			if (isMove) {
				// if success delete file from source
				Utilities.deleteInternalFile(folderPathFrom + "/" + fileName);
			}
		}

		return result;
	}
		
	/**
	 * Copies between the device's two storages with no per-file percent, while the timer checks
	 * the connection every 60000 ms. A move uses Utilities.move and counts an IOException as 0; a
	 * copy uses Utilities.copy. Both receive the names listed in the destination folder.
	 */
	private int copyFileBetweenStorage() {
		int result = 0;
		progressPercent.setVisibility(View.GONE);
		txtPercent.setVisibility(View.GONE);
		checkConnectionTimer = new Timer();
		checkConnectionTask =new CheckConnectionTask();
		checkConnectionTimer.schedule(checkConnectionTask, 0, 60000);
			while (i < SelectedItems.size()&&(!stopThreadFlag)) {
				if(!checkConnection(fragmentTypeFrom, fragmentTypeTo)) {
					checkConnectionTimer.cancel();
				    return 0;
				}
				
				fileName = SelectedItems.get(i).getName();
				updateTextLabelAndProgress();
				if (isMove) {
					// move files
    	  try {
    	  	if (Utilities.move(folderPathFrom + "/" + fileName, folderPathTo + "/" + fileName,
    	  					Utilities.getNameItemList(allItem))) {
        					result = 1;
    	      } else {
        						result = 0;
    	      }
    	  } catch (IOException e) {
    	  	e.printStackTrace();
    	  	result = 0;
    	  }
				} else {
    	  // copy files
    	  result = Utilities.copy(folderPathFrom, folderPathTo, fileName,
    	  				fragmentTypeTo, Utilities.getNameItemList(allItem));
				}
				if (result != 1){
				checkConnectionTimer.cancel();
					return result;
			}
			i++;
			}
		checkConnectionTimer.cancel();
			
		return result;
	}
	
	/**
	 * Uploads each phone item to the device storage with per-file progress. A lost connection
	 * breaks out with 0, and the loop returns at the first non-1 result. A move deletes the local
	 * source after each upload that returned 1.
	 */
	private int uploadFileToStorage() {
		int result = 0;
		progressPercent.setVisibility(View.VISIBLE);
		txtPercent.setVisibility(View.VISIBLE);
		while (i < SelectedItems.size()&&(!stopThreadFlag)) {
			if(!checkConnection(fragmentTypeFrom, fragmentTypeTo)) {
				result = 0;
			    break;
			}
			
			fileName =	SelectedItems.get(i).getName();
			updateTextLabelAndProgress();
			// upload files
			result = Utilities.uploadWithProcess(folderPathFrom, folderPathTo, fileName,
					fragmentTypeTo,Utilities.getNameItemList(allItem), txtFileName,
					txtPercent, progressPercent,handle,isMove);

		if (result != 1){
				return result;
			}
			i++;
			if (isMove) {
				// delete source file
				Utilities.deleteInternalFile(folderPathFrom + "/" + fileName);
			}
		}
			return result;
	}
	
	/**
	 * Downloads each item from the device into a phone folder. After a failure, and after the
	 * whole loop, an ACTION_MEDIA_MOUNTED broadcast for the external storage root is sent inside a
	 * catch, so a refused broadcast does not end the thread. A move deletes the device source,
	 * with the joined path URL-decoded, after each download that returned 1.
	 */
	private int downloadFileToLocal() {
		int result = 0;
		// initDialog hid the percent for a run that was not yet known to end on the phone; this
		// runs on the copy thread, so the views are shown from the UI thread.
		handle.post(new Runnable() {
			public void run() {
	progressPercent.setVisibility(View.VISIBLE);
	txtPercent.setVisibility(View.VISIBLE);
			}
		});
		while (i < SelectedItems.size()&&(!stopThreadFlag)) {
			if(!checkConnection(fragmentTypeFrom, fragmentTypeTo))
                return 0;

			fileName = SelectedItems.get(i).getName();
			updateTextLabelAndProgress();
		copyDestination = true;
    // download files
    result = Utilities.downloadWithProcessAndCheck(folderPathFrom,folderPathTo, fileName, txtFileName, txtPercent,
										progressPercent, handle,isMove);
    if (result != 1){
				try {
					CopyDestination.this.sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
									+ Environment.getExternalStorageDirectory())));
			   	} catch (Exception e) {
		   		e.printStackTrace();
				}
				return result;
			}
			i++;
			if (isMove) {
				// delete source file
    			Utilities.delete(URLDecoder.decode(folderPathFrom + "/" + fileName));
			}
		}
		try {
			CopyDestination.this.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
							+ Environment.getExternalStorageDirectory())));
	   	} catch (Exception e) {
		   		e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * fileName and i are read when the runnable runs on the UI thread. The count shows finished
	 * items, so during the third of five items it reads "2/5".
	 */
	private void updateTextLabelAndProgress() {
		handle.post(new Runnable() {

			public void run() {
				if (isMove)
					txtFileName.setText(getString(R.string.moving) + " "
							+ fileName);
				else
					txtFileName.setText(getString(R.string.copying) + " "
							+ fileName);
				txtCount.setText(i + "/" + SelectedItems.size());
				progressCount.setProgress(i);
			}
		});
	}
	
	/**
	 * Clears earlier results and shows the searching dialog; discovery then starts on its own
	 * thread, and any exception from it is logged.
	 */
	private void searchDrive(){
		RalvaVexFlag   = false;
		searching.show();
		driveList.clear();
		new Thread(){
			@Override
			public void run() {
				try {
					StartBonjourDiscover();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Needs a Wi-Fi IP. WifiInfo gives the IPv4 address as an int with the first octet in the
	 * lowest byte, so 0x0101A8C0 becomes 192.168.1.1. A reference-counted multicast lock is taken
	 * so Wi-Fi multicast reaches the app. JmDNS is bound to that address, one listener is added
	 * for both service types, and CheckGetBonjourMsg starts the timeout. With no IP, the not-found
	 * dialog shows at once.
	 */
	protected void StartBonjourDiscover() throws Exception {
		// Any earlier instance is stopped before a new one is created.
		if(JmDNS_Obj != null)
			StopBonjourDiscover();
		WifiManager wifi=(WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo=wifi.getConnectionInfo();
            int intaddr=wifiinfo.getIpAddress();
        if(intaddr!=0){
            byte[] byteaddr=new byte[] { (byte)(intaddr&0xff),(byte)(intaddr>>8&0xff),(byte)(intaddr>>16&0xff),(byte)(intaddr>>24&0xff) };
	        InetAddress addr=InetAddress.getByAddress(byteaddr);
	        mLock=wifi.createMulticastLock("TunesRemote lock");
	        mLock.setReferenceCounted(true);
			mLock.acquire();
	        Drive_Listerner=new SampleListener();
	    	JmDNS_Obj = JmDNS.create(addr,HOSTNAME);
	    	JmDNS_Obj.addServiceListener(ROUTER_TYPE, Drive_Listerner);
			JmDNS_Obj.addServiceListener(DRIVE_TYPE,  Drive_Listerner);
			CheckGetBonjourMsg();
        }else{
        	DriveListHandler.post(new Runnable() {
				@Override
				public void run() {
					initDialogNotfound();
					searching.dismiss();
				}
			});
        }	        
	}
	
	/**
	 * Polls RalvaVexFlag once a second. The counter runs 0..10 with a sleep each time, so the
	 * search gives up after about 11 seconds with no drive found and shows the not-found dialog.
	 */
	private void CheckGetBonjourMsg(){
		new Thread(){
			@Override
			public void run() {
				boolean Flag = false;
				int CheckCouter = 0;
				while(!Flag)
				{
					if(RalvaVexFlag)
						Flag = true;
					else
					{
						if(CheckCouter > 10)
						{
							Flag = true;
							// The stop and the dialogs are posted to DriveListHandler, which was
							// created with the activity on the UI thread.
							DriveListHandler.post(new Runnable() {
								@Override
								public void run() {
									StopBonjourDiscover();
									checkWifiState();
									initDialogNotfound();
									searching.dismiss();
								}
							});
						}
						else
						{
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
					}
					CheckCouter++;
				}
			}
		}.start();
	}
	
	/**
	 * Listeners are removed at once; close runs on its own thread and clears JmDNS_Obj and
	 * Drive_Listerner only after close succeeds. The multicast lock is released on the calling
	 * thread.
	 */
	protected void StopBonjourDiscover(){
		if(JmDNS_Obj!=null){
	    	JmDNS_Obj.removeServiceListener(ROUTER_TYPE,Drive_Listerner);
	    	JmDNS_Obj.removeServiceListener(DRIVE_TYPE,Drive_Listerner);
			new Thread(){
				@Override
				public void run() {
					try {
						JmDNS_Obj.close();
						JmDNS_Obj=null;
						Drive_Listerner=null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
        }
		if(mLock!=null)
		{
			mLock.release();
			mLock =null;
		}
	}
	
	public void  checkWifiState(){
		WifiManager wifi;
		wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifi.getConnectionInfo();
		int intaddr = wifiinfo.getIpAddress();
		if(( wifi.getWifiState()!= WifiManager.WIFI_STATE_DISABLED)){
		}
		DriveListHandler.post(new Runnable() {
			@SuppressLint("InlinedApi")
			@Override
			public void run() {
			}
		});
	}
	
	/**
	 * Only resolved events are used. Records from one IP merge: a router record fills name and the
	 * web_* keys, a drive record the drive_* keys. Once the entry for the IP has a drive_port,
	 * discovery stops, the host fields in Utilities and Device are set, RalvaVexFlag ends the
	 * timeout poll, and loadContent() is posted.
	 */
	class SampleListener implements ServiceListener{
        public void serviceAdded(ServiceEvent ev) {
        }

        public void serviceRemoved(ServiceEvent ev) {
        }

        public void serviceResolved(ServiceEvent ev) {
			if (ev.getInfo().getPropertyString("ip") == null)
				return; // resolved without its TXT: the full event follows
			// ip is stored in the field before the type checks, so the code below always reads the
			// IP of this event.
			ip = ev.getInfo().getPropertyString("ip");
			String name = ev.getName();
			String port = ev.getInfo().getPropertyString("port");
			String mac  = ev.getInfo().getPropertyString("mac");
            String url = "http://" + ip + ":" + port;
           	String config = ev.getInfo().getPropertyString("config");

            if(ev.getInfo().getType().equals(ROUTER_TYPE)) {
				if(driveList.containsKey(ip)==false){
					HashMap<String, Object> DriveItem = new HashMap<String,Object>();
					DriveItem.put("ip", ip);
					DriveItem.put("name", name);
					DriveItem.put("web_port",port);
					DriveItem.put("web_mac",mac);
					DriveItem.put("web_url",url);
					driveList.put(ip,DriveItem);
				}else{
					HashMap<String, Object> DriveItem = driveList.get(ip);
					DriveItem.put("ip", ip);
					DriveItem.put("name", name);
					DriveItem.put("web_port",port);
					DriveItem.put("web_mac",mac);
					DriveItem.put("web_url",url);
					driveList.put(ip,DriveItem);
				}
            }
            if(ev.getInfo().getType().equals(DRIVE_TYPE)) {
				if(driveList.containsKey(ip)==false){
					HashMap<String, Object> DriveItem = new HashMap<String,Object>();
					DriveItem.put("ip", ip);
					DriveItem.put("drive_port",port);
					DriveItem.put("drive_mac",mac);
					DriveItem.put("drive_url",url);
					driveList.put(ip,DriveItem);
				}else{
					HashMap<String, Object> DriveItem = driveList.get(ip);
					DriveItem.put("ip", ip);
					DriveItem.put("drive_port",port);
					DriveItem.put("drive_mac",mac);
					DriveItem.put("drive_url",url);
					driveList.put(ip,DriveItem);
				}
            }
            if(!ip.equals("") && (driveList.get(ip).get("drive_port") != null)){
            	StopBonjourDiscover();
            	Device.notFoundDeviceFlag = false;
            	HashMap<String, Object> DriveItem = driveList.get(ip);
            	Utilities.HostName = DriveItem.get("ip").toString();
				Utilities.HostPort = DriveItem.get("drive_port").toString();
				Utilities.setBaseURI();
				Device.DriveIP = DriveItem.get("ip").toString();
				Device.DriveWebPort = (DriveItem.get("web_port") != null)? DriveItem.get("web_port").toString():"8080";
				Device.DriveWebURL	= (DriveItem.get("web_url") != null)? DriveItem.get("web_url").toString():("http://" + Device.DriveIP + ":" + Device.DriveWebPort);
				Device.DriveMacAddr	= (DriveItem.get("drive_mac") != null)? DriveItem.get("drive_mac").toString():"";
            	RalvaVexFlag = true;
            	loadContentHandler.post(new Runnable() {
					@Override
					public void run() {
						loadContent();
					}
				});
            }
        }
	}
	/**
	 * Each tick starts a thread for checkConnection, so the Timer thread does not wait on the
	 * device; the first tick, fired at time 0, only clears isFirstTime.
	 */
	class CheckConnectionTask extends TimerTask{
		public void run() {
			new Thread(new Runnable() {
				@Override
				public void run() {
				if(!isFirstTime){
				checkConnection(fragmentTypeFrom, fragmentTypeTo);
				}
				isFirstTime = false;
				}
			}).start();
		}
		
	}

	/**
	 * A writable volume opens as usual. Otherwise only one file can go there, through a document
	 * the user creates with ACTION_CREATE_DOCUMENT; several items or a folder get an alert
	 * instead. An information dialog comes first unless turned off: the preference stores the
	 * inverse of the checkbox, so ticking it saves false. onActivityResult performs the transfer.
	 */
	@SuppressLint("NewApi")
	private void checkStorageWritable() {
		if (!Utilities.checkStorageIsWritableAtInternalPath(folderPathTo)) {
			boolean showAlert = false;

			// Any count other than exactly one, zero included, shows the alert.
			if (SelectedItems.size() != 1)
				showAlert = true;
			else {
				if (SelectedItems.get(0).isFolder())
					showAlert = true;
			}

			if (showAlert) {
				// show alert box
				handle.post(new Runnable() {
					public void run() {
						CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(CopyDestination.this);
						alertDialogBuilder.setTitle(R.string.copy);
						alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
						alertDialogBuilder.setMessage(R.string.storage_not_accept_multi_files);
						alertDialogBuilder.setPositiveButton(R.string.ok, null);
						alertDialogBuilder.setCancelable(false);
						alertDialogBuilder.show();
					}
				});
			} else {

				final SharedPreferences sharedPreferences = getSharedPreferences("ralvavex_preferences", Context.MODE_PRIVATE);

				boolean result = sharedPreferences.getBoolean("Note_Storage_Access_Framework", true);
				if (result) {
					// show alert box
					handle.post(new Runnable() {

						@Override
						public void run() {
							final CheckBox checkBox = new CheckBox(CopyDestination.this);
							checkBox.setText(R.string.dont_show_again);

							LinearLayout linearLayout = new LinearLayout(CopyDestination.this);
							linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
							linearLayout.addView(checkBox);

							CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(CopyDestination.this);
							alertDialogBuilder.setView(linearLayout);
							alertDialogBuilder.setTitle(R.string.information);
							alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
							alertDialogBuilder.setMessage(R.string.information_saf_for_kitkat);

							alertDialogBuilder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,int which) {
									dialog.cancel();

									Editor editor = sharedPreferences.edit();
									editor.putBoolean("Note_Storage_Access_Framework", !checkBox.isChecked());
									editor.commit();

									DataFile item = SelectedItems.get(0);
									final String fileName = item.getName();
									String fileExtension = fileName.substring(fileName.lastIndexOf(".")+1, fileName.length()).toLowerCase();
									String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

									Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
									intent.addCategory(Intent.CATEGORY_OPENABLE);

									if (mimeType != null) {
										intent.setType(mimeType);
									} else {
										intent.setType("*/*");
									}
									intent.putExtra(Intent.EXTRA_TITLE, fileName);
									startActivityForResult(intent, ACTIVITY_RESULT_FOR_COPY_FILE);
								}
							});
							alertDialogBuilder.setCancelable(false);
							alertDialogBuilder.show();
						}
					});

				} else {
					DataFile item = SelectedItems.get(0);
					String fileName = item.getName();
					String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1,fileName.length()).toLowerCase();
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
					Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);

					if (mimeType != null) {
						intent.setType(mimeType);
					} else {
						intent.setType("*/*");
					}
					intent.putExtra(Intent.EXTRA_TITLE, fileName);
					startActivityForResult(intent, ACTIVITY_RESULT_FOR_COPY_FILE);
				}
			}
		} else {
			// The volume root is pushed with the label "Memory" exactly as on older Android
			// versions.
			arrayPath.add(folderPathTo);
			arrayPathNavigation.add("Memory");
			adapterPath = new AdapterPath(arrayPathNavigation,
					getApplicationContext());
			listPath.setAdapter(adapterPath);
			listPath.setVisibility(View.VISIBLE);
			loadContent(folderPathTo);
		}
	}
	
	
	/**
	 * Runs only for the create-document request with RESULT_OK and data. fragmentTypeTo is "phone"
	 * on this path, so one of the two single-file routines writes into the returned Uri; both stop
	 * flags are reset first. Results are reported with the same dialogs as startCopyThread.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		if (resultCode == android.app.Activity.RESULT_OK && requestCode == ACTIVITY_RESULT_FOR_COPY_FILE) {
			if (resultData != null) {
				myProgress.show();
				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				final WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
				if (wl != null && !wl.isHeld())
					wl.acquire();
				
				progressPercent.setVisibility(View.VISIBLE);
				txtPercent.setVisibility(View.VISIBLE);
				
				updateTextLabelAndProgress();
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						int result = 0;
						stopThreadFlag = false;
						Utilities.stopThreadFlag = false;
						progressCount.setMax(SelectedItems.size());
						// copy from phone to phone
						if (fragmentTypeFrom.equalsIgnoreCase("phone") && fragmentTypeTo.equalsIgnoreCase("phone")) {
							result = copyFileToLocal(resultData);
						}
						// download from card/usb to phone
						else if (!fragmentTypeFrom.equalsIgnoreCase("phone") && fragmentTypeTo.equalsIgnoreCase("phone")) {
							result = downloadFileToLocal(resultData);
						}
						if (wl != null && wl.isHeld())
							wl.release();
						
						// The text after the first colon of the Uri path is taken as a path
						// relative to a volume: "/document/primary:Download/a.jpg" gives
						// "Download/a.jpg". For the external storage documents provider, every
						// StorageOptions volume holding that file is scanned; other providers scan
						// the Uri string.
						String relativePath = resultData.getData().getPath();
						relativePath = relativePath.substring(resultData.getData().getPath().indexOf(":")+1, relativePath.length());
						ArrayList<String> list = new ArrayList<String>();
						list.add(resultData.getDataString());
						if ("com.android.externalstorage.documents".equals(resultData.getData().getAuthority())){
							list.removeAll(list);
							for (String path : StorageOptions.paths) {
								if(new File(path + "/" + relativePath).exists())
									list.add(path + "/" + relativePath);
							}
						}
						
						for(String path : list){
							MediaScannerConnection.scanFile(CopyDestination.this, new String[]{path}, null, null);
						}
						
						myProgress.cancel();
						if (stopThreadFlag) {
							handle.post(new Runnable() {
								public void run() {
									if (isMove)
										initDialogFailCopy(getString(R.string.cancel_move));
									else
										initDialogFailCopy(getString(R.string.cancel_copy));
								}
							});
							return;
						}
						if (result == 1) {
							handle.post(new Runnable() {
								public void run() {
									initDialogCompleteCopy();
								}
							});
						} else if (result == -1) {
							handle.post(new Runnable() {
								public void run() {
									initDialogNoEnoughSpace();
								}
							});
						} else if (result == 0 && !stopThreadFlag) {
							handle.post(new Runnable() {
								public void run() {
									initDialogFailCopy(getString(R.string.files_could_not_be_copied).replace("#", String.valueOf(SelectedItems.size() - i)));
								}
							});
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * Passes the free space of folderPathTo along with the document Uri; a move deletes the source
	 * only on a result of 1.
	 */
	private int copyFileToLocal(Intent resultData) {
		String fileName = SelectedItems.get(0).getName();
		File file = new File(folderPathTo);
		long freeSpace =  file.getFreeSpace();
		int result = Utilities.copyInternalWithProgress(this, folderPathFrom, resultData.getData(), fileName, txtFileName, txtPercent, progressPercent,handle, isMove, freeSpace);
		
		if (result == 1 && isMove) {
    	  					// if success delete file from source
    	  					Utilities.deleteInternalFile(folderPathFrom + "/" + fileName);
		}
		return result;
	}
	
	/**
	 * Same steps for a device source; in a move the device file is deleted only on a result of 1.
	 */
	private int downloadFileToLocal(Intent resultData) {
		String fileName = SelectedItems.get(0).getName();
		File file = new File(folderPathTo);
		long freeSpace =  file.getFreeSpace();
		copyDestination = true;
		int result = Utilities.downloadWithProcessAndCheck(this, folderPathFrom, resultData.getData(), fileName, txtFileName, txtPercent, progressPercent, handle, isMove, freeSpace);
		if (result == 1 && isMove) {
    // delete source file
    Utilities.delete(URLDecoder.decode(folderPathFrom + "/" + fileName));
			}
		return result;
	}
	
	private String getFileName(String filePath){
		String fileName = "";
		try {
			filePath = URLDecoder.decode(filePath, "UTF-8");
			fileName = filePath.substring(filePath.lastIndexOf(':')+1, filePath.length());
			fileName = fileName.substring(fileName.lastIndexOf('/')+1, fileName.length());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return fileName;
	}
}
