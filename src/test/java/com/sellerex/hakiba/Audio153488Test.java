/*
 * Runs the inherited AudioScreenTest cases against the Audio153488 screen, opened from launcher
 * row 2.
 */
package com.sellerex.hakiba;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio153488Test extends AudioScreenTest {
	@Override
	Class<? extends Activity> screenClass() {
		return Audio153488.class;
	}

	@Override
	int launcherRow() {
		return 2;
	}
}
