/*
 * Shows the connected box's wireless name and builds its network share and web addresses from the
 * phone's Wi-Fi gateway. It also lets the user rename the wireless network. Device calls run on
 * worker threads and post results through a Handler made on the main thread, with a progress
 * dialog shown meanwhile. The destroyed flag stops delayed results from showing dialogs after the
 * screen has gone. The three info rows open SettingHelp with a "type" extra whose values match
 * that class's constants.
 */
package com.RalvaVex;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

import java.util.HashMap;

public class SettingDevice extends Activity implements OnClickListener {
    TextView tvName;
    TextView tvSSID;
    TextView tvSamba;
    TextView tvGUI;
    RelativeLayout layoutGUI;
    RelativeLayout layoutSamba;
    RelativeLayout layoutSSID;
    LinearLayout layoutDeviceName;
    HashMap<String,Object> wirelessInfo;
    /**
     * Made when the activity is built on the main thread, so posted runnables run there and may
     * touch views.
     */
    Handler handler = new Handler();
    /**
     * Stays at its last value, "" at first, when both WLAN fetches return null.
     */
    String ssidName = "";
    /**
     * Written as 00, which is simply 0; it must equal SettingHelp's WIRELESS_NAME.
     */
    final int WIRELESS_NAME = 00;
    final int NETWORK_NEIGHBOR = 1;
    final int WEB_ACCESS = 2;
    Dialog myProgress;
    EditText edtName;
    CustomAlertDialogBuilder changedDialog;
    CustomAlertDialogBuilder alertDialog;
    boolean destroyed; // set at onDestroy; what is posted for later then shows nothing
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_setting);
	
        if(!Utilities.isTablet(this))		
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		tvName = (TextView) findViewById(R.id.tvName);
		tvSSID = (TextView) findViewById(R.id.tvSSID);
		tvSamba = (TextView) findViewById(R.id.tvSamba);
		tvGUI = (TextView) findViewById(R.id.tvGUI);
		
        layoutGUI = (RelativeLayout)findViewById(R.id.layout_GUI);
        layoutSamba = (RelativeLayout)findViewById(R.id.layout_Samba);
        layoutSSID = (RelativeLayout)findViewById(R.id.layout_SSID);
        layoutDeviceName = (LinearLayout)findViewById(R.id.layout_deviceName);
        
        layoutGUI.setOnClickListener(this);
        layoutSamba.setOnClickListener(this);
        layoutSSID.setOnClickListener(this);
        layoutDeviceName.setOnClickListener(this);
		
        
        myProgress = new Dialog(this);
        myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myProgress.setContentView(R.layout.dialog_progress);
        ((TextView)myProgress.findViewById(R.id.txtdialogdelete)).setVisibility(View.GONE);
        myProgress.setCancelable(false);
        
        changedDialog = new CustomAlertDialogBuilder(this);
        changedDialog.setMessage(R.string.reestablish_wireless_lan_message_security)
		.setCancelable(false)
		.setNegativeButton(R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
    
		findViewById(R.id.btBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	finish();
            }
        });
		
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    // Shown on every start and dismissed only by the posted runnable, which runs whether or
	    // not the fetch succeeded.
	    myProgress.show();
	    Thread threadWifiName = new Thread(new Runnable() {			
			@Override
			public void run() {
				//get the wifi AP name of the TOGO device
				wirelessInfo = Device.getWLANInfo();
				// One retry on null; a second null leaves the name unchanged.
				if(wirelessInfo==null){
					wirelessInfo = Device.getWLANInfo();
				}
				if(wirelessInfo!=null)
					ssidName=wirelessInfo.get("wl_ssid").toString().trim();
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						tvName.setText(ssidName);
						tvSSID.setText(ssidName);
					    WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
					    DhcpInfo dhcpInfo = wm.getDhcpInfo();
					    int ip = dhcpInfo.gateway; 
					    // The gateway int holds the address with its first byte in the low bits,
					    // so the bytes are printed from lowest to highest to form dotted notation.
					    String serverAddress = String.format("%d.%d.%d.%d",(ip & 0xff),(ip >> 8 & 0xff),(ip >> 16 & 0xff),(ip >> 24 & 0xff));
					    // The Java literal is two backslashes, giving a network share path before
					    // the address.
					    tvSamba.setText("\\\\" + serverAddress);
					    tvGUI.setText("http://" + serverAddress);
					    myProgress.dismiss();
					}
				});
			}
		});
	    threadWifiName.start();
	}
	
	private void changeSSID() {
		// This local copy of the new name shadows the field and is read before the worker starts,
		// so later edits do not affect it.
		final String ssidName = edtName.getText().toString().trim();
	    //show progress
	    
	    myProgress.show();
		
		 Thread threadChangeSSID = new Thread(new Runnable() {			
				@Override
				public void run() {
					// Waits up to 10000 ms here, on this worker thread.
					if(!Device.isTOGOBoxWithTimeout(10000)){
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (destroyed)
									return;
								myProgress.cancel();
								alertDialog = new CustomAlertDialogBuilder(SettingDevice.this);
								alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
								alertDialog.setNegativeButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
								alertDialog.show();
							}
						});
						return;
					}
					Device.setSSID(ssidName);	
		
		        	// Waits 15 seconds after sending the new name before reporting; the dialog's
		        	// OK then closes this screen.
		        	handler.postDelayed(new Runnable() {			
						@Override
						public void run() {
							if (destroyed)
								return;
		                	myProgress.cancel();
			                changedDialog.show();
						}
					},15*1000);	// 15 second
				}
			});
		    threadChangeSSID.start();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Checked by the posted runnables in changeSSID, which may still run after this point.
		destroyed = true;
	}

	@Override
	public void onClick(View v) {
	    int id = v.getId();		
	    // Built for every click but used only by the three help rows.
	    Intent intent = new Intent(this,SettingHelp.class);
	    switch (id) {
		case R.id.layout_deviceName:{
				// This local builder shadows the alertDialog field, which changeSSID uses for its
				// own error dialog.
				final CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(this);
				alertDialog.setTitle(R.string.change_name_of_tgb);
				edtName = new EditText(this);
				edtName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				InputFilter[] FilterArray = new InputFilter[1];  
				// Limits the typed name to 31 characters.
				FilterArray[0] = new InputFilter.LengthFilter(31);
				edtName.setFilters(FilterArray);
	            edtName.setText(tvName.getText()); 
	            alertDialog.setView(edtName);
		        alertDialog.setCancelable(false);
		        alertDialog.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
	            	@Override
					public void onClick(DialogInterface dialog, int which) {
	        			String deviceName = edtName.getText().toString().trim();
	        			// A name that is empty after trimming does nothing, and changeSSID reads
	        			// the same text field again itself.
	        			if (!deviceName.equals("")) {
	        				changeSSID();
	    					dialog.cancel();
	    				}
	            	}
		        });
		        alertDialog.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		        alertDialog.show();
			}
			break;
		case R.id.layout_SSID:{
			    intent.putExtra("type", WIRELESS_NAME);
			    startActivity(intent);
			}
			break;
		case R.id.layout_Samba:{
			    intent.putExtra("type", NETWORK_NEIGHBOR);
			    startActivity(intent);
			}
			break;
		case R.id.layout_GUI:{
			    intent.putExtra("type", WEB_ACCESS);
			    startActivity(intent);
			}
			    
			break;

		default:
			break;
		}
	}
}
