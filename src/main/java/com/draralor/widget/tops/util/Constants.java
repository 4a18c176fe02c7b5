/*
 * Shared integer codes and durations: store codes 0 to 2 and HOME 4 choose widget sections and
 * launch targets, the TOP_ values size item windows, and the MILIS_ values are spans in
 * milliseconds.
 */
package com.draralor.widget.tops.util;

public class Constants
{
	//Constants
	public static final String LOG = "com.draralor.widget.tops";
	public static final int SELECT_BUTTON = 0;
	public static final int MUSIC_STORE = 0;
	public static final int GAMES_STORE = 1;
	public static final int APPS_STORE = 2;
	public static final int HOME = 4;
	public static final int MUSIC_STORE_TOTAL = 4;
	public static final int GAMES_STORE_TOTAL = 3;
	public static final int APPS_STORE_TOTAL = 5;
	
	public static final int TOP_FIVE = 5;
	public static final int TOP_THREE = 3;
	public static final int TOP_FOUR = 4;
	public static final int TOP_TEN = 10;
	/**
	 * 24*3600*1000 is 86,400,000, computed in int arithmetic, which fits in an int before the
	 * value is widened to long.
	 */
	public static final long MILIS_IN_DAY = 24*3600*1000;
	public static final long MILIS_IN_TWO = 12000;
	public static final long MILIS_IN_FIVE = 30000; //Milis in a half minute
	public static final long MILIS_IN_FIFTEEN = 900000; //Milis in a quarter of hour
}
