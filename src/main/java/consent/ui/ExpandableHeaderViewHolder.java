/*
 * Binds an expandable header row: its title label, an arrow tinted to the title color, and a click
 * handler. The arrow is rotated to 90 degrees when the node is visible and to 0 when it is not. A
 * click animates the arrow first and then asks the listener, which is the adapter, to toggle the
 * node and rebuild rows.
 */
package consent.ui;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.syvano.consentmodule.R;

import java.util.Objects;

import consent.analytics.ConsentAnalytics;
import consent.model.ConsentNode;

class ExpandableHeaderViewHolder extends BaseViewHolder {
    private final ItemToggleListener listener;
    private final ImageView arrow;
    private final TextView label;

    private boolean expanded = false;

    public ExpandableHeaderViewHolder(ItemToggleListener listener, @NonNull View itemView) {
        super(itemView);
        this.listener = listener;
        label = itemView.findViewById(R.id.header_text);
        arrow = itemView.findViewById(R.id.header_arrow);
    }

    /**
     * Uses the same color rule applyStyle uses for headers, so the arrow matches the label: the
     * title's own non-zero color, otherwise the nested title color from depth 2 on.
     */
    private int colorFor(ConsentNode model) {
        if (model.getTitle() != null && model.getTitle().getTextColor() != 0) {
            return model.getTitle().getTextColor();
        }
        else if (model.getDepth() >= 2) {
            return ContextCompat.getColor(itemView.getContext(), R.color.consent_nested_title_text);
        }
        else {
            return ContextCompat.getColor(itemView.getContext(), R.color.consent_title_text);
        }
    }

    /**
     * The arrow is animated here rather than on rebind, because the adapter reports changes only
     * for rows after this header.
     */
    private void onHeaderClick(ConsentNode model, View view) {
        toggleArrow();
        listener.onItemToggled(model, this);
    }

    /**
     * Flips expanded and animates the arrow over 200 ms, to 90 degrees when expanding and back to
     * 0 when collapsing.
     */
    private void toggleArrow() {
        if (expanded) {
            expanded = false;
            arrow.animate().rotationBy(arrow.getRotation())
                            .rotation(0f).setInterpolator
                                    (new AccelerateDecelerateInterpolator())
                                    .setDuration(200L).start();
        }
        else {
            expanded = true;
            arrow.animate().rotationBy(arrow.getRotation())
                    .rotation(90f).setInterpolator
                            (new AccelerateDecelerateInterpolator())
                            .setDuration(200L).start();
        }
    }

    @Override
    public void bind(ConsentNode model) {
        int headerColor = colorFor(model);

        bindText(label, Objects.requireNonNull(model.getTitle()), model.getDepth());

        // Tint the arrow with the title color.
        ImageViewCompat.setImageTintList(arrow, ColorStateList.valueOf(headerColor));

        ConsentAnalytics.onItemBound(itemView, 2, model.getDepth());

        if (model.isVisible()) {
            expanded = true;
            arrow.setRotation(90f);
        }
        else {
            expanded = false;
            arrow.setRotation(0f);
        }

        // Replaced on every bind, so a click always toggles the node currently bound to this
        // reused holder.
        itemView.setOnClickListener(v -> {
            onHeaderClick(model, v);
        });
    }
}
