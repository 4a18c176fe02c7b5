/*
 * Music tab: it registers with the music model, creates the handler for SectionTab and unregisters
 * in onDestroy. Its more button, when online, launches the stored music app or else opens the
 * stored music site; both preferences have fixed defaults.
 */
package com.draralor.widget.tops.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.draralor.widget.tops.R;
import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.io.Server;
import com.draralor.widget.tops.io.handler.MusicHandler;
import com.draralor.widget.tops.model.TopItemModelListener;

public class MusicTab extends SectionTab implements TopItemModelListener {

	
	public MusicTab() {
		mTabId = SectionTabId.MUSIC;
		MusicHandler.model.addListener(this);
		mHandler = new MusicHandler(); 
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MusicHandler.model.removeListener(this);
	}
	
	
	@Override
	protected int getDefaultIcon() {
		return R.drawable.iconos_genericos_im;
	}

	@Override
	public void onClick(View v) {
		Context context = AppDelegated.getInstance().getApplicationContext();
		// Connectivity is checked first, so nothing is launched offline, not even an installed
		// app.
		if(!Server.isOnline(context))
    	{
			Toast.makeText(AppDelegated.getInstance().getApplicationContext(), R.string.error_no_internet, Toast.LENGTH_SHORT).show();
    		return;
    	}
		
		SharedPreferences prefs = getActivity().getSharedPreferences("getUrlsp", Context.MODE_PRIVATE);
		// Unlike the apps tab, a missing preference falls back to a fixed package name rather than
		// null.
		String packageMusica = prefs.getString("packageNameMusica","com.draralor.imk");
		//Si esta instalada la app
		if(AppDelegated.appInstalledOrNot(packageMusica))
			{
			
			Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageMusica);
			startActivity(launchIntent);
			}
		else{
			// The default URL applies only when the key has never been stored; a stored value is
			// parsed as given.
			String urlMusic = prefs.getString("urlSiteMusica","http://musica.draralor.com");	
			Intent i = new Intent(Intent.ACTION_VIEW); 		
			i.setData(Uri.parse(urlMusic));
			startActivity(i);	
			}
	}


}
