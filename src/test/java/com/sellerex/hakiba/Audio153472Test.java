/*
 * Runs the inherited AudioScreenTest cases against the Audio153472 screen, opened from launcher
 * row 1.
 */
package com.sellerex.hakiba;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio153472Test extends AudioScreenTest {
	@Override
	Class<? extends Activity> screenClass() {
		return Audio153472.class;
	}

	@Override
	int launcherRow() {
		return 1;
	}
}
