/*
 * Binds one option row. The option index for its adapter position, read from the adapter's shared
 * position map, picks the option text. That text replaces the description text while keeping the
 * description's styling.
 */
package consent.ui;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syvano.consentmodule.R;

import java.util.Map;

import consent.analytics.ConsentAnalytics;
import consent.model.ConsentNode;

class OptionViewHolder extends BaseViewHolder {
    /**
     * The adapter's own map, refilled on each rebuild, so lookups see the current layout.
     */
    private final Map<Integer, Integer> indexMap;
    private final TextView label;

    public OptionViewHolder(@NonNull Map<Integer, Integer> indexMap, @NonNull View itemView) {
        super(itemView);
        this.indexMap = indexMap;
        label = itemView.findViewById(R.id.item_text);
    }

    @Override
    public void bind(ConsentNode model) {
        applyStyle(label,
                model.getDescription(),
                model.getDepth(),
                model.getDescription().getOptions().get(indexMap.get(getAdapterPosition())));
        ConsentAnalytics.onItemBound(itemView, 3, model.getDepth());
    }
}
