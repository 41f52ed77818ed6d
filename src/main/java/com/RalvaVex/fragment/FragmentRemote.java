/*
 * Finds the storage box on the current Wi-Fi network, shows its SD and USB slots with free space,
 * battery and total capacity, and offers a bundled firmware upgrade. startSearch first probes the
 * default gateway with fixed ports; if that fails, searchDrive runs mDNS discovery with JmDNS,
 * where SampleListener merges advertised records into driveList and CheckGetBonjourMsg waits for a
 * result or gives up. Either path ends in loadContent, which fills the list off the main thread
 * through setListRemote and then checks firmware once. Host, port and URL results go into static
 * fields of Utilities and Device, which the rest of the program reads. Worker threads touch the UI
 * only by posting to the fragment's Handlers.
 */
package com.RalvaVex.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.RalvaVex.FileExplorer;
import com.RalvaVex.MainActivity;
import com.RalvaVex.R;
import com.RalvaVex.ServiceAutoBackup;
import com.RalvaVex.ServiceMediaPlayer;
import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.utils.DevTaskTp;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;
import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * Status polling runs only between onResume and onPause, while the Wi-Fi lock lives from
 * onCreateView to onDestroyView.
 */
public class FragmentRemote extends SherlockFragment {

	private TextView tvBattery, tvStorage;
	
	/**
	 * Positions in items and isPluged and the row order of the list; both lists must keep SD at 0
	 * and USB at 1.
	 */
	private final  int LIST_INDEX_SD	= 0;
	private final  int LIST_INDEX_USB   = 1;
	
	ListView listView;
	
	/**
	 * Row labels and plug flags; initListRemote builds them with exactly two entries and
	 * setListRemote updates them in place, so the adapter keeps seeing the same objects.
	 */
	ArrayList<String>  	items;
	ArrayList<Boolean> 	isPluged = new ArrayList<Boolean>();
	
	/**
	 * Drives the polling loop below; a pending getStatus must be removed before another is posted,
	 * or two loops would run.
	 */
	Handler statusHandler = new Handler();
	/**
	 * True from startSearch until loadContent or the not-found dialog's Cancel resets it; while
	 * true, startSearch returns at once, so the 8-second poll does not stack searches.
	 */
	boolean isSearching = false;
	
