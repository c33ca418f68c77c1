package lex.tamilmusic.biz;

/**
 * The type of Audio51906's background work field; this screen starts none.
 */
public interface BackgroundTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
