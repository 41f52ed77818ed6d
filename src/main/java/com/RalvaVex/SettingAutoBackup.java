/*
 * Lets the user switch automatic backup on or off, choose SD card or USB as the target, and set
 * whether videos are uploaded and under what size limit. Each control writes straight into
 * ServiceAutoBackup's static settings and calls savePreference, so the screen and the service
 * share one set of values. onCreate loads the saved preference and pushes it into the controls.
 * onResume and onPause start and stop a timer that copies upload progress into the progress bar.
 * While auto backup is on, the overlay view is shown and the target, video and reset controls are
 * made unclickable.
 */
package com.RalvaVex;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

import java.util.Timer;
import java.util.TimerTask;

public class SettingAutoBackup extends Activity {
	LinearLayout layoutUpload;
	TextView tvPathFolder;
	/**
	 * Static, so these hold the views of whichever instance of this screen was created last.
	 */
	static TextView tvTotaltFileUpload;
	static public ToggleButton swVideoUpload, swAutoUpload;
	static public Button btTargetSD, btTargetUSB, btReset;
	static public Spinner spVideoLimit;
	static public ProgressBar progressbarUpload;
	static public View fuzyView;

	CustomAlertDialogBuilder warningReset;
	/**
	 * Created in onResume and cancelled in onPause, so progress is polled only while the screen is
	 * in front.
	 */
	private Timer timerUI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appsetup_upload);
		// Phones are held in portrait; tablets may rotate.
		if(!Utilities.isTablet(this))		
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		findViewById(R.id.btBackAppSetupUpload).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		fuzyView = findViewById(R.id.fuzyView);
		tvPathFolder = (TextView) findViewById(R.id.tvPathFolder);
		tvTotaltFileUpload = (TextView) findViewById(R.id.tvTotaltFileUpload);
		spVideoLimit = ((Spinner) findViewById(R.id.spVideoLimit));
		progressbarUpload = (ProgressBar) findViewById(R.id.progressUploadFile);

		swAutoUpload = (ToggleButton) findViewById(R.id.switchAutoUpload);
		swAutoUpload.setTextOn("ON");
		swAutoUpload.setTextOff("OFF");
		swAutoUpload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setAutoBackup(swAutoUpload.isChecked());
			}
		});
		btTargetSD = (Button) findViewById(R.id.btTargetSD);
		btTargetSD.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setTarget(true);
			}
		});
		btTargetUSB = (Button) findViewById(R.id.btTargetUSB);
		btTargetUSB.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setTarget(false);
			}
		});

		swVideoUpload = (ToggleButton) findViewById(R.id.switchVideoUpload);
		swVideoUpload.setTextOn("ON");
		swVideoUpload.setTextOff("OFF");
		swVideoUpload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setVideoUpload(swVideoUpload.isChecked());
			}
		});
		
		// Create an ArrayAdapter using the string array and a default spinner
		// layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				SettingAutoBackup.this, R.array.video_limit_array,
				android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spVideoLimit.setAdapter(adapter);
		// setVideoLimit and this listener use mirrored tables between limit and position, so any
		// selection restored from preferences maps back to the same stored value.
		spVideoLimit.setOnItemSelectedListener(videoLimitListener);

		warningReset = new CustomAlertDialogBuilder(this);
		warningReset.setTitle(R.string.warning);
		warningReset.setMessage(getString(R.string.remove_sync_record));
		warningReset.setCancelable(false);
		warningReset.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// After the reset, the values left in ServiceAutoBackup are read back into
						// the controls; setTarget also saves them and refreshes the shown path.
						ServiceAutoBackup.resetAutoUpload();
						setTarget(ServiceAutoBackup.target.equalsIgnoreCase("card"));
						swVideoUpload.setChecked(ServiceAutoBackup.videoUpload);
						setVideoLimit(ServiceAutoBackup.videoSizeUploadLimited);
						// The uploaded counter is zeroed here and then saved with the rest, so
						// onResume's count starts again from 0.
						ServiceAutoBackup.numberOfUploaded=0;
						ServiceAutoBackup.savePreference();
						dialog.cancel();
					}
				});
		warningReset.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		btReset = (Button) findViewById(R.id.btReset);
		btReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				warningReset.show();
			}
		});
		// update UI from preferrence
		ServiceAutoBackup.getPreference();
		
		// The switch is set before setAutoBackup runs, so the check below can uncheck it again if
		// the saved target is unavailable.
		swAutoUpload.setChecked(ServiceAutoBackup.autoUpload);
		setTarget(ServiceAutoBackup.target.equalsIgnoreCase("card"));
		// Called even when the saved state is off, which also sets whether the controls are
		// clickable; when on, it checks the target again before the upload is restarted.
		setAutoBackup(ServiceAutoBackup.autoUpload);
		setVideoLimit(ServiceAutoBackup.videoSizeUploadLimited);
		swVideoUpload.setChecked(ServiceAutoBackup.videoUpload);
		// Same rule as inside setAutoBackup; repeated here so the overlay matches the loaded state
		// once onCreate ends.
		if (ServiceAutoBackup.autoUpload)
			fuzyView.setVisibility(View.VISIBLE);
		else
			fuzyView.setVisibility(View.GONE);
	}

	/**
	 * On/off Auto Backup
	 * 
	 * @param state
	 */
	public void setAutoBackup(boolean state) {
		// Saved before the target check, so a failed check must call this method again with false
		// to undo it.
		ServiceAutoBackup.autoUpload = state;
		ServiceAutoBackup.savePreference();
		if (state) {
			// The box is asked on a thread of its own, and the answer is taken back to the main
			// thread. Meanwhile the controls below are locked; a failed check frees them again.
			final String targetMedia = ServiceAutoBackup.target.equalsIgnoreCase("card")?"card":"usb";
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Status 0 and -1 both mean the target cannot be used; isReadOnly is asked
					// only for other statuses, because the && stops after a failed comparison.
					final int intStatus = Device.getStatusWithTimeout(targetMedia,10000);
					final boolean readOnly = intStatus != 0 && intStatus != -1 && Device.isReadOnly(targetMedia);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isFinishing()) return; // the screen is gone; it checks again when it opens
							//check if the selected target is available
							if (checkStatusOfTarget(targetMedia, intStatus, readOnly)) {
								ServiceAutoBackup.startAutoUpload(SettingAutoBackup.this);
							}else{
								// Unchecking the switch alone does not fire its click listener, so
								// setAutoBackup(false) is called to stop the upload, save the off
								// state and unlock the controls.
								swAutoUpload.setChecked(false);
								setAutoBackup(false);
							}
						}
					});
				}
			}).start();
		} else {
			ServiceAutoBackup.stopAutoUpload();
			progressbarUpload.setProgress(0);
			
		}
		// This part runs at once on the UI thread, before the worker's answer arrives. For
		// example, turning on locks the controls now, and if the check then returns status 0 the
		// second call unlocks them.
		if (state)
			fuzyView.setVisibility(View.VISIBLE);
		else
			fuzyView.setVisibility(View.GONE);
		btTargetSD.setClickable(!state);
		btTargetUSB.setClickable(!state);
		swVideoUpload.setClickable(!state);
		spVideoLimit.setClickable(!state);
		btReset.setClickable(!state);
	}

	/**
	 * Select Video Backup
	 * 
	 * @param state
	 */
	private void setVideoUpload(boolean state) {
		ServiceAutoBackup.videoUpload = state;
		// The limit spinner can be used only while video upload is on.
		spVideoLimit.setClickable(state);
		// refresh the upload list with the new video setting
		ServiceAutoBackup.updateUploadList();
		ServiceAutoBackup.savePreference();
	}

	/**
	 * check whether the selected TOGO media can be used for backup,
	 * showing a message if it cannot
	 * 
	 * @param targetMedia
	 *            : "card" or "usb"
	 * @param intStatus
	 *            : the box's status of the media
	 * @param readOnly
	 *            : whether the box reports the media read-only
	 */
	private boolean checkStatusOfTarget(String targetMedia, int intStatus, boolean readOnly) {
		// Only one branch can fire, so at most one alert is shown; status 0 or -1 gives a
		// missing-media message for the chosen target, and any other status gives the read-only
		// message when readOnly is true.
		boolean canBackup=true;
		CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
		alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});		
		if (intStatus == 0) {
			alert.setMessage(targetMedia.equalsIgnoreCase("card")?R.string.selected_media_sd_does_not_exist_auto_backup_will_stop:R.string.selected_media_usb_does_not_exist_auto_backup_will_stop);
			alert.show();
			canBackup=false;
		} else if(intStatus==-1) {
			if(targetMedia.equalsIgnoreCase("card")){
				alert.setMessage(R.string.selected_media_sd_does_not_exist_auto_backup_will_stop);
			} else {
				alert.setMessage(R.string.selected_media_usb_does_not_exist_auto_backup_will_stop);
			}
			alert.show();
			canBackup=false;
			
		}else if(readOnly){
			alert.setMessage(R.string.selected_media_sd_is_read_only_auto_backup_will_stop);
			alert.show();
			canBackup=false;
		}
		return canBackup;

			
	}
	
	/**
	 * Highlights the chosen button in blue and greys the other. It then stores the target name and
	 * the folder path, which is the media root plus the lowercased device name; for a device named
	 * "Box" on card this gives "/SD/box". Finally it saves and shows the path.
	 */
	private void setTarget(boolean card) {
		if (card) {
			btTargetSD.setBackgroundResource(R.drawable.selector_button_blue_left);
			btTargetSD.setTextColor(Color.parseColor("#FFFFFF"));
			ServiceAutoBackup.target = "card";
			ServiceAutoBackup.targetPath = "/SD/" + Utilities.DeviceName.toLowerCase();
			btTargetUSB.setBackgroundResource(R.drawable.selector_button_gray_right);
			btTargetUSB.setTextColor(Color.parseColor("#7F7F7F"));
		} else {
			btTargetUSB.setClickable(true);
			btTargetUSB.setBackgroundResource(R.drawable.selector_button_blue_right);
			btTargetUSB.setTextColor(Color.parseColor("#FFFFFF"));
			ServiceAutoBackup.target = "usb";
			ServiceAutoBackup.targetPath = "/USB/" + Utilities.DeviceName.toLowerCase();
			btTargetSD.setBackgroundResource(R.drawable.selector_button_gray_left);
			btTargetSD.setTextColor(Color.parseColor("#7F7F7F"));
		}
		ServiceAutoBackup.savePreference();
		tvPathFolder.setText(ServiceAutoBackup.targetPath);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		layoutUpload = (LinearLayout) findViewById(R.id.layout_app_upload);
		if(ServiceAutoBackup.autoUpload)
			fuzyView.setVisibility(View.VISIBLE);
		else fuzyView.setVisibility(View.GONE);
		// Runs on focus change, when the layout has been measured, so the overlay takes the full
		// height of the upload section and covers its controls.
		fuzyView.getLayoutParams().height = layoutUpload.getMeasuredHeight();
		super.onWindowFocusChanged(hasFocus);
	}

	private void setVideoLimit(int limit) {
		// Maps a stored limit to a spinner position: 0 to 0, 700 to 1, 500 to 2, 300 to 3, 200 to
		// 4 and 100 to 5; any other value leaves the current selection unchanged.
		switch (limit) {
		case 0:
			spVideoLimit.setSelection(0);
			break;
		case 100:
			spVideoLimit.setSelection(5);
			break;
		case 200:
			spVideoLimit.setSelection(4);
			break;
		case 300:
			spVideoLimit.setSelection(3);
			break;
		case 500:
			spVideoLimit.setSelection(2);
			break;
		case 700:
			spVideoLimit.setSelection(1);
			break;
		default:
			break;
		}
	}

	OnItemSelectedListener videoLimitListener = new OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Inverse of setVideoLimit; a position outside 0 to 5 keeps the starting value 0. For
			// example, position 3 stores 300.
			int limitSize = 0;
			switch (position) {
			case 0:
				limitSize = 0;
				break;
			case 1:
				limitSize = 700;
				break;
			case 2:
				limitSize = 500;
				break;
			case 3:
				limitSize = 300;
				break;
			case 4:
				limitSize = 200;
				break;
			case 5:
				limitSize = 100;
				break;
			default:
				break;
			}
			ServiceAutoBackup.videoSizeUploadLimited=limitSize;
			ServiceAutoBackup.savePreference();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Init a timer background to update the progress at View
	 * every 2s while auto Backup is uploading
	 */
	private void initTimerCheckUI() {
		timerUI = new Timer();
		// First run after 2000 ms and then every 2000 ms, on the Timer's own thread; the int cast
		// drops any fraction of the percent.
		timerUI.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					if(ServiceAutoBackup.uploading){
						progressbarUpload.setProgress((int)ServiceAutoBackup.processPercent);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}, 2000, 2000);
	}

	/**
	 * stop UI timer
	 */
	private void stopTimerUI() {
		if (timerUI != null) {
			timerUI.cancel();
			timerUI.purge();
			// A cancelled Timer cannot schedule again, so it is dropped and onResume builds a new
			// one.
			timerUI = null;
		}
	}

	
	@Override
	protected void onResume(){
		initTimerCheckUI();
		// The preference and upload list are reloaded before the counter is worked out, so it
		// reflects the service's current values.
		ServiceAutoBackup.getPreference();
		ServiceAutoBackup.updateUploadList();
		//status auto backup
		if (ServiceAutoBackup.numberOfUploaded >= ServiceAutoBackup.uploadList.size()) {//completed
			tvTotaltFileUpload.setText(R.string.complete);
		} else {
			if (ServiceAutoBackup.uploading) {//running
				tvTotaltFileUpload.setText(String.valueOf(ServiceAutoBackup.numberOfUploaded) + "/"
						+ String.valueOf(ServiceAutoBackup.uploadList.size()));
			} else {//off
				tvTotaltFileUpload.setText(R.string.off);
			}
		}
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		// Saved before the timer stops, matching the timer started in onResume.
		ServiceAutoBackup.savePreference();
		stopTimerUI();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
