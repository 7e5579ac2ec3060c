/*
 * On process start, stores the installed package's version name in a static field that any class
 * can read, and falls back to an empty string when the package lookup fails. It also reports
 * whether onCreate has run.
 */
package com.welrarel.application;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welrarel.ifoneplatinum.R;

public class WelrarelApplication extends Application
{
    /**
     * Static so callers need no Application reference; it stays empty until onCreate runs.
     */
    public static String appVersion = "";
    private boolean created;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before the package lookup, so isCreated reports true even when the lookup fails.
        created = true;
        PackageManager packageManager = getPackageManager();
        if (packageManager != null)
        {
            try
            {
                PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
                appVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException ignored)
            {
                appVersion = "";
            }
        }
    }

    public final boolean isCreated()
    {
        return created;
    }

    /** Whether SIP runs over the encrypted transport; a setting in the app's resources. */
    public final boolean isEncryptionEnabled()
    {
        return getResources().getBoolean(R.bool.encryption_enabled);
    }
}
