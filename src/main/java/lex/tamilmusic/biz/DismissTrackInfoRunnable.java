package lex.tamilmusic.biz;

/**
 * Closes the track-info progress dialog: when there is no track to fetch for, and at the end of
 * every fetch. The dialog is also forgotten, so the next Track info creates and prepares it anew,
 * which is what starts the next fetch.
 */
public class DismissTrackInfoRunnable implements Runnable {

	private final Audio51906 activity;

	public DismissTrackInfoRunnable(final Audio51906 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.dismissDialog(Audio51906.DIALOG_PROGRESS_INDETERMINATE_DOWNLOAD);
		activity.removeDialog(Audio51906.DIALOG_PROGRESS_INDETERMINATE_DOWNLOAD);
	}
}
