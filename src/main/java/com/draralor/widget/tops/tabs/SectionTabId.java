/*
 * Enum of the three tabs, each pairing a numeric id with a name string and a drawable used for the
 * more button.
 */
package com.draralor.widget.tops.tabs;

import com.draralor.widget.tops.R;

public enum SectionTabId {
	MUSIC(0, R.string.section_music, R.drawable.im_music),
	APPS(1, R.string.section_apps, R.drawable.im_apps),
	GAMES(2, R.string.section_games, R.drawable.im_games);
	
	
	private SectionTabId(int id, int nameRes, int icon) {
		value = id;
		this.nameRes = nameRes;
		this.iconRes = icon;
	}
	public static String ARG_STRING = "SectionTabId";
	
	private int value;
	private int nameRes;
	private int iconRes;
	
	public int getId() {
		return value;
	}

	public int getNameRes() {
		return nameRes;
	}

	public int getIcon() {
		return iconRes;
	}
	
	/**
	 * Any id other than 0 or 1 maps to GAMES, so both 7 and -1 return GAMES; unknown ids never
	 * fail.
	 */
	public static SectionTabId findById(int id) {
		return id == MUSIC.value ? MUSIC
				: id == APPS.value ? APPS
				: GAMES ;
	}
}
