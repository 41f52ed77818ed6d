/*
 * Turns horizontal flings on a two-cover layout into animated track changes and broadcasts. A
 * fling runs leftToRightAnimation or rightToLeftAnimation, chosen by comparing the raw X of the
 * fling's first and last events. Each animation sends a loading-indicator broadcast, fades one
 * cover while the other moves onto its place, and 250 ms later broadcasts the shared
 * albumArtIntent with the swipe direction. Separately, a touch release schedules delayedPlayAudio
 * two seconds out and a touch down cancels it. setLeftImage and setRightImage must run before
 * setScreenWidth or any swipe, since those read both views.
 */
package com.RalvaVex.elements;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.RalvaVex.R;

public class AlbumArtLayout extends RelativeLayout {

	/**
	 * Action of the intent that carries the "isnextaudio" and "playaudio" extras; one Intent
	 * object with this action is reused for every send.
	 */
	public static final String BROADCAST_ALBUM_ART = "com.sony.pwsmanager.albumart";
	public static final String BROADCAST_LOADING_INDICATOR = "LoadingIndicator";
	
	ImageView leftImage, rightImage;
	Animation alphaAnimation;
	Animation scaleAnimation;
	Animation translateAnimation;
	AnimationSet animationSet;
	
	float screenWidth;
	
	String fragmentType;
	
	Handler animationHandler = new Handler();
	
	float scaleX = 0.0f, scaleY = 0.0f;
	
	/**
	 * True while a cover animation runs or after setEnableSwipe(false); onFling and both animation
	 * methods start nothing while it is set.
	 */
	boolean isOnAnimation = false;
	/**
	 * Direction of the latest swipe: false after left-to-right, true after right-to-left; the
	 * delayed broadcast copies it into the intent.
	 */
	boolean isNextAudio = false;
	
	private GestureDetector mGestureDetector;
	
	/**
	 * Extras stay on this shared Intent between sends, so delayedPlayAudio's broadcast still
	 * carries the isnextaudio value of the last swipe.
	 */
	Intent albumArtIntent;
	
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (isOnAnimation)
				return false;
			// A smaller start X means the finger moved right, e.g. 100 to 400 runs
			// leftToRightAnimation.
			if (e1.getRawX() < e2.getRawX()) {
				leftToRightAnimation();
			} else {
				rightToLeftAnimation();
			}
			
