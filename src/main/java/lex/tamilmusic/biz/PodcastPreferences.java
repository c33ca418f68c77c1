package lex.tamilmusic.biz;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The player type kept in the default shared preferences, STREAM when unset.
	 */
	public static PlayerType getPlayerType(final Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
