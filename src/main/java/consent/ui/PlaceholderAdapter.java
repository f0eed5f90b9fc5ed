/*
 * Adapter that always shows exactly one row inflated from the placeholder layout; binding does
 * nothing, since the row has no data.
 */
package consent.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syvano.consentmodule.R;

public class PlaceholderAdapter extends RecyclerView.Adapter<PlaceholderAdapter.PlaceholderViewHolder> {
    @Override
    public void onBindViewHolder(@NonNull PlaceholderViewHolder holder, int position) {}

    @NonNull
    @Override
    public PlaceholderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView adds the view to the parent
        // itself.
        return new PlaceholderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_consent_placeholder, parent, false));
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Holder with no fields; the placeholder layout is shown as inflated.
     */
    static class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        public PlaceholderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
