package cz.dorvezo.libsoftphone.internal;

import android.content.pm.PackageManager;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Device-specific knowledge.
 */
public class OEMUtil {
    /**
     * @return 1 when this device can't support call integration (it lacks Telecom's connection
     * service), else 0
     */
    public static int considerCISupportNow() {
        PackageManager packageManager = AndroidUtil.getContext().getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE) ? 0 : 1;
    }
}
