package consent.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.CompoundButton;

import com.syvano.consentmodule.R;

import java.lang.ref.WeakReference;

import consent.ConsentRules;
import consent.ConsentTracker;

/**
 * Hook each consent row calls once bound (type 0 title, 1 description, 2 header, 3 option). An
 * option row is a switch for its choice: it shows the stored choice, stores the user's and
 * reports it as an event.
 */
public final class ConsentAnalytics {
    /**
     * The shown list's tracker keeps the listener; held weakly, it goes with the list.
     */
    private static volatile WeakReference<ConsentTracker.EventListener> listener = new WeakReference<>(null);

    private ConsentAnalytics() {
    }

    public static void setListener(ConsentTracker.EventListener eventListener) {
        listener = new WeakReference<>(eventListener);
    }

    public static void onItemBound(View itemView, int type, int depth) {
        View label = itemView.findViewById(R.id.item_text);
        if (type != 3 || !(label instanceof CompoundButton)) return;
        CompoundButton choice = (CompoundButton) label;
        CharSequence text = choice.getText();
        ConsentRules.ChoiceSpan[] spans = text instanceof Spanned
                ? ((Spanned) text).getSpans(0, text.length(), ConsentRules.ChoiceSpan.class)
                : new ConsentRules.ChoiceSpan[0];
        choice.setOnCheckedChangeListener(null);
        if (spans.length == 0) return;
        ConsentRules.ChoiceSpan span = spans[0];
        Context context = itemView.getContext().getApplicationContext();
        choice.setChecked(ConsentRules.getInstance().isChosen(context, span.key));
        choice.setOnCheckedChangeListener((button, checked) -> {
            ConsentRules.getInstance().setChosen(itemView.getContext(), span.key, checked);
            ConsentTracker.EventListener current = listener.get();
            if (current != null) {
                Bundle params = new Bundle();
                params.putBoolean("user_choice", checked);
                current.onEvent("Consent_list_" + span.id + "_switch", params);
            }
        });
    }
}
