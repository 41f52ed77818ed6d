/*
 * Lists the wireless networks the device reports so the user can pick one for the device's WISP
 * internet link, then applies the choice, shows its addresses or forgets it. onStart fetches the
 * network list and connection status on a worker thread and hands them to the main thread through
 * the shared Handler. A row click stores the row in selectedItem and, by its status and security
 * mode, leads through a password prompt and confirmation to submitWispSetting, or to one of two
 * information dialogs whose Forget leads to forgetNetwork. Both of those record the phone's
 * current SSID, change the device, then poll until the phone is back on that SSID and report the
 * outcome. Device calls run on worker threads while one shared, non-cancellable progress dialog is
 * shown.
 */
package com.RalvaVex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.RalvaVex.adapter.BridgeAdapter;
import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

/**
 * Fields below are shared between the main thread and the worker threads; workers write some of
 * them and the runnables they post read them back on the main thread.
 */
public class SettingInternetSetupWISP extends Activity {
    /**
     * One progress dialog reused by every background operation; callers set txtProgressMessage
     * before show, and it is dismissed or cancelled from a runnable posted to the main thread.
     */
    Dialog myProgress;
    /**
     * Starts empty so the adapter built in onCreate has a list; onStart replaces it with the
     * device's list, and row clicks index into whichever list is current.
     */
    ArrayList<HashMap<String, Object>> wispList;
    ListView lv;
    CustomAlertDialogBuilder alertDialog;
    /**
     * Rebuilt on every click of a secured network, so each prompt starts with an empty key field.
     */
    CustomAlertDialogBuilder passwordDialog;
    Button btnConnect;
    /**
     * Row picked last; submitWispSetting and the info dialogs read its ssid, bssid and security
     * mode, and it is passed whole to Device.setWISPNew.
     */
    HashMap<String, Object> selectedItem;
    Base64 base64;
    BridgeAdapter adapter;
    /**
     * A field rather than a local so the OK handler of the password prompt can read what was
     * typed.
     */
    EditText edtKey;
    Intent inte;
    String secMode;
    String encryptMethod;
    TextView txtProgressMessage;
    /**
     * SSID the phone was on when a change started; the poll after the change waits to see it
     * again.
     */
    String deviceSSID = "";
    /**
     * securityMode comes from the clicked row; key holds the Base64 form of the typed password, or
     * is empty when reconnecting to a saved network.
     */
    String securityMode, key;
    /**
     * Text shown on btnConnect: the device's reported status when its connection type is wisp,
     * otherwise Disconnected; it stays as it was if the info never arrives.
     */
    String status = "";
    /**
     * Created with the activity on the main thread, so runnables posted to it from worker threads
     * run there and may touch views.
     */
    Handler handle = new Handler();

    public SettingInternetSetupWISP() {
        wispList = new ArrayList<HashMap<String, Object>>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_setup_wisp);

