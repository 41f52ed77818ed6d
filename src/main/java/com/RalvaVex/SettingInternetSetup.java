/*
 * Shows three connection rows, labelled from the wired_internet, wireless_internet and
 * usb_internet strings, and reloads them every eight seconds while the screen is in front.
 * onResume starts a Timer whose task calls loadInternetSetting. That method queries Device on a
 * new worker thread and posts a fresh adapter to the main thread through the handler. If the query
 * still returns null after three attempts, a non-cancelable failure dialog appears, the timer
 * stops, and the dialog's OK closes the screen. Tapping a row opens the matching setup screen for
 * a result, and a RESULT_OK coming back closes this screen as well.
 */
package com.RalvaVex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.RalvaVex.adapter.AdapterInternetSetting;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SettingInternetSetup extends Activity {
    
    Button back;
    ListView listView;
    String prototype = "";
    /**
     * Created while the activity is constructed on the main thread, so anything posted to it runs
     * on the UI thread.
     */
    Handler handler = new Handler();
    AdapterInternetSetting adapter;
    ProgressDialog progress;
    /**
     * A cancelled Timer cannot be scheduled again, so onResume creates a new one each time and
     * onPause cancels it.
     */
    Timer autoRefresh;
    TimerTask refreshTask;
    /**
     * The failure dialog once shown. Loads that overlap can all fail, and only the first shows it.
     */
    AlertDialog failed;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_setup);
        
        // Phones are locked to portrait; tablets may rotate.
        if (!Utilities.isTablet(SettingInternetSetup.this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        back = (Button) findViewById(R.id.btBackInternetSetup);
        
        back.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Intent intent;
                // Positions follow the row order built in loadInternetSetting: 0 wired, 1
                // wireless, 2 USB. All three use request code 1, and onActivityResult looks only
                // at the result code.
                switch (position) {
                case 0:
                    intent = new Intent(SettingInternetSetup.this, SettingInternetSetupEthernet.class);
                    startActivityForResult(intent, 1);
                    break;
                case 1:
                    intent = new Intent(SettingInternetSetup.this, SettingInternetSetupWISP.class);
                    startActivityForResult(intent, 1);
                    break;
                case 2:
                    intent = new Intent(SettingInternetSetup.this, SettingInternetSetupUSB.class);
                    startActivityForResult(intent, 1);
                    break;
                default:
                    break;
                }
            }
        });
        
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading));
        // The back key can dismiss it, but a touch outside cannot.
        progress.setCancelable(true);
        progress.setCanceledOnTouchOutside(false);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stops further ticks only; a load already running on its own thread still finishes and
        // posts its rows.
        autoRefresh.cancel();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        autoRefresh = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                loadInternetSetting();
            }
        };
        
        // A delay of 0 runs the first load at once, then every 8000 ms. Each tick starts a new
        // thread, so a load slower than 8 s overlaps the next one.
        autoRefresh.schedule(refreshTask, 0, 8000);
    }
    
    private void loadInternetSetting() {
        handler.post(new Runnable() {
            
            @Override
            public void run() {
            }
        });
        
        // The network calls run on their own thread, off both the timer thread and the UI thread.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                // Up to three attempts. A null after the third counts as a lost connection. Each
                // load keeps its own info and rows, as slow loads can overlap.
                HashMap<String, String> info = Device.getInternetConnectionInfo();
                if (info == null) {
                    info = Device.getInternetConnectionInfo();
                }
                
                if (info == null) {
                    info = Device.getInternetConnectionInfo();
                }
                
                if (info == null) {
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            // None on a screen that is closing, nor a second one on top.
                            if (isFinishing() || isChangingConfigurations() || failed != null) {
                                return;
                            }
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingInternetSetup.this);
                            
                            alertDialog.setCancelable(false);
                            alertDialog.setMessage(R.string.connection_failed);
                            alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            
                            // Keeping the dialog makes later failing loads skip the check above
                            // instead of stacking dialogs.
                            failed = alertDialog.show();
                            // No further loads run behind the dialog.
                            autoRefresh.cancel();
                        }
                    });
                } else {
                    // Rows always come in the same order. Only the row whose kind matches info's
                    // "type" (ignoring case) gets a "value": the address, or the status when the
                    // address is empty. For example, type "WISP" with an empty address fills only
                    // the wireless row with the status; the other two rows carry just a name.
                    final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> item;
                    String address;
                    
                    item = new HashMap<String, String>();
                    item.put("name", getString(R.string.wired_internet));
                    if (info.get("type").equalsIgnoreCase("ethernet")) {
                        address = info.get("address");
                        if (address.equalsIgnoreCase("")) {
                            item.put("value", info.get("status"));
                        } else {
                            item.put("value", address);
                        }
                    }
                    
                    items.add(item);
                    
                    item = new HashMap<String, String>();
                    item.put("name", getString(R.string.wireless_internet));
                    if (info.get("type").equalsIgnoreCase("wisp")) {
                        address = info.get("address");
                        if (address.equalsIgnoreCase("")) {
                            item.put("value", info.get("status"));
                        } else {
                            item.put("value", address);
                        }
                    }
                    items.add(item);
                    
                    item = new HashMap<String, String>();
                    item.put("name", getString(R.string.usb_internet));
                    if (info.get("type").equalsIgnoreCase("usb")) {
                        address = info.get("address");
                        if (address.equalsIgnoreCase("")) {
                            item.put("value", info.get("status"));
                        } else {
                            item.put("value", address);
                        }
                    }
                    items.add(item);
                    
                    // Every refresh replaces the adapter with a new one instead of updating the
                    // old one.
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            adapter = new AdapterInternetSetting(SettingInternetSetup.this, items);
                            listView.setAdapter(adapter);
                            progress.cancel();
                        }
                    });
                }
            }
        }).start();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Ethernet screen returns RESULT_OK after its setting was sent and its result dialog
        // confirmed, so the list closes together with it.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }
}