			return true;
    	}
	};
		
	Animation.AnimationListener aniListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			isOnAnimation = false;
		}

	};
	
	public AlbumArtLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		
		albumArtIntent = new Intent(BROADCAST_ALBUM_ART);
		
		// A null handler uses the calling thread's looper, and true makes the detector ignore
		// multitouch.
		mGestureDetector = new GestureDetector(getContext(), simpleOnGestureListener, null, true);
	}

	public void setFragmentType(String fragType) {
		fragmentType = fragType;
	}

	public void setScreenWidth(float width) {
		screenWidth = width;
		
		// set width image left
		android.widget.RelativeLayout.LayoutParams paramLeft = (android.widget.RelativeLayout.LayoutParams) leftImage
				.getLayoutParams();
		// Width is divided as an int before multiplying, height as a float, so they can differ: a
		// width of 1080 gives 10 * 55 = 550 wide but 10.8 * 55 = 594 high.
		paramLeft.width = ((int) width / 100) * 55;
		paramLeft.height = (int) ((width / 100f) * 55);
		leftImage.setLayoutParams(paramLeft);

		// set width image right
		android.widget.RelativeLayout.LayoutParams paramRight = (android.widget.RelativeLayout.LayoutParams) rightImage
				.getLayoutParams();
		// Same rounding at 35 percent: 1080 gives 350 wide and 378 high.
		paramRight.width = ((int) width / 100) * 35;
		paramRight.height = (int) ((width / 100f) * 35);
		rightImage.setLayoutParams(paramRight);
	}

	public void setRightImage(ImageView imageRight) {
		rightImage = imageRight;
		rightImage.setFocusable(false);
		rightImage.setClickable(false);
	}

	public void setLeftImage(ImageView imageLeft) {
		leftImage = imageLeft;
		leftImage.setFocusable(false);
		leftImage.setClickable(false);
	}

	public void setRightImageBimap(ImageView iv,Bitmap r) {
		// A view already held wins; iv is adopted only when no right view has been set.
		if (rightImage == null) {
			rightImage = iv;
		}
		rightImage.setImageBitmap(r);
	}

	public void setLeftImageBimap(ImageView iv,Bitmap l) {
		if (leftImage == null) {
			leftImage = iv;
		}
		leftImage.setImageBitmap(l);
	}

	public void setEnableSwipe(boolean enabled) {
		// Disabling sets the flag that every swipe check reads; the end of a running animation
		// clears it again.
		isOnAnimation = !enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		mGestureDetector.onTouchEvent(event);

		// ACTION_DOWN removes a pending delayedPlayAudio, so any new touch postpones the play
		// request.
		switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN: 
        	removeCallbacks(delayedPlayAudio);
        	break;             
        case MotionEvent.ACTION_UP:  
            // Each release schedules play 2000 ms later, so only a release with no touch down in
            // the next two seconds leads to the play broadcast.
            postDelayed(delayedPlayAudio, 2000);
            break;
        }

		// Returning true keeps this view receiving the rest of the gesture after ACTION_DOWN.
		return true;
	}

	public void leftToRightAnimation() {
		if (!isOnAnimation) {
			post(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(BROADCAST_LOADING_INDICATOR);
					getContext().sendBroadcast(intent);				
				}
			});
			isNextAudio = false;
			animationSet = new AnimationSet(true);
			animationSet.reset();

			alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setDuration(245);
			// The right cover fades out over 245 ms while the left cover moves onto its place.
			rightImage.setAnimation(alphaAnimation);

			// Fires at 250 ms, just after the fade; playaudio false signals a change without
			// playback yet.
			postDelayed(new Runnable() {

				@Override
				public void run() {
					albumArtIntent.putExtra("isnextaudio", isNextAudio);
					albumArtIntent.putExtra("playaudio", false);
					getContext().sendBroadcast(albumArtIntent);
				}
			}, 250);

			// Half the size difference, integer-divided before conversion: covers 550 and 350 wide
			// give 100.
			float moveToY = (leftImage.getWidth() - rightImage.getWidth()) / 2;

			// The right cover's left gap minus its right gap: with screenWidth 1080 and the right
			// cover at left 600 and width 350, the right gap is 130, so the shift is 470.
			float moveToX = rightImage.getLeft() - (screenWidth - (rightImage.getLeft() + rightImage.getWidth()));

			TranslateAnimation moveAnimation = new TranslateAnimation(0, moveToX, 0, moveToY);
			
			moveAnimation.setDuration(280);
			
			// ScaleAnimation without pivots scales about the view's top-left corner, so the
			// translation above places that corner; 350 / 550 gives about 0.636.
			scaleX = (float)rightImage.getWidth() / (float)leftImage.getWidth();
			scaleY = (float)rightImage.getHeight() / (float)leftImage.getHeight();
			
			scaleAnimation = new ScaleAnimation(1, scaleX, 1, scaleY);
			scaleAnimation.setDuration(280);
			animationSet.addAnimation(scaleAnimation);
			animationSet.addAnimation(moveAnimation);

			animationSet.setAnimationListener(aniListener);
			animationSet.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// On end the left cover gets the default background and its animation is
					// cleared, so it is drawn at its layout position again.
					leftImage.setBackgroundResource(R.drawable.coverart_default);
					leftImage.clearAnimation();
					isOnAnimation = false;
				}

			});

			leftImage.startAnimation(animationSet);
			// Setting the flag here blocks further flings until an end listener clears it.
			isOnAnimation = true;
		}
	}

	public void rightToLeftAnimation() {
		if (!isOnAnimation) {
			post(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(BROADCAST_LOADING_INDICATOR);
					getContext().sendBroadcast(intent);			
				}
			});
			isNextAudio = true;
			animationSet = new AnimationSet(true);
			animationSet.reset();

			alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setDuration(245);
			leftImage.setAnimation(alphaAnimation);

			postDelayed(new Runnable() {

				@Override
				public void run() {
					albumArtIntent.putExtra("isnextaudio", isNextAudio);
					albumArtIntent.putExtra("playaudio", false);
					getContext().sendBroadcast(albumArtIntent);
				}
			}, 250);

			float moveToY = (leftImage.getWidth() - rightImage.getWidth()) / 2;
			// Moves left by the distance between the two covers' left edges, and up by the same
			// half-size difference used for the other direction.
			float moveToX = -(rightImage.getLeft() - leftImage.getLeft());
			TranslateAnimation moveAnimation = new TranslateAnimation(0, moveToX, 0, -moveToY);
			moveAnimation.setDuration(280);
			
			// One factor for both axes, left width over right width: 550 / 350 is about 1.571,
			// growing the right cover to the left cover's width.
			scaleX = (float)leftImage.getWidth() / (float)rightImage.getWidth();
			scaleAnimation = new ScaleAnimation(1, scaleX, 1, scaleX);
			scaleAnimation.setDuration(280);
			animationSet.addAnimation(scaleAnimation);
			animationSet.addAnimation(moveAnimation);
			animationSet.setAnimationListener(aniListener);
			animationSet.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					rightImage.setBackgroundResource(R.drawable.coverart_default);
					rightImage.clearAnimation();
					isOnAnimation = false;
				}
			});

			rightImage.startAnimation(animationSet);
			isOnAnimation = true;
		}
	}
	

	/**
	 * Runs two seconds after a release unless a touch down removes it first; it changes only
	 * playaudio, leaving the other extras from the last swipe.
	 */
	Runnable delayedPlayAudio = new Runnable() {
		public void run() {
			albumArtIntent.putExtra("playaudio", true);
			getContext().sendBroadcast(albumArtIntent);
		}
	};

}
