/*
 * Apps tab: the constructor sets the tab id, registers this tab as a listener on the static apps
 * model and creates the handler that SectionTab reads items from, and onDestroy removes the
 * listener again. Tapping the more button first checks connectivity. If the app whose package name
 * is stored in the "getUrlsp" preferences is installed, it launches that app; otherwise it opens
 * the stored site URL in a view intent.
 */
package com.draralor.widget.tops.tabs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.draralor.widget.tops.R;
import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.io.Server;
import com.draralor.widget.tops.io.handler.AppsHandler;
import com.draralor.widget.tops.model.TopItemModelListener;

public class AppsTab extends SectionTab implements TopItemModelListener {
	
	/**
	 * mHandler must be set here because SectionTab.onCreate reads it, and the constructor always
	 * runs before onCreate.
	 */
	public AppsTab() {
		mTabId = SectionTabId.APPS;
		AppsHandler.model.addListener(this);
		mHandler = new AppsHandler(); 
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this removal the static model would keep a reference to this destroyed tab and
		// keep notifying it.
		AppsHandler.model.removeListener(this);
	}
	
	@Override
	protected int getDefaultIcon() {
		return R.drawable.iconos_genericos_ia;
	}

	@Override
	public void onClick(View v) {
		Context context = AppDelegated.getInstance().getApplicationContext();
		if(!Server.isOnline(context))
    	{
			Toast.makeText(AppDelegated.getInstance().getApplicationContext(), R.string.error_no_internet, Toast.LENGTH_SHORT).show();
    		return;
    	}
		
		// Package name and site URL share this private preferences file. A package name that was
		// never stored stays null and is passed to the installed check as is.
		SharedPreferences prefs = getActivity().getSharedPreferences("getUrlsp", Context.MODE_PRIVATE);
		String packageApp = prefs.getString("packageNameApps",null);
		//Si esta instalada la app.
		if(AppDelegated.appInstalledOrNot(packageApp))
		{
			// The launch intent is requested only after the installed check has passed for this
			// package.
			Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageApp);
			startActivity(launchIntent);
		}
		else
		{
			// "0" until the site was saved; no app opens it, so the user is told to try again.
			String urlSite = prefs.getString("urlSiteApps","0");
			// The stored URL is parsed without validation, so whether any activity can handle it
			// depends on what was saved.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(urlSite));
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, R.string.error_no_site, Toast.LENGTH_SHORT).show();
			}
			
		}		
	}
}
