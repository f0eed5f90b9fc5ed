/*
 * Loads the consent file on a background daemon thread and turns it into the nested items of the
 * consent list. prefetch records the package and keeps any file the server returns. load asks the
 * server again, falls back to the prefetched file and then to the raw resource shipped with the
 * app, and answers on the main thread. buildNodes then takes a loaded file, runs each text through
 * five parsers in a fixed order, registers each item's options with ConsentRules, and builds nodes
 * depth-first.
 */
package consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.google.gson.Gson;
import com.syvano.consentmodule.R;
import com.syvano.consentmodule.parsers.AppNameParser;
import com.syvano.consentmodule.parsers.ConditionalTextParser;
import com.syvano.consentmodule.parsers.LinkParser;
import com.syvano.consentmodule.parsers.StyleSpanParser;
import com.syvano.consentmodule.parsers.TextParser;
import com.syvano.consentmodule.parsers.TrimParser;
import com.syvano.consentmodule.webservice.ConnectionInterface;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callback.LinkClickListener;
import consent.model.ConsentNode;
import consent.text.ConsentLabel;
import model.ConsentText;
import network.ApiConfig;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import util.Logger;

/**
 * Loads the consent file, from the consent server when it answers, else the copy that ships with
 * the app, and turns it into the items of the consent list.
 */
public final class ConsentManager {
    /**
     * The consent server; network.ApiConfig's redirect points it at a local stand-in.
     */
    public static final String BASE_URL = "https://www.consent-site.example/";
    private static final String TAG = "ConsentManager";
    private static final ConsentManager instance = new ConsentManager();

    /**
     * A single thread runs prefetch and load tasks in the order they were queued, so a load queued
     * after a prefetch runs after it; daemon threads do not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ConsentManager");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by prefetch, or by load from the application context when prefetch never ran; fetch
     * reads it on the executor thread.
     */
    private volatile String packageName;
    /**
     * Written only when a fetch succeeds, so a later failed fetch leaves an earlier good file in
     * place.
     */
    private volatile ConsentInfo prefetched;

    public interface LoadCallback {
        void onLoaded(ConsentInfo info);

        void onError(String message, Throwable t);
    }

    private ConsentManager() {
    }

    public static ConsentManager getInstance() {
        return instance;
    }

    /**
     * Fetches the consent file of the package in the background, for a list shown while the
     * server cannot be reached.
     */
    void prefetch(String packageName) {
        this.packageName = packageName;
        executor.execute(() -> {
            ConsentInfo info = fetch();
            if (info != null) prefetched = info;
        });
    }

    /**
     * Answers on the main thread with the consent file the server serves now, else the one it
     * served at start, else the one the app ships.
     */
    public void load(Context context, LoadCallback callback) {
        // The task keeps the application context rather than the caller's context.
        Context app = context.getApplicationContext();
        if (packageName == null) packageName = app.getPackageName();
        executor.execute(() -> {
            ConsentInfo info = fetch();
            // Fallback order: the server's current file, then the prefetched one, then the
            // packaged resource.
            if (info == null) info = prefetched;
            Throwable error = null;
            if (info == null) {
                try (Reader reader = new InputStreamReader(
                        app.getResources().openRawResource(R.raw.consentfile), StandardCharsets.UTF_8)) {
                    // Any read or parse failure is kept and passed to onError on the main thread.
                    info = new Gson().fromJson(reader, ConsentInfo.class);
                } catch (Exception e) {
                    error = e;
                }
            }
            ConsentInfo result = info;
            Throwable failure = error;
            mainHandler.post(() -> {
                // A parsed file whose items are null counts as a failure, the same test fetch
                // applies to the server's answer.
                if (result != null && result.getItems() != null) callback.onLoaded(result);
                else callback.onError("The consent file could not be read.", failure);
            });
        });
    }

    private ConsentInfo fetch() {
        try {
            // The Retrofit client is rebuilt on each call, using the OkHttp client from ApiConfig.
            ConnectionInterface api = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .callFactory(ApiConfig.okHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ConnectionInterface.class);
            Response<ConsentInfo> response = api.getConsentInfo(packageName).execute();
            // A non-2xx code, an empty body or a body without items all fall through to the
            // warning and return null.
            if (response.isSuccessful() && response.body() != null && response.body().getItems() != null) {
                return response.body();
            }
            Logger.warn(TAG, "Consent file not served: " + response.code());
        } catch (Exception e) {
            // Failures are logged, not thrown, so callers only ever see null.
            Logger.warn(TAG, "Consent server not reached: " + e);
        }
        return null;
    }

    /**
     * Runs every text of the file through the parsers and builds the list's items.
     */
    public List<ConsentNode> buildNodes(Context context, ConsentInfo info, LinkClickListener listener) {
        // The app's label feeds AppNameParser.
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        TextParser[] parsers = {new TrimParser(), AppNameParser.getInstance(appName),
                new ConditionalTextParser(), new LinkParser(listener), new StyleSpanParser()};
        return buildNodes(context, parsers, info.getItems(), 0, true);
    }

    private List<ConsentNode> buildNodes(Context context, TextParser[] parsers,
                                         List<ConsentInfo.Item> items, int depth, boolean shown) {
        List<ConsentNode> nodes = new ArrayList<>();
        if (items == null) return nodes;
        for (ConsentInfo.Item item : items) {
            // A non-expandable item inherits its parent's visibility; an expandable one is visible
            // only when expanded and its parent is shown. For example, a collapsed expandable item
            // gets false, and so do all of its descendants.
            boolean visible = item.expandable ? item.expanded && shown : shown;
            List<CharSequence> options = new ArrayList<>();
            if (item.options != null) {
                ConsentRules.getInstance().addOptions(item.options);
                for (ConsentInfo.Option option : item.options) {
                    SpannableStringBuilder text = new SpannableStringBuilder(parse(context, parsers, option.text));
                    // The span covers the whole option text, so the option's key and id travel
                    // with the CharSequence into the label.
                    text.setSpan(new ConsentRules.ChoiceSpan(option.key, option.id), 0, text.length(),
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    options.add(text);
                }
            }
            ConsentLabel title = label(context, parsers, item.title, null, null);
            // The description label is omitted only when there is neither a description nor any
            // options; with options but no description, label returns an empty-text label.
            ConsentLabel description = item.description == null && options.isEmpty() ? null
                    : label(context, parsers, item.description,
                    item.detail == null ? null : parse(context, parsers, item.detail), options);
            // Children are built one level deeper, with this item's visibility as their parent's.
            nodes.add(new ConsentNode(title, description,
                    buildNodes(context, parsers, item.children, depth + 1, visible),
                    depth, item.expandable, visible));
        }
        return nodes;
    }

    private static ConsentLabel label(Context context, TextParser[] parsers, ConsentText text,
                                      CharSequence detail, List<CharSequence> options) {
        // A missing title text gives null, because the title is built with no detail and no
        // options.
        if (text == null) return detail == null && options == null ? null
                : new ConsentLabel("", 0, 0, detail, options);
        return new ConsentLabel(parse(context, parsers, text), text.getTextColor(), text.getTextSize(),
                detail, options);
    }

    private static CharSequence parse(Context context, TextParser[] parsers, ConsentText text) {
        CharSequence parsed = null;
        // Each parser receives the previous parser's result, and the first receives null, so the
        // array order (trim, app name, conditional text, links, styles) decides the outcome.
        for (TextParser parser : parsers) parsed = parser.parse(context, text, parsed, false);
        return parsed;
    }
}
