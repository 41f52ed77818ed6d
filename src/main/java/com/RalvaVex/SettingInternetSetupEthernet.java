/*
 * Lets the user choose how the wired WAN is set up (DHCP, static or PPPoE) and sends that choice
 * through Device. onCreate reads the current connection and WAN info on a worker thread and
 * pre-selects and prefills the matching tab. onClick switches tabs through selectedButton, and on
 * Save it validates that tab's input into fields before showing a confirmation dialog. The
 * dialog's OK calls submitSetting, which runs the Device reachability check on a worker thread,
 * sends the setter for selectedButton, and then polls the phone's SSID until it matches the one
 * seen before sending. Worker threads reach the views only through handle posts.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

import java.util.HashMap;

public class SettingInternetSetupEthernet extends Activity implements OnClickListener {
    
    Handler handle = new Handler();
    
    LinearLayout lnDHCP;
    LinearLayout lnStatic;
    LinearLayout lnPPPoE;
    
    Button btnDHCP;
    Button btnStatic;
    Button btnPPPoE;
    
    TextView tvDHCP;
    TextView tvStatic;
    TextView tvPPPoE;
    
    TextView tvIPAddress;
    TextView tvNetMask;
    TextView tvGateway;
    TextView tvDNS1;
    TextView tvDNS2;
    
    EditText edtIPAddress;
    EditText edtNetMask;
    EditText edtGateway;
    EditText edtDNS1;
    EditText edtDNS2;
    EditText edtUsername;
    EditText edtPassword;
    
    CustomAlertDialogBuilder alertDialog;
    Dialog myProgress;
    
    /**
     * 0 is DHCP, 1 static, 2 PPPoE. It chooses the visible tab, the checks run on Save, and the
     * Device setter submitSetting calls.
     */
    int selectedButton = 0;
    
    /**
     * Shared by the prefill, onClick's validation and submitSetting's worker thread, which reads
     * them when sending a static setting. cidr holds a prefix length such as 24, not a dotted
     * mask.
     */
    String ipAddress = "";
    int cidr = 0;
    String gateway = "";
    String dns1 = "";
    String dns2 = "";
    
    /**
     * PPPoE credentials stored by onClick and read by submitSetting.
     */
    String username = "";
    String password = "";
    /**
     * The SSID the phone is on just before the setting is sent; the wait loop compares against it.
     */
    String deviceSSID = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_setup_ethernet);
        
        if (!Utilities.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        Button back = (Button) findViewById(R.id.btBackInternetSetupEthernet);
        back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        btnDHCP = (Button) findViewById(R.id.btnDHCP);
        btnStatic = (Button) findViewById(R.id.btnStatic);
        btnPPPoE = (Button) findViewById(R.id.btnPPPoE);
        
        btnDHCP.setOnClickListener(this);
        btnStatic.setOnClickListener(this);
        btnPPPoE.setOnClickListener(this);
        
        findViewById(R.id.btnSave).setOnClickListener(this);
        
        tvDHCP = (TextView) findViewById(R.id.tvDHCP);
        lnDHCP = (LinearLayout) findViewById(R.id.lnDHCP);
        
        tvStatic = (TextView) findViewById(R.id.tvStatic);
        lnStatic = (LinearLayout) findViewById(R.id.lnStatic);
        
        tvPPPoE = (TextView) findViewById(R.id.tvPPPoE);
        lnPPPoE = (LinearLayout) findViewById(R.id.lnPPPoE);
        
        edtIPAddress = (EditText) findViewById(R.id.edtIPAddress);
        edtNetMask = (EditText) findViewById(R.id.edtNetmask);
        edtGateway = (EditText) findViewById(R.id.edtGateway);
        edtDNS1 = (EditText) findViewById(R.id.edtDNS1);
        edtDNS2 = (EditText) findViewById(R.id.edtDNS2);
        edtUsername = (EditText) findViewById(R.id.edtUsername);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        
        tvIPAddress = (TextView) findViewById(R.id.txtIPAddress);
        tvNetMask = (TextView) findViewById(R.id.txtNetmask);
        tvGateway = (TextView) findViewById(R.id.txtGateway);
        tvDNS1 = (TextView) findViewById(R.id.txtDNS1);
        tvDNS2 = (TextView) findViewById(R.id.txtDNS2);
        
        myProgress = new Dialog(this);
        myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myProgress.setContentView(R.layout.dialog_progress);
        // Not cancelable, so the user cannot act while a worker thread is running.
        myProgress.setCancelable(false);
        
        // Built once and reused for every Save. Its OK runs submitSetting with whatever values
        // onClick last stored.
        alertDialog = new CustomAlertDialogBuilder(this);
        alertDialog.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                submitSetting();
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        
        // The lookups run on a worker thread while the progress dialog shows. Fields are filled in
        // only when the current connection type is ethernet and the WAN info came back. Otherwise
        // the DHCP tab stays selected.
        myProgress.show();
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                // Each call waits at most 10000 ms. WAN info is fetched, in at most two tries,
                // only when the current type is ethernet.
                HashMap<String, String> info = Device.getInternetConnectionInfoWithTimeout(10000);
                HashMap<String, Object> wan = null;
                if (info != null && info.get("type").equalsIgnoreCase("ethernet")) {
                    wan = Device.getWANInfoWithTimeout(10000);
                    if (wan == null) {
                        wan = Device.getWANInfoWithTimeout(10000);
                    }
                }
                final HashMap<String, Object> wanInfo = wan;
                
                handle.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        // The progress dialog closes whether or not data came back.
                        myProgress.cancel();
                        if (wanInfo == null) {
                            return;
                        }
                        
                        ipAddress = wanInfo.get("wan_ip").toString();
                        // wan_mask arrives as a prefix length string, e.g. "24", and
                        // Utilities.convertCIDRToNetmask turns it into the text shown in the
                        // netmask field.
                        cidr = Integer.parseInt(wanInfo.get("wan_mask").toString());
                        gateway = wanInfo.get("wan_gateway").toString();
                        dns1 = wanInfo.get("wan_dns").toString();
                        String proto = wanInfo.get("wan_prototype").toString();
                        
                        // DHCP values go into read-only TextViews and static values into the
                        // editable fields; any other protocol selects the PPPoE tab with nothing
                        // filled in.
                        if (proto.equals("dhcp")) {
                            tvIPAddress.setText(ipAddress);
                            tvNetMask.setText(Utilities.convertCIDRToNetmask(cidr));
                            tvGateway.setText(gateway);
                            tvDNS1.setText(dns1);
                            // dns2 is never read from WAN info, so this shows the field's current
                            // value, empty at start.
                            tvDNS2.setText(dns2);
                            
                            selectedButton = 0;
                        } else if (proto.equals("static")) {
                            edtIPAddress.setText(ipAddress);
                            edtNetMask.setText(Utilities.convertCIDRToNetmask(cidr));
                            edtGateway.setText(gateway);
                            edtDNS1.setText(dns1);
                            edtDNS2.setText(dns2);
                            
                            selectedButton = 1;
                        } else {
                            selectedButton = 2;
                        }
                        
                        setSelectedButton(selectedButton);
                    }
                });
            }
        }).start();
        
        // Shows the DHCP tab at once; the worker's post may switch to another tab later.
        setSelectedButton(selectedButton);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnDHCP:
            selectedButton = 0;
            setSelectedButton(selectedButton);
            break;
        case R.id.btnStatic:
            selectedButton = 1;
            setSelectedButton(selectedButton);
            break;
        case R.id.btnPPPoE:
            selectedButton = 2;
            setSelectedButton(selectedButton);
            break;
        // Save acts on the visible tab. Each failed check shows one message and stops without
        // showing the confirmation.
        case R.id.btnSave:
            switch (selectedButton) {
            case 0:
                alertDialog.show();
                break;
            case 1:
                
                ipAddress = edtIPAddress.getText().toString().trim();
                // A result of -1 marks a rejected mask, which the check below catches.
                cidr = Utilities.convertNetmaskToCIDR(edtNetMask.getText().toString().trim());
                gateway = edtGateway.getText().toString().trim();
                dns1 = edtDNS1.getText().toString().trim();
                dns2 = edtDNS2.getText().toString().trim();
                
                // Address and gateway must pass checkValidIp and must not be empty. The DNS
                // entries get only checkValidIp, so whether a blank DNS passes depends on that
                // method.
                if (!Utilities.checkValidIp(ipAddress) || ipAddress.equals("")) {
                    showMessage(getString(R.string.ip_not_valid));
                    break;
                }
                
                if (!Utilities.checkValidIp(gateway) || gateway.equals("")) {
                    showMessage(getString(R.string.gateway_not_valid));
                    break;
                }
                
                if (cidr == -1) {
                    showMessage(getString(R.string.netmask_not_valid));
                    break;
                }
                
                if (!Utilities.checkValidIp(dns1)) {
                    showMessage(getString(R.string.dns1_not_valid));
                    break;
                }
                
                if (!Utilities.checkValidIp(dns2)) {
                    showMessage(getString(R.string.dns1_not_valid));
                    break;
                }
                alertDialog.show();
                
                break;
            case 2:
                username = edtUsername.getText().toString().trim();
                password = edtPassword.getText().toString().trim();
                
                if (username.equals("")) {
                    showMessage(getString(R.string.input_username));
                    break;
                }
                
                if (password.equals("")) {
                    showMessage(getString(R.string.input_password));
                    break;
                }
                
                // When both are bad, one combined message is shown before the separate checks
                // below.
                if (!isInputStringValid(username) && !isInputStringValid(password)) {
                    showMessage(getString(R.string.username_password_illegal));
                    break;
                }
                
                if (!isInputStringValid(username)) {
                    showMessage(getString(R.string.username_illegal));
                    break;
                }
                
                if (!isInputStringValid(password)) {
                    showMessage(getString(R.string.password_illegal));
                    break;
                }
                alertDialog.show();
                break;
            default:
                break;
            }
            
            break;
        default:
            break;
        }
    }
    
    /**
     * Returns false if the string contains any of seven characters: space, single quote, double
     * quote, caret, pipe, backslash or slash. For example, "my user" is rejected and "user_1"
     * passes.
     */
    private boolean isInputStringValid(String string) {
        String[] inValid = { " ", "'", "\"", "^", "|", "\\", "/" };
        boolean valid = true;
        
        for (String str : inValid) {
            if (string.contains(str)) {
                valid = false;
                break;
            }
        }
        
        return valid;
    }
    
    private void submitSetting() {
        // The check runs on the worker thread while the progress dialog shows. If it fails, the
        // screen closes without RESULT_OK, so the parent list stays open.
        myProgress.show();
        
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                boolean isDrive = Device.isTOGOBoxWithTimeout(10000);
                
                if (!isDrive) {
                    handle.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            myProgress.cancel();
                            
                            CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupEthernet.this);
                            alert.setMessage(R.string.cannot_communicate);
                            alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    SettingInternetSetupEthernet.this.finish();
                                }
                            });
                            alert.setCancelable(false);
                            alert.show();
                        }
                    });
                } else {
                    // Read before sending, because applying the setting may drop the phone's Wi-Fi
                    // connection.
                    deviceSSID = Utilities.getCurrentSsid(SettingInternetSetupEthernet.this);
                    
                    // Reads the values onClick stored on the main thread before the confirmation
                    // dialog opened.
                    switch (selectedButton) {
                    case 0:
                        Device.setWAN_DHCP();
                        break;
                    case 1:
                        // The prefix is sent as a decimal string, e.g. 24 becomes "24".
                        Device.setWAN_Static(ipAddress, cidr + "", gateway, dns1, dns2);
                        break;
                    case 2:
                        Device.setWAN_PPPoE(username, password);
                        break;
                    }
                    
                    // Each pass sleeps 7 s and then reads the SSID, for at most three passes
                    // (about 21 s). The loop ends early once the SSID matches; a reconnect seen at
                    // the first read leaves count at 1.
                    int count = 0;
                    String currentSSID;
                    
                    // wait for the device to come back on the same network
                    do {
                        
                        try {
                            Thread.sleep(7000);
                        } catch (InterruptedException e) {
                            
                            e.printStackTrace();
                        }
                        currentSSID = Utilities.getCurrentSsid(SettingInternetSetupEthernet.this);
                        
                        count += 1;
                    } while (!currentSSID.equals(deviceSSID) && count < 3);
                    
                    // One extra read when the last poll saw no network.
                    if (currentSSID.equals("")) {
                        currentSSID = Utilities.getCurrentSsid(SettingInternetSetupEthernet.this);
                    }
                    
                    final String resultMessage;
                    // The result is failure only when all three polls were used and the SSID still
                    // differs; the extra read above can still turn it into done.
                    if (count >= 3 && !currentSSID.equals(deviceSSID)) {
                        resultMessage = getString(R.string.cannot_communicate);
                    } else {
                        resultMessage = getString(R.string.done);
                    }
                    
                    handle.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            myProgress.cancel();
                            
                            CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupEthernet.this);
                            alert.setMessage(resultMessage);
                            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // This dialog sets RESULT_OK for both messages, so the parent
                                    // list closes in either case.
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                            alert.show();
                        }
                    });
                    
                }
            }
        }).start();
    }
    
    /**
     * A dialog with a single OK button that only closes it; the screen stays open.
     */
    private void showMessage(String message) {
        CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingInternetSetupEthernet.this);
        alert.setMessage(message);
        alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }
    
    /**
     * Hides the soft keyboard on every tab switch. It then shows only the layout and label for
     * index i and highlights its button, using the left, middle or right selected background. Any
     * other value leaves the views unchanged.
     */
    private void setSelectedButton(int i) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        switch (i) {
        case 0:
            btnDHCP.setBackgroundResource(R.drawable.selector_button_selected_left);
            btnStatic.setBackgroundResource(R.drawable.selector_button_white_rounded);
            btnPPPoE.setBackgroundResource(R.drawable.selector_button_white_rounded);
            
            lnDHCP.setVisibility(View.VISIBLE);
            lnStatic.setVisibility(View.GONE);
            lnPPPoE.setVisibility(View.GONE);
            
            tvDHCP.setVisibility(View.VISIBLE);
            tvStatic.setVisibility(View.GONE);
            tvPPPoE.setVisibility(View.GONE);
            break;
        case 1:
            btnDHCP.setBackgroundResource(R.drawable.selector_button_white_rounded);
            btnStatic.setBackgroundResource(R.drawable.selector_button_selected);
            btnPPPoE.setBackgroundResource(R.drawable.selector_button_white_rounded);
            
            lnDHCP.setVisibility(View.GONE);
            lnStatic.setVisibility(View.VISIBLE);
            lnPPPoE.setVisibility(View.GONE);
            
            tvDHCP.setVisibility(View.GONE);
            tvStatic.setVisibility(View.VISIBLE);
            tvPPPoE.setVisibility(View.GONE);
            break;
        case 2:
            btnDHCP.setBackgroundResource(R.drawable.selector_button_white_rounded);
            btnStatic.setBackgroundResource(R.drawable.selector_button_white_rounded);
            btnPPPoE.setBackgroundResource(R.drawable.selector_button_selected_right);
            
            lnDHCP.setVisibility(View.GONE);
            lnStatic.setVisibility(View.GONE);
            lnPPPoE.setVisibility(View.VISIBLE);
            
            tvDHCP.setVisibility(View.GONE);
            tvStatic.setVisibility(View.GONE);
            tvPPPoE.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
    }
}
