/*
 * Each flag compares Build.VERSION.SDK_INT with a fixed API level once, when the class is first
 * loaded, so callers test a constant instead of reading the version.
 */
package com.welrarel.utils;

import android.os.Build;

/**
 * Constants for checking the current Android SDK version. 
 */
public final class SdkVersionFlags {
	public static final boolean atLeastSdk5 = Build.VERSION.SDK_INT >= 5;
	public static final boolean atLeastSdk8 = Build.VERSION.SDK_INT >= 8;
	public static final boolean atLeastSdk14 = Build.VERSION.SDK_INT >= 14;
	public static final boolean atLeastSdk16 = Build.VERSION.SDK_INT >= 16;
	public static final boolean atLeastSdk17 = Build.VERSION.SDK_INT >= 17;
}
