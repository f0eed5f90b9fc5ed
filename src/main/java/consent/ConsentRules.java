package consent;

import android.app.Activity;
import android.content.Context;

import com.syvano.utils.AppUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ads.AdManager;
import app.prefs.ProcessSafePreferences;

/**
 * Which components the user allows. A choice of the consent file is stored in the app's
 * preferences under its key (the preference the app reads, e.g. ConsentPrefs' third-party one),
 * but for the personalised-ads one, which the ads keep; a component no choice covers takes the
 * tracker's default for it, else it is allowed.
 */
public final class ConsentRules {
    private static final String PERSONALIZED_ADS = "personalized_ads";
    private static final ConsentRules instance = new ConsentRules();

    private final Map<String, ConsentInfo.Option> options = new LinkedHashMap<>();
    private final Map<String, ConsentTracker.DefaultValue> defaults = new HashMap<>();

    private ConsentRules() {
    }

    public static ConsentRules getInstance() {
        return instance;
    }

    public synchronized boolean isAllowed(Context context, String componentType) {
        for (ConsentInfo.Option option : options.values()) {
            if (option.covers(componentType)) return isChosen(context, option.key);
        }
        ConsentTracker.DefaultValue value = defaults.get(componentType);
        return value == null || value.get();
    }

    public synchronized boolean isChosen(Context context, String key) {
        AdManager ads = adsKeeping(key);
        if (ads != null) return ads.isPersonalizedAdsEnabled();
        ConsentInfo.Option option = options.get(key);
        boolean byDefault = option == null || option.allowedByDefault;
        return ProcessSafePreferences.getPrefs(context).getBoolean(key, byDefault);
    }

    /**
     * The personalised-ads choice is handed to the ads, as the settings screen hands it, from the
     * list's activity; any other choice is stored under its key.
     */
    public void setChosen(Context context, String key, boolean allowed) {
        AdManager ads = adsKeeping(key);
        Activity activity = AppUtils.findContextByType(context, Activity.class);
        if (ads != null && activity != null) ads.setPersonalizedAds(activity, allowed);
        else ProcessSafePreferences.getPrefs(context.getApplicationContext()).edit().putBoolean(key, allowed).apply();
    }

    /**
     * The ads, when the option is their personalised-ads choice: they keep it themselves.
     */
    private synchronized AdManager adsKeeping(String key) {
        ConsentInfo.Option option = options.get(key);
        return option != null && option.covers(PERSONALIZED_ADS) ? AdManager.getInstance() : null;
    }

    synchronized void setDefault(String componentType, ConsentTracker.DefaultValue value) {
        defaults.put(componentType, value);
    }

    synchronized void addOptions(List<ConsentInfo.Option> list) {
        if (list == null) return;
        for (ConsentInfo.Option option : list) options.put(option.key, option);
    }

    /**
     * Marks an option text with the choice it shows, so its row can be bound to it.
     */
    public static final class ChoiceSpan {
        public final String key;
        public final String id;

        ChoiceSpan(String key, String id) {
            this.key = key;
            this.id = id;
        }
    }
}
