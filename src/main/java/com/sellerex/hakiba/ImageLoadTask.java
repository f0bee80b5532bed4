/*
 * Loads one asset image for one ImageView: decoding runs on a pool thread, then onPostExecute on
 * the UI thread caches the result and sets it only if the view still waits for that path.
 */
package com.sellerex.hakiba;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset image off the UI thread, keeps it in the ImageCache and sets it on the view
 * if the view's tag still holds the asset path.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
	private final ImageView target;
	private final String assetPath;

	public ImageLoadTask(ImageView target, String assetPath) {
		this.target = target;
		this.assetPath = assetPath;
	}

	@Override
	protected BitmapDrawable doInBackground(Void... params) {
		try (InputStream in = target.getContext().getAssets().open(assetPath)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			return bitmap == null ? null : new BitmapDrawable(target.getResources(), bitmap);
		} catch (IOException e) {
			// An unreadable asset and undecodable data both give null, and onPostExecute then
			// neither caches nor sets anything.
			return null;
		}
	}

	@Override
	protected void onPostExecute(BitmapDrawable drawable) {
		if (drawable == null) {
			return;
		}
		// The result is cached even if the view has moved on, so the next request for this path is
		// a hit.
		ImageCache.getInstance(target.getContext()).put(assetPath, drawable);
		// The tag holds the path the view wants now; a recycled view tagged with another path
		// keeps its image, and clearing the tag marks this request as served.
		if (assetPath.equals(target.getTag())) {
			target.setImageDrawable(drawable);
			target.setTag(null);
		}
	}
}
