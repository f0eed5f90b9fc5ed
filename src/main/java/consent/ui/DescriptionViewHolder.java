/*
 * Binds a description row, showing either the description text or, for the detail row, the
 * description's detail text, both with the description's styling.
 */
package consent.ui;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syvano.consentmodule.R;

import java.util.Objects;

import consent.analytics.ConsentAnalytics;
import consent.model.ConsentNode;

class DescriptionViewHolder extends BaseViewHolder {
    private final TextView label;

    public DescriptionViewHolder(@NonNull View itemView) {
        super(itemView);
        label = itemView.findViewById(R.id.item_text);
    }

    @Override
    public void bind(ConsentNode model) {
        // The adapter calls bindWithDetail for these rows, so this path is blocked.
        throw new UnsupportedOperationException("Call bind(ConsentModule, boolean) instead.");
    }

    public void bindWithDetail(ConsentNode model, boolean showDetail) {
        // requireNonNull fails fast if a node without a description reaches a description row.
        applyStyle(label, Objects.requireNonNull(model.getDescription()), model.getDepth(),
                showDetail ? model.getDescription().getDetail() : null);
        ConsentAnalytics.onItemBound(itemView, 1, model.getDepth());
    }
}
