package com.zalvania.xgate.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zalvania.xgate.XGateApplication;

/**
 * The start-up splash. TopLevelActivity opens it once per process; it closes itself after a
 * short delay or on a tap, and the home screen underneath carries on.
 */
public class SplashActivity extends Activity {

	/**
	 * In milliseconds, as postDelayed expects.
	 */
	private static final long SPLASH_DELAY = 2000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView splash = new TextView(this);
		splash.setGravity(Gravity.CENTER);
		splash.setTextSize(24);
		splash.setText("XGate\nVersion " + XGateApplication.VERSION);
		splash.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(splash);
		// Runs even when a tap has already closed the screen. A second finish() on a finishing
		// activity has no further effect.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, SPLASH_DELAY);
	}
}
