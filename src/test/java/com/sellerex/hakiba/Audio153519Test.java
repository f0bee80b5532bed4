/*
 * Runs AudioScreenTest against Audio153519 from launcher row 3, expecting "Choir" as the bundled
 * track's artist, and adds one check of its track-info dialog.
 */
package com.sellerex.hakiba;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio153519Test extends AudioScreenTest {
	@Override
	Class<? extends Activity> screenClass() {
		return Audio153519.class;
	}

	@Override
	int launcherRow() {
		return 3;
	}

	@Override
	String bundledTrackArtistShown() {
		return "Choir";
	}

	@Test
	public void trackInfoWithNoTrackToFetchToastsItsFailure() {
		open();
		// Dialog 3 is requested right after open, before any track info was fetched; idle(0) lets
		// the screen react before the latest toast is read.
		screen.showDialog(3);
		idle(0);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
