/*
 * Builds the pages of a swipeable intro pager. Each page inflates one layout, decodes the raw
 * image at its position in the supplied array, and then sets text, visibility, offsets and buttons
 * by page index, tablet check, translation support and the two flags. The ViewPager calls
 * instantiateItem to add a page and destroyItem to remove it, and isViewFromObject matches a page
 * view to the object that instantiateItem returned. Page 0's button calls back into
 * SplashPageActivity, and page 1's buttons open a dialog with an insertion picture.
 */
package com.RalvaVex.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.RalvaVex.R;
import com.RalvaVex.SplashPageActivity;
import com.RalvaVex.utils.Utilities;
import com.RalvaVex.widgets.IconPagerAdapter;

import java.io.IOException;
import java.io.InputStream;

public class AdapterSplashPage extends PagerAdapter implements IconPagerAdapter {

	Context context;
	/**
	 * Raw resource ids, one per page; getCount returns this length, so positions always index
	 * inside it. Only the four-argument constructor sets this array and the inflater, so both
	 * getCount and instantiateItem need that constructor.
	 */
	int[] myImageList;
	LayoutInflater inflater;
	
	/**
	 * Chooses between two sets of texts and buttons on pages 0 and 1.
	 */
	boolean isTogobox = false;
	/**
	 * On page 0 with isTogobox set, a false value hides the red warning and the setup button.
	 */
	boolean wifiSecureDisable = false;
	
	protected static final int[] ICONS = new int[] {
        R.drawable.poitn,
    };

	
	public AdapterSplashPage(Context context) {
        this.context = context;
    }
	
	public AdapterSplashPage(Context context, int[] myImageList, boolean isTogobox, boolean wifiSecureDisable) {		
		this.context = context; 	
		this.myImageList = myImageList;
		
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.isTogobox = isTogobox;
		this.wifiSecureDisable = wifiSecureDisable;
	}
	
	
	@Override
	public int getIconResId(int index) {
		// ICONS has one entry, so every index maps to it: for example, index 5 % 1 = 0.
		return ICONS[index % ICONS.length];
	}
	