        // Phones are locked to portrait; tablets keep whatever orientation the system chooses.
        if (!Utilities.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Button back = (Button) findViewById(R.id.btBackInternetSetupWisp);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        base64 = new Base64();
        lv = (ListView) findViewById(R.id.lvWireless);
        // A zero cache colour hint keeps the list from drawing a solid background while it
        // scrolls.
        lv.setCacheColorHint(0);
        lv.setClickable(true);
        lv.setDividerHeight(1);

        myProgress = new Dialog(this);
        myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myProgress.setContentView(R.layout.dialog_progress);
        // Kept so each operation can change the message before showing the same dialog.
        txtProgressMessage = (TextView) myProgress.findViewById(R.id.txtdialogdelete);
        // Not cancellable, so the user cannot leave the screen while a device call or reconnect
        // wait runs.
        myProgress.setCancelable(false);

        // Shared warning that the wireless link will be re-established; its OK starts
        // submitWispSetting for a newly chosen network, open or keyed.
        alertDialog = new CustomAlertDialogBuilder(this);
        alertDialog.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                submitWispSetting();
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        // Stands in over the empty list until onStart's worker returns; loadList then swaps in a
        // new adapter.
        adapter = new BridgeAdapter(this, wispList);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Stored before any dialog opens because the later callbacks reach the row only
                // through this field.
                selectedItem = wispList.get(position);
                securityMode = selectedItem.get("wisp_security_mode").toString();

                // A row carrying wisp_status is a network the device already knows: a connected
                // one shows live addresses, any other the saved-network dialog with Connect and
                // Forget.
                if (selectedItem.containsKey("wisp_status")) {
                    String status = selectedItem.get("wisp_status").toString().toLowerCase();
                    // Compared case-insensitively with the localized connected string, so only a
                    // status equal to that text opens the live dialog.
                    if (status.equalsIgnoreCase(getString(R.string.connected))) {
                        showNetworkInformationDialog();
                    } else {
                        showSavedNetworkInformationDialog();
                    }
                } else if (securityMode.equals("NONE")) {
                    // Open network: no key is asked for, so the confirmation comes straight away.
                    alertDialog.show();
                } else {
                    passwordDialog = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
                    edtKey = new EditText(SettingInternetSetupWISP.this);
                    // Password input with masking; the filter from Utilities limits which
                    // characters can be typed.
                    edtKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    edtKey.setTransformationMethod(new PasswordTransformationMethod());
                    edtKey.setFilters(new InputFilter[] { Utilities.alphabetFilter });
                    passwordDialog.setView(edtKey);
                    passwordDialog.setTitle(getResources().getString(R.string.enter_password));
                    passwordDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String result = "";
                            String s = edtKey.getText().toString();

                            // Only the WEP mode gets the WEP check; every other secured mode is
                            // checked as a WPA pre-shared key. The validators return an empty
                            // string for a good key and a message otherwise.
                            if (securityMode.equalsIgnoreCase("wep")) {
                                result = Utilities.valid_wl_sec_wep_key(s, getApplicationContext());
                            } else {
                                // wpa
                                result = Utilities.valid_wl_sec_wpa_psk_key(s, getApplicationContext());
                            }
                            // Encoded from the platform default charset's bytes, so typed abc
                            // becomes YWJj; it only reaches the device if the check below passes.
                            key = new String(base64.encode(edtKey.getText().toString().getBytes()));

                            // A non-empty result is error text and is shown as a toast; only an
                            // empty result moves on to the confirmation.
                            if (!result.equals("")) {
                                Toast.makeText(SettingInternetSetupWISP.this, result, Toast.LENGTH_SHORT).show();
                            } else {
                                dialog.cancel();
                                alertDialog.show();
                            }
                        }
                    });

                    passwordDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

                    passwordDialog.show();
                }
            }
        });

        // Used here only as a label for the connection status set in onStart; no click listener is
        // attached.
        btnConnect = (Button) findViewById(R.id.btConnectWISP);

    }

    @Override
    protected void onStart() {
        super.onStart();
        txtProgressMessage.setText(getResources().getString(R.string.searching) + "...");
        myProgress.show();

        new Thread(new Runnable() {
            public void run() {
                // The field now points at a new list, which the posted runnable hands to loadList.
                wispList = Device.getAllWISP();
                HashMap<String, String> data = Device.getInternetConnectionInfo();

                // Up to three attempts in all; a null after the third leaves status unchanged and
                // the button shows that.
                if (data == null) {
                    data = Device.getInternetConnectionInfo();
                }
                if (data == null) {
                    data = Device.getInternetConnectionInfo();
                }

                if (data != null) {
                    String type = data.get("type");
                    // Only a wisp connection reports its own status text; any other type is shown
                    // as Disconnected.
                    if (type.equalsIgnoreCase("wisp")) {
                        status = data.get("status");

                    } else {
                        status = "Disconnected";
                    }
                }

                // Views may only change on the main thread, so button text, list and dialog
                // dismissal are posted together after both lookups.
                handle.post(new Runnable() {
                    public void run() {
                        btnConnect.setText(status);
                        loadList(lv, wispList);
                        myProgress.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * Builds a fresh adapter over the given list rather than updating the old one, then makes the
     * list visible.
     */
    private void loadList(ListView lst, ArrayList<HashMap<String, Object>> lstData) {
        adapter = new BridgeAdapter(this, lstData);
        lst.setAdapter(adapter);
        lst.setVisibility(View.VISIBLE);
    }

    /**
     * Shows addresses for the connected network; ssid and bssid are captured now so the Forget
     * path acts on this row even if selectedItem changes later.
     */
    private void showNetworkInformationDialog() {

        final String ssid = selectedItem.get("wisp_ssid").toString();
        final String bssid = selectedItem.get("wisp_bssid").toString();
        // The lookups run on a worker thread while the progress dialog shows, with one retry
        // each. A LAN map that comes back empty counts as none, and the WAN info is asked for only
        // after a LAN map came back. The dialog appears once both are in.
        txtProgressMessage.setText(getResources().getString(R.string.loading));
        myProgress.show();

        new Thread(new Runnable() {
            public void run() {
                HashMap<String, Object> lan = Device.getLANInfoWithTimeout(10000);
                if (lan == null || lan.isEmpty()) {
                    lan = Device.getLANInfoWithTimeout(10000);
                }

                HashMap<String, Object> wan = null;
                if (lan != null && !lan.isEmpty()) {
                    wan = Device.getWANInfoWithTimeout(10000);
                    // Unlike the LAN map, the WAN map is retried only when it is null.
                    if (wan == null) {
                        wan = Device.getWANInfoWithTimeout(10000);
                    }
                }
                // Copied into final locals so the posted runnable can capture them.
                final HashMap<String, Object> mapLAN = lan;
                final HashMap<String, Object> mapWAN = wan;

                handle.post(new Runnable() {
                    public void run() {
                        myProgress.dismiss();
                        // mapWAN is non-null only when a non-empty LAN map arrived, so this one
                        // test covers both failures and mapLAN can be read below.
                        if (mapWAN == null) {
                            showCannotCommunicate();
                            return;
                        }

                        String ipAddress = mapLAN.get("lan_address").toString();
                        // The LAN netmask arrives as a prefix length; it is parsed to an integer
                        // and turned into a netmask string by Utilities.
                        String subnetMask = Utilities.convertCIDRToNetmask(Integer.valueOf(mapLAN.get("lan_netmask").toString()));
                        String wanIpAddress = mapWAN.get("wan_ip").toString();
                        String dns = mapWAN.get("wan_dns").toString();

                        CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
                        alert.setTitle(ssid);
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.dialog_network_info, null);
                        TextView txtIpAddress = (TextView) layout.findViewById(R.id.txt_lan_address);
                        txtIpAddress.setText(ipAddress);
                        TextView txtSubnetMask = (TextView) layout.findViewById(R.id.txt_lan_mask);
                        txtSubnetMask.setText(subnetMask);
                        TextView txtWanIpAddress = (TextView) layout.findViewById(R.id.txt_wan_address);
                        txtWanIpAddress.setText(wanIpAddress);
                        TextView txtDNS = (TextView) layout.findViewById(R.id.txt_wan_dns);
                        txtDNS.setText(dns);
                        alert.setView(layout);
                        // The negative button is labelled OK and only closes; the positive Forget
                        // button opens a second confirmation before anything on the device
                        // changes.
                        alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });
                        alert.setPositiveButton(R.string.forget, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();

                                CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
                                alert.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
                                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();

                                        // Runs the forget on its own worker thread after this
                                        // dialog has closed.
                                        forgetNetwork(ssid, bssid);
                                    }
                                });

                                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });

                                alert.show();
                            }
                        });

                        alert.show();
                    }
                });
            }
        }).start();
    }

    /**
     * Saved but not connected: the same layout is inflated but its fields stay unfilled, since no
     * lookups are made, and Connect is offered beside Forget.
     */
    private void showSavedNetworkInformationDialog() {

        final String ssid = selectedItem.get("wisp_ssid").toString();
        final String bssid = selectedItem.get("wisp_bssid").toString();

        CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
        alert.setTitle(ssid);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_network_info, null);
        alert.setView(layout);
        alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.setPositiveButton(R.string.forget, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();

                CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
                alert.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();

                        forgetNetwork(ssid, bssid);
                    }
                });

                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                alert.show();
            }
        });
        // Goes through the same warning as a new network before submitWispSetting, which then uses
        // the securityMode set when this row was clicked.
        alert.setNeutralButton(R.string.connect, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();

                CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
                alert.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();

                        dialog.cancel();

                        // Saved network: connect without a new key
                        key = "";
                        submitWispSetting();
                    }
                });

                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                alert.show();
            }
        });
        alert.show();
    }

    /**
     * Removes the network from the device, then waits for the phone to return to its previous
     * network; the outcome dialog either finishes this screen or, on failure, shuts the app down.
     */
    private void forgetNetwork(final String ssid, final String bssid) {
        // Read on the main thread before the device changes, as the reference for the reconnect
        // poll.
        deviceSSID = Utilities.getCurrentSsid(SettingInternetSetupWISP.this);
        txtProgressMessage.setText("  " + getString(R.string.setting) + "...\n" + getString(R.string.please_wait) + "...");
        myProgress.show();

        new Thread(new Runnable() {

            @Override
            public void run() {
                // The device must answer before anything is changed; it is asked here, off the
                // main thread. If it does not, a dialog that cannot be cancelled closes the
                // activity.
                boolean isalive = Device.isTOGOBoxWithTimeout(10000);
                if (!isalive) {
                    handle.post(new Runnable() {
                        public void run() {
                            myProgress.cancel();
                            showCannotCommunicate();
                        }
                    });
                } else {
                    // Success is judged afterwards by the reconnect poll, not by a value from this
                    // call.
                    Device.fogetWISP(ssid, bssid);
                    String currentSSID = "";
                    int count = 0;
                    // Wait until the phone reconnects to the device network, at most three tries
                    do {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Each pass follows a 10 s sleep, so count reaches 3 after about 30 s; a
                        // match on any pass ends the loop early.
                        currentSSID = Utilities.getCurrentSsid(SettingInternetSetupWISP.this);
                        count++;
                    } while ((!currentSSID.equals(deviceSSID)) && count < 3);

                    // An empty SSID means the phone had no network at the last check, so it is
                    // read once more; a match now turns the outcome into success.
                    if (currentSSID.equals("")) {
                        currentSSID = Utilities.getCurrentSsid(SettingInternetSetupWISP.this);
                    }

                    final String resultMessage;
                    final boolean success;

                    // Failure needs both three passes and a mismatch; a match found on the third
                    // pass has count 3 yet counts as success.
                    if (count >= 3 && !currentSSID.equals(deviceSSID)) {
                        resultMessage = getString(R.string.due_to_the_change_in_wireless_network_settings);
                        success = false;
                    } else {
                        resultMessage = getString(R.string.done);
                        success = true;
                    }

                    // The result dialog appears 10 s after the poll ends, and the progress dialog
                    // stays up until then.
                    handle.postDelayed(new Runnable() {
                        public void run() {
                            myProgress.cancel();

                            CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
                            alert.setMessage(resultMessage);
                            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Success only finishes this screen; unlike submitWispSetting
                                    // it sets no result code.
                                    if (success) {
                                        dialog.cancel();
                                        finish();
                                    } else {
                                        // Close
                                        if (ServiceMediaPlayer.mediaPlayer.isPlaying()) {
                                            ServiceMediaPlayer.pauseMediaPlayer();
                                            ServiceMediaPlayer.removeDefaultNotification(MainActivity.appContext);
                                        }

                                        ServiceAutoBackup.stopAutoUpload();

                                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                                        startMain.addCategory(Intent.CATEGORY_HOME);
                                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(startMain);
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                }
                            });
                            alert.show();
                        }
                    }, 10 * 1000);
                }
            }
        }).start();
    }

    /**
     * Always returns true: the background work has started, not that the setting took effect. A
     * device that does not answer is reported by that work.
     */
    private boolean submitWispSetting() {

        // Captured before the device changes so the poll below can tell when the phone is back on
        // the same network.
        deviceSSID = Utilities.getCurrentSsid(SettingInternetSetupWISP.this);
        txtProgressMessage.setText("  " + getString(R.string.setting) + "...\n" + getString(R.string.please_wait) + "...");
        myProgress.show();

        new Thread(new Runnable() {

            @Override
            public void run() {
                // The device must answer before anything is changed; it is asked here, off the
                // main thread. If it does not, a dialog that cannot be cancelled closes the
                // activity.
                boolean isalive = Device.isTOGOBoxWithTimeout(10000);
                if (!isalive) {
                    handle.post(new Runnable() {
                        public void run() {
                            myProgress.cancel();
                            showCannotCommunicate();
                        }
                    });
                } else {
                    // Maps the row's security mode to the device's mode names: an open network
                    // sends no key, WEP sends the key without a cipher.
                    if (securityMode.equals("NONE")) {
                        secMode = "disabled";
                        Device.setWISPNew(selectedItem, secMode, "", "");
                    } else if (securityMode.equals("WEP")) {
                        secMode = "wep";
                        Device.setWISPNew(selectedItem, secMode, key, "");
                    } else {
                        // WPA
                        if (securityMode.equals("WPAPSK/TKIP") || securityMode.equals("WPAPSK/AES") || securityMode.equals("WPAPSK/TKIPAES")) {
                            secMode = "psk";
                            // The cipher is the part after the slash, lower-cased: WPAPSK/TKIPAES
                            // gives tkipaes, which is sent as mixed, and WPAPSK/AES gives aes.
                            encryptMethod = securityMode.substring(securityMode.indexOf("/") + 1).toLowerCase();
                            if (encryptMethod.equals("tkipaes")) {
                                encryptMethod = "mixed";
                            }
                            Device.setWISPNew(selectedItem, secMode, key, encryptMethod);
                        }
                        // WPA2
                        else if (securityMode.equals("WPA2PSK/TKIP") || securityMode.equals("WPA2PSK/AES") || securityMode.equals("WPA2PSK/TKIPAES")) {
                            secMode = "psk2";
                            encryptMethod = securityMode.substring(securityMode.indexOf("/") + 1).toLowerCase();
                            if (encryptMethod.equals("tkipaes")) {
                                encryptMethod = "mixed";
                            }
                            Device.setWISPNew(selectedItem, secMode, key, encryptMethod);
                        } else {
                            // other AP security mode
                            secMode = "psk2";
                            // Any other mode goes out as psk2. With no slash, indexOf gives -1 so
                            // the whole string is kept, WPA2 becoming wpa2, and anything but aes
                            // or tkip becomes mixed.
                            encryptMethod = securityMode.substring(securityMode.indexOf("/") + 1).toLowerCase();
                            if (!(encryptMethod.equals("aes") || encryptMethod.equals("tkip"))) {
                                encryptMethod = "mixed";
                            }
                            Device.setWISPNew(selectedItem, secMode, key, encryptMethod);
                        }
                    }

                    String currentSSID = "";
                    int count = 0;
                    final boolean success;
                    final String resultMessage;

                    // Wait until the phone reconnects to the device network, at most three tries
                    do {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        currentSSID = Utilities.getCurrentSsid(SettingInternetSetupWISP.this);
                        count++;
                    } while ((!currentSSID.equals(deviceSSID)) && count < 3);

                    if (currentSSID.equals("")) {
                        currentSSID = Utilities.getCurrentSsid(SettingInternetSetupWISP.this);
                    }

                    // Same outcome rule as forgetNetwork: failure only after three passes that end
                    // on a different SSID.
                    if (count >= 3 && !currentSSID.equals(deviceSSID)) {
                        resultMessage = getString(R.string.due_to_the_change_in_wireless_network_settings);
                        success = false;
                    } else {
                        resultMessage = getString(R.string.done);
                        success = true;
                    }

                    // Posted at once, unlike forgetNetwork, which delays its result by 10 s.
                    handle.post(new Runnable() {
                        public void run() {
                            myProgress.cancel();

                            CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
                            alert.setMessage(resultMessage);
                            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (success) {
                                        dialog.cancel();
                                        // RESULT_OK tells the caller the phone came back to its
                                        // network after the change.
                                        SettingInternetSetupWISP.this.setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        // Close
                                        if (ServiceMediaPlayer.mediaPlayer.isPlaying()) {
                                            ServiceMediaPlayer.pauseMediaPlayer();
                                            ServiceMediaPlayer.removeDefaultNotification(MainActivity.appContext);
                                        }

                                        ServiceAutoBackup.stopAutoUpload();

                                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                                        startMain.addCategory(Intent.CATEGORY_HOME);
                                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(startMain);
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                }
                            });
                            alert.show();
                        }
                    });
                }
            }
        }).start();

        return true;
    }

    /** The box did not answer: a dialog that cannot be cancelled, whose OK closes this screen. */
    private void showCannotCommunicate() {
        CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupWISP.this);
        alert.setMessage(R.string.cannot_communicate);
        alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                finish();
            }
        });
        alert.setCancelable(false);
        alert.show();
    }

}
