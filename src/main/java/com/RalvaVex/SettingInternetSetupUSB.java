/*
 * Lets the user pick how the box gets its WAN over USB, then sends that choice. onCreate wires the
 * buttons and builds the progress and confirmation dialogs. It then asks the box, on a worker
 * thread, which USB mode it uses and preselects that mode. Save reads the modem fields into apn,
 * pin and dialNumber, checks the APN and shows the confirmation. Its OK calls submitSetting, whose
 * worker thread checks the box, remembers the SSID, sends the setting and polls the SSID; worker
 * threads reach the screen only through handle.
 */
package com.RalvaVex;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;

import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

/**
 * USB WAN setup with three modes: an Android phone, an iPhone / iPad, or a 3G / 4G USB modem.
 * Save asks for confirmation, sends the setting and waits for the phone to return to the same
 * Wi-Fi, as SettingInternetSetupEthernet does.
 */
public class SettingInternetSetupUSB extends Activity implements OnClickListener {
    
    /**
     * Created with the activity on the UI thread, so Runnables that worker threads post to it run
     * there and may touch views and dialogs.
     */
    Handler handle = new Handler();
    
    Button btnAndroid;
    Button btnIPhone;
    Button btnModem;
    LinearLayout lnModem;
    
    EditText edtAPN;
    EditText edtPIN;
    EditText edtDialNumber;
    
    CustomAlertDialogBuilder alertDialog;
    Dialog myProgress;
    
    /**
     * 0 Android, 1 iPhone / iPad, 2 3G / 4G modem.
     */
    int selectedButton = 0;
    