	/**
	 * Each run starts a search and reschedules itself 8000 ms later, so status refreshes about
	 * every eight seconds until stopStatusUpdateTimer removes it.
	 */
	Runnable getStatus = new Runnable() {
		
		@Override
		public void run() {
			startSearch();
			statusHandler.postDelayed(getStatus, 8000);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview2, container, false);
		
		tvBattery = (TextView) view.findViewById(R.id.tvBattery);
		tvStorage = (TextView) view.findViewById(R.id.tvStorage);
		listView = (ListView) view.findViewById(R.id.listView2);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// Until the list holds exactly two plug flags, rows cannot be mapped to slots, so
				// a tap just starts a search; unplugged rows ignore taps.
				if (isPluged.size() != 2) {
					startSearch();
				} else if (isPluged.get(index)) {
					Intent intent;
					intent = new Intent(getActivity(), FileExplorer.class);
							
					switch(index) {
						case LIST_INDEX_SD:	
							intent.putExtra("fileName", "SD");
							// The explorer receives the base URL of the chosen slot, built from
							// Utilities.HostWebURL plus that slot's base path.
							intent.putExtra("folderPath", Utilities.HostWebURL + Utilities.CARD_BASE);
							intent.putExtra("fragmentType", "card");
							break;
							
						case LIST_INDEX_USB:
							intent.putExtra("fileName", "USB");
							intent.putExtra("folderPath", Utilities.HostWebURL + Utilities.USB_BASE);
							intent.putExtra("fragmentType", "usb");
							break;
					}
					// disable timer
					stopStatusUpdateTimer();
					
					startActivity(intent);
				}
			}
		});
		// Shows both rows in their not-plugged state before any network answer arrives.
		initListRemote();
		
		WifiManager manager = ((WifiManager) MainActivity.activity.getSystemService(Context.WIFI_SERVICE));
		// Keeps Wi-Fi in high-performance mode while this view exists; onDestroyView releases it.
		tglock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "My Tag");
		if (tglock != null)
			if (!tglock.isHeld())
				tglock.acquire();
		
		/*---
		 * Initialize the "Not Found" Dialog
		 */
		dlNotFound = new CustomAlertDialogBuilder(MainActivity.activity);
		dlNotFound.setTitle(getResources().getString(R.string.tgb_not_found));
		dlNotFound.setMessage(getResources().getString(R.string.please_check_tgb_with_blue_light));
		// Not cancelable, so the user must choose Try Again or Cancel.
		dlNotFound.setCancelable(false);

		dlNotFound.setPositiveButton(getString(R.string.try_again),
			new DialogInterface.OnClickListener() {
	
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// Try Again probes once, for up to 10000 ms, on a background thread
							// because the probe is network I/O; failure falls back to mDNS
							// discovery and success loads content directly.
							boolean istgb = Device.isTOGOBoxWithTimeout(10000);
							
							if(!istgb) {	
								searchDrive();
							} else {
								loadContent();
							}
						}
					}).start();
				}
			});

			dlNotFound.setNegativeButton(
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						dialog.cancel();
						// Cancel ends the search state so the next poll can search again, then
						// switches the action bar to navigation item 0; a failure there is only
						// logged.
						isSearching = false;
						 
						try{
							MainActivity.activity.getSupportActionBar().setSelectedNavigationItem(0);
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		
			searching = new ProgressDialog(MainActivity.activity);
			searching.setMessage(getString(R.string.searching_devices));
			// Back may dismiss it but a touch outside may not; setListRemote and the discovery
			// code cancel or dismiss it when a search ends.
			searching.setCancelable(true);
			searching.setCanceledOnTouchOutside(false);
		
		return view;
	}
	
	WifiManager.WifiLock tglock;
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases only a held lock, matching onCreateView, which acquires it only when not
		// already held.
		if (tglock != null && tglock.isHeld())
			tglock.release();
	}
	
	private void stopStatusUpdateTimer() {
		// Removes only pending posts of getStatus; a search already running on its own thread
		// continues.
		statusHandler.removeCallbacks(getStatus);
	}
	
	public void onResume() {
		super.onResume();
		
		// Clearing before posting keeps a second resume from leaving two polling chains; the first
		// search starts immediately.
		stopStatusUpdateTimer();
		statusHandler.post(getStatus);
	}
	
	public void onPause() {
		super.onPause();
		stopStatusUpdateTimer();
	}
	
	private void initListRemote() {
		// Rebuilds the lists only when they are missing or short, so a view recreated after a
		// search keeps the last labels and plug flags.
		if (items == null || items.size() < 2) {
			items = new ArrayList<String>();
			isPluged = new ArrayList<Boolean>();
			
			items.add("SD");
			isPluged.add(false);
			
			items.add("USB");
			isPluged.add(false);
		}
		
		// listView is set from the Handler's thread; the icon list follows the SD, USB row order.
		handler.post(new Runnable() {	
			@Override
			public void run() {
				ArrayList<Integer> imageId = new ArrayList<Integer>();
				imageId.add(R.drawable.icon_card);
				imageId.add(R.drawable.icon_usb);
				
				AdapterRemote adapter = new AdapterRemote(items, imageId, isPluged, MainActivity.activity);
				listView.setAdapter(adapter);
			}
		});		
	}
	
	/**
	 * Handlers here are created without a looper argument, so they bind to the thread that
	 * constructs the fragment; worker threads post UI work through them.
	 */
	Handler handler = new Handler();
	
	/**
	 * Totals taken from Device.getStorageInfo, zero for an unplugged slot; their sum drives the
	 * storage label.
	 */
	private long total_SD = 0, total_USB = 0;
	
	/**
	 * Runs on worker threads: it queries free space for each slot, updates items and isPluged in
	 * place, then posts one UI update that rebinds the adapter, sets the storage and battery
	 * labels and closes the searching dialog.
	 */
	private void setListRemote() {
		Utilities.setBaseURI();
		
		String freeSD = null, freeUSB = null;
		HashMap<String, Long> deviceStorage = Device.getStorageInfo(); 
		
		// -2 means read only, -1 means not plugged
		long free = Device.getFreeSpace("card");
		if (free == -2L) {
			freeSD = "(Read Only)";
			// A read-only slot still counts as plugged; if its total cannot be read from the map,
			// it adds 0 to the total.
			try {
				total_SD = deviceStorage.get("card_total");
			} catch (Exception e) {
				total_SD = 0;
			}
			
			isPluged.set(LIST_INDEX_SD, true);
		} else if (free == -1L) {
			freeSD = "(" + MainActivity.activity.getString(R.string.not_plugged) + ")";
			total_SD = 0;
			
			isPluged.set(LIST_INDEX_SD, false);
		} else {
			// A normal value of free is passed to readableFileSizeFromKB, so it is read as
			// kilobytes.
			freeSD = String.format(MainActivity.activity.getString(R.string.free_space, Utilities.readableFileSizeFromKB(free)));
			total_SD = deviceStorage.get("card_total");
			
			isPluged.set(LIST_INDEX_SD, true);
		}
		
		free = Device.getFreeSpace("usb");
		if (free == -2L) {
			freeUSB = "(Read Only)";
			try {
				total_USB = deviceStorage.get("usb_total");
			} catch (Exception e) {
				total_USB = 0;
			}
			
			isPluged.set(LIST_INDEX_USB, true);			
		} else if (free == -1L) {
			freeUSB = "(" + MainActivity.activity.getString(R.string.not_plugged) + ")";
			total_USB = 0;
			
			isPluged.set(LIST_INDEX_USB, false);
		} else {
			freeUSB = String.format(MainActivity.activity.getString(R.string.free_space, Utilities.readableFileSizeFromKB(free)));
			total_USB = deviceStorage.get("usb_total");
			
			isPluged.set(LIST_INDEX_USB, true);
		}
			
		// Labels join the slot name and its state, for example "SD (Read Only)" or "USB" followed
		// by the localized not-plugged text in parentheses.
		items.set(LIST_INDEX_SD, "SD " + freeSD);
		items.set(LIST_INDEX_USB, "USB " + freeUSB);
		
		// Example: an SD total of 1000000 with USB unplugged gives 1000000; both unplugged gives
		// 0, and the label shows the not-available string.
		final long total = total_SD + total_USB;
		final int battery = Device.getBaterryStatus();
		
		handler.post(new Runnable() {	
			@Override
			public void run() {
				ArrayList<Integer> imageId = new ArrayList<Integer>();
				imageId.add(R.drawable.icon_card);
				imageId.add(R.drawable.icon_usb);
				
				if (total == 0) {
					tvStorage.setText(R.string.na);
				} else {
					tvStorage.setText(Utilities.readableFileSizeFromKB(total));
				}
				
				// The battery label stays unchanged when Device returns its default value, meaning
				// there is no reading.
				if (battery != Device.intDEFAULTVALUE) {
					tvBattery.setText(battery + "%");
				}
				AdapterRemote adapter = new AdapterRemote(items, imageId, isPluged, MainActivity.activity);
				listView.setAdapter(adapter);
				searching.cancel();
			}
		});
	}
	 
	/**
	 * Adapter over the fragment's own lists; the constructor keeps the references passed in, so
	 * changes made to items or isPluged appear whenever the list redraws.
	 */
	public class AdapterRemote extends BaseAdapter {
		ArrayList<String>	items  		= new ArrayList<String>();
		ArrayList<Integer> 	imageID 	= new ArrayList<Integer>();
		ArrayList<Boolean> 	isPluged 	= new ArrayList<Boolean>();
		
		LayoutInflater inflater;

		public AdapterRemote(ArrayList<String> items, ArrayList<Integer> imageID,
				ArrayList<Boolean> isPluged, Context context) {
			this.items 		= items;
			this.imageID 	= imageID;
			this.isPluged 	= isPluged;
			
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

	    public int getCount() {
	    	return items.size();
	    }

	    public Object getItem(int index) {
	    	return items.get(index);
	    }

	    public long getItemId(int index) {
	    	// All rows share id 0; rows are addressed by position only.
	    	return 0;
	    }

	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	// Inflates a new row on every call rather than reusing convertView.
	    	final View view = inflater.inflate(R.layout.adapter_file_exploser, null);

	    	try {
		    	TextView tv = (TextView) view.findViewById(R.id.tvFileName);
				tv.setText(items.get(position));
			
				ImageView im = (ImageView) view.findViewById(R.id.imvIcon);
				im.setBackgroundResource(imageID.get(position));
				
				ImageView icon = (ImageView) view.findViewById(R.id.imvDetail);
				icon.setBackgroundResource(R.drawable.icon_eject);
				
				//add the tag when eject the device
				if (position == LIST_INDEX_SD) {
					icon.setTag("SD");
				} else {
					icon.setTag("USB");
				}
				
				/*Eject Button - Click Event*/
				icon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Blocks the calling thread for up to 5000 ms while the eject task runs;
						// on timeout or failure, result stays "busy" and the busy message is
						// shown.
						String deviceName = (String)v.getTag();
						
						String result = "busy";
						DevTaskTp<String> tsk = new DevTaskTp<String>();
						tsk.execute("eject", deviceName);
						try {
							result = tsk.get(5000, TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						} catch (TimeoutException e) {
							e.printStackTrace();
						}
						
		                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.activity);
		                dialog.setTitle(R.string.warning);
		                dialog.setCancelable(false);
		                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
		                    public void onClick(DialogInterface dialog, int which) {
		                    	
		                    	// OK refreshes the slot list on a background thread because
		                    	// setListRemote makes network calls, then pauses media playback.
		                    	new Thread(new Runnable() {
									
									@Override
									public void run() {
		        	        			setListRemote();
									}
								}).start();

		                    	dialog.cancel();
		                    	ServiceMediaPlayer.pauseMediaPlayer();
		                    }
		                });
		                
		                // On success the eject icon is hidden at once; the refresh started by OK
		                // then recomputes plug state for both rows.
		                if (result.equalsIgnoreCase("success")) {
		                    v.setVisibility(View.GONE);
		                    if (deviceName.equalsIgnoreCase("SD"))
		                    	dialog.setMessage(R.string.ejectd_sd_successfully);
		                    else
		                    	dialog.setMessage(R.string.ejectd_usb_successfully);
		                } else {
		                    v.setVisibility(View.VISIBLE);					
		                    if (deviceName.equalsIgnoreCase("SD"))
		                    	dialog.setMessage(R.string.ejectd_sd_busy);
		                    else
		                    	dialog.setMessage(R.string.ejectd_usb_busy);
		                }
		                dialog.show();
					}
				});
				
				// The eject icon shows only for plugged slots.
				if (isPluged.get(position)) {
					icon.setVisibility(View.VISIBLE);
				} else {
					icon.setVisibility(View.GONE);
				}

	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
			
	        return view;
	    }
	}
	
	/**
	 * Runs on each poll. With Wi-Fi off or no address it goes straight to mDNS discovery;
	 * otherwise it assumes the box is the default gateway, with web port 80 and host port 8081,
	 * and probes it on a background thread.
	 */
	private void startSearch() {
		if (isSearching) 		return;
		
		isSearching = true;
		
		WifiManager wifi = (WifiManager) this.getSherlockActivity().getSystemService(Context.WIFI_SERVICE);
		int intaddr = wifi.getConnectionInfo().getIpAddress();
		
		if (wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED || intaddr == 0) {
			searchDrive();
			return;
		}
	    
	    new Thread(new Runnable() {
	    	
	    	@Override
	    	public void run() {
			    try {			    	
			    	/*---
			    	 * Using Default Host Name
			    	 */
			    	InetAddress defaultGateway = Utilities.intToDefaultGateway(intaddr);
			    	// Drops the first character, the slash that InetAddress.toString puts before
			    	// the literal address when no host name is known.
			    	String defaultIP = defaultGateway.toString().substring(1);
					Device.DriveIP = defaultIP;
			    	Utilities.HostName = Device.DriveIP;
			    	Device.DriveWebPort = "80";
			    	Utilities.HostPort = "8081";
			    	Utilities.setBaseURI();
					
			    	Device.buildPathsAndAuth();
			    	// Two probes of up to 10000 ms each, so a box that does not answer costs about
			    	// 20 seconds before mDNS discovery starts.
			    	boolean istgb = Device.isTOGOBoxWithTimeout(10000);
					if (!istgb) {
						istgb = Device.isTOGOBoxWithTimeout(10000);
					}
					
					if (istgb) {
						loadContent();
						return;
					} else {
						searchDrive();
						return;
					}
			    	
			    } catch (Exception e) {
			    	// Any failure on the gateway path also falls back to discovery.
			    	e.printStackTrace();
			    	searchDrive();
			    }
	    	}
	    }).start();
	}
	
	/**
	 * Ends the search state, then on a worker thread refreshes the slot list, clears the
	 * device-not-found flag and posts the firmware check to the Handler's thread.
	 */
	private void loadContent() { 
		isSearching = false;
		
		new Thread(new Runnable() {
			
			@Override 
			public void run() {
				setListRemote();
				Device.notFoundDeviceFlag = false;
				
				/*---
				 * Handler  for checking & notifying firmware upgrade
				 */
				handler.post( new Runnable() {
					@Override
					public void run() {
						searching.cancel();
						checkAndUpgradeFirmware();
					}
				});
				
				// Auto upload starts only when enabled and while MainActivity.isFirmwareChecked is
				// still false.
				if (ServiceAutoBackup.autoUpload && !MainActivity.isFirmwareChecked) {
					ServiceAutoBackup.startAutoUpload(getActivity());
				}
			}
		}).start();
		
		
	}
	
	/* -------------------------- Firmware Upgrading -------------------*/
	Dialog myProgress;
	/**
	 * Shown when discovery finds nothing; built once per view in onCreateView.
	 */
	CustomAlertDialogBuilder dlNotFound;	
	CustomAlertDialogBuilder update_finish_dialog;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	/**
	 * Last battery percentage read by startUpgrade.
	 */
	int batteryLevel = 100;
	
	
	/**
	 * The static flag is set before any network call, so later loads skip this check even if it
	 * fails. It reads the bundled version from assets and the device's version with a 10000 ms
	 * timeout; an empty device answer ends the check without a dialog.
	 */
	private void checkAndUpgradeFirmware() {
		if (MainActivity.isFirmwareChecked)		return;
		MainActivity.isFirmwareChecked = true;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				currentFirmware = Utilities.getCurrentFirmwareVersion(MainActivity.activity.getAssets());
				deviceFirmware  = Device.getFirmwareVersionWithTimeout(10000);
				if (deviceFirmware.equals(""))	return;
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						int compare = Utilities.compareFirmwareVersion(currentFirmware, deviceFirmware);
						// A positive comparison offers the bundled version; the user must confirm
						// twice, first in this dialog and then at the begin-update prompt, before
						// startUpgrade runs.
						if (compare > 0) {
							newFirmwareDialog = new CustomAlertDialogBuilder(MainActivity.activity);
			
							LayoutInflater inflater = (LayoutInflater) MainActivity.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View view = inflater.inflate(R.layout.dialog_fir_new, null);
			
							TextView txtFirmware = (TextView) view.findViewById(R.id.txt_firmware_version);
							txtFirmware.setText(currentFirmware);
			
							newFirmwareDialog.setView(view);
							newFirmwareDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int which) {
										dialog.cancel();
									}
							});
			
							newFirmwareDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									dialog.cancel();
					
									CustomAlertDialogBuilder comfirmDialog = new CustomAlertDialogBuilder(MainActivity.activity);
						        	comfirmDialog.setMessage(R.string.begin_update_right_now);
						        	comfirmDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,	int which) {	
											dialog.cancel();
										}
						        	});

									comfirmDialog.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
										    public void onClick(DialogInterface dialog, int which) {
										    	dialog.cancel();
						    	
										    	startUpgrade();
										    }
									});
						    	
									comfirmDialog.show();
								}
							});
			
							newFirmwareDialog.show();
						}
					}
				});
			}
		}).start();
	}

	CustomAlertDialogBuilder newFirmwareDialog;

	private void startUpgrade() {
		batteryLevel = Device.getBaterryStatus();
		// Battery gate: between 1 and 59 percent and not charging, the upgrade is refused with a
		// warning. Example: 45% on battery is refused, 45% while charging proceeds, and a reading
		// of 0 or below also proceeds.
		if (batteryLevel > 0 && batteryLevel < 60 && !Device.isCharging()) {
			CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(MainActivity.activity);
			
			LayoutInflater inflater = (LayoutInflater) MainActivity.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_baterry_level, null);
			
			TextView txtLevel  = (TextView) view.findViewById(R.id.txt_baterry_level);
			txtLevel.setText(MainActivity.activity.getString(R.string.battery_level).replace("#", batteryLevel + ""));
			
			alert.setView(view);
			alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						dialog.cancel();
					}
			});
			
			alert.show();			
			return;
		}
		
		// Stops polling so that no search runs while the box is flashing.
		stopStatusUpdateTimer();
		
		if(isSearching == true)	searching.cancel();
			
		myProgress = new Dialog(MainActivity.activity);
    	myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	myProgress.setContentView(R.layout.dialog_fir_updating);
    	myProgress.setCancelable(false);
    	
    	update_finish_dialog = new CustomAlertDialogBuilder(MainActivity.activity);
		update_finish_dialog.setMessage(R.string.wg_c10_will_reboot);
		update_finish_dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int which) {
					dialog.cancel();
					MainActivity.activity.finish(); 
				}
		});

		//  Avoid Sleep
		powerManager = (PowerManager) MainActivity.activity.getSystemService(android.content.Context.POWER_SERVICE);
		// The dim-screen wake lock keeps the phone awake during the transfer; whichever of the two
		// completion paths below runs releases it.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		if (wakeLock != null) 
			if (!wakeLock.isHeld()) 
				wakeLock.acquire();
    	
		// Cleared before the worker starts; the delayed check below reads it to tell whether the
		// completion post has run.
		upgradeResult = false;
		myProgress.show();
        new Thread(new Runnable() {
    		
    		@Override
    		public void run() {
    			/*----
    			 * File Exist or Not
    			 */
				File firmwareFile = new File(Utilities.RalvaVex_CACHE + "/firmware/" + currentFirmware + ".bin");
				// The bin file is named after the bundled version; if it is not in the cache, the
				// whole firmware asset folder is copied there first.
				if (!firmwareFile.exists()) {
					Utilities.copyFolderFromAssets(MainActivity.activity.getAssets(), Utilities.RalvaVex_CACHE, "firmware");
				}
				
				upgradeResult = Device.upgradeFirmware(firmwareFile);
				
    			// The completion post shows the reboot dialog and marks the result done whatever
    			// upgradeFirmware returned.
    			handler.post( new Runnable() {
    				@Override
    				public void run() {
    					myProgress.cancel();
						update_finish_dialog.setMessage(R.string.wg_c10_will_reboot); 
						update_finish_dialog.show();
						upgradeResult = true;
						if (wakeLock != null && wakeLock.isHeld())
							wakeLock.release();
   				   }
   				});
    		}
        }).start();
        
        /*---
		 * Post  delay checking if it failed
		 */
        handler.postDelayed( new Runnable() {
			@Override
			public void run() {
				// Runs after 3 * 60 * 1000 + 30 * 1000 = 210000 ms, three and a half minutes: if
				// the completion post has not run yet, it closes the progress dialog and shows the
				// reboot message anyway.
				if (!upgradeResult) {
					try {
						myProgress.cancel();
						update_finish_dialog.setMessage(R.string.wg_c10_will_reboot);
						update_finish_dialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (wakeLock != null && wakeLock.isHeld())
					wakeLock.release();
			}
		}, 3 * 60 * 1000 + 30 * 1000);

	}

	/**
	 * Bundled and device firmware versions; the empty string means not yet known.
	 */
	String currentFirmware = "";
	String deviceFirmware  = "";
	boolean upgradeResult  = true;
	
	
	
	ProgressDialog searching; 
	int count = 0;
	
	// HashMap for multi result 
	HashMap<String, HashMap<String, Object>> driveList = new HashMap<String, HashMap<String, Object>>();
	/**
	 * The active discovery instance, null when none runs; StartBonjourDiscover stops a previous
	 * one before creating another.
	 */
	private JmDNS JmDNS_Obj = null;

	
	Handler searchHandler = new Handler();
	Handler loadContentHandler = new Handler();
	/**
	 * mDNS service types: router records give the web port and URL, and drive records give the
	 * host port.
	 */
	private final static String DRIVE_TYPE = "_drive._tcp.local.";
	private final static String ROUTER_TYPE = "_router._tcp.local.";
	private ServiceListener Drive_Listerner = null;
	/**
	 * Set once a box is settled; the watcher loop in CheckGetBonjourMsg ends as soon as it sees
	 * true.
	 */
	private boolean RalvaVexFlag = false;
	public static final String HOSTNAME = "RalvaVex";
	/**
	 * Static and reference counted; StartBonjourDiscover acquires it, and StopBonjourDiscover
	 * releases it and clears the field.
	 */
	private static WifiManager.MulticastLock mLock = null;
	
	/**
	 * Shows the searching dialog through the Handler and starts JmDNS on a background thread,
	 * since creating it does network I/O; any exception there is only logged.
	 */
	private void searchDrive() {
		// a new discovery starts clean before its thread runs
		RalvaVexFlag = false;
		driveList.clear(); //clear result
		ip = "";
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				searching.show();
				Drive_Listerner = new SampleListener();
				
			}
		});
		
		// Start JmDNS discovery in the background
		(new Thread(){
			public void run(){
				try {
					StartBonjourDiscover();
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}).start();
		
	}
		
	protected void StartBonjourDiscover() throws Exception {
		if (JmDNS_Obj != null)
			StopBonjourDiscover();
		
		WifiManager wifi = (WifiManager) MainActivity.activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifi.getConnectionInfo();
		
		int intaddr = wifiinfo.getIpAddress();
		// Without an address there is nothing to bind to, so it reports not found, or shows the
		// quick tip after repeated failures.
		if (intaddr == 0) {
			DriveListHandler.post(new Runnable() {

				@Override
				public void run() {
					if (!needGoToSplashPage()) {
						dlNotFound.show();
						searching.dismiss();
					}
				}
			});

			return;
		}
		
		// The WifiInfo integer holds the address low byte first; for example, 0x0100A8C0 gives
		// bytes C0, A8, 00, 01, which is 192.168.0.1.
		byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff),
				(byte) (intaddr >> 8 & 0xff),
				(byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff) };
		
		InetAddress addr = InetAddress.getByAddress(byteaddr);
		// multicast lock lets the device receive mDNS packets
	    mLock = wifi.createMulticastLock("TunesRemote lock");
	    mLock.setReferenceCounted(true);
	    mLock.acquire();
		// Binds JmDNS to the Wi-Fi address, registers listeners for both types, then starts the
		// watcher that waits for a result.
		JmDNS_Obj = JmDNS.create(addr, HOSTNAME);
		JmDNS_Obj.addServiceListener(ROUTER_TYPE, new SampleListener());
		JmDNS_Obj.addServiceListener(DRIVE_TYPE, new SampleListener());
		CheckGetBonjourMsg();
	}
	
	int retryCount = 0;
	final int RETRY_LIMITATION = 2;
	/**
	 * Counts failed searches: the first two return false so the caller shows the not-found dialog,
	 * and the third dismisses the progress dialog, resets the count to 0 and shows MainActivity's
	 * quick tip instead.
	 */
	private boolean needGoToSplashPage() {
		boolean result = false;
		
		if (retryCount == RETRY_LIMITATION) {
			searching.dismiss();
			retryCount = 0;
			MainActivity.activity.showQuickTip();
			
			result = true;
		} else {
			retryCount ++;
		}
		
		return result;
	}

	
	/**
	 * The watcher checks once a second; CheckCouter goes from 0 to 10 with a one-second sleep each
	 * pass, so after about 11 seconds without RalvaVexFlag it decides with whatever was collected.
	 */
	private void CheckGetBonjourMsg() { 
		(new Thread(){
			public void run(){
				int CheckCouter = 0;
				boolean Flag = false;
				//check for about 10 secs
				while(!Flag)try {
					if (RalvaVexFlag ==true){
						Flag = true;
					} else {
						if (CheckCouter > 10) {
							Flag = true;
							// Reached when a record resolved but discovery did not finish, for
							// example when only the router record arrived; missing values fall
							// back to host port 8081 and web port 8080, and Device.isTOGOBox
							// confirms the box before loading.
							if(!"".equals(ip)){
								// get the drive found at this IP
								HashMap<String, Object> driveItem = driveList.get(ip);
								
								/*---
								 * Add URLs
								 */
								Utilities.HostName = driveItem.get("ip").toString();
								Utilities.HostPort = (driveItem.get("drive_port") != null? driveItem.get("drive_port").toString():"8081");

								Device.DriveIP      = driveItem.get("ip").toString();
								Device.DriveWebPort = (driveItem.get("web_port") != null? driveItem.get("web_port").toString(): "8080"); // 8080
								Device.DriveWebURL  = (driveItem.get("web_url") != null? driveItem.get("web_url").toString(): ("http://" + Device.DriveIP + ":" + Device.DriveWebPort));
								
								Device.DriveMacAddr  = (driveItem.get("drive_mac") != null? driveItem.get("drive_mac").toString(): "");
								StopBonjourDiscover();

								// check is Ralvavex 
								if (Device.isTOGOBox()) {
									// RalvaVex found
									RalvaVexFlag = true;
									loadContentHandler.post(new Runnable() {
										@Override
										public void run() {
											loadContent();
										}
									});
								} else {
									DriveListHandler.post(new Runnable() {

										@Override
										public void run() {
											if (!needGoToSplashPage()) {
												dlNotFound.show();
												searching.dismiss();
											}
										}
									});
									
								}
							} else {
								// Nothing resolved, so it stops discovery and reports not found,
								// or shows the quick tip on the third failure.
								DriveListHandler.post(new Runnable() {
									
									@Override
									public void run() {
										StopBonjourDiscover();
										checkWifiState();
										if (!needGoToSplashPage()) {
											dlNotFound.show();
											searching.dismiss();
										}
									}
								});

							}
						} else{
							try { 
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					CheckCouter++;
				} catch (Exception e) { 
					e.printStackTrace();
				}
			};
		}).start(); 

	}

	
	
	Handler DriveListHandler = new Handler();
	/**
	 * Last IP taken from a resolved record's "ip" TXT property, "" when none; JmDNS listener
	 * threads write it and the watcher reads it.
	 */
	String ip = "";
	/**
	 * Receives resolved services from JmDNS; only serviceResolved acts, merging records into
	 * driveList by advertised IP.
	 */
	class SampleListener implements ServiceListener {
		public void serviceAdded(ServiceEvent ev) {
		}
		
		public void serviceRemoved(ServiceEvent ev) {
		}
		
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void serviceResolved(ServiceEvent ev) {
			if (ev.getInfo().getPropertyString("ip") == null)
				return; // resolved without its TXT: the full event follows
			ip = ev.getInfo().getPropertyString("ip");
			String name = ev.getName();
			String port = ev.getInfo().getPropertyString("port");
			String mac  = ev.getInfo().getPropertyString("mac");
			
			String url  = "http://" + ip + ":" + port;
			
			String config = ev.getInfo().getPropertyString("config");
			
			// Router and drive records for one IP share one map entry: the router adds name and
			// web_* keys, the drive adds drive_* keys, and a later record overwrites the same
			// keys.
			if (ev.getInfo().getType().equals(ROUTER_TYPE)) {
				if (!driveList.containsKey(ip)) {
					HashMap<String, Object> driveItem = new HashMap();
					driveItem.put("ip", ip);
					driveItem.put("name", name);
					driveItem.put("web_port", port);
					driveItem.put("web_mac", mac);
					driveItem.put("web_url", url);
					
					driveList.put(ip, driveItem);
				} else {
					HashMap<String, Object> driveItem = driveList.get(ip);
					driveItem.put("ip", ip);
					driveItem.put("name", name);
					driveItem.put("web_port", port);
					driveItem.put("web_mac", mac);
					driveItem.put("web_url", url);
					
					driveList.put(ip, driveItem);
				}
			}
		
			if (ev.getInfo().getType().equals(DRIVE_TYPE)) {
				if (!driveList.containsKey(ip)) {
					HashMap<String, Object> driveItem = new HashMap();
					driveItem.put("ip", ip);
					driveItem.put("drive_port", port);
					driveItem.put("drive_mac", mac);
					driveItem.put("drive_url", url);
					
					driveList.put(ip, driveItem);
				} else {
					HashMap<String, Object> driveItem = driveList.get(ip);
					driveItem.put("ip", ip);
					driveItem.put("drive_port", port);
					driveItem.put("drive_mac", mac);
					driveItem.put("drive_url", url);
					
					driveList.put(ip, driveItem);
				}
				
			}

			if ((!ip.equals("") && driveList.get(ip).get("drive_port") != null)) {
				//stop JmDNS
				JmDNS_Obj.removeServiceListener(ROUTER_TYPE, Drive_Listerner);
				JmDNS_Obj.removeServiceListener(DRIVE_TYPE, Drive_Listerner);
				try {
					JmDNS_Obj.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				Device.notFoundDeviceFlag = false;
				HashMap<String, Object> driveItem = driveList.get(ip);
				
				Utilities.HostName = driveItem.get("ip").toString();
				Utilities.HostPort = driveItem.get("drive_port").toString();

				Device.DriveIP      = driveItem.get("ip").toString();
				Device.DriveWebPort = (driveItem.get("web_port") != null? driveItem.get("web_port").toString(): "8080"); // 8080
				Device.DriveWebURL  = (driveItem.get("web_url") != null? driveItem.get("web_url").toString(): ("http://" + Device.DriveIP + ":" + Device.DriveWebPort));
				
				Device.DriveMacAddr  = (driveItem.get("drive_mac") != null? driveItem.get("drive_mac").toString(): "");


				// Setting the flag stops the watcher before its timeout path runs; loadContent is
				// posted to the Handler's thread.
				RalvaVexFlag        = true;
				loadContentHandler.post(new Runnable() {
					@Override
					public void run() {
						loadContent();
					}
				});
			}
		}
	}

	/*** Check the Wi-Fi connection state ***/
	public void checkWifiState() {
		WifiManager wifi = (WifiManager) MainActivity.activity.getSystemService(Context.WIFI_SERVICE);
		int intaddr = wifi.getConnectionInfo().getIpAddress();
		
		DriveListHandler.post(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	}
	
	/**
	 * Clears the field before closing so a new discovery can start at once; the close runs on its
	 * own thread so that the caller, often the main thread, does not wait for it.
	 */
	protected void StopBonjourDiscover() {
		if (JmDNS_Obj != null) {
			JmDNS_Obj.removeServiceListener(ROUTER_TYPE, new SampleListener());
			JmDNS_Obj.removeServiceListener(DRIVE_TYPE, new SampleListener());
			final JmDNS stopped = JmDNS_Obj;
			JmDNS_Obj = null;
			(new Thread() {
				public void run() {
					try {
						stopped.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		};
		// Releases the multicast lock taken in StartBonjourDiscover; with reference counting, one
		// release matches the single acquire.
		if(mLock != null){
			mLock.release();
			mLock  = null;
		}
	}
	

}
