/*
 * Reads settings from the private "PodcastPreferences" shared-preferences file.
 */
package com.sellerex.hakiba;

import android.content.Context;

/** The audio screens' settings. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The player the screens use, kept under "player_type"; STREAM unless set. */
	public static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException when the stored string is not a PlayerType
		// constant name.
		return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
