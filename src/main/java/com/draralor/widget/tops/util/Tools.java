/*
 * Static helpers that turn dp into pixels using the density held in AppDelegated, and look up
 * drawable and id resources by name at run time.
 */
package com.draralor.widget.tops.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.draralor.widget.tops.appdelegate.AppDelegated;

public class Tools
{
	public static int pixelsFromDpi(int dpis)
	{
		return Math.round(dpis *  AppDelegated.density);
	}

	public static Drawable getResourceWithName(Context context, String name)
	{
		int iconID = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		// getIdentifier returns 0 when no drawable has that name, so the caller gets null instead
		// of an exception.
		if (iconID == 0)
			return null;
		else
			return context.getResources().getDrawable(iconID);
	}
	
	public static int getViewWithName(Context context, String name)
	{
		int iconID = context.getResources().getIdentifier(name, "id", context.getPackageName());
		return iconID;
		
	}

}
