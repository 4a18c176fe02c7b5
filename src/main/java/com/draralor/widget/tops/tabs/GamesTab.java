/*
 * Games tab: it registers with the games model and creates its handler like the other tabs. Its
 * more button, when online, launches the stored games app if installed. Otherwise it opens the
 * stored URL, falling back to a fixed site, and on Android 4.0 or newer the URL goes to an
 * installed wrapper container or is routed to the "com.portal" portal activity for wrapper
 * versions 4 and 5.
 */
package com.draralor.widget.tops.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.draralor.widget.tops.R;
import com.draralor.widget.tops.activity.TelcelTopsApp;
import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.io.Server;
import com.draralor.widget.tops.io.handler.GamesHandler;

public class GamesTab extends SectionTab {

public GamesTab() {
		mTabId = SectionTabId.GAMES;
		GamesHandler.model.addListener(this);
		mHandler = new GamesHandler();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		GamesHandler.model.removeListener(this);
	}

	
	@Override
	protected int getDefaultIcon() {
		return R.drawable.iconos_genericos_ij;
	}
	
	@Override
	public void onClick(View v) {
		Context context = AppDelegated.getInstance().getApplicationContext();
		if(!Server.isOnline(context))
    	{
			Toast.makeText(AppDelegated.getInstance().getApplicationContext(), R.string.error_no_internet, Toast.LENGTH_SHORT).show();
    		return;
    	}
		SharedPreferences prefs = getActivity().getSharedPreferences("getUrlsp", Context.MODE_PRIVATE);
		String packageJuegos = prefs.getString("packageNameJuegos",null);
		//Si esta instalada la app.
		if(AppDelegated.appInstalledOrNot(packageJuegos))
		{
			Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageJuegos);
			startActivity(launchIntent);
		}
		else
		{
			String urlSite = prefs.getString("urlSiteJuegos","http://ijuegos.draralor.com");
			// This is read before the SDK check, but only the 4.0-and-newer branch uses it. Only
			// values above -1 take the container path.
			int versionWrapMotorola = TelcelTopsApp.getWrapperInstallVersion(context, "com.motorola.container40.telcel");				
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlSite));		
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Below 4.0 the plain browser intent is started at once, and no wrapper is considered.
			if ( AppDelegated.getAndroidSDKVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH )  { // android < 4.0
				browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
				startActivity(browserIntent);				
				return;
			} else { // android >= 4.0
				if(versionWrapMotorola > -1) 				
				{
					// The container receives the URL as a "uri" extra rather than as intent data.
					Intent infoWrapper = new Intent("com.motorola.container40.WRAPPER");
					infoWrapper.putExtra("uri", urlSite);							
					startActivity(infoWrapper);
				}
				else 
				{
					int versionWrap = TelcelTopsApp.getWrapperInstallVersion(context, "com.portal");
					if(versionWrap >-1){
						// Version 5 replaces every flag with NEW_TASK and CLEAR_TOP before
						// targeting the portal class. Version 4 only sets the class and keeps
						// NEW_TASK. Any other version leaves the intent for the system to resolve.
						if(versionWrap == 5){
							browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							browserIntent.setClassName("com.portal", "com.portal.Portal");
						}else{
							if(versionWrap == 4)							
								browserIntent.setClassName("com.portal", "com.portal.Portal");
						}
					}
					startActivity(browserIntent);
				}				
			}
		}		
	}
	
	

}