	@Override
	public int getCount() {
		return this.myImageList.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// An identity check; the object is the view that instantiateItem returned.
		return view == ((RelativeLayout) object);  
	}
	
	
	@SuppressLint("NewApi")
	@Override
    public Object instantiateItem(ViewGroup container, int position) {
		
		container.setBackgroundColor(Color.BLACK);
		
		// attachToRoot is false because the view is added to the pager explicitly just before the
		// return. The casts to RelativeLayout.LayoutParams below rely on these views sitting in a
		// RelativeLayout in this layout.
		View viewLayout = inflater.inflate(R.layout.adapter_splash_page, container, false);
		
		TextView firstTextView = (TextView) viewLayout.findViewById(R.id.firstTextView);
		TextView secondTextView = (TextView) viewLayout.findViewById(R.id.secondTextView);
		TextView thirdTextView = (TextView) viewLayout.findViewById(R.id.thirdTextView);
		TextView fourthTextView = (TextView) viewLayout.findViewById(R.id.fourthTextView);
		TextView fifthTextView = (TextView) viewLayout.findViewById(R.id.fifthTextView);
		TextView sixthTextView = (TextView) viewLayout.findViewById(R.id.sixthTextView);
				
		// Tags join the position and a suffix, so page 3 gets "3_fourth_text", which keeps the
		// same view on different pages apart.
		fourthTextView.setTag(position+"_fourth_text");
		fifthTextView.setTag(position+"_fifth_text");
		sixthTextView.setTag(position+"_sixth_text");
		
		
		// addRule changes the params in place, and setLayoutParams applies them again so the view
		// is laid out anew.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) secondTextView.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		secondTextView.setLayoutParams(layoutParams);
		
		layoutParams = (RelativeLayout.LayoutParams) thirdTextView.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		thirdTextView.setLayoutParams(layoutParams);
		
		
		// setTextSize(float) takes sp units.
		if(Utilities.isTablet(context)){
			firstTextView.setTextSize(28);
			secondTextView.setTextSize(20);			
			thirdTextView.setTextSize(20);			
			fourthTextView.setTextSize(20);			
		}
		
		// bnt for page 0 and 1
		Button firstButton = (Button) viewLayout.findViewById(R.id.firstButton);
		Button secondButton = (Button) viewLayout.findViewById(R.id.secondButton);
		
		// set statelist drawable
		firstButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_splash_button_pressed));
		secondButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_splash_button_pressed));
		
		firstButton.setTag(position+"_first_btn");
		secondButton.setTag(position+"_second_btn");
		
		
		ImageView firstImageView = (ImageView) viewLayout.findViewById(R.id.firstImageView);
		
		// Offsets are used only when translation is supported; without it, several pages hide this
		// image instead. On a tablet, the 100dp value replaces the 75dp one, and the size becomes
		// 1.5 times the drawable's size (a 40px drawable gives 60px). The layout must give this
		// view a drawable, or getDrawable() is null.
		if (Utilities.isSupportTranslation()) {
			firstImageView.setTranslationY(convertDpToPx(75));
			
			if(Utilities.isTablet(context)){	
				
				firstImageView.setTranslationY(convertDpToPx(100));
				
				firstImageView.getLayoutParams().height = (int) (firstImageView.getDrawable().getIntrinsicHeight() *1.5);
				firstImageView.getLayoutParams().width = (int) (firstImageView.getDrawable().getIntrinsicWidth() *1.5);
			}
		}
		
		
		ImageView secondImageView = (ImageView) viewLayout.findViewById(R.id.secondImageView);
		
		secondImageView.setScaleType(ScaleType.FIT_CENTER);
		
		// The stream is closed after decoding; a failure to close is only printed.
		InputStream inputStream = context.getResources().openRawResource(myImageList[position]);	
		Bitmap originalBitmap = BitmapFactory.decodeStream(inputStream);
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		secondImageView.setImageBitmap(originalBitmap);
		
		// Sets a 35dp default drop for every page; pages 0 and 1 set it back to 0.
		if (Utilities.isSupportTranslation()) {
			secondImageView.setTranslationY(convertDpToPx(35));
		} 

		// Picks the content for each page; positions above 7 keep only the setup done above.
		switch (position) {
		case 0:
			if (Utilities.isSupportTranslation()) {
				secondImageView.setTranslationY(convertDpToPx(0));
			}
			
			// Shows the connected message, with the warning in red and a setup button. The click
			// casts the context, so the adapter must have been built with a SplashPageActivity.
			if (isTogobox) {
				firstImageView.setVisibility(View.GONE);
				firstTextView.setText(R.string.congrats_tgb_is_connected);
				secondTextView.setText(R.string.wifi_seurity_not_enable);
		        secondTextView.setTextColor(Color.RED);
				firstButton.setVisibility(View.VISIBLE);
				firstButton.setText(R.string.setup_now);
		        firstButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((SplashPageActivity)context).setupWiFiSecurity();
					}
				});
		        // Without the flag, only the connected message stays visible.
		        if (!wifiSecureDisable) {
		        	secondTextView.setVisibility(View.GONE);
		        	firstButton.setVisibility(View.GONE);
		        }
			} else {
				// Enlarges the image to 3 times its drawable size and moves it 100dp down and 75dp
				// right.
				if (Utilities.isSupportTranslation()) {
					
					firstImageView.setTranslationY(convertDpToPx(100));
					firstImageView.setTranslationX(convertDpToPx(75));
					
					firstImageView.getLayoutParams().height = (int) (firstImageView.getDrawable().getIntrinsicHeight() *3.0);
					firstImageView.getLayoutParams().width = (int) (firstImageView.getDrawable().getIntrinsicWidth() *3.0);
					
				} else {
					firstImageView.setVisibility(View.GONE);
				}
				firstTextView.setText(R.string.tgb_not_found_please_check);
				secondTextView.setText(R.string.check_tgb_with_blue_light);
			}
			

			// set layout for firstButton
			layoutParams = (RelativeLayout.LayoutParams) firstButton.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT );			
			// A 5dp left margin is set in both branches, even when the button stays hidden.
			layoutParams.setMargins((int) convertDpToPx(5), 0, 0, 0);
			firstButton.setLayoutParams(layoutParams);
			
			break;
		case 1:

			// The storage page hides the top image and removes the 35dp drop from the main image.
			firstImageView.setVisibility(View.GONE);
			if (Utilities.isSupportTranslation()) {
				secondImageView.setTranslationY(convertDpToPx(0));
			}
			firstTextView.setText(R.string.please_insert_storage);
			
			// A null typeface with NORMAL drops any bold or italic style from the layout.
			firstTextView.setTypeface(null, Typeface.NORMAL);
			
			if(Utilities.isTablet(context)){	
				firstTextView.setTextSize(20);
			} else {
				firstTextView.setTextSize(18);
			}
			
			thirdTextView.setVisibility(View.VISIBLE);			
			// The 50dp top padding pushes the second, third and fourth texts down together.
			secondTextView.setPadding(0, (int) convertDpToPx(50), 0, 0);			
			thirdTextView.setPadding(0, (int) convertDpToPx(50), 0, 0);			
			fourthTextView.setPadding(0, (int) convertDpToPx(50), 0, 0);			
			
			// Shows the extra text views and two right-aligned buttons; each one opens the plug
			// dialog for its own storage type.
			if (isTogobox) {
				secondTextView.setText(R.string.sd_card__);
		        thirdTextView.setText(R.string.usb_memory__);
		        
		        fourthTextView.setVisibility(View.VISIBLE);
		        
		        fifthTextView.setVisibility(View.VISIBLE);
		        sixthTextView.setVisibility(View.VISIBLE);
		        
				firstButton.setVisibility(View.VISIBLE);
		        firstButton.setText(R.string.how_to_insert);
		        firstButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showAlertWithPlugImage("sd");
					}
				});
		        
		        secondButton.setVisibility(View.VISIBLE);
		        secondButton.setText(R.string.how_to_insert);
		        secondButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showAlertWithPlugImage("usb");
					}
				});
		        
		        // set layout for firstButton
				layoutParams = (RelativeLayout.LayoutParams) firstButton.getLayoutParams();
				// Each page inflates a new layout, so this right rule and page 0's left rule act
				// on different params objects and never add up.
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT );			
				layoutParams.setMargins(0, 0, (int) convertDpToPx(5), 0);
				firstButton.setLayoutParams(layoutParams);
				
				layoutParams = (RelativeLayout.LayoutParams) secondButton.getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT );			
				layoutParams.setMargins(0, 0, (int) convertDpToPx(5), 0);
				secondButton.setLayoutParams(layoutParams);
		        
			} else {
				secondTextView.setText(R.string.sd_card__);
		        thirdTextView.setText(R.string.usb_memory__);
			}
			
			break;
		// Pages 2 to 7 set a title and subtitle and shift the top image by page-specific dp,
		// further on tablets. Without translation support the image is hidden.
		case 2:
			firstTextView.setText(R.string.local);
			secondTextView.setText(R.string.view_content_in_phone);
			
			if (Utilities.isSupportTranslation()) {
				// Negative values move it left: -90dp on phones, replaced by -140dp on tablets.
				firstImageView.setTranslationX(convertDpToPx(-90));
				
				if(Utilities.isTablet(context)){	
				  	  firstImageView.setTranslationX(convertDpToPx(-140));
				}
				
			} else {
				firstImageView.setVisibility(View.GONE);
			}
			
			break;
		case 3:
			
			firstTextView.setText(R.string.togobox);
			secondTextView.setText(R.string.view_content_in_tgb);
			
			if (!Utilities.isSupportTranslation()) {
				firstImageView.setVisibility(View.GONE);				
			}
			
			break;
		case 4:
			
			firstTextView.setText(R.string.setting);
			secondTextView.setText(R.string.setup_network_of_tgb);
			
			if (Utilities.isSupportTranslation()) {
				firstImageView.setTranslationX(convertDpToPx(100));
				if(Utilities.isTablet(context)){	
					  firstImageView.setTranslationX(convertDpToPx(160));
				}
			} else {
				firstImageView.setVisibility(View.GONE);
			}
			
			break;
		case 5:
			
			firstTextView.setText(R.string.navigation);
			secondTextView.setText(R.string.tap_home_icon);
			
			if (Utilities.isSupportTranslation()) {
				firstImageView.setTranslationX(convertDpToPx(-100));
				if(Utilities.isTablet(context)){	
						  firstImageView.setTranslationX(convertDpToPx(-150));
				}
			} else {
				firstImageView.setVisibility(View.GONE);
			}
			
			break;
			
			
		case 6:
			
			firstTextView.setText(R.string.operation);
			secondTextView.setText(R.string.file_operation);
			
			if (Utilities.isSupportTranslation()) {
				firstImageView.setTranslationX(convertDpToPx(110));
				
				if(Utilities.isTablet(context)){	
					  firstImageView.setTranslationX(convertDpToPx(170));
				}
				
			} else {
				firstImageView.setVisibility(View.GONE);
			}
			
			break;
			
			
		case 7:
			
			firstTextView.setText(R.string.detail);
			secondTextView.setText(R.string.check_detail_of_file);
			
			if (Utilities.isSupportTranslation()) {
				firstImageView.setTranslationX(convertDpToPx(115));
				// Page 7 also drops the image 130dp (180dp on tablets), replacing the earlier
				// downward offset.
				firstImageView.setTranslationY(convertDpToPx(130));
				
				if(Utilities.isTablet(context)){	
					
					firstImageView.setTranslationX(convertDpToPx(180));
					firstImageView.setTranslationY(convertDpToPx(180));
					   
				}				
			} else {
				firstImageView.setVisibility(View.GONE);
			}
			
			break;
		
		default:
			break;
		}
		
		
		((ViewPager) container).addView(viewLayout);
		return viewLayout;
	}
	
	
	// This is used to converts the given dp to px 
	private float convertDpToPx(int dp) {		 
    	// px = dp × density + 0.5, so an int cast rounds to the nearest pixel. For example, 5dp at
    	// density 1.5 gives 7.5 + 0.5 = 8.0, which casts to 8. Float callers keep the extra half
    	// pixel.
    	DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    	float px = dp * metrics.density; 
    	return (px + 0.5f); 
    }
	
	
	
	
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
   }
	
	
	/**
	 * Shows the SD picture for "sd" and the USB picture for any other value. The positive button
	 * has a null listener, so it only closes the dialog. Being non-cancelable, the dialog ignores
	 * back presses and outside taps, which leaves that button as the only way to close it.
	 */
	private void showAlertWithPlugImage(final String type) {
		
		AlertDialog.Builder alertDialog = new Builder(context);
		
		alertDialog.setPositiveButton(context.getResources().getString(R.string.i_am_plugged), null);
		
		ImageView image = new ImageView(context);
		if (type.equals("sd")) {
			image.setImageResource(R.drawable.plugsd);			
		} else {
			image.setImageResource(R.drawable.plugusb);
		}

		alertDialog.setView(image);
		
		alertDialog.setCancelable(false);
		
		alertDialog.show();
	}
	

}
