/*
 * Gives every screen the same start-up: onCreate lets the subclass set its layout, then turns the
 * layout's toolbar into the action bar. The Up arrow appears only when a subclass reports its
 * parent as reachable. Pressing it starts the first parent class in getParentClassNamesArray that
 * loads, and the current screen always finishes. Most other hooks here are defaults that
 * subclasses override to change behaviour.
 */
package com.sellerex.hakiba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through the {@link #setContentView()} hook,
 * makes the layout's Toolbar the action bar and offers Up to the first parent class that exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether one of an activity's parent classes (getParentClassNamesArray) exists. */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String variant) {
			return findParent(activity) != null;
		}

		/**
		 * Returns the first name that Class.forName can load, so array order sets priority; for
		 * example, with {"x.A", "x.B"} and no class x.A, the result is x.B. Null is returned for a
		 * non-AndromoActivity, a null array, or when no name loads.
		 */
		static Class<?> findParent(Activity activity) {
			if (!(activity instanceof AndromoActivity)) {
				return null;
			}
			String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
			if (names == null) {
				return null;
			}
			for (String name : names) {
				try {
					return Class.forName(name);
				} catch (ClassNotFoundException e) {
					// try the next name
				}
			}
			return null;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass hook must run before findViewById, because the toolbar only exists once the
		// layout is set.
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			// isParentReachable is false in this base class, so no Up arrow is shown unless a
			// subclass overrides it.
			if (actionBar != null && isParentReachable()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		return showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = ParentChecker.findParent(this);
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and drops
				// the screens above it, instead of stacking a new parent.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			// The screen finishes even when no parent class loads, so Up always leaves this
			// screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
