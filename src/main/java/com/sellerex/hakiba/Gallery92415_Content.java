/*
 * Shows a single photo: reads the gallery's file list from resources, takes the entry at the
 * intent's index and decodes that asset into the photo view on the UI thread during onCreate.
 */
package com.sellerex.hakiba;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** Shows one photo of Gallery92415, the one at extra "index_position" of its photo_files. */
public class Gallery92415_Content extends AndromoActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_content);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery92415_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Gives Gallery92415 as the screen that up navigation returns to.
	 */
	@Override
	protected String[] getParentClassNamesArray() {
		return new String[]{Gallery92415.class.getName()};
	}

	@Override
	protected boolean isParentReachable() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery92415_activity_title);
		String[] photoFiles = getResources().getStringArray(R.array.Gallery92415_photo_files);
		// Without the extra, the first photo is shown.
		int index = getIntent().getIntExtra("index_position", 0);
		// An index outside the list leaves the view empty instead of throwing; with 5 photos, an
		// index of 5 or -1 returns here.
		if (index < 0 || index >= photoFiles.length) {
			return;
		}
		// The asset path is the fixed gallery folder plus the listed file name; a missing asset
		// only prints its stack trace.
		try (InputStream in = getAssets().open("Gallery92415/gallery_3/" + photoFiles[index])) {
			((ImageView) findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
