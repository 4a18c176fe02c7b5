/*
 * Supplies the pager's fragments, creating the tab whose SectionTabId id matches the position. The
 * page count equals the number of enum values.
 */
package com.draralor.widget.tops.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.draralor.widget.tops.tabs.AppsTab;
import com.draralor.widget.tops.tabs.GamesTab;
import com.draralor.widget.tops.tabs.MusicTab;
import com.draralor.widget.tops.tabs.SectionTabId;

public class TabFragmentPagerAdapter extends FragmentPagerAdapter {

	public TabFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment;
		// Any position that is not the music or apps id falls through to a games tab.
		if(position == SectionTabId.MUSIC.getId())
			fragment= new MusicTab();
		else if(position == SectionTabId.APPS.getId())
			fragment= new AppsTab();
		else
			fragment= new GamesTab();
		
		return fragment;
	}

	@Override
	public int getCount() {
		return SectionTabId.values().length;
	}
	

}
