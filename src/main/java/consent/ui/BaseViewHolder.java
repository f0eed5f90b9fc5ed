/*
 * Shared base for the consent list's row holders. Subclasses implement bind and set text through
 * bindText or applyStyle. Those methods take color and size from the label, or, when the label
 * leaves them at zero, from defaults chosen by the holder's concrete type and the nesting level.
 * Title and header rows get title colors and a per-level title size; all other rows get body
 * colors and sizes.
 */
package consent.ui;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.syvano.consentmodule.R;

import consent.model.ConsentNode;
import consent.text.ConsentLabel;

abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * Reads a dimension resource as whole pixels, which is why callers pass COMPLEX_UNIT_PX to
     * setTextSize.
     */
    private int dimenPx(@DimenRes int id) {
        return itemView.getContext().getResources().getDimensionPixelSize(id);
    }

    public abstract void bind(ConsentNode model);

    /**
     * Shows the label's own text, the same as applyStyle with no override.
     */
    protected final void bindText(TextView textView, ConsentLabel model, int level) {
        applyStyle(textView, model, level, null);
    }

    /**
     * A non-null overrideText replaces the label text but keeps the label's color and size;
     * DescriptionViewHolder uses it for detail text and OptionViewHolder for an option.
     */
    protected final void applyStyle(TextView textView,
                                    ConsentLabel model,
                                    int level,
                                    @Nullable CharSequence overrideText) {
        if (model == null) {
            throw new NullPointerException("model: " + model + ", depth: " + level);
        }

        if (overrideText == null) {
            overrideText = model.getText();
        }
        textView.setText(overrideText);

        // A color of zero counts as unset. Default example: a title at level 2 or deeper gets the
        // nested title color, while levels 0 and 1 get the regular title color.
        if (model.getTextColor() != 0) {
            textView.setTextColor(model.getTextColor());
        }
        else if (this instanceof TitleViewHolder || this instanceof ExpandableHeaderViewHolder) {
            if (level >= 2) {
                textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.consent_nested_title_text));
            }
            else {
                textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.consent_title_text));
            }
        }
        else {
            textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.consent_body_text));
        }

        // A size of zero counts as unset. A non-zero size goes through setTextSize(float), which
        // Android reads as scaled pixels, not raw pixels.
        if (model.getTextSize() != 0) {
            textView.setTextSize(model.getTextSize());
        }
        else if (!(this instanceof TitleViewHolder) && !(this instanceof ExpandableHeaderViewHolder)) {
            if (level >= 1) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPx(R.dimen.consent_nested_body_text_size));
            }
            else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPx(R.dimen.consent_body_text_size));
            }
        }
        else {
            // Title and header sizes: levels 0, 1 and 2 each have their own resource, and any
            // other level, including 3 and above, uses the deep size.
            if (level == 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPx(R.dimen.consent_title_text_size));
            }
            else if (level == 1) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPx(R.dimen.consent_title_text_size_level1));
            }
            else if (level == 2) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPx(R.dimen.consent_title_text_size_level2));
            }
            else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPx(R.dimen.consent_title_text_size_deep));
            }
        }

        if (overrideText instanceof Spannable) {
            // Make links clickable in case of Spannable.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
