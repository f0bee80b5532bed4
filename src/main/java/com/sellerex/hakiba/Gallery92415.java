/*
 * Shows a grid of photo thumbnails bundled as assets and lets the user open one in a detail
 * screen, set it as wallpaper or share it. A tap goes from the holder's click listener to
 * onItemClick, which starts the content activity with the position. A long press builds a context
 * menu: its group id picks wallpaper (1) or share (3), and its item id carries the position.
 * Wallpaper requests first check write-storage permission and keep the position in
 * pendingItemPosition so onRequestPermissionsResult can resume the request. A receiver registered
 * in onCreate and unregistered in onDestroy shows a success toast only while wallpaperPending is
 * set.
 */
package com.sellerex.hakiba;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery92415 extends AndromoActivity implements ItemClickListener{

	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Read once, when the class loads. It gates the wallpaper menu entry, the holder's context
	 * menu listener and both wallpaper methods.
	 */
	private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
	private static boolean shareEnabled = true;

	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter adapter;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set just before a direct WallpaperManager write and cleared on an IOException or by the
	 * receiver. The receiver therefore toasts only for wallpaper changes started here, not for
	 * every change broadcast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Passed to requestPermissions. onRequestPermissionsResult only acts on the value 2.
	 */
	int permissionRequestCode;
	/**
	 * Keeps the chosen position across the asynchronous permission prompt so the wallpaper can be
	 * set once permission is granted.
	 */
	private int pendingItemPosition;

	/**
	 * Both start at 0 and are computed from the display in onCreate before the adapter is built.
	 */
	private int thumbnailSize = 0;
	private int columnCount = 0;
	/**
	 * 1 selects a grid with spacing; 0 or any other value selects a vertical list.
	 */
	private int layoutStyle = 1;
	/**
	 * -1 means not yet read; onCreate fills it from AppLabels only when it is still -1.
	 */
	int contentMode = -1;
	private int selectedIndex = -1;


	private Uri prepareImageUri(int index, boolean newFileName) {
		final String path = getPhotoPath(index);
		if (path == ""){
			return null;
		}
		Uri uri = Uri.parse(path);
		if (uri == null){
			return null;
		}
		String imageName = uri.getLastPathSegment();
		// The extension keeps its dot and starts at the last '.', so "a.b.jpg" gives ".jpg".
		String imageExtension = imageName.substring(imageName.lastIndexOf("."));
		if (newFileName) {
			if (imageName != null && !"".equals(imageName)) {
				imageExtension = imageName.substring(imageName.lastIndexOf("."));
				imageName = "wallpaper";
			} else {
				imageName = "wallpaper";
				imageExtension = ".jpg";
			}
		} else {
			if (imageName == null || "".equals(imageName)) {
				imageName = "image";
				imageExtension = ".jpg";
			}
		}

		File dir;
		// API 8 and later ask for the public Pictures directory; older versions build the same
		// path by hand from the storage root.
		if (Build.VERSION.SDK_INT >= 8){
			dir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), File.separator + "حقيبة رمضان بدون انترنت");
		}else {
			dir = new File(Environment.getExternalStorageDirectory() + File.separator +
					"Pictures" + File.separator + "حقيبة رمضان بدون انترنت");
		}
		// mkdirs also creates missing parent folders; its result is not checked, so a failure
		// shows up later as a copy error.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String absolutePath = dir.getAbsolutePath();
		String outImageFile = absolutePath;
		if (absolutePath != null) {
			outImageFile = uniqueFileName(absolutePath, imageName, imageExtension);
		}
		File imageFile = null;
		Uri imageUri = null;
		if (outImageFile != null) {
			imageUri = Uri.parse(outImageFile);
			if (imageUri != null) {
				imageFile = new File(imageUri.getPath());
			}
		}
		if (imageFile != null) {
			try {
				// save resource to external storage
				copyAssetToFile(getResources().getAssets().openFd(path), imageFile);
				// add the image to the gallery
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return imageUri;
	}


	/**
	 * Looks up the MediaStore image row whose _data column equals the file's absolute path and
	 * returns its content Uri with the row id appended. If there is no row but the file exists, it
	 * inserts a row holding only the path and returns the Uri from insert. Otherwise it returns
	 * null. The cursor is closed on every branch.
	 */
	private static Uri findOrInsertMediaUri(Context context, File file) {
		final String fileAbsolutePath = file.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID},
				"_data=? ",
				new String[]{fileAbsolutePath}, null
		);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		} else {
			if (cursor != null) {
				cursor.close();
			}
			if (file.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, fileAbsolutePath);
				return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}


	/**
	 * Tries title+extension, then title1, title2 and so on until no file has that name. For
	 * example, if wallpaper.jpg and wallpaper1.jpg exist, the result is wallpaper2.jpg. The check
	 * reflects only what exists at the moment of the call.
	 */
	private static String uniqueFileName(String directory, String title, String extension) {
		String uniqueFileName = title + extension;
		File file = new File(directory, uniqueFileName);
		int id = 0;
		while (file.exists()) {
			++id;
			uniqueFileName = title + id + extension;
			file = new File(directory, uniqueFileName);
		}
		return "file://"+directory+ File.separator+uniqueFileName;
	}


	/**
	 * Streams the asset into the file in 8 KB chunks until read returns -1. IOExceptions are
	 * printed and rethrown so the caller sees the failure. An IOException thrown while closing in
	 * finally propagates and replaces any earlier exception.
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd, File file) throws IOException {
		final int BUFFER_SIZE = 8192;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			// control buffer size
			byte[] buffer = new byte[BUFFER_SIZE];
			inputStream = new BufferedInputStream(afd.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(file));

			// this is the code which actually copies
			int n;
			while ((n = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, n);
			}
		} catch (final IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (final IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}


	/**
	 * Maps a grid position to an asset path under Gallery92415/gallery_3/ using the photo_files
	 * array. An empty entry gives "". The index must lie within the array, or the lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String getPhotoPath(int index) {
		final String[] photoFiles = getResources().getStringArray(R.array.Gallery92415_photo_files);
		if (!"".equals(photoFiles[index])){
			return "Gallery92415/gallery_3/"+photoFiles[index];
		}
		return "";
	}

	/**
	 * On API 9 and later, or whenever WallpaperHelper asks for a chooser, this delegates to
	 * setPictureAs. Only older versions without a chooser write the asset stream straight to
	 * WallpaperManager here.
	 */
	private void setAsWallpaper(int itemIndex) {
		if (!wallpaperEnabled){
			return;
		}
		if (Build.VERSION.SDK_INT >= 9 || WallpaperHelper.useChooser()){
			setPictureAs(itemIndex);
			return;
		}
		final String path = getPhotoPath(itemIndex);
		if (path == ""){
			return;
		}
		try {
			// Set before setStream so that the WALLPAPER_CHANGED broadcast the write triggers
			// finds the flag and shows the success toast.
			wallpaperPending = true;
			InputStream is = getResources().getAssets().open(path);
			WallpaperManager.getInstance(this).setStream(is);
			is.close();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Photo", "Set as wallpaper", path);
		} catch (IOException e) {
			wallpaperPending = false;
			Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Copies the asset to shared storage, resolves a MediaStore content Uri for the copy, and
	 * offers it through an ACTION_ATTACH_DATA chooser with read and write grants. If no activity
	 * can handle the intent, it shows the helper's fallback when one exists; otherwise it writes
	 * the wallpaper directly, as setAsWallpaper does on old versions.
	 */
	private void setPictureAs(int itemIndex){
		if (!wallpaperEnabled){
			return;
		}
		final String path = getPhotoPath(itemIndex);
		if (path == ""){
			return;
		}
		// wallpaperEnabled is always true past the guard above, so the copy is always named
		// "wallpaper" plus the original extension.
		Uri tmpFileUri = prepareImageUri(itemIndex, wallpaperEnabled);
		Uri imageUri = findOrInsertMediaUri(this, new File(tmpFileUri.getPath()));
		if (imageUri != null){
			Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
			intent.setDataAndType(imageUri, "image/*");
			intent.putExtra("mimeType", "image/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			Intent destIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
			// NEW_TASK is added to the chooser intent itself, not to the wrapped ATTACH_DATA
			// intent.
			destIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Photo", "Set picture as", path);
			try {
				startActivity(destIntent);
			} catch (ActivityNotFoundException ex) {
				if (WallpaperHelper.hasFallback()) {
					WallpaperHelper.showFallback(this);
				} else {
					// no activity can take the picture, set it as wallpaper directly
					try {
						try {
							wallpaperPending = true;
							InputStream is = getResources().getAssets().open(path);
							WallpaperManager.getInstance(this).setStream(is);
							is.close();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Photo", "Set as wallpaper", path);
						} catch (IOException e) {
							wallpaperPending = false;
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						}
					} catch (NullPointerException e) {
						return;
					}
				}
			}
		}
	}



	/**
	 * Resolves the detail activity class by name at run time and silently ignores the click if
	 * that class is absent. CLEAR_TOP removes any activities above an existing instance in the
	 * task, and the position travels as "index_position".
	 */
	@Override
	public final void onItemClick(int itemIndex) {
		final Class<?> contentClass;
		try {
			contentClass = Class.forName("com.sellerex.hakiba.Gallery92415_Content");
		} catch (ClassNotFoundException e) {
			return;
		}
		final Intent intent = new Intent(this, contentClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("index_position", itemIndex);
		ActivityLauncher.launch(this, intent);
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery92415_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	/**
	 * Passes the fixed key "material" to the shared parentChecker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled(){
		return true;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}



	/**
	 * Registers the receiver first so it pairs with the unregister in onDestroy. Then it sizes the
	 * grid: a 1000x1800 display gives min(333,600)=333 and 1000/333=3 columns. Because 3 < 3.003,
	 * the count rounds up to 4, and the tile size becomes 1000/4=250, so the tiles fill the width
	 * exactly. A 1080x1920 display stays at 3 columns of 360.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperFilter);
		if (contentMode == -1){
			contentMode = AppLabels.getMode(this);
		}

		setToolbarTitle(R.string.Gallery92415_activity_title);

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// When the layout has no recycler, the grid setup is skipped but the ad banner still
		// loads.
		if (recyclerView != null) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			columnCount = display.getWidth() / thumbnailSize;
			if (columnCount < ((double) display.getWidth()) / thumbnailSize){
				columnCount += 1;
			}
			thumbnailSize = display.getWidth() / columnCount;
			this.recyclerView.setHasFixedSize(true);

			switch (layoutStyle){
				case 0:
					this.layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					this.layoutManager = new GridLayoutManager(this, columnCount);
					break;
				default:
					this.layoutManager = new LinearLayoutManager(this);
			}

			this.recyclerView.setLayoutManager(layoutManager);
			adapter = new PhotoAdapter(this, thumbnailSize, this);

			// Spacing is only added in grid mode; the list layout has no decoration.
			if (layoutStyle == 1){
				RecyclerView.ItemDecoration itemDecoration = new SpacingDecoration(this, 4.0f);
				recyclerView.addItemDecoration(itemDecoration);
			}

			this.recyclerView.setAdapter(adapter);
		}
		AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again when the base class reports that ads may load late.
		AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Binds thumbnail names from the photo_index_files array, while clicks and menu actions
	 * resolve full images through photo_files in the activity. The two arrays must list the same
	 * photos in the same order for a position to mean the same image in both.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ThumbnailViewHolder>{
		private final LayoutInflater inflater;
		private ItemClickListener clickListener;
		private int thumbSize;
		private ImageCache imageCache = null;
		Resources resources;

		/**
		 * Despite its name, this holds a string-array resource id, not a layout id.
		 */
		int gridItemLayout = R.array.Gallery92415_photo_index_files;
		String[] photoFiles;

		public PhotoAdapter(Context context, int thumbnailSize, ItemClickListener listener){
			this.inflater = LayoutInflater.from(context);

			this.imageCache = ImageCache.getInstance(context);

			this.resources = context.getResources();
			this.photoFiles = this.resources.getStringArray(gridItemLayout);
			this.thumbSize = thumbnailSize;
			this.clickListener = listener;
		}

		@Override
		public final ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View itemView = LayoutInflater.from(parent.getContext()).
					inflate(R.layout.index_grid_entry, parent, false);

			return new ThumbnailViewHolder(itemView, this.thumbSize, this.clickListener);
		}

		/**
		 * Tags the view with the asset path before asking the cache. When the cache returns a
		 * drawable, it is shown at once and the tag is cleared. Otherwise the tag keeps the path
		 * and the image is left to the ImageLoadTask handed to the cache.
		 */
		@Override
		public final void onBindViewHolder(ThumbnailViewHolder holder, int position) {

			if (holder == null){
				return;
			}
			if (holder.thumbnail == null){
				return;
			}
			String imagePath = "Gallery92415/gallery_3/"+ photoFiles[position];
			ImageLoadTask ic = new ImageLoadTask(holder.thumbnail, imagePath);
			holder.thumbnail.setTag(imagePath);
			BitmapDrawable bd = this.imageCache.getDrawable(imagePath, ic);
			if (bd != null) {
				holder.thumbnail.setImageDrawable(bd);
				holder.thumbnail.setTag(null);
			}
		}

		@Override
		public final int getItemCount() {
			return this.photoFiles.length;
		}

		/**
		 * Every holder gets a click listener. The context menu listener is attached only when
		 * wallpaper or sharing is enabled. The thumbnail is forced to a square of the computed
		 * size.
		 */
		public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements
				View.OnClickListener, View.OnCreateContextMenuListener{

			ImageView thumbnail = null;
			private ItemClickListener listener;

			public ThumbnailViewHolder(View itemView, int thumbnailSize, ItemClickListener listener){
				super(itemView);
				this.listener = listener;
				itemView.setOnClickListener(this);
				if (wallpaperEnabled || shareEnabled){
					itemView.setOnCreateContextMenuListener(this);
				}
				this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
				if (this.thumbnail != null) {
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
					this.thumbnail.setLayoutParams(layoutParams);
				}
			}

			@Override
			public final void onClick(View view) {
				if (this.listener != null){
					int adapterPosition = getAdapterPosition();
					this.listener.onItemClick(adapterPosition);
				}
			}

			/**
			 * Uses the group id to carry the action (1 wallpaper, 3 share) and the item id to
			 * carry the adapter position; onContextItemSelected decodes both.
			 */
			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				final int adapterPosition = this.getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled){
					menu.add(1, adapterPosition, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled){
					menu.add(3, adapterPosition, 0, R.string.photo_context_menu_share);
				}
			}
		}
	}


	/**
	 * An item id of -1 goes to the default handling. Group 1 sets the wallpaper right away if
	 * storage permission is granted. If not, it explains the request in a dialog when the system
	 * asks for a rationale, or requests the permission directly. Group 2 does nothing. Group 3
	 * shares the photo through a chooser.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:
				if (!wallpaperEnabled){
					break;
				}
				// Must match case 2 in onRequestPermissionsResult, which reads pendingItemPosition
				// stored next.
				permissionRequestCode = 2;
				pendingItemPosition = itemIndex;
				if (ContextCompat.checkSelfPermission(Gallery92415.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery92415.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						String message = getString(R.string.file_save_permission_request);
						// The same listener serves both buttons; only the positive button requests
						// the permission, and cancel just dismisses the dialog.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE){
									ActivityCompat.requestPermissions(Gallery92415.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
								}
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						AlertDialog dialog = builder.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener).create();
						dialog.show();
					} else {
						ActivityCompat.requestPermissions(Gallery92415.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								permissionRequestCode);
					}
				} else {
					setAsWallpaper(itemIndex);
				}
				break;
			case 2:
				break;
			case 3:
				if (!shareEnabled){
					break;
				}
				Intent shareIntent = null;
				// This repeats the guard above, so it is always true here.
				if (shareEnabled) {
					Intent baseIntent = new Intent(Intent.ACTION_SEND);
					// The type is declared as JPEG whatever the asset's extension.
					baseIntent.setType("image/jpeg");

					String photoPath = getPhotoPath(itemIndex);

					if (photoPath != "") {
						// Builds a content Uri from the app's FileAssetProvider authority followed
						// by the asset path, e.g.
						// ".../FileAssetProvider/Gallery92415/gallery_3/x.jpg", so the receiving
						// app reads the file through that provider.
						Uri uri = Uri.parse("content://com.sellerex.hakiba.provider.FileAssetProvider/"
								.concat(String.valueOf(photoPath)));
						baseIntent.putExtra(Intent.EXTRA_STREAM, uri);
						shareIntent = Intent.createChooser(baseIntent, getString(R.string.share_using));
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
					break;
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * grantResults can be empty if the request was interrupted, so its length is checked first.
	 * Only one permission is requested, so only the first result matters.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(pendingItemPosition);
				}
				return;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onDestroy(){
        // Unregisters the receiver registered in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        super.onDestroy();
        unregisterReceiver(this.wallpaperReceiver);
    }



	/**
	 * An inner, non-static class so it can read and clear the enclosing activity's
	 * wallpaperPending. It receives every WALLPAPER_CHANGED broadcast, and the flag limits the
	 * toast to changes this activity started.
	 */
	final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
        }
    }

	/**
	 * These lifecycle overrides only forward to the superclass.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onStop(){
		super.onStop();
	}
}
