/*
 * Holds one app-wide locale and pushes it into configurations. On API 17 and above this goes
 * through an override on a context wrapper; below that it rewrites the application's resource
 * configuration. setLocale must run first.
 */
package com.telmero.iransound;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.ContextThemeWrapper;

import java.util.Locale;

/**
 * Utility class for setting the content locale.
 */
public class LocaleUtils {
	private static Locale sLocale;

	static public void setLocale(Locale locale) {
		sLocale = locale;
		// A null locale clears the stored value but leaves the JVM default as it was.
		if (sLocale != null) Locale.setDefault(sLocale);
	}

	static public void updateConfig(ContextThemeWrapper wrapper) {
		if (sLocale == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			return;

		Configuration configuration = new Configuration();
		configuration.setLocale(sLocale);
		// The wrapper throws if its resources were already used, so this must run before that.
		wrapper.applyOverrideConfiguration(configuration);
	}

	@SuppressWarnings("deprecation")
	static public void updateConfig(Application app, Configuration configuration) {
		if (sLocale == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			return;

		// Copy the configuration before changing its locale
		Configuration config = new Configuration(configuration);
		config.locale = sLocale;
		Resources res = app.getBaseContext().getResources();
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

}
