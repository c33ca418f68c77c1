package lex.tamilmusic.biz;

/**
 * Whether the action bar's home button navigates up, worked out once per process by the first
 * screen created.
 */
public class HomeAsUpSettings {
	boolean initialized;
	boolean useHomeAsUp;
}
