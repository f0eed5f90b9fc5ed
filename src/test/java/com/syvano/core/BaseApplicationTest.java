/*
 * Checks what the base application does to contexts under the fr-FR qualifier. Every
 * SharedPreferences it hands out, whatever the mode and including the androidx default
 * preferences, is a ProcessSafePreferences. The locale wrapper leaves contexts alone unless the
 * application opts in, and the clipboard helper stores plain text. ConfigCapture records the
 * configuration passed to createConfigurationContext, so the locale tests can see what the wrapper
 * asked for.
 */
package com.syvano.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

import app.prefs.ProcessSafePreferences;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class, qualifiers = "fr-rFR")
public class BaseApplicationTest {

    @Test
    public void everyPreferencesFileIsReadAndWrittenThroughProcessSafePreferences() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Three routes to preferences are checked: private mode, multi-process mode and the
        // androidx default file.
        SharedPreferences plain = app.getSharedPreferences("core_plain", Context.MODE_PRIVATE);
        SharedPreferences shared = app.getSharedPreferences("core_shared", Context.MODE_MULTI_PROCESS);
        SharedPreferences byDefault = androidx.preference.PreferenceManager.getDefaultSharedPreferences(app);

        for (SharedPreferences prefs : new SharedPreferences[]{plain, shared, byDefault}) {
            assertEquals(ProcessSafePreferences.class, prefs.getClass());
        }
        // The write commits on another thread and is then read back on the test thread through a
        // fresh lookup of the same file.
        Thread writer = new Thread(() -> plain.edit().putString("key", "value").commit());
        writer.start();
        writer.join();
        assertEquals("value", app.getSharedPreferences("core_plain", Context.MODE_PRIVATE).getString("key", null));
    }

    /** Keeps the configuration each context is asked to take on. */
    static class ConfigCapture extends ContextWrapper {
        /**
         * Stays null until createConfigurationContext is called, which tells the tests whether a
         * wrap happened.
         */
        Configuration asked;

        ConfigCapture(Context base) {
            super(base);
        }

        @Override
        public Context createConfigurationContext(Configuration overrideConfiguration) {
            asked = overrideConfiguration;
            return super.createConfigurationContext(overrideConfiguration);
        }
    }

    @Test
    public void withoutWrappingContextsKeepTheDeviceLocale() {
        ConfigCapture base = new ConfigCapture(RuntimeEnvironment.getApplication());

        // CoreTestApp turns wrapping off, so wrap returns the very same context and never asks for
        // a new configuration.
        assertSame(base, LocaleContextWrapper.wrap(base));
        assertNull(base.asked);
    }

    @Test
    @Config(application = CoreTestApp.Wrapping.class)
    public void wrappingApplicationGivesEveryContextTheUsEnglishLocale() {
        ConfigCapture base = new ConfigCapture(RuntimeEnvironment.getApplication());

        LocaleContextWrapper.wrap(base);
        // The device locale is fr-FR, yet the first locale asked for is en_US.
        assertEquals(Locale.US, base.asked.getLocales().get(0));
    }

    @Test
    public void clipboardCopyPutsTheTextOnTheClipboard() {
        Context app = RuntimeEnvironment.getApplication();
        ClipboardHelper.getInstance(app).copyToClipboard("link", "https://example.org/x");

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/x", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
