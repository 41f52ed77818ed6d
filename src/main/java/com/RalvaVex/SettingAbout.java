/*
 * Shows the app's version and the size of the media cache folder. One button deletes that folder
 * and refreshes the size, and a back button closes the screen. Phones are locked to portrait;
 * tablets are not.
 */
package com.RalvaVex;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.RalvaVex.utils.Utilities;

import java.io.File;

public class SettingAbout extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_appsetup);
		if (!Utilities.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		Button back = (Button) findViewById(R.id.btBackAppSetup);
		TextView tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
		final TextView tvCacheUsed = (TextView) findViewById(R.id.tvInfoCache);
		Button btClearCache = (Button) findViewById(R.id.btClearCache);
		
		// show cache size and clear the cache on demand
		getExternalCacheDir();		
		// Same cache root that ServiceMediaPlayer reads local media copies from on older Android
		// versions.
		final File fc = new File(Utilities.RalvaVex_CACHE);
		tvCacheUsed.setText(Utilities.folderSizebyMB(fc) +" MB");
		btClearCache.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				if(fc.exists()){
					Utilities.deleteDirectory(fc);
				}
				// The size is read again after deletion, so the label shows the result.
				tvCacheUsed.setText(Utilities.folderSizebyMB(fc) +" MB");
			}
		});
		// get app's version
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// versionName comes from this app's own package info.
			String version = pInfo.versionName;
			tvAppVersion.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SettingAbout.this.finish();
			}
		});
		super.onCreate(savedInstanceState);
	}

}
