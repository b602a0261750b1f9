package cz.dorvezo.libsoftphone;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.function.Supplier;

import cz.dorvezo.ali.AndroidUtil;

/**
 * The library's settings, read from the app's default SharedPreferences.
 */
public class Preferences {
    private final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AndroidUtil.getContext());

    /** "bestEffort", "managed", another mode, or null when none is stored. */
    public final Supplier<String> callIntegrationMode = () -> sharedPreferences.getString("callIntegrationMode", null);
}
