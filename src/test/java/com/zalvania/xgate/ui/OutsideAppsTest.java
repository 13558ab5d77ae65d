/*
 * Checks the home screen with neither outside app installed. The phone row stays hidden and has no
 * click listener, and clicking the PredictWind row shows an alert titled PredictWind without
 * starting any activity.
 */
package com.zalvania.xgate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.XGateTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** PredictWind and the phone app when they are not installed; HomeTest opens both when they are. */
public class OutsideAppsTest extends XGateTestCase {

	@Test
	public void withoutPredictWindItsRowShowsTheDialogAndWithoutThePhoneAppItsRowStaysHidden() throws Exception {
		configureAccount();
		// Set before building, so TopLevelActivity is built directly as if the splash had already
		// been shown.
		XGateApplication.SHOWED_SPLASH = true;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the phone check runs before the home screen is up
		TopLevelActivity home = Robolectric.buildActivity(TopLevelActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View phone = home.findViewById(R.id.phone_container);
		assertEquals(View.GONE, phone.getVisibility());
		// Being hidden is not the only check: with no listener attached, a click could not start
		// anything either.
		assertFalse(phone.hasOnClickListeners());

		home.findViewById(R.id.predict_wind_container).performClick();
		assertEquals("PredictWind", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// null confirms the dialog replaced the start instead of coming along with one.
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
