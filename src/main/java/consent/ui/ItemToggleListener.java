/*
 * Callback a header row uses to ask for its node to be toggled.
 */
package consent.ui;

import androidx.recyclerview.widget.RecyclerView;

import consent.model.ConsentNode;

interface ItemToggleListener {
    void onItemToggled(ConsentNode model, RecyclerView.ViewHolder viewHolder);
}
