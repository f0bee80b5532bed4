/*
 * Robolectric tests that drive the photo gallery as a user would: the launcher's list opens
 * Gallery92415, its grid is given a fixed size so rows exist, and each test then taps a row,
 * builds a row's context menu and picks an action, or measures the single-photo screen.
 * openGalleryFromLauncher must run before row or contextItem, because view holders only exist
 * after the layout it performs. The tests check what the activity starts, writes or shows.
 */
package com.sellerex.hakiba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.MediaStore;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	private Gallery92415 openGalleryFromLauncher() {
		// Registers the in-memory LegacyMediaProvider under the media store authority, so any
		// MediaStore insert or query the app makes during a test reaches its rows.
		Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcher.findViewById(R.id.list);
		// The shadowed list has no child views until populateItems creates them from the adapter;
		// performItemClick(0) returns false without one, and the assertion turns that into a
		// failure.
		shadowOf(list).populateItems();
		assertTrue(shadowOf(list).performItemClick(0));
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Gallery92415.class.getName(), started.getComponent().getClassName());
		Gallery92415 gallery = Robolectric.buildActivity(Gallery92415.class, started).setup().get();
		RecyclerView recycler = gallery.findViewById(R.id.recycler);
		// Without a measure and layout pass the RecyclerView binds no holders and
		// findViewHolderForAdapterPosition returns null; 1000 by 1600 must be room enough to bind
		// every photo's row, since allThumbnailsShown walks them all.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1000, 1600);
		return gallery;
	}

	/**
	 * Fills a menu the way a long press would, by asking the row view to create its context menu,
	 * then returns the entry whose title equals the string resource; contentEquals is used because
	 * getTitle gives a CharSequence. No match throws AssertionError naming the title, so a null
	 * item never reaches onContextItemSelected.
	 */
	private static MenuItem contextItem(Activity activity, View itemView, int titleId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (activity.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + activity.getString(titleId));
	}

	private static View row(Gallery92415 gallery, int position) {
		RecyclerView recycler = gallery.findViewById(R.id.recycler);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void launcherOpensGalleryWithUpBackToLauncher() {
		Gallery92415 gallery = openGalleryFromLauncher();
		assertEquals(gallery.getString(R.string.Gallery92415_activity_title), gallery.getSupportActionBar().getTitle());
		assertTrue((gallery.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(gallery).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void gridShowsOneThumbnailPerPhoto() throws Exception {
		Gallery92415 gallery = openGalleryFromLauncher();
		RecyclerView recycler = gallery.findViewById(R.id.recycler);
		// The count comes from the string array the grid is fed from; at least four are needed
		// because the share test uses row 3.
		int photos = gallery.getResources().getStringArray(R.array.Gallery92415_photo_files).length;
		assertTrue(photos >= 4);
		assertEquals(photos, recycler.getAdapter().getItemCount());
		// Thumbnails arrive asynchronously: up to 50 rounds of a real 20 ms sleep, about a second
		// in all, each followed by idling the main looper so results posted back to it reach the
		// ImageViews.
		for (int i = 0; i < 50 && !allThumbnailsShown(recycler, photos); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(allThumbnailsShown(recycler, photos));
	}

	private static boolean allThumbnailsShown(RecyclerView recycler, int photos) {
		for (int i = 0; i < photos; i++) {
			ImageView thumbnail = recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.thumbnail);
			if (thumbnail.getDrawable() == null) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void tappingThumbnailOpensThatPhoto() {
		Gallery92415 gallery = openGalleryFromLauncher();
		row(gallery, 2).performClick();
		Intent started = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Gallery92415_Content.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("index_position", -1));
		Gallery92415_Content content = Robolectric.buildActivity(Gallery92415_Content.class, started).setup().get();
		ImageView photo = content.findViewById(R.id.photo);
		assertNotNull(photo.getDrawable());
		assertEquals(320, photo.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void setAsWallpaperCopiesPhotoAndStartsSetAsChooser() {
		Gallery92415 gallery = openGalleryFromLauncher();
		// With the permission granted the wallpaper action goes straight to copying, unlike the
		// rationale test below, which leaves it ungranted.
		shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		gallery.onContextItemSelected(contextItem(gallery, row(gallery, 1), R.string.photo_context_menu_wallpaper));
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"حقيبة رمضان بدون انترنت/wallpaper.jpg");
		assertTrue(copy.exists());
		assertTrue(copy.length() > 0);
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		assertEquals("image/*", attach.getType());
	}

	@Test
	public void setAsWallpaperWithNoTakerSetsItDirectlyAndToastsOnBroadcast() {
		Gallery92415 gallery = openGalleryFromLauncher();
		shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With checkActivities(true) Robolectric's startActivity throws ActivityNotFoundException
		// when nothing resolves the intent, so the chooser cannot start and the activity must set
		// the wallpaper itself.
		shadowOf(gallery.getApplication()).checkActivities(true);
		gallery.onContextItemSelected(contextItem(gallery, row(gallery, 0), R.string.photo_context_menu_wallpaper));
		// Success is reported only when the wallpaper-changed broadcast arrives, not when the
		// wallpaper call returns.
		assertNull(ShadowToast.getLatestToast());
		gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		ShadowLooper.idleMainLooper();
		assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wallpaperWithoutPermissionAsksThroughRationaleDialog() {
		Gallery92415 gallery = openGalleryFromLauncher();
		// The permission stays ungranted and rationale is reported as needed, so the activity must
		// explain in a dialog before requesting anything.
		shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		View item = row(gallery, 0);
		gallery.onContextItemSelected(contextItem(gallery, item, R.string.photo_context_menu_wallpaper));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(gallery).getLastRequestedPermission());

		gallery.onContextItemSelected(contextItem(gallery, item, R.string.photo_context_menu_wallpaper));
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				shadowOf(gallery).getLastRequestedPermission().requestedPermissions);
		assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
	}

	@Test
	public void shareStartsChooserWhoseStreamTheProviderServes() throws Exception {
		Gallery92415 gallery = openGalleryFromLauncher();
		// Sharing row 3 must hand out a URI of the app's FileAssetProvider whose content is, byte
		// for byte, the asset Gallery92415/gallery_3/photo4.jpg, tying that row position to that
		// asset.
		gallery.onContextItemSelected(contextItem(gallery, row(gallery, 3), R.string.photo_context_menu_share));
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.sellerex.hakiba.provider.FileAssetProvider", stream.getAuthority());
		assertArrayEquals(read(gallery.getAssets().open("Gallery92415/gallery_3/photo4.jpg")),
				read(gallery.getContentResolver().openInputStream(stream)));
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void aspectRatioImageViewSizesByFlagsAndAncestorCap() {
		Intent intent = new Intent().putExtra("index_position", 0);
		ActivityController<Gallery92415_Content> controller = Robolectric.buildActivity(Gallery92415_Content.class, intent).setup();
		ImageView photo = controller.get().findViewById(R.id.photo);
		ViewGroup root = controller.get().findViewById(R.id.content_root);
		// both flags: fit a 320x240 picture into 640 wide and at most 0.9 of the 400 high root
		root.setLayoutParams(new ViewGroup.LayoutParams(640, 400));
		// 0.9 of the 400-pixel root caps the height at 360; the 4:3 picture then gives 360 * 4 / 3
		// = 480 wide, less than the 640 that would need 480 high.
		root.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		photo.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(Arrays.asList(480, 360), Arrays.asList(photo.getMeasuredWidth(), photo.getMeasuredHeight()));
		// without the cap the width decides
		root.setLayoutParams(new ViewGroup.LayoutParams(640, 4000));
		// The root is not measured again, only its params change, so the cap follows the
		// ancestor's layout-param height: 0.9 * 4000 = 3600 no longer binds and 640 wide gives 480
		// high. requestLayout is needed because measure keeps the cached size when called with the
		// same specs and no pending layout.
		photo.requestLayout();
		photo.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(Arrays.asList(640, 480), Arrays.asList(photo.getMeasuredWidth(), photo.getMeasuredHeight()));
		// no ancestor carries the id: the walk ends at the window's root and the width decides
		root.setId(View.NO_ID);
		root.setLayoutParams(new ViewGroup.LayoutParams(640, 400));
		photo.requestLayout();
		photo.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(Arrays.asList(640, 480), Arrays.asList(photo.getMeasuredWidth(), photo.getMeasuredHeight()));
	}
}
