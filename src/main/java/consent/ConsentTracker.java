/*
 * Built through create and the Builder, a tracker's send copies the builder's defaults into
 * ConsentRules, registers its own report as the listener ConsentAnalytics uses for option
 * switches, shows a placeholder adapter and asks ConsentManager to load the consent info. On load,
 * show swaps in the real adapter, reports the view event, tells the callbacks the list is
 * initialized and attaches scroll and layout listeners that both run checkSeen. On a load error
 * the callbacks get the error and the button is enabled at once.
 */
package consent;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;

import consent.analytics.ConsentAnalytics;
import consent.ui.ConsentAdapter;
import consent.ui.PlaceholderAdapter;

/**
 * Shows the consent list in a RecyclerView and reports what happens in it: its events to the
 * event listener, to the host that the list is shown, then that it has been seen to its end.
 */
public final class ConsentTracker {
    public interface EventListener {
        void onEvent(String eventName, Bundle params);
    }

    /**
     * Whether a component the consent file has no choice for is allowed.
     */
    public interface DefaultValue {
        boolean get();
    }

    private final RecyclerView recyclerView;
    private final ConsentCallbacks callbacks;
    private final EventListener eventListener;
    private final Map<String, DefaultValue> defaults;
    /**
     * Kept in a field because ConsentAnalytics holds its listener only weakly; a method reference
     * made on the spot in send would have nothing else holding it and could be collected, so
     * switch events would stop reaching the event listener.
     */
    private final EventListener choiceEvents = this::report;
    /**
     * Once true it is never reset, so the seen event and enableButton fire at most once per
     * tracker.
     */
    private boolean seen;

    private ConsentTracker(Builder builder) {
        recyclerView = builder.recyclerView;
        callbacks = builder.callbacks;
        eventListener = builder.eventListener;
        defaults = builder.defaults;
    }

    public static Builder create(@NonNull RecyclerView recyclerView, @NonNull ConsentCallbacks callbacks) {
        return new Builder(recyclerView, callbacks);
    }

    public void send() {
        // Defaults reach ConsentRules before the load starts; withDefault calls made on the
        // builder after build are not seen here.
        for (Map.Entry<String, DefaultValue> entry : defaults.entrySet())
            ConsentRules.getInstance().setDefault(entry.getKey(), entry.getValue());
        ConsentAnalytics.setListener(choiceEvents);
        // A layout manager set by the host is kept; only a missing one is replaced with a vertical
        // list.
        if (recyclerView.getLayoutManager() == null)
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // Stands in while ConsentManager loads, until show or the error path takes over.
        recyclerView.setAdapter(new PlaceholderAdapter());
        Context context = recyclerView.getContext();
        ConsentManager.getInstance().load(context, new ConsentManager.LoadCallback() {
            @Override
            public void onLoaded(ConsentInfo info) {
                show(context, info);
            }

            @Override
            public void onError(String message, Throwable t) {
                // The error path still enables the button, without reporting a seen event.
                callbacks.onError(message, t);
                callbacks.enableButton();
            }
        });
    }

    private void show(Context context, ConsentInfo info) {
        // A clicked link with id "privacy" is reported as "Consent_list_privacy_click" with an
        // empty bundle.
        recyclerView.setAdapter(new ConsentAdapter(context, ConsentManager.getInstance().buildNodes(context, info,
                linkId -> report("Consent_list_" + linkId + "_click", new Bundle()))));
        report("Consent_list_view", new Bundle());
        callbacks.onInitialized();
        // Scrolling covers long lists, while the layout listener covers a list that fits on screen
        // and so is never scrolled.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                checkSeen();
            }
        });
        recyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                -> checkSeen());
    }

    /**
     * Once the list has been laid out down to its last row, the host may let the user agree.
     */
    private void checkSeen() {
        // No children means nothing is laid out yet; canScrollVertically(1) true means rows remain
        // below, so the end is not yet reached.
        if (seen || recyclerView.getChildCount() == 0 || recyclerView.canScrollVertically(1)) return;
        seen = true;
        report("Consent_list_seen", new Bundle());
        callbacks.enableButton();
    }

    private void report(String eventName, Bundle params) {
        // With no event listener set, every report is dropped.
        if (eventListener != null) eventListener.onEvent(eventName, params);
    }

    public static final class Builder {
        private final RecyclerView recyclerView;
        private final ConsentCallbacks callbacks;
        /**
         * Insertion order is kept; a second withDefault for the same component type replaces the
         * first.
         */
        private final Map<String, DefaultValue> defaults = new LinkedHashMap<>();
        private EventListener eventListener;

        private Builder(RecyclerView recyclerView, ConsentCallbacks callbacks) {
            this.recyclerView = recyclerView;
            this.callbacks = callbacks;
        }

        public Builder onEvent(EventListener listener) {
            eventListener = listener;
            return this;
        }

        public Builder withDefault(String componentType, DefaultValue value) {
            defaults.put(componentType, value);
            return this;
        }

        public ConsentTracker build() {
            return new ConsentTracker(this);
        }
    }
}
