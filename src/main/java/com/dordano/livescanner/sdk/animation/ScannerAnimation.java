package com.dordano.livescanner.sdk.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.calbera.shortcut.unbound.R;

/**
 * The scanning animation over the camera preview: the scanner_animation view's
 * animation_layout (a bar) sweeps down and up over the screen while the scanner looks for
 * something to recognize.
 */
public class ScannerAnimation {

	/** Time of one sweep from the top to the bottom. */
	private static final long SWEEP_DURATION_MILLIS = 1500;

	private final Context context;
	private final View view;
	private final View sweepingView;

	/**
	 * @param context the activity showing the animation
	 * @param view the inflated scanner_animation layout
	 */
	public ScannerAnimation(Context context, View view) {
		this.context = context;
		this.view = view;
		this.sweepingView = view.findViewById(R.id.animation_layout);
	}

	/**
	 * Shows the animation view and starts the sweep.
	 */
	public void start() {
		view.setVisibility(View.VISIBLE);
		// to the bottom of the screen; the scanner_animation view itself may be larger
		float screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		TranslateAnimation sweep = new TranslateAnimation(0f, 0f, 0f, screenHeight);
		sweep.setDuration(SWEEP_DURATION_MILLIS);
		sweep.setInterpolator(context, android.R.anim.linear_interpolator);
		sweep.setRepeatCount(Animation.INFINITE);
		sweep.setRepeatMode(Animation.REVERSE);
		sweepingView.startAnimation(sweep);
	}

	/**
	 * Stops the sweep and hides the animation view.
	 */
	public void stop() {
		sweepingView.clearAnimation();
		view.setVisibility(View.GONE);
	}
}
