/*
 * Shows the status of the connected box and lets the user upgrade its firmware, reboot it or reset
 * it to defaults. onCreate shows a progress dialog and gathers link, internet, battery, storage
 * and firmware text on a worker thread into string fields. It then posts back to the main thread
 * to fill the text views and label the upgrade button. Each action click first checks Wi-Fi,
 * points Device and Utilities at the default gateway and checks the box on a worker thread; only
 * after the box answers does onClick run again and open that button's confirm dialog. Confirmed
 * actions send their request on a worker thread, then show a notice whose OK returns home and
 * kills the process.
 */
package com.RalvaVex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;

/**
 * Serves as the click listener for the upgrade, reboot and default buttons; the back button gets
 * its own listener that only finishes the activity.
 */
public class SettingStatus extends Activity implements OnClickListener {
	/**
	 * Created in a field initializer while the activity is constructed on the main thread, so
	 * every Runnable that a worker thread posts here runs on the main thread, where views and
	 * dialogs are touched.
	 */
	Handler handler = new Handler();
	/**
	 * The status strings are written by the worker thread in onCreate and read only inside the
	 * Runnable it posts at the end.
	 */
	String linkStatus = "";
	String internetStatus = "";
	String baterryStatus = "";
	/**
	 * Starts as N/A, so the storage lines read N/A when the box check fails and the storage step
	 * is skipped.
	 */
	String cardStatus = "N/A";
	String usbStatus = "N/A";
	/**
	 * Stays empty when the box is not found; it is compared with the bundled version both in
	 * onCreate and on every upgrade click.
	 */
	String deviceFirmware = "";
	String currentFirmware = "";
	TextView txtInternet, txtBattery, txtCardStatus, txtUSBStatus, txtFirmware,
			txtLinkStatus;
	Button btnUpgrade, btnReboot, btnDefult;
	/**
	 * Holds the loading dialog first; startUpgrade replaces it with the updating dialog, so later
	 * cancels close whichever dialog is stored at that moment.
	 */
	Dialog myProgress;
	CustomAlertDialogBuilder confirm_dialog;
	CustomAlertDialogBuilder update_fail_dialog;
	CustomAlertDialogBuilder update_finish_dialog;
	CustomAlertDialogBuilder uptodate_dialog;
	PowerManager powerManager;
	WakeLock wakeLock;
	/**
	 * The upgrade thread first stores Device.upgradeFirmware's result here, and its posted step
	 * then sets it to true; the 210000 ms fallback shows the finish notice only while the value is
	 * still false.
	 */
	boolean upgradeResult;
	boolean boxAnswered; // true while onClick runs again after its box check

