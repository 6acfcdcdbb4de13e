/*
 * Sets app-wide defaults when the process starts: a replacement serif typeface and a fixed default
 * locale. It reapplies that locale whenever the configuration changes.
 */
package com.telmero.iransound;

import android.app.Application;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.Locale;

public class App extends Application {

    static {
        // Runs once when the class loads, before any activity inflates vector drawables from
        // resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        TypefaceUtils.setDefaultFont(this.getApplicationContext(),"SERIF", "fonts/IRANSansMobile(FaNum).ttf");
        LocaleUtils.setLocale(new Locale( "Fa", "ir"));
        // updateConfig acts only below API 17, where resources need the locale written into them
        // directly.
        LocaleUtils.updateConfig(this, getBaseContext().getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateConfig(this, newConfig);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
