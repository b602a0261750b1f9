package com.obvito.saveapp.android;

import android.app.Application;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;

/**
 * The app's start: hands the application to the library and loads its preferences.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidUtil.setApplication(this);
        Instance.preferences = new Preferences();
    }
}