	/**
	 * Binds the views and listeners, shows the loading dialog and starts the status thread; only
	 * the Runnable that thread posts at its end cancels the dialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);

		// set for portrait mode
		if (!Utilities.isTablet(this)) {
			// Only phones are locked to portrait; on a tablet the system orientation applies.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Button back = (Button) findViewById(R.id.btBackStatus);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnUpgrade = (Button) findViewById(R.id.btnUpgrade);
		txtInternet = (TextView) findViewById(R.id.tvStatusInternetConnection);
		txtBattery = (TextView) findViewById(R.id.tvStatusBattery);
		txtCardStatus = (TextView) findViewById(R.id.tvStatusSD);
		txtUSBStatus = (TextView) findViewById(R.id.tvStatusUSB);
		txtFirmware = (TextView) findViewById(R.id.tvStatusFirmware);

		// All three buttons go to onClick(View), which picks the action by view id after the
		// connection check.
		findViewById(R.id.btnUpgrade).setOnClickListener(this);
		findViewById(R.id.btnReboot).setOnClickListener(this);
		findViewById(R.id.btnDefault).setOnClickListener(this);

		// Create dialog and show
		myProgress = new Dialog(this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_progress);
		// Shown before the thread starts, so it covers the whole status fetch, including a slow or
		// failed box check.
		myProgress.show();

		// Get device status
		new Thread(new Runnable() {
			public void run() {

				// When this check fails, only linkStatus is set, and the other texts keep their
				// initial values: empty, or N/A for storage.
				if (Device.isTOGOBox()) {

					// Get link status
					String currentSSID = Utilities
							.getCurrentSsid(SettingStatus.this);
					linkStatus = "Connected (" + currentSSID + ")";

					// Get internet connection
					HashMap<String, Object> wanInfo = Device.getWANInfo();
					// A null map leaves internetStatus empty, and the step moves on to battery.
					if (wanInfo != null) {
						// Get type of internet connection
						String prototype = wanInfo.get("wan_prototype")
								.toString().trim();

						// Example: a prototype of dhcp gives the wired label followed by (dhcp).
						// pppoe matches in any letter case, while dhcp and static match only in
						// lower case.
						if (prototype.equals("dhcp")
								|| prototype.equals("static")
								|| prototype.equalsIgnoreCase("pppoe")) {
							internetStatus = getString(R.string.wired_internet)
									+ " " + "(" + prototype + ")";
						} else {
							// wisp shows the upstream network name stored under wan_wisp_ssid; any
							// other prototype is treated as a USB connection.
							if (prototype.equals("wisp")) {
								// Get wisp ssid
								internetStatus = getString(R.string.wireless_internet)
										+ " "
										+ "("
										+ wanInfo.get("wan_wisp_ssid")
										+ ")";
							} else {
								// Get usb type
								String type = "";
								// iphone and htc map to device names; any other value, including
								// an unknown one, falls through to the 3G / 4G USB label.
								if (prototype.equals("iphone"))
									type = "iPhone / iPad";
								else if (prototype.equals("htc"))
									type = "Android";
								else
									type = "3G / 4G USB";

								internetStatus = getString(R.string.usb_internet)
										+ " " + "(" + type + ")";
							}
						}
					}

					// Get baterry status
					int batteryLevel = Device.getBaterryStatus();
					// The default value means the box could not be reached
					if (batteryLevel == Device.intDEFAULTVALUE) {
						// In this case baterryStatus stays empty. The warning is shown on the main
						// thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								Device.showWarningConnectTOGOBox(SettingStatus.this);
							}
						});
					} else {
						// Example: a level of 75 while charging gives 75% followed by the charging
						// string in parentheses.
						baterryStatus = batteryLevel
								+ "%"
								+ " ("
								+ (Device.isCharging() ? getString(R.string.charging)
										: getString(R.string.not_charging))
								+ ")";
					}

					//Show micro SD and USB
					HashMap<String, Long> deviceStorage = Device.getStorageInfo();
					// Each storage key holds 0 for none, -1 for not supported and 1 for present,
					// with sizes in KB under the matching _free and _total keys. Any other code
					// gives empty text.
					try {
						// A null map or a missing key makes the Long comparison unbox null and
						// throw, and the catch turns that into empty text.
						if (deviceStorage.get("usb") == 0)
							usbStatus = "N/A";
						else if (deviceStorage.get("usb") == -1)
							usbStatus = "Not support";
						else if (deviceStorage.get("usb") == 1)
							usbStatus = Utilities
									.readableFileSizeFromKB(deviceStorage
											.get("usb_free"))
									+ "/"
									+ Utilities.readableFileSizeFromKB(deviceStorage.get("usb_total"));
						else
							usbStatus = "";
					} catch (Exception e) {
						usbStatus = "";
					}

					// Same code mapping for the card, in its own try so that a USB failure still
					// lets the card line be filled.
					try {
						if (deviceStorage.get("card") == 0)
							cardStatus = "N/A";
						else if (deviceStorage.get("card") == -1)
							cardStatus = "Not support";
						else if (deviceStorage.get("card") == 1)
							cardStatus = Utilities
									.readableFileSizeFromKB(deviceStorage
											.get("card_free"))
									+ "/"
									+ Utilities
											.readableFileSizeFromKB(deviceStorage
													.get("card_total"));
						else
							cardStatus = "";
					} catch (Exception e) {
						cardStatus = "";
					}

					// Get device's firmware
					deviceFirmware = Device.getFirmwareVersion();

				} else {
					linkStatus = "Disconnected";
				}

				// Posted on both branches, so the loading dialog closes even when the box was not
				// found.
				handler.post(new Runnable() {
					@Override
					public void run() {
						myProgress.cancel();
						txtInternet.setText(internetStatus);
						txtBattery.setText(baterryStatus);
						txtCardStatus.setText(cardStatus);
						txtUSBStatus.setText(usbStatus);
						txtFirmware.setText(deviceFirmware);

						// Check firmware with local
						currentFirmware = Utilities
								.getCurrentFirmwareVersion(getAssets());
						// The bundled version from assets is passed first. Only a positive result
						// marks the button for upgrade in red; zero or below labels it as needing
						// no update.
						int compareFimrware = Utilities
								.compareFirmwareVersion(currentFirmware,
										deviceFirmware);

						if (compareFimrware <= 0) {
							btnUpgrade
									.setText(R.string.no_updates_are_needed);
						} else {
							btnUpgrade.setText(R.string.firmware_upgrade);
							btnUpgrade.setTextColor(Color.RED);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Runs in two passes. The first validates Wi-Fi, sets the gateway address and ports, and
	 * starts the box check; the second, called from the posted result, skips the check and reaches
	 * the switch.
	 */
	@Override
	public void onClick(View v) {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// An address of 0 means Wi-Fi holds no IP. Together with disabled Wi-Fi, this shows the
		// cannot-communicate alert and stops.
		int intaddr = wifi.getConnectionInfo().getIpAddress();

		// Built on every click and shown either when Wi-Fi is unusable or when the box check
		// fails.
		CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(
				this);
		alertDialog.setMessage(getResources().getString(
				R.string.cannot_communicate));
		alertDialog.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Close dialog
						dialog.cancel();
					}
				});

		if (wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED || intaddr == 0) {
			alertDialog.show();
			return;
		} else {
			try {
				InetAddress gatewayIP = Utilities
						.intToDefaultGateway(intaddr);
				// substring(1) drops the leading slash that InetAddress.toString puts before the
				// literal address when no host name is set.
				Device.DriveIP = gatewayIP.toString().substring(1);
				Utilities.HostName = gatewayIP.toString().substring(1);

				// The ports are fixed values, assigned before setBaseURI and buildPathsAndAuth are
				// called below.
				Device.DriveWebPort = "80";
				Utilities.HostPort = "8081";

				// Set base URI
				Utilities.setBaseURI();

				Device.buildPathsAndAuth();

				// The check runs on a worker thread and can take up to 10 * 1000 before giving
				// up; once the box answers, the click is handled again here on the main thread.
				if (!boxAnswered) {
					// The view and alert are copied to finals so that the nested Runnables can use
					// them.
					final View clicked = v;
					final CustomAlertDialogBuilder notFound = alertDialog;
					new Thread(new Runnable() {
						public void run() {
							final boolean isConnectDevice = Device
									.isTOGOBoxWithTimeout(10 * 1000);
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (!isConnectDevice) {
										notFound.show();
										return;
									}
									// Set only around the nested call, so that pass skips this
									// block and reaches the switch, then cleared so the next click
									// checks the box again.
									boxAnswered = true;
									onClick(clicked);
									boxAnswered = false;
								}
							});
						}
					}).start();
					return;
				}
			} catch (Exception e) {
				// An exception here skips the box check and falls through to the switch with
				// whatever settings were assigned before it.
				e.printStackTrace();
			}
		}

		switch (v.getId()) {
		case R.id.btnUpgrade:
			// Compared again at click time against the deviceFirmware fetched in onCreate, so the
			// dialog matches the button label unless the assets changed.
			currentFirmware = Utilities
					.getCurrentFirmwareVersion(getAssets());
			int compareFimrware = Utilities.compareFirmwareVersion(
					currentFirmware, deviceFirmware);

			if (compareFimrware <= 0) {
				uptodate_dialog = new CustomAlertDialogBuilder(this);
				uptodate_dialog.setMessage(R.string.no_updates_are_needed);
				uptodate_dialog.setCancelable(false);
				uptodate_dialog.setNegativeButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Close dialog
								dialog.cancel();
							}
						});
				uptodate_dialog.show();
			} else {
				// The confirm dialog shows the bundled version to be installed; OK closes it and
				// calls startUpgrade.
				confirm_dialog = new CustomAlertDialogBuilder(this);

				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.dialog_fir_new,
						null);

				TextView txtFirmware = (TextView) layout
						.findViewById(R.id.txt_firmware_version);
				txtFirmware.setText(currentFirmware);

				confirm_dialog.setView(layout);
				confirm_dialog.setCancelable(false);
				confirm_dialog.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Close dialog
								dialog.cancel();
							}
						});
				confirm_dialog.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Close dialog
								dialog.cancel();

								startUpgrade();
							}
						});

				confirm_dialog.show();
			}
			break;

		// Reboot needs one confirmation; OK calls rebootDevice.
		case R.id.btnReboot:
			CustomAlertDialogBuilder confirmDialog = new CustomAlertDialogBuilder(
					this);
			confirmDialog.setMessage(R.string.reboot_tgb);
			confirmDialog.setCancelable(false);
			confirmDialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Close dialog
							dialog.cancel();
						}
					});
			confirmDialog.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Close dialog
							dialog.cancel();

							rebootDevice();
						}
					});
			confirmDialog.show();
			break;
		// Reset needs two confirmations. The inner dialog puts Cancel on the positive button and
		// Confirm on the negative, and only Confirm calls factoryResetDevice.
		case R.id.btnDefault:
			CustomAlertDialogBuilder confirmDefaultDialog = new CustomAlertDialogBuilder(
					this);
			confirmDefaultDialog.setMessage(R.string.default_tgb);
			confirmDefaultDialog.setCancelable(false);
			confirmDefaultDialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Close dialog
							dialog.cancel();
						}
					});
			confirmDefaultDialog.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Close dialog
							dialog.cancel();

							CustomAlertDialogBuilder confirmDefaultDialog = new CustomAlertDialogBuilder(
									SettingStatus.this);
							confirmDefaultDialog
									.setMessage(R.string.confirm_default_tgb);
							confirmDefaultDialog.setCancelable(false);
							confirmDefaultDialog.setPositiveButton(
									R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Close dialog
											dialog.cancel();
										}
									});
							confirmDefaultDialog.setNegativeButton(
									getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Close dialog
											dialog.cancel();

											factoryResetDevice();
										}
									});
							confirmDefaultDialog.show();
						}
					});
			confirmDefaultDialog.show();
			break;
		}
	}

	/**
	 * Checks the battery before upgrading, then runs the upgrade with a non-cancelable progress
	 * dialog, a screen wake lock and a 210000 ms fallback that shows the finish notice if the
	 * upgrade thread has not yet done so.
	 */
	private void startUpgrade() {
		// The two reads take up to 10 * 1000 each, on a worker thread, while the progress shows;
		// what follows runs on the main thread.
		myProgress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int batteryLevel = Device.getBaterryStatusWithTimeout(10 * 1000);
				final boolean mCharging = Device.isChargingWithTimeout(10 * 1000);
				handler.post(new Runnable() {
					@Override
					public void run() {
						myProgress.cancel();
						// The upgrade is blocked only when the level is from 1 to 59 and not
						// charging. For example, 45 without charging shows the warning, while 45
						// charging, 60, or a level of 0 or below proceeds.
						if ((batteryLevel > 0 && batteryLevel < 60 && !mCharging)) {
							// Create alert dialog to notify user
							CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingStatus.this);

							LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
							View layout = inflater.inflate(R.layout.dialog_baterry_level,
									null);

							TextView txtLevel = (TextView) layout
									.findViewById(R.id.txt_baterry_level);
							// The # placeholder in the string is replaced with the level, e.g. 45.
							txtLevel.setText(getString(R.string.battery_level).replace("#",
									batteryLevel + ""));

							alert.setView(layout);
							alert.setCancelable(false);
							alert.setNegativeButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
							alert.show();
						} else {
							// Create progress dialog
							myProgress = new Dialog(SettingStatus.this);
							myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
							myProgress.setContentView(R.layout.dialog_fir_updating);
							myProgress.setCancelable(false);

							// Built before the work starts so that both the thread's posted step
							// and the fallback can show it. OK pauses playback if any is playing,
							// stops auto upload, sends the user home and kills the process.
							update_finish_dialog = new CustomAlertDialogBuilder(
									SettingStatus.this);
							update_finish_dialog.setMessage(R.string.wg_c10_will_reboot);
							update_finish_dialog.setCancelable(false);
							update_finish_dialog.setNegativeButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Close dialog
											dialog.cancel();

											// If audio is playing then stop it
											if (ServiceMediaPlayer.mediaPlayer.isPlaying()) {
												ServiceMediaPlayer.pauseMediaPlayer();

												ServiceMediaPlayer
														.removeDefaultNotification(MainActivity.appContext);
											}

											// Stop auto upload
											ServiceAutoBackup.stopAutoUpload();

											// Back to home
											Intent startMain = new Intent(
													Intent.ACTION_MAIN);
											startMain.addCategory(Intent.CATEGORY_HOME);
											startMain
													.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(startMain);

											// Kill application when go back to home
											android.os.Process.killProcess(android.os.Process
													.myPid());
										}
									});

							// Create a new wake lock...
							powerManager = (PowerManager) getSystemService(POWER_SERVICE);
							// Keeps the screen on, dimmed, during the upgrade; acquired only if it
							// is not already held.
							wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
									"My Tag");
							// ... and acquire it
							if (wakeLock != null && !wakeLock.isHeld()) {
								wakeLock.acquire();
							}

							// Reset before the thread starts, so the fallback sees false until the
							// thread's own result or posted step changes it.
							upgradeResult = false;
							myProgress.show();

							new Thread(new Runnable() {
								@Override
								public void run() {
									// Uses currentFirmware, which the upgrade click set on the
									// main thread, so the file name matches the version shown in
									// the confirm dialog.
									File file = new File(Utilities.RalvaVex_CACHE
											+ "/firmware/" + currentFirmware + ".bin");
									// Copies the whole firmware asset folder into the cache only
									// when the target file is missing, so later upgrades reuse the
									// cached copy.
									if (!file.exists()) {
										// Copy firmware files from assets to cache folder
										Utilities.copyFolderFromAssets(getAssets(),
												Utilities.RalvaVex_CACHE, "firmware");
									}

									// Start upgrading
									upgradeResult = Device.upgradeFirmware(file);

									handler.post(new Runnable() {
										@Override
										public void run() {
											myProgress.cancel();
											update_finish_dialog
													.setMessage(R.string.wg_c10_will_reboot);
											update_finish_dialog.show();

											// Set after the notice is shown, so the fallback at
											// 210000 ms sees true and does not show it again.
											upgradeResult = true;
										}
									});
								}
							}).start();

							// Runs on the main thread after 210000 ms whatever the upgrade thread
							// is doing. Any exception from cancelling or showing is printed, not
							// thrown.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!upgradeResult) {
										try {
											myProgress.cancel();
											update_finish_dialog.setMessage(R.string.wg_c10_will_reboot);
											update_finish_dialog.show();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}, 210000); // 3 min 30 seconds * 1000
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Called from a dialog button on the UI thread; the reboot request runs on a worker thread for
	 * up to 10 * 1000. The notice is shown only after the request returns.
	 */
	private void rebootDevice() {
		final CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(
				this);
		alertDialog.setMessage(R.string.rebooting_togobox_please_wait);
		alertDialog.setCancelable(false);
		// OK stops playback if any is playing, stops auto upload, sends the user home and kills
		// the process, so nothing after it runs in this app.
		alertDialog.setNegativeButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Close dialog
						dialog.cancel();

						// If audio is playing then stop it
						if (ServiceMediaPlayer.mediaPlayer.isPlaying()) {
							ServiceMediaPlayer.pauseMediaPlayer();

							ServiceMediaPlayer
									.removeDefaultNotification(MainActivity.appContext);
						}

						// Stop auto upload
						ServiceAutoBackup.stopAutoUpload();

						// Back to home
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);

						// Kill application when go back to home
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The call's result is not read; the notice is posted once it returns, whatever
				// the outcome.
				Device.rebootDeviceWithTimeout(10 * 1000);
				handler.post(new Runnable() {
					@Override
					public void run() {
						alertDialog.show();
					}
				});
			}
		}).start();
	}

	/**
	 * Same flow as rebootDevice: a request of up to 10 * 1000 on a worker thread, then a notice
	 * whose OK stops playback and uploads and kills the process.
	 */
	private void factoryResetDevice() {
		final CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(
				this);
		alertDialog.setMessage(R.string.restore_all_togobox_settings_to_default);
		alertDialog.setCancelable(false);
		// Identical to the reboot notice apart from the message, with the same home-and-kill steps
		// on OK.
		alertDialog.setNegativeButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Close dialog
						dialog.cancel();

						// If audio is playing then stop it
						if (ServiceMediaPlayer.mediaPlayer.isPlaying()) {
							ServiceMediaPlayer.pauseMediaPlayer();

							ServiceMediaPlayer
									.removeDefaultNotification(MainActivity.appContext);
						}

						// Stop auto upload
						ServiceAutoBackup.stopAutoUpload();

						// Back to home
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);

						// Kill application when go back to home
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The result is not read either; the notice follows as soon as the call returns.
				Device.factoryResetDeviceWithTimeout(10 * 1000);
				handler.post(new Runnable() {
					@Override
					public void run() {
						alertDialog.show();
					}
				});
			}
		}).start();
	}

}
