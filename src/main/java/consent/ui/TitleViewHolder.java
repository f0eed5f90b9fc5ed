/*
 * Binds a title row with the node's title label styled by its depth, then reports the bind to
 * ConsentAnalytics with the constant 0.
 */
package consent.ui;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syvano.consentmodule.R;

import java.util.Objects;

import consent.analytics.ConsentAnalytics;
import consent.model.ConsentNode;

class TitleViewHolder extends BaseViewHolder {
    private final TextView label;

    public TitleViewHolder(@NonNull View itemView) {
        super(itemView);
        label = itemView.findViewById(R.id.title_text);
    }

    @Override
    public void bind(ConsentNode model) {
        // requireNonNull fails fast when a title row is bound to a node without a title.
        bindText(label, Objects.requireNonNull(model.getTitle()), model.getDepth());
        ConsentAnalytics.onItemBound(itemView, 0, model.getDepth());
    }
}
