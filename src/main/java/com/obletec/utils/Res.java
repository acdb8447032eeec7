/*
 * Resolves resources from string names at run time through Resources.getIdentifier, within the
 * context's own package, so a layout, string, drawable or other resource can be chosen by name.
 * Each typed getter only supplies the resource type to one shared lookup; getColor goes a step
 * further and loads the colour value. isPackageInstalled asks the package manager whether another
 * package is present.
 */
package com.obletec.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * Looks the app's resources up by name. A missing resource, or a null context, gives 0.
 */
public class Res {

	private static int getResId(Context ctx, String name, String type) {
		if (ctx == null || name == null)
			return 0;
		// getIdentifier returns 0 when no resource of that name and type exists, and callers treat
		// 0 as not found.
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}

	public static int getId(Context ctx, String name) {
		return getResId(ctx, name, "id");
	}

	public static int getLayoutId(Context ctx, String name) {
		return getResId(ctx, name, "layout");
	}

	public static int getStrId(Context ctx, String name) {
		return getResId(ctx, name, "string");
	}

	public static int getDrawableId(Context ctx, String name) {
		return getResId(ctx, name, "drawable");
	}

	public static int getAnimId(Context ctx, String name) {
		return getResId(ctx, name, "anim");
	}

	public static int getStyleId(Context ctx, String name) {
		return getResId(ctx, name, "style");
	}

	/**
	 * Returns the colour value itself, not its id.
	 */
	public static int getColor(Context ctx, String name) {
		int resId = getResId(ctx, name, "color");
		try {
			// A zero id goes straight to 0 without a resource lookup; the catch covers an id that
			// resolves but cannot be loaded.
			return resId != 0 ? ctx.getResources().getColor(resId) : 0;
		} catch (Resources.NotFoundException e) {
			return 0;
		}
	}

	public static boolean isPackageInstalled(Context ctx, String packageName) {
		try {
			// Flags 0 asks for no extra package details; only whether the lookup throws matters.
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
