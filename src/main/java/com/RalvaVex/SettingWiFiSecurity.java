/*
 * Lets the user choose a wireless security mode and key for a device and sends them to it. On
 * create, a worker thread reads the current WLAN info, and a Runnable posted to the main thread
 * stores the SSID and selects the matching spinner entry. Save maps the spinner position to a mode
 * string and validates the key and its retype unless the mode is disabled. submitChangeWireless
 * then shows a progress dialog and sends the SSID, mode and key from another thread. The fields
 * ssidName, secMode and key carry values between these steps, and destroyed stops posted dialogs
 * once the activity is gone.
 */
package com.RalvaVex;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

public class SettingWiFiSecurity extends Activity
{	
	EditText edtKey, edtRetypeKey;
	Spinner spSecMode;
	LinearLayout lnPassword;
	TextView txtHint;
	Dialog myProgress;
	CustomAlertDialogBuilder alertDialog, changedDialog, passwordDialog, retypePasswordDialog;	
	Activity activity;
	
	Base64 base64;
	Handler handle;
	
	HashMap<String, Object> wirelessInfo;
	/**
	 * ssidName stays empty until the WLAN read succeeds, and submitChangeWireless refuses to send
	 * while it is empty. key and retypeKey are fields so the alert's button handler can check
	 * which one was blank.
	 */
	String ssidName = "", secMode = "", oldSecMode = "", key = "", retypeKey = "";
	boolean destroyed; // set at onDestroy; what is posted for later then shows nothing

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_wifi_security);
    	
    	// Phones are locked to portrait; tablets keep their orientation.
    	if(!Utilities.isTablet(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
    	
    	activity = this;
    	base64 = new Base64();
    	handle = new Handler();
    	
    	Button back = (Button)findViewById(R.id.btBackWifiSecurity);
    	back.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Returns RESULT_OK whether or not a change was saved.
				setResult(RESULT_OK);	
				finish();
			}
		});
		
		Button save = (Button)findViewById(R.id.btSaveWifiSecurity);
		save.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{				
				// Asks the window to keep the soft keyboard hidden before a validation alert or
				// the progress dialog opens.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				saveSetting();		
			}
		});
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
		spSecMode = (Spinner)findViewById(R.id.spSecMode);
		lnPassword = (LinearLayout)findViewById(R.id.lnPassword);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.wireless_security_mode_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSecMode.setAdapter(adapter);
		edtKey = (EditText)findViewById(R.id.etPassword);
		edtRetypeKey = (EditText)findViewById(R.id.etRetypePassword);		
		spSecMode.setOnItemSelectedListener(new OnItemSelectedListener()
    	{
        	// Positions 0 and 1 share the WPA hint and position 2 uses the WEP hint. Position 3
        	// hides the password fields, which is why saveSetting skips the key checks for the
        	// disabled mode.
        	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        	{
        		switch (pos) {
				case 0:
				case 1:
					edtKey.setHint(getString(R.string.password)+" ("+ getText(R.string.wpa_hint) + ")");
					break;

				case 2:
					edtKey.setHint(getString(R.string.password)+" ("+ getText(R.string.wep_hint) + ")");
					break;
				}
        		
        		if(pos == 3){
        			lnPassword.setVisibility(View.GONE);
        		}else{
        			lnPassword.setVisibility(View.VISIBLE);
        		}
        	}
        	
        	public void onNothingSelected(AdapterView<?> parent)
        	{
        		
        	}
    	});
		
		//get SSID & Wireless security mode, off the main thread; the views are set in the posted
		// Runnable.
		new Thread(new Runnable() {
			public void run() {
				// Each attempt waits up to 10000 ms, and a null result gets one retry, so the wait
				// can reach about 20 seconds. A second null leaves ssidName empty.
				wirelessInfo = Device.getWLANInfoWithTimeout(10000);
				if (wirelessInfo==null){wirelessInfo = Device.getWLANInfoWithTimeout(10000);}
		
				handle.post(new Runnable() {
					public void run() {
						// Runs on the main thread because it touches the spinner. The order psk2,
						// psk, wep, disabled matches saveSetting, and an unrecognised mode leaves
						// the spinner where it is.
						if (wirelessInfo != null){
							ssidName = wirelessInfo.get("wl_ssid").toString().trim();
						    oldSecMode = wirelessInfo.get("wl_security_mode").toString().trim();
		    
						    if(oldSecMode.equalsIgnoreCase("psk2")){
		    	
						    	spSecMode.setSelection(0);
		    	
						    }else if(oldSecMode.equalsIgnoreCase("psk")){			    	
		    	
						    	spSecMode.setSelection(1);
		    	
						    }else if(oldSecMode.equalsIgnoreCase("wep")){			    	
		    	
						    	spSecMode.setSelection(2);
		    	
						    }else if(oldSecMode.equalsIgnoreCase("disabled")){
		    	
						    	spSecMode.setSelection(3);
			    	
						    }
						}
					}
				});
			}
		}).start();
		
		// Built once here and shown only after a send; its OK button closes the activity.
		changedDialog = new CustomAlertDialogBuilder(this);
		changedDialog.setMessage(R.string.reestablish_wireless_lan_message_security)
		.setCancelable(false)
		.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		});
		
		// One untitled, non-cancelable progress dialog is shared by every save. It is cancelled by
		// whichever posted Runnable ends the send.
		myProgress = new Dialog(this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);                 
		myProgress.setContentView(R.layout.dialog_progress);
		((TextView)myProgress.findViewById(R.id.txtdialogdelete)).setVisibility(View.GONE);	
		myProgress.setCancelable(false);

    }
    
       
    private void saveSetting()
    {		
		// Positions map to the same strings used when loading: 0 psk2, 1 psk, 2 wep, 3 disabled.
		switch (spSecMode.getSelectedItemPosition())
		{		
			case 0:
				secMode = "psk2";
				break;
		
			case 1:
				secMode = "psk";
				break;
			
			case 2:
				secMode = "wep";
				break;
				
			case 3:
				secMode = "disabled";
				break;
		}					
		
		if (secMode.equals("disabled"))
        {
	        //save ssid & sec mode, no key			
			submitChangeWireless();
        }
		else
		{	
			// Both keys are trimmed, so leading or trailing spaces never reach validation or the
			// device.
			key = edtKey.getText().toString().trim();
			retypeKey = edtRetypeKey.getText().toString().trim();
			
    	    String testResult;				
            
            // if sec mode is WEP, filter the wep key
			if (secMode.equals("wep"))				
			{   
				// An empty string from the validator counts as acceptable; any other text is shown
				// unchanged in the alert below.
				testResult = Utilities.valid_wl_sec_wep_key(key, getApplicationContext());				
			}
			else				
			{		
				testResult = Utilities.valid_wl_sec_wpa_psk_key(key, getApplicationContext());					
			}		
			
			//check key/retype key is same?
			if(key.equals(retypeKey) && testResult.equals("")){						
												
				//key is ok, submit, show progress dialog
				submitChangeWireless();
				
			}else{
				
				//show alert
				CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
				
				// The first blank field is reported first, then a mismatch, then the validator's
				// text. For example, key "abc" with an empty retype reports the missing password
				// even if "abc" would also fail validation.
				if (key.trim().equals("") || retypeKey.trim().equals("")){
					alert.setMessage(R.string.input_password);
				}else if(!key.equals(retypeKey)){
					alert.setMessage(R.string.retype_password_not_same);
				}else{
					alert.setMessage(testResult);
				}
				
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
					
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						
						// Focus moves to the first blank field; for a mismatch or a rejected key,
						// neither field gets focus.
						if(key.trim().equals("")){
							edtKey.requestFocus();
							
						}else if (retypeKey.trim().equals("")){
							edtRetypeKey.requestFocus();
							
						}							
					}
				});
				
				alert.show();							
				
			}
		}								
    }
    
    /**
     * Starts the update off the main thread and returns true without waiting for it. If the box
     * does not answer within 10000 ms, or its SSID was never read (it would be sent empty), the
     * update is not sent and the cannot-communicate alert shows.
     */
    private boolean submitChangeWireless()
    {    	
    	boolean result = false;
    	
			myProgress.show();
			
			// The box check and setWLAN run off the main thread; the dialogs are touched only inside
			// the posted Runnables.
			new Thread(new Runnable() {
	            public void run() {
	            	
	            	// When ssidName is empty, the 10000 ms box check is skipped entirely.
	            	if(ssidName.equals("") || !Device.isTOGOBoxWithTimeout(10000)) {
	            		handle.post(new Runnable(){
	            			public void run(){
	            				if (destroyed)
	            					return;
	            				myProgress.cancel();
	            				alertDialog = new CustomAlertDialogBuilder(activity);
	            				alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
	            				alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener(){
	            					public void onClick(DialogInterface dialog, int which) {
	            						dialog.cancel();
	            					}});
	            				alertDialog.show();
	            			}
	            		});
	            		return;
	            	}
	    			Device.setWLAN(ssidName, secMode, key);
	    			
	    			// give the device time to apply the new settings before closing the progress dialog
	    			handle.postDelayed(new Runnable(){
			            public void run(){
			            	if (destroyed)
			            		return;
			            	myProgress.cancel();
			            	changedDialog.show();
			            }
			        }, 15*1000);		            	
	            }
			}).start();
			
			result = true;
    	
    	return result;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	destroyed = true;
    }
        
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Back gives the same RESULT_OK as the on-screen back button.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode())
		{
			setResult(RESULT_OK);
			finish();
		}
		
		// Every key, back included, is still passed to the superclass.
		return super.onKeyDown(keyCode, event);			
	}
}
