/*
 * Plain data holder for one chooser row; its fields are set and read directly, with no methods.
 */
package com.welrarel.androiddialer;

import android.graphics.drawable.Drawable;

/**
 * One app chooser row: the app's icon, its package name and its label as title.
 */
final class AboutItem {
	Drawable icon;
	String packageName;
	String title;
}
