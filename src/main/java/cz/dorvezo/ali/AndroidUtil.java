package cz.dorvezo.ali;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

/**
 * Access to the application, its system services and permissions; the app hands itself in at start.
 */
public class AndroidUtil {
    private static Application application;

    public static void setApplication(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application;
    }

    public static Context getApplicationContext() {
        return application.getApplicationContext();
    }

    /** @return null where the device has no telecom service */
    public static TelecomManager getTelecomManager() {
        return (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
    }

    /** @return null where the device has no telephony service */
    public static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static boolean checkPermission(String permission) {
        return application.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether Telecom holds this app's self-managed account now. */
    public static boolean isSelfManagedCallIntegrationEnabled() {
        return TelecomUtil.findSelfManagedPhoneAccountHandle() != null;
    }

    /** Whether Telecom holds this app's call-capable account now. */
    public static boolean isSystemManagedCallIntegrationEnabled() {
        return TelecomUtil.findSystemManagedPhoneAccountHandle() != null;
    }
}
