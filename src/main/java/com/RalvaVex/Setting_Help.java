/*
 * Shows a two-entry help menu; phones are locked to portrait. Tapping an entry opens SettingHelp
 * with an int extra under "type": 3 for the first entry, 4 for the second.
 */
package com.RalvaVex;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.RalvaVex.utils.Utilities;
import com.actionbarsherlock.app.SherlockActivity;

public class Setting_Help extends SherlockActivity{
	
	/**
	 * These values are sent under the "type" extra, so any change must match what SettingHelp
	 * expects for that key.
	 */
	final int HOW_TO_USE_TGB = 3;
	final int WHAT_TGB_CAN_DO = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_help);
		
		if(!Utilities.isTablet(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		
		Button back = (Button)findViewById(R.id.btBackHelp);
		back.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// The order of these strings must match the switch below: position 0 calls useRalvaVex,
		// position 1 calls togoBOXcando.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
		        android.R.layout.simple_list_item_1,
		        new String[]{getString(R.string.how_to_use_TOGO_Drive), 
		        			 getString(R.string.what_to_go_box_can_do)} );
		
		ListView lv = (ListView) findViewById(R.id.listView);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Positions past 1 do nothing, so a new list entry needs its own case here.
				switch (position) {
				case 0:
					useRalvaVex();
					break;
				case 1:
					togoBOXcando();
					break;
				}				
			}
			
		});
		
	}

	public void useRalvaVex() {
		
		// Starts SettingHelp on top without finishing this menu, so back returns here.
		Intent i = new Intent(Setting_Help.this, SettingHelp.class);
		i.putExtra("type", HOW_TO_USE_TGB);
		Setting_Help.this.startActivity(i);
				
	}
	
	public void togoBOXcando() {
		
		Intent i = new Intent(Setting_Help.this, SettingHelp.class);
		i.putExtra("type", WHAT_TGB_CAN_DO);
		Setting_Help.this.startActivity(i);
				
	}
	
}
