/*
 * Shows a swipeable series of help images chosen by the integer "type" extra. Values 0, 1 and 2
 * match the rows of SettingDevice, and 3 selects the usage explanation. A missing key reads as 0,
 * and 4 or any unknown value shows the eight splash images. Type 3 uses AdapterHelpPage and all
 * others use FragmentAdapterArt, with a page indicator tied to the pager.
 */
package com.RalvaVex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;

import com.RalvaVex.adapter.AdapterHelpPage;
import com.RalvaVex.elements.TransparentPanel;
import com.RalvaVex.widgets.FragmentAdapterArt;
import com.RalvaVex.widgets.PageIndicator;

public class SettingHelp extends Activity {

	ProgressDialog bar;
	ViewPager mPager;
	PageIndicator mIndicator;
	FragmentAdapterArt mAdapter;
	TransparentPanel layoutBack;

	final int WIRELESS_NAME = 00;
	final int NETWORK_NEIGHBOR = 1;
	final int WEB_ACCESS = 2;
	final int HOW_TO_USE_TGB=3;
	final int WHAT_TGB_CAN_DO=4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mIndicator = (PageIndicator) findViewById(R.id.indicator);
		mPager = (ViewPager) findViewById(R.id.pager);

		layoutBack = (TransparentPanel) findViewById(R.id.layoutBackHelpActivity);
	 	layoutBack.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
	 	//get parameter 
	 	Bundle b= getIntent().getExtras();
	 	// The default 0 makes a missing extra show the wireless-name pages.
	 	int page = b.getInt("type", 0);
	 	int arrRes[];
	 	boolean isExplanationTGB=false;
		if(page==WIRELESS_NAME){
	    	arrRes = new int[] { R.drawable.wireless_name01, R.drawable.wireless_name02}; 
	    }else if(page==NETWORK_NEIGHBOR){
	    	arrRes = new int[] { R.drawable.network_neighbor01, R.drawable.network_neighbor02, R.drawable.network_neighbor03 }; 
	    }else if(page==WEB_ACCESS){
	    	arrRes = new int[] { R.drawable.web_access01, R.drawable.web_access02, R.drawable.web_access03};
	    }else if(page==HOW_TO_USE_TGB){
	    	arrRes = new int[] { R.drawable.explanation_01, R.drawable.explanation_02, R.drawable.explanation_03, R.drawable.explanation_04, R.drawable.explanation_04, R.drawable.explanation_04};//TGB_how_to_use
	    	isExplanationTGB=true;
    	}else {
    		arrRes = new int[] { R.drawable.splash_01, R.drawable.splash_02, R.drawable.splash_03, R.drawable.splash_04, R.drawable.splash_05, R.drawable.splash_06, R.drawable.splash_07, R.drawable.splash_08};
    	}

		if(isExplanationTGB){
			AdapterHelpPage adapter = new AdapterHelpPage(this, arrRes, page);
	    	mPager.setAdapter(adapter);
		}else{
		    mAdapter = new FragmentAdapterArt(SettingHelp.this, arrRes, page);
		    mPager.setAdapter(mAdapter);
		}

	    mIndicator.setViewPager(mPager);
	    // Keeps up to 15 pages on each side of the current one alive, which covers the largest set
	    // here, eight images.
	    mPager.setOffscreenPageLimit(15);
		final GestureDetector tapGestureDetector = new GestureDetector(this, new TapGestureListener());
		mPager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// The tap detector sees every touch, but returning false leaves the event to the
				// pager so swiping still works.
				tapGestureDetector.onTouchEvent(motionEvent);
				return false;
			}
		});			

	}
	class TapGestureListener extends SimpleOnGestureListener {

		/**
		 * Returns false, so a confirmed single tap is not treated as handled.
		 */
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}
	}
	static int dk = 0;


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle the back button
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			// Back finishes the activity and the event still goes to the superclass.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
