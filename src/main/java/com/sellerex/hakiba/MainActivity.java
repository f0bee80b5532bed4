/*
 * The launcher fills a ListView with the titles of the screens in SCREENS and starts the screen at
 * the tapped position.
 */
package com.sellerex.hakiba;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's screens by their titles and opens the one tapped. */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

	/**
	 * Parallel to TITLES: entry i of each stands for the same screen, so both arrays must keep the
	 * same length and order.
	 */
	static final Class<?>[] SCREENS = {Gallery92415.class, Audio153472.class, Audio153488.class,
			Audio153519.class};
	static final int[] TITLES = {R.string.Gallery92415_activity_title, R.string.Audio153472_activity_title,
			R.string.Audio153488_activity_title, R.string.Audio153519_activity_title};

	@Override
	protected void setContentView() {
		setContentView(R.layout.main_activity);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes SCREENS directly, which works because the rows are built from
		// TITLES in the same order; the second row opens Audio153472.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
