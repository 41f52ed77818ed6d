/*
 * Shows the settings menu and works out whether a supported box is reachable, so that all rows are
 * enabled only when it is; until then only the last two rows (Help and About) respond. On every
 * resume it first probes the Wi-Fi default gateway on a worker thread. If that fails, it falls
 * back to JmDNS discovery of a router service type and a drive service type, while a polling
 * thread gives up after about eleven seconds. Resolved announcements are merged per IP into
 * driveList. Once an entry has a drive port, the static address fields in Utilities and Device are
 * filled and the list is rebuilt. Worker and listener threads reach the UI only through the
 * Handler fields, and a separate flow installs a bundled firmware with a progress dialog, a wake
 * lock and a timeout.
 */
package com.RalvaVex.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.RalvaVex.MainActivity;
import com.RalvaVex.R;
import com.RalvaVex.ServiceAutoBackup;
import com.RalvaVex.SettingAbout;
import com.RalvaVex.SettingAutoBackup;
import com.RalvaVex.SettingDevice;
import com.RalvaVex.SettingInternetSetup;
import com.RalvaVex.SettingStatus;
import com.RalvaVex.SettingWiFiSecurity;
import com.RalvaVex.Setting_Help;
import com.RalvaVex.adapter.AdapterFragment;
import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;
import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class FragmentSetting extends SherlockFragment {

	ListView listView;
	ArrayList<Integer> imageID;
	ArrayList<String> items;
	/**
	 * Position of the last tapped row; loadContent reads it and maps 0 to 6 onto the screens in
	 * the order createContentOfListView adds them.
	 */
	int selectedIndex = 0;
	/**
	 * Last IP taken from a resolved announcement's "ip" property; it stays empty until something
	 * resolves, and the polling thread's timeout branch treats empty as nothing found.
	 */
	String ip = "";
	int count = 0;
	/**
	 * Keyed by IP; one map per host collects router keys (web_port, web_url and so on) and drive
	 * keys (drive_port, drive_mac, drive_url), so two announcements from the same host end up in
	 * one entry.
	 */
	HashMap<String, HashMap<String, Object>> driveList = new HashMap<String, HashMap<String, Object>>();
	private static final String ROUTER_TYPE = "_router._tcp.local.";
	private static final String DRIVE_TYPE = "_drive._tcp.local.";
	public static final String HOSTNAME = "RalvaVex";
	/**
	 * Static, so one multicast lock is shared by every instance; StartBonjourDiscover acquires it
	 * and StopBonjourDiscover releases it and sets it back to null.
	 */
	private static WifiManager.MulticastLock mLock = null;
	private JmDNS JmDNS_Obj = null;
	private ServiceListener Drive_Listerner = null;
	Handler searchHandler = new Handler();
	Handler loadContentHandler = new Handler();
	/**
	 * Set once discovery or the timeout probe has found the device; the polling thread stops
	 * waiting as soon as it sees true.
	 */
	private boolean RalvaVexFlag = false;
	ProgressDialog searching;
	Dialog myProgress;
	CustomAlertDialogBuilder dlNotFound;
	Handler DriveListHandler = new Handler();
	/**
	 * Read by both isEnabled and getView, so the enabled state and the row styling always agree;
	 * it must be set before the adapter is rebuilt.
	 */
	boolean isTogobox = false;
	int batteryLevel = 100;

	// Check firmware
	String currentFirmware = "";
	String deviceFirmware = "";
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	CustomAlertDialogBuilder newFirmwareDialog;
	/**
	 * False from the start of an upgrade until the worker's result has been shown; the delayed
	 * timeout only acts while it is still false.
	 */
	boolean upgradeResult = true;
	Handler handler = new Handler();
	CustomAlertDialogBuilder update_finish_dialog;

	/**
	 * Both dialogs are built once per view and reused by every later search, which only shows,
	 * cancels or dismisses them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// inflate the layout of Fragment View
		View view = inflater.inflate(R.layout.listview, container, false);

		listView = (ListView) view.findViewById(R.id.listView);

		// Runs after listView is assigned because it sets the adapter and click listener on it.
		createContentOfListView();

		dlNotFound = new CustomAlertDialogBuilder(this.getActivity());
		dlNotFound.setTitle(R.string.tgb_not_found);
		dlNotFound.setMessage(R.string.please_check_tgb_with_blue_light);
		dlNotFound.setCancelable(false);
		dlNotFound.setPositiveButton(getString(R.string.ok), null);

		searching = new ProgressDialog(getActivity());
		searching.setMessage(getString(R.string.searching_devices));
		// Back can cancel the spinner, but a touch outside it cannot, so a stray tap does not end
		// the visible search.
		searching.setCancelable(true);
		searching.setCanceledOnTouchOutside(false);

		return view;
	}

	/**
	 * Builds a new adapter each time it is called, so calling it again after a search re-reads
	 * isTogobox and restyles every row. The local lists hide the fields of the same names and are
	 * captured by the anonymous adapter.
	 */
	private void createContentOfListView() {
		final ArrayList<Integer> imageID = new ArrayList<Integer>();
		final ArrayList<String> items = new ArrayList<String>();

		items.add(getString(R.string.device));
		imageID.add(R.drawable.icon_device);

		items.add(getString(R.string.wireless_security));
		imageID.add(R.drawable.icon_security);

		items.add(getString(R.string.internet));
		imageID.add(R.drawable.icon_internet);

		items.add(getString(R.string.status));
		imageID.add(R.drawable.icon_status);

		items.add(getString(R.string.auto_backup));
		imageID.add(R.drawable.icon_autobackup);
		
		items.add(getString(R.string.help));
		imageID.add(R.drawable.icon_help);

		items.add(getString(R.string.about));
		imageID.add(R.drawable.icon_about);

		// Reset on every rebuild; only a completed discovery in serviceResolved sets it back to
		// false.
		Device.notFoundDeviceFlag = true;
		AdapterFragment adapter = new AdapterFragment(items, imageID,
				this.getActivity()) {

			// Only Help and About are available without a device
			@Override
			public boolean isEnabled(int position) {
				return FragmentSetting.this.isTogobox || position == items.size() - 1
						|| position == items.size() - 2;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Inflates a fresh row on every call instead of reusing convertView, which stays
				// cheap with only seven rows.
				LayoutInflater inflater = (LayoutInflater) FragmentSetting.this
						.getActivity().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				View vi = inflater.inflate(R.layout.adapter_file_exploser, null);
				TextView tv = (TextView) vi.findViewById(R.id.tvFileName);
				tv.setText(items.get(position));

				ImageView icon = (ImageView) vi.findViewById(R.id.imvDetail);
				if (FragmentSetting.this.isTogobox) {
					tv.setTextColor(Color.WHITE);
					icon.setVisibility(View.VISIBLE);
				} else {
					// With the seven rows added above, size is 7, so positions 6 and 5 (About and
					// Help) keep their white text and detail icon.
					if (position == items.size() - 1
							|| position == items.size() - 2) {
						tv.setTextColor(Color.WHITE);
						icon.setVisibility(View.VISIBLE);
					} else {
						tv.setTextColor(Color.GRAY);
						icon.setVisibility(View.GONE);
					}
				}

				ImageView im = (ImageView) vi.findViewById(R.id.imvIcon);
				im.setBackgroundResource(imageID.get(position));
				return vi;
			}
		};

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stored in the field instead of being passed on, because loadContent takes no
				// arguments and reads it from there.
				selectedIndex = position;
				loadContent();
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// The search runs again each time the fragment comes back to the foreground, not just on
		// first display.
		startSearch();
	}

	private void startSearch() {
		WifiManager wifi = (WifiManager) getSherlockActivity()
				.getSystemService(Context.WIFI_SERVICE);
		// getIpAddress returns 0 when the phone has no Wi-Fi address; in that case the gateway
		// probe is skipped and mDNS discovery handles the not-found path.
		int intaddr = wifi.getConnectionInfo().getIpAddress();
		if (wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED
				|| intaddr == 0) {
			searchDrive();
			return;
		}
		try {

			InetAddress defaultGateway = Utilities
					.intToDefaultGateway(intaddr);
			// Relies on the InetAddress text starting with the slash that toString puts before the
			// address when no host name is known; substring(1) removes it.
			Device.DriveIP = Utilities.HostName = defaultGateway.toString()
					.substring(1);
			// The gateway path uses fixed ports, 80 for web and 8081 for the host. The discovery
			// path reads them from announcements and falls back to 8080 and 8081.
			Device.DriveWebPort = "80";
			Utilities.HostPort = "8081";
			Utilities.setBaseURI();

			// Called only after the address and port fields above hold this attempt's values.
			Device.buildPathsAndAuth();
			// The check waits up to 10 * 1000 on a worker thread; its result is used on the main
			// thread if the fragment is still attached.
			new Thread(new Runnable() {
				public void run() {
					final boolean isBox = Device.isTOGOBoxWithTimeout(10 * 1000);
					handler.post(new Runnable() {
						public void run() {
							// The post can run after the fragment is detached, and then getString
							// and the dialogs must not be touched.
							if (!isAdded())
								return;
							if (isBox) {
								searching.cancel();
								isTogobox = true;
								createContentOfListView();
							} else {
								searchDrive();
							}
						}
					});
				}
			}).start();
		} catch (Exception e) {
			// Any failure while deriving the gateway leads to the same mDNS fallback as a negative
			// probe.
			e.printStackTrace();
			searchDrive();
		}

	}

	private void loadContent() {

		handler.post(new Runnable() {

			@Override
			public void run() {
			}
		});

		// When auto upload is switched on, it is started again before any settings screen opens.
		if (ServiceAutoBackup.autoUpload) {
			ServiceAutoBackup.startAutoUpload(getActivity());
		}

		Intent intent = null;

		// The cases must follow the row order in createContentOfListView: 0 Device, 1 wireless
		// security, 2 internet, 3 status, 4 auto backup, 5 help, 6 about.
		switch (selectedIndex) {
		case 0:
			intent = new Intent(getActivity(), SettingDevice.class);
			break;

		case 1:
			intent = new Intent(getActivity(), SettingWiFiSecurity.class);
			break;

		case 2:
			intent = new Intent(getActivity(), SettingInternetSetup.class);
			break;

		case 3:
			intent = new Intent(getActivity(), SettingStatus.class);
			break;

		case 4:
			intent = new Intent(getActivity(), SettingAutoBackup.class);
			break;
			
		case 5:
			intent = new Intent(getActivity(), Setting_Help.class);
			break;

		case 6:
			intent = new Intent(getActivity(), SettingAbout.class);
			break;

		default:
			break;
		}

		
		getActivity().startActivity(intent);
	}

	/**
	 * Resets the found flag and clears earlier results before discovery starts, so a stale entry
	 * from an earlier search cannot complete this one. JmDNS creation opens network sockets, so it
	 * runs on a new thread.
	 */
	private void searchDrive() {
		RalvaVexFlag = false;
		searching.show();
		driveList.clear();
		Drive_Listerner = new SampleListener();
		new Thread() {
			public void run() {
				{
					try {
						StartBonjourDiscover();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Runs on the thread started by searchDrive. Any running JmDNS instance is stopped first, so
	 * only one is active.
	 */
	protected void StartBonjourDiscover() throws Exception {
		if (JmDNS_Obj != null) {
			StopBonjourDiscover();
		}
		WifiManager wifi = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifi.getConnectionInfo();
		int intaddr = wifiinfo.getIpAddress();
		if (intaddr != 0) {

			// The Wi-Fi int holds the address with the lowest byte first. For example, 0x0403020A
			// becomes the bytes 10, 2, 3, 4, in the order getByAddress expects.
			byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff),
					(byte) (intaddr >> 8 & 0xff),
					(byte) (intaddr >> 16 & 0xff),
					(byte) (intaddr >> 24 & 0xff) };
			InetAddress addr = InetAddress.getByAddress(byteaddr);
			// Android Wi-Fi drops multicast packets unless a multicast lock is held, and mDNS
			// needs them. Because the lock is reference counted, each acquire needs its own
			// release.
			mLock = wifi.createMulticastLock("TunesRemote lock");
			mLock.setReferenceCounted(true);
			mLock.acquire(); // Hold on to this, since we're going to wait to
								// release it...
			JmDNS_Obj = JmDNS.create(addr, HOSTNAME);
			// Each service type gets its own listener instance, and both write into the shared
			// driveList and ip fields.
			JmDNS_Obj.addServiceListener(ROUTER_TYPE, new SampleListener());
			JmDNS_Obj.addServiceListener(DRIVE_TYPE, new SampleListener());
			CheckGetBonjourMsg(); // (polls for the discovery result in the background)
		} else {
			// With no Wi-Fi address, nothing can be discovered; the not-found UI is posted to the
			// main thread because this code runs on a worker.
			DriveListHandler.post(new Runnable() {

				@Override
				public void run() {
					dlNotFound.show();
					searching.dismiss();
					finishSearchDevice(false);
				}
			});
		}

	}

	/**
	 * The field is assigned before the rebuild so that the new adapter reads this search's result.
	 */
	private void finishSearchDevice(boolean isTogobox) {
		this.isTogobox = isTogobox;
		createContentOfListView();
	}

	/**
	 * Polls once a second. CheckCouter goes 0 to 10 through the sleep branch, so the timeout
	 * branch runs on the twelfth pass, about eleven seconds in. That branch probes whatever entry
	 * was collected for ip even if it has no drive port yet.
	 */
	private void CheckGetBonjourMsg() {
		new Thread() {
			public void run() {
				boolean Flag = false;
				int CheckCouter = 0;
				while (Flag == false) {
					if (RalvaVexFlag == true) // Find RalvaVex
					{
						Flag = true;
					} else if (CheckCouter > 10) // if timeout
					{
						Flag = true;
						// check IP address
						HashMap<String, Object> driveItem;
						// If ip is empty, the check stops there and no lookup runs; otherwise
						// driveItem is assigned inside the condition and used below.
						if (ip.equals("")
								|| (driveItem = driveList.get(ip)) == null) {
							DriveListHandler.post(new Runnable() {
								public void run() {
									StopBonjourDiscover();
									checkWifiState();
									dlNotFound.show();
									searching.dismiss();
									finishSearchDevice(false);
								}
							});
							// Flag is already true, so continue ends the loop without reaching the
							// increment.
							continue;
						}

						Utilities.HostName = driveItem.get("ip").toString();
						// When only the router announcement arrived there is no drive_port, so the
						// host port falls back to 8081 and the web port to 8080.
						Utilities.HostPort = driveItem.get("drive_port") != null ? driveItem
								.get("drive_port").toString() : "8081";
						Utilities.setBaseURI();
						Device.DriveIP = driveItem.get("ip").toString();
						Device.DriveWebPort = driveItem.get("web_port") != null ? driveItem
								.get("web_port").toString() : "8080";
						// Without a router web_url, the URL is built from the IP and the chosen
						// web port, giving http, the IP, a colon and for example 8080.
						Device.DriveWebURL = driveItem.get("web_url") != null ? driveItem
								.get("web_url").toString() : "http://"
								+ Device.DriveIP + ":" + Device.DriveWebPort;
						Device.DriveMacAddr = driveItem.get("drive_mac") != null ? driveItem
								.get("drive_mac").toString() : "";

						StopBonjourDiscover();
						// The final check runs here on the polling thread, and only its result is
						// posted to the UI.
						if (Device.isTOGOBox()) // Connect Service Sucess
						{
							RalvaVexFlag = true;
							loadContentHandler.post(new Runnable() {
								public void run() {
									searching.cancel();
									finishSearchDevice(true);
								}
							});
						} else {
							DriveListHandler.post(new Runnable() {
								public void run() {
									dlNotFound.show();
									searching.dismiss();
									finishSearchDevice(false);
								}
							});
						}
					} else {
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					CheckCouter++;
				}
			}
		}.start();
	}

	/**
	 * Only resolved events carry the TXT properties read here, so the added and removed callbacks
	 * do nothing.
	 */
	class SampleListener implements ServiceListener {
		@Override
		public void serviceAdded(ServiceEvent ev) {
		}

		@Override
		public void serviceRemoved(ServiceEvent ev) {
		}

		@Override
		public void serviceResolved(ServiceEvent ev) {
			if (ev.getInfo().getPropertyString("ip") == null)
				return; // resolved without its TXT: the full event follows
			// Writes the shared field, so the polling thread's timeout branch sees the newest
			// announcing host.
			ip = ev.getInfo().getPropertyString("ip");
			String name = ev.getName();
			String port = ev.getInfo().getPropertyString("port");
			String mac = ev.getInfo().getPropertyString("mac");
			// Built from the TXT port; under the router type it becomes web_url, and under the
			// drive type drive_url.
			String url = "http://" + ip + ":" + port;

			// Router announcements fill the web keys and drive announcements fill the drive keys
			// of the same entry; the router's MAC goes under web_mac, while only drive_mac is read
			// later.
			if (ev.getInfo().getType().equals(ROUTER_TYPE)) {
				if (!driveList.containsKey(ip)) {
					HashMap<String, Object> driveItem = new HashMap<String, Object>();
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
					HashMap<String, Object> driveItem = new HashMap<String, Object>();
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
			// Discovery completes as soon as the entry for this IP has a drive port, whether or
			// not the router data has arrived; without it the web values fall back below.
			if (!ip.equals("")
					&& driveList.get(ip).get("drive_port") != null) {
				JmDNS_Obj.removeServiceListener(ROUTER_TYPE, Drive_Listerner);
				JmDNS_Obj.removeServiceListener(DRIVE_TYPE, Drive_Listerner);

				try {
					// This closes the instance while still inside its own listener callback.
					JmDNS_Obj.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				Device.notFoundDeviceFlag = false;
				HashMap<String, Object> driveItem = driveList.get(ip);
				Utilities.HostName = driveItem.get("ip").toString();
				Utilities.HostPort = driveItem.get("drive_port").toString();
				Utilities.setBaseURI();
				Device.DriveIP = driveItem.get("ip").toString();
				Device.DriveWebPort = driveItem.get("web_port") != null ? driveItem
						.get("web_port").toString() : "8080";
				Device.DriveWebURL = driveItem.get("web_url") != null ? driveItem
						.get("web_url").toString() : "http://" + Device.DriveIP
						+ ":" + Device.DriveWebPort;
				Device.DriveMacAddr = driveItem.get("drive_mac") != null ? driveItem
						.get("drive_mac").toString() : "";

				RalvaVexFlag = true; // don't need check timeout
				// The list rebuild and spinner cancel run on the main thread; this callback comes
				// from a JmDNS thread.
				loadContentHandler.post(new Runnable() {
					public void run() {
						searching.cancel();
						finishSearchDevice(true);
					}
				});
			}
		}
	}

	/**
	 * May run on any thread. Closing happens on a new thread so the caller does not wait.
	 */
	protected void StopBonjourDiscover() {
		if (JmDNS_Obj != null) {
			JmDNS_Obj.removeServiceListener(ROUTER_TYPE, new SampleListener());
			JmDNS_Obj.removeServiceListener(DRIVE_TYPE, new SampleListener());
			final JmDNS old = JmDNS_Obj; // the thread closes this one and leaves a newer one alone
			new Thread() {
				public void run() {
					try {
						old.close();
						if (JmDNS_Obj == old)
							JmDNS_Obj = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		// Matches the acquire in StartBonjourDiscover, and setting the field to null stops a
		// second call from releasing it again.
		if (mLock != null) {
			mLock.release();
			mLock = null;
		}
	}

	public void checkWifiState() {
		WifiManager wifi = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		wifi.getConnectionInfo().getIpAddress();
		if (wifi.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {

		}
		DriveListHandler.post(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	

	/**
	 * Runs at most once per process, because the static flag is set before anything else, so an
	 * unreadable device version is not asked for again. An empty device version ends the check
	 * silently. Only a positive result from compareFirmwareVersion(currentFirmware,
	 * deviceFirmware) opens the prompt.
	 */
	private void checkAndUpgradeFirmware() {
		if (MainActivity.isFirmwareChecked)
			return;

		MainActivity.isFirmwareChecked = true;
		// get current firmware version
		currentFirmware = Utilities.getCurrentFirmwareVersion(getActivity()
				.getAssets());

		// get device firmware version
		deviceFirmware = Device.getFirmwareVersion();

		if (deviceFirmware.equals(""))
			return;

		// compare firmware version
		int compare = Utilities.compareFirmwareVersion(currentFirmware,
				deviceFirmware);
		if (compare > 0) {
			this.newFirmwareDialog = new CustomAlertDialogBuilder(
					getActivity());
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_fir_new, null);
			TextView txtFirmware = (TextView) view
					.findViewById(R.id.txt_firmware_version);
			txtFirmware.setText(currentFirmware);
			this.newFirmwareDialog.setView(view);

			this.newFirmwareDialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			// Two confirmations are needed: this dialog shows the bundled version, and its OK
			// opens a second dialog whose OK calls startUpgrade.
			this.newFirmwareDialog.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							CustomAlertDialogBuilder comfirmDialog = new CustomAlertDialogBuilder(
									getActivity());
							comfirmDialog
									.setMessage(R.string.begin_update_right_now);
							comfirmDialog.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
							comfirmDialog.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
											startUpgrade();
										}
									});
							comfirmDialog.show();
						}
					});
			this.newFirmwareDialog.show();
		}
	}

	private void startUpgrade() {
		// if battery level is low (< 60%)
		// show warning dialog
		// else => start upgrade
		batteryLevel = Device.getBaterryStatus();
		// Only a reading from 1 to 59 while not charging blocks the upgrade. For example, 45 and
		// not charging shows the warning, while 0, 60 and above, or charging all go ahead.
		if (batteryLevel > 0 && batteryLevel < 60 && !Device.isCharging()) {
			CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
					getActivity());
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_baterry_level, null);
			TextView txtLevel = (TextView) view
					.findViewById(R.id.txt_baterry_level);
			// The battery string holds a "#" that is replaced with the level, so 45 is shown in
			// its place.
			txtLevel.setText(getString(R.string.battery_level).replace("#",
					batteryLevel + ""));
			alert.setView(view);

			alert.setNegativeButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert.show();
		} else {
			// show dialog then start upgrade
			myProgress = new Dialog(getActivity());
			myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
			myProgress.setContentView(R.layout.dialog_fir_updating);
			// The progress dialog cannot be cancelled, so the user cannot leave it while the
			// worker is still writing the firmware.
			myProgress.setCancelable(false);

			this.update_finish_dialog = new CustomAlertDialogBuilder(
					getActivity());
			this.update_finish_dialog.setMessage(R.string.wg_c10_will_reboot);
			this.update_finish_dialog.setNegativeButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Confirming the finish dialog closes the whole activity, not just the
							// dialog.
							getActivity().finish();
						}
					});

			// keep the screen on during the upgrade
			this.powerManager = (PowerManager) getActivity()
					.getSystemService(Context.POWER_SERVICE);
			// A dim screen wake lock keeps the screen on during the long upgrade; it is only
			// acquired if it is not already held.
			this.wakeLock = this.powerManager.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			if (this.wakeLock != null && !this.wakeLock.isHeld()) {
				this.wakeLock.acquire();
			}

			// Cleared before the worker starts, so the timeout below can tell whether the worker's
			// result has been shown yet.
			this.upgradeResult = false;
			this.myProgress.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					// copy firmware from assets to cache, if needed
					File firmwareFile = new File(Utilities.RalvaVex_CACHE
							+ "/firmware/" + currentFirmware + ".bin");
					// The file is named after the bundled version. The whole firmware asset folder
					// is copied into the cache only when that file is missing.
					if (!firmwareFile.exists()) {
						Utilities.copyFolderFromAssets(
								getActivity().getAssets(),
								Utilities.RalvaVex_CACHE, "firmware");
					}

					// upgrade
					upgradeResult = Device.upgradeFirmware(firmwareFile);

					handler.post(new Runnable() {

						@Override
						public void run() {
							myProgress.cancel();
							// complete upgrade
							// show dialog then exit app
							update_finish_dialog.setMessage(R.string.wg_c10_will_reboot);
							update_finish_dialog.show();

							// Set after the dialog is shown, so a timeout that fires later leaves
							// it alone.
							upgradeResult = true;
						}
					});
				}
			}).start();

			// set timeout, 3.5 mins
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Fires 210000 ms after the start, whether or not the worker has finished. If
					// the result has not been shown yet, the finish dialog is shown anyway, and
					// errors from cancel or show are only logged.
					if (!upgradeResult) {
						try {
							myProgress.cancel();
							update_finish_dialog
									.setMessage(R.string.wg_c10_will_reboot);
							update_finish_dialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, 210000);
		}
	}
}