    /**
     * Copied from the fields on Save and read later by the worker thread in submitSetting, so
     * edits made after Save are not sent.
     */
    String apn = "";
    String pin = "";
    String dialNumber = "";
    /**
     * The SSID the phone was on just before the setting was sent; the polling loop waits for this
     * same SSID to come back.
     */
    String deviceSSID = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_setup_usb);
        
        // Phones are held in portrait; tablets may rotate.
        if (!Utilities.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        findViewById(R.id.btBackInternetSetupUSB).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        btnAndroid = (Button) findViewById(R.id.btnAndroid);
        btnIPhone = (Button) findViewById(R.id.btnIPhone);
        btnModem = (Button) findViewById(R.id.btnModem);
        btnAndroid.setOnClickListener(this);
        btnIPhone.setOnClickListener(this);
        btnModem.setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
        
        lnModem = (LinearLayout) findViewById(R.id.lnModem);
        edtAPN = (EditText) findViewById(R.id.edtAPN);
        edtPIN = (EditText) findViewById(R.id.edtPIN);
        edtDialNumber = (EditText) findViewById(R.id.edtDialNumber);
        
        myProgress = new Dialog(this);
        myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myProgress.setContentView(R.layout.dialog_progress);
        // Not cancelable, so back cannot close it while a worker thread is still running; only the
        // results posted to handle close it.
        myProgress.setCancelable(false);
        
        alertDialog = new CustomAlertDialogBuilder(this);
        alertDialog.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
        // One confirmation dialog is built here and reused by every Save; OK closes it before
        // submitSetting shows the progress dialog.
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                submitSetting();
            }
        });
        // A null listener just closes the dialog and leaves the screen as it was.
        alertDialog.setNegativeButton(R.string.cancel, null);
        
        // The box reports what setWAN_SmartPhone sent for a phone of either kind; any other
        // USB prototype is the modem, as SettingStatus reads it. The lookups run on a worker
        // thread while the progress dialog shows; without an answer the first choice stays.
        myProgress.show();
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                // Each lookup waits up to 10 s, so with a slow box the progress dialog can stay up
                // to about 20 s.
                HashMap<String, String> info = Device.getInternetConnectionInfoWithTimeout(10000);
                HashMap<String, Object> wan = null;
                // The WAN lookup runs only when the connection type is usb; otherwise proto stays
                // null and the current choice is left alone.
                if (info != null && info.get("type").equalsIgnoreCase("usb")) {
                    wan = Device.getWANInfoWithTimeout(10000);
                }
                final String proto = wan == null ? null : wan.get("wan_prototype").toString();
                
                handle.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        myProgress.cancel();
                        if (proto != null) {
                            // Example: "htc" selects 0 (Android), "iphone" selects 1, and any
                            // other prototype selects 2 (modem).
                            setSelectedButton(proto.equals("htc") ? 0 : proto.equals("iphone") ? 1 : 2);
                        }
                    }
                });
            }
        }).start();
        
        // Runs at once with the start value 0, so the buttons and modem fields are drawn before
        // the worker answers; a later answer replaces this choice.
        setSelectedButton(selectedButton);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnAndroid:
            setSelectedButton(0);
            break;
        case R.id.btnIPhone:
            setSelectedButton(1);
            break;
        case R.id.btnModem:
            setSelectedButton(2);
            break;
        case R.id.btnSave:
            // Only the modem reads its fields; for a phone the earlier apn, pin and dialNumber
            // stay as they were and are not sent.
            if (selectedButton == 2) {
                apn = edtAPN.getText().toString().trim();
                pin = edtPIN.getText().toString().trim();
                dialNumber = edtDialNumber.getText().toString().trim();
                
                // The APN is required; PIN and dial number may be empty.
                if (apn.equals("")) {
                    CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
                    alert.setMessage(R.string.input_apn);
                    alert.setNegativeButton(R.string.ok, null);
                    alert.show();
                    // Leaves the switch here, so the confirmation is not shown.
                    break;
                }
            }
            alertDialog.show();
            break;
        default:
            break;
        }
    }
    
    private void submitSetting() {
        // The box check runs on the worker thread while the progress dialog shows.
        myProgress.show();
        
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                // Waits up to 10 s; on failure nothing is sent and the thread ends after posting
                // the error.
                if (!Device.isTOGOBoxWithTimeout(10000)) {
                    handle.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            myProgress.cancel();
                            CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupUSB.this);
                            alert.setMessage(R.string.cannot_communicate);
                            alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
                            // The error cannot be dismissed with back; its OK closes the screen.
                            alert.setCancelable(false);
                            alert.show();
                        }
                    });
                    return;
                }
                // Read before the setting is sent, because applying it can drop the phone's Wi-Fi.
                deviceSSID = Utilities.getCurrentSsid(SettingInternetSetupUSB.this);
                
                if (selectedButton == 2) {
                    Device.setWAN_3G(apn, pin, dialNumber);
                } else {
                    // true for Android (0), false for iPhone / iPad (1).
                    Device.setWAN_SmartPhone(selectedButton == 0);
                }
                
                // wait for the phone to come back on the box's Wi-Fi: three checks, 7 s apart
                int count = 0;
                String currentSSID;
                // Checks after about 7, 14 and 21 s at most; the loop stops at the first check
                // that finds the old SSID again.
                do {
                    try {
                        Thread.sleep(7000);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts that wait short; the check still runs and counts
                        // toward the three.
                        e.printStackTrace();
                    }
                    currentSSID = Utilities.getCurrentSsid(SettingInternetSetupUSB.this);
                    count += 1;
                } while (!currentSSID.equals(deviceSSID) && count < 3);
                
                // Decided by the last check alone: the old SSID back gives done, anything else
                // gives cannot_communicate.
                final int resultMessage = currentSSID.equals(deviceSSID) ? R.string.done
                        : R.string.cannot_communicate;
                
                handle.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        myProgress.cancel();
                        
                        CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupUSB.this);
                        alert.setMessage(resultMessage);
                        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // RESULT_OK is set for either message, because by now the setting
                                // has been sent.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                        alert.show();
                    }
                });
            }
        }).start();
    }
    
    /**
     * Highlights the chosen button with the left, middle or right drawable of the Ethernet screen
     * and shows the modem's fields only for the modem.
     */
    private void setSelectedButton(int i) {
        // The only place selectedButton changes; the highlight and the modem fields always follow
        // it.
        selectedButton = i;
        btnAndroid.setBackgroundResource(i == 0 ? R.drawable.selector_button_selected_left
                : R.drawable.selector_button_white_rounded);
        btnIPhone.setBackgroundResource(i == 1 ? R.drawable.selector_button_selected
                : R.drawable.selector_button_white_rounded);
        btnModem.setBackgroundResource(i == 2 ? R.drawable.selector_button_selected_right
                : R.drawable.selector_button_white_rounded);
        lnModem.setVisibility(i == 2 ? View.VISIBLE : View.GONE);
    }
}
