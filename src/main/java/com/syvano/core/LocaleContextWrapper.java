package com.syvano.core;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import androidx.core.os.LocaleListCompat;

import java.util.Locale;

/**
 * Helper class which wraps a context so that it uses the en_US locale.
 */
class LocaleContextWrapper {
    /**
     * getLocales() and LocaleList exist from API 24. Older versions read the single locale field.
     */
    private static final boolean hasLocaleList = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    /**
     * createConfigurationContext exists from API 17. Older versions update the shared Resources in
     * place and return the same context.
     */
    private static final boolean supportsConfigContext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

    /**
     * Wrap a given context with the appropriate locale and return it.
     * @param context The context to wrap.
     * @return The wrapped context with locale en_US, or the given context if wrapping is disabled
     * or the language is already English.
     */
    static Context wrap(Context context) {
        return applyLocale(context, BaseApplication.isContextWrapping());
    }

    static Context applyLocale(Context context, boolean enable) {
        if(!enable) {
            return context;
        }

        Locale systemLocale;
        if (hasLocaleList) {
            systemLocale = LocaleListCompat
                    .wrap(context.getResources().getConfiguration().getLocales())
                    .get(0);
        } else
            systemLocale = context.getResources().getConfiguration().locale;

        // A language reported as "system" falls back to the JVM default locale.
        if (systemLocale.getLanguage().equals("system")) {
            systemLocale = Locale.getDefault();
        }

        // Only the language is compared, so any English region, e.g. en_GB, returns the context
        // unchanged.
        if (systemLocale.getLanguage().equals(Locale.US.getLanguage())) {
            return context;
        }

        // Works on a copy so the context's current configuration is not mutated on the API 17+
        // path.
        final Configuration newConfig = new Configuration(context.getResources().getConfiguration());
        if (supportsConfigContext) {
            if (hasLocaleList) {
                newConfig.setLocales(new LocaleList(Locale.US));
            } else {
                newConfig.locale = Locale.US;
            }
            return context.createConfigurationContext(newConfig);
        } else {
            newConfig.locale = Locale.US;
            context.getResources().updateConfiguration(newConfig, context.getResources().getDisplayMetrics());
            return context;
        }
    }

}
