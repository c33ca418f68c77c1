/*
 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts for the screen it was built
 * with.
 */
package lex.tamilmusic.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in Audio51906.onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts;
 * unregistered in onStop.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {

	final Audio51906 activity;

	public SetRingtoneReceiver(Audio51906 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The outcome is told apart only by the broadcast's action name.
		String action = intent.getAction();
		if (!"lex.tamilmusic.biz.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"lex.tamilmusic.biz.SetRingtoneService.ERROR".equals(action);
		}
	}
}
