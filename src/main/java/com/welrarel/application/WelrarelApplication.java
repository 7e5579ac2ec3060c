package com.welrarel.application;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class WelrarelApplication extends Application
{
    public static String appVersion = "";
    private boolean created;

    @Override
    public void onCreate()
    {
        super.onCreate();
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
}
