package lex.tamilmusic.biz;

/**
 * The type of Audio51906's list loader field; this screen's list comes from
 * Audio51906_PlaylistManager instead.
 */
public interface ListLoaderTask {
}
