package com.cmcc.aoe.utils;

import android.content.Context;

/**
 * Finds the SDK's resources by name in the host app's package; 0 when there is none.
 */
public class AOEResourcesUtil {

	public static int getLayoutId(Context aContext, String aName) {
		return getResId(aContext, aName, "layout");
	}

	public static int getId(Context aContext, String aName) {
		return getResId(aContext, aName, "id");
	}

	public static int getDrawableId(Context aContext, String aName) {
		return getResId(aContext, aName, "drawable");
	}

	private static int getResId(Context aContext, String aName, String aType) {
		return aContext.getResources().getIdentifier(aName, aType, aContext.getPackageName());
	}
}
