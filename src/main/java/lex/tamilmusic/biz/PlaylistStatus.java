package lex.tamilmusic.biz;

/**
 * The last state Audio51906_PlaylistManager reached; NONE before its first job.
 */
public enum PlaylistStatus {
	NONE, LOADING, LOADED, NOT_LOADED, EXPANDING, EXPANDED, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
