/*
 * A ViewPager adapter that shows one page per entry in items. Each page is inflated from a layout
 * that holds a zoomable image view and a loading view, and the loading animation starts as soon as
 * the page is created. Both views are tagged with the page position, so a caller can find them
 * with findViewWithTag. destroyItem uses the same tag to find the image and recycle its bitmap
 * before the page is removed. setPrimaryItem records the page currently shown, and getPrimaryItem
 * returns it.
 */
package com.RalvaVex.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.RalvaVex.R;
import com.RalvaVex.elements.FastBitmapDrawable;
import com.RalvaVex.elements.TouchImageView;

import java.util.ArrayList;

public class AdapterPhotoBrowser extends PagerAdapter{
	
	Activity activity;
	ArrayList<String> items;
	LayoutInflater inflater;
	
	/**
	 * Last page passed to setPrimaryItem; stays null until the pager has set a primary item.
	 */
	View currentViewPage;
	
	public AdapterPhotoBrowser(Activity activity, ArrayList<String> items) {
		super();
		this.activity = activity;
		this.items = items;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated layout itself as the page key, so matching is a
		// plain identity test. The cast assumes the layout's root is a RelativeLayout.
		return view == ((RelativeLayout) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		this.currentViewPage = (View)object;
	}

	@Override
	public Object instantiateItem(ViewGroup parent, int position){
		
		View viewLayout = inflater.inflate(R.layout.adapter_photo_browser, parent, false);
		
		TouchImageView imageView = (TouchImageView) viewLayout.findViewById(R.id.imageView);
		// The tag for position 3 is "3_image"; destroyItem rebuilds the same string to find this
		// view again.
		imageView.setTag(position + "_image");
		
		ImageView loadingImageView = (ImageView) viewLayout.findViewById(R.id.loadingImageView);
		loadingImageView.setImageResource(R.layout.loading);
		loadingImageView.setTag(position + "_animation");
		// The cast only succeeds if the resource set above yields an AnimationDrawable; any other
		// drawable throws here.
		AnimationDrawable animation = (AnimationDrawable) loadingImageView.getDrawable();
		animation.start();
		
		((ViewPager) parent).addView(viewLayout);
		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup parent, int position, Object object){
		
		//##############	винаги извиквай recycle() при премахване на неща от тази ламва!!!!!!!!!!
        TouchImageView image = (TouchImageView) parent.findViewWithTag(position + "_image");
        // The lookup returns null when no view with that tag is under parent. It also returns null
        // when the image has no drawable yet, for example before any bitmap was loaded, and then
        // nothing is recycled.
        if(image != null && image.getDrawable() != null){
        	// This assumes whatever loads the image set a FastBitmapDrawable. After recycle() the
        	// bitmap's pixels are freed, so it must not be drawn again.
        	Bitmap bitmap = ((FastBitmapDrawable) image.getDrawable()).getBitmap();
            if(bitmap != null && !bitmap.isRecycled()){
            	bitmap.recycle();
                System.gc();
            }
        }

		((ViewPager) parent).removeView((RelativeLayout) object);
	}
	
	public View getPrimaryItem(){
		return currentViewPage;
	}
	
}
