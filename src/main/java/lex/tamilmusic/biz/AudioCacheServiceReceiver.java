/*
 * Broadcast receiver with a field for the audio list activity; its onReceive ignores every intent.
 */
package lex.tamilmusic.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio51906 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
