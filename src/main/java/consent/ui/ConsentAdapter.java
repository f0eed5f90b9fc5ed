/*
 * Flattens a forest of ConsentNode trees into RecyclerView rows. A depth-first walk gives each
 * node zero or more rows at consecutive positions: a header or title, a description, one row per
 * option, and a detail row. These are recorded in parallel maps of node, view type, option index
 * and detail flag, and binding reads those maps by position. When a header is clicked, the adapter
 * toggles the node, clears and rebuilds every map, then reports the rows after the header as
 * removed or inserted, using counts the node supplies.
 */
package consent.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syvano.consentmodule.R;
import com.google.android.material.internal.ThemeEnforcement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import consent.model.ConsentNode;

public class ConsentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemToggleListener {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int ITEM_TITLE = 1;
    private static final int ITEM_DESCRIPTION = 2;
    private static final int ITEM_EXPANDABLE_HEADER = 3;
    private static final int ITEM_OPTION = 4;

    private final LayoutInflater inflater;
    private final List<ConsentNode> nodes;
    /**
     * Maps a row position to the node it shows; its highest key drives nextPosition, so positions
     * stay contiguous from 0.
     */
    private final SortedMap<Integer, ConsentNode> nodesByPosition = new TreeMap<>();
    private final SortedMap<Integer, Integer> typesByPosition = new TreeMap<>();
    /**
     * Maps an option row's position to the option's index in the description's option list; shared
     * with every OptionViewHolder.
     */
    private final Map<Integer, Integer> indexByPosition = new HashMap<>();
    /**
     * Description rows that show the detail text instead of the main description.
     */
    private final Set<Integer> expandedPositions = new HashSet<>();

    private boolean built = false;

    private interface ChildProvider<T> {
        List<T> getChildren(T model);
    }

    private interface NodeVisitor<T> {
        void accept(T node);
    }

    /**
     * Pre-order walk: a node is visited before its children, so parents get earlier positions than
     * their descendants. Children are visited whatever the parent's visibility.
     */
    private <T> void walkTree(T parent,
                              ChildProvider<T> childProvider,
                              NodeVisitor<T> nodeVisitor) {
        nodeVisitor.accept(parent);
        List<T> children = childProvider.getChildren(parent);
        if (children != null && children.size() > 0) {
            for (T child : children) {
                walkTree(child, childProvider, nodeVisitor);
            }
        }
    }

    private <T> void walkAll(List<T> parents,
                              ChildProvider<T> childProvider,
                              NodeVisitor<T> nodeVisitor) {
        if (parents == null) {
            return;
        }
        for (T parent : parents) {
            walkTree(parent, childProvider, nodeVisitor);
        }
    }

    /**
     * ThemeEnforcement.isMaterialTheme decides whether the given context is used as is or wrapped with ConsentTheme before
     * inflating.
     */
    @SuppressLint("RestrictedApi")
    public ConsentAdapter(Context context, List<ConsentNode> nodes) {
        this.nodes = nodes;
        if (ThemeEnforcement.isMaterialTheme(context)) {
            inflater = LayoutInflater.from(context);
        }
        else {
            inflater = LayoutInflater.from(new ContextThemeWrapper(context, R.style.ConsentTheme));
        }
        buildItems();
    }

    /**
     * Next free position: one past the highest used key, or 0 when the map is empty, since
     * TreeMap.lastKey throws NoSuchElementException in that case.
     */
    private int nextPosition() {
        try {
            return nodesByPosition.lastKey() + 1;
        }
        catch (NoSuchElementException ex) {
            return 0;
        }
    }

    /**
     * Drops every position map and rebuilds from the current node states; called after each
     * toggle, because a change in one node shifts every later position.
     */
    private void invalidate() {
        built = false;
        nodesByPosition.clear();
        typesByPosition.clear();
        expandedPositions.clear();
        indexByPosition.clear();
        buildItems();
    }

    /**
     * Example, starting from an empty map: a visible node with a title, a description, two options
     * and a detail gets 0 title, 1 description, 2 and 3 options with indexes 0 and 1, and 4
     * description flagged as detail. The next node starts at 5.
     */
    private void flattenNode(ConsentNode node) {
        boolean hasTitle = node.getTitle() != null && !TextUtils.isEmpty(node.getTitle().getText());
        boolean hasDescription = node.getDescription() != null && !TextUtils.isEmpty(node.getDescription().getText());
        boolean hasDescriptionDetail = node.getDescription() != null &&
                                        !TextUtils.isEmpty(node.getDescription().getDetail());
        int options = node.getDescription() != null &&
                       node.getDescription().getOptions() != null ?
                      node.getDescription().getOptions().size() : 0;

        if (node.isVisible()) {
            int pos = nextPosition();
            // An expandable node with children shows a header instead of a title, so it never gets
            // both.
            if (node.isExpandable() && node.hasChildren()) {
                // Consume expandable header.
                nodesByPosition.put(pos, node);
                typesByPosition.put(pos++, ITEM_EXPANDABLE_HEADER);
            }
            else if (hasTitle) {
                // Consume title.
                nodesByPosition.put(pos, node);
                typesByPosition.put(pos++, ITEM_TITLE);
            }

            if (hasDescription) {
                // Consume description.
                nodesByPosition.put(pos, node);
                typesByPosition.put(pos++, ITEM_DESCRIPTION);
            }

            if (options > 0) {
                for (int i = 0; i < options; ++i) {
                    // Consume options.
                    nodesByPosition.put(pos, node);
                    typesByPosition.put(pos, ITEM_OPTION);
                    indexByPosition.put(pos, i);
                    pos++;
                }
            }

            // pos is not advanced here because this is the node's last row; the next node's
            // position comes from nextPosition.
            if (hasDescriptionDetail) {
                // Consume description detail.
                nodesByPosition.put(pos, node);
                typesByPosition.put(pos, ITEM_DESCRIPTION);
                expandedPositions.add(pos);
            }
        }
        else if (node.isExpandable() && node.hasChildren()) {
            // A collapsed node only shows its expandable header.
            int pos = nextPosition();
            nodesByPosition.put(pos, node);
            typesByPosition.put(pos, ITEM_EXPANDABLE_HEADER);
        }
    }

    private void buildItems() {
        walkAll(nodes, ConsentNode::getChildren, this::flattenNode);
        built = true;
    }

    @Override
    public void onItemToggled(ConsentNode model, RecyclerView.ViewHolder viewHolder) {
        // Read before toggle: a visible node is collapsing, so its rows are removed.
        boolean remove = model.isVisible();
        int fromPosition = viewHolder.getAdapterPosition();

        int notifyCount = remove ? model.getRowsRemovedOnCollapse() : model.getRowsInsertedOnExpand();
        model.toggle();

        invalidate();

        // The changed rows start just after the header. Example: a header at 3 collapsing a node
        // whose collapse count is 4 removes positions 4 to 7, and the header row itself is not
        // rebound.
        if (remove)
            notifyItemRangeRemoved(fromPosition + 1, notifyCount);
        else
            notifyItemRangeInserted(fromPosition + 1, notifyCount);
    }

    @Override
    public int getItemCount() {
        // Rebuilds lazily if the maps are not marked built.
        if (!built) {
            invalidate();
        }
        return typesByPosition.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Unboxes the stored type, so a position outside the built range throws
        // NullPointerException.
        return typesByPosition.get(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Description rows need the detail flag, so they go through bindWithDetail; their plain
        // bind throws.
        if (holder instanceof DescriptionViewHolder) {
            ((DescriptionViewHolder) holder).bindWithDetail(nodesByPosition.get(position),
                    expandedPositions.contains(position));
        }
        else {
            ((BaseViewHolder) holder).bind(nodesByPosition.get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case ITEM_TITLE:
                return new TitleViewHolder(inflater.inflate(R.layout.item_consent_title,
                        parent, false));
            case ITEM_DESCRIPTION:
                return new DescriptionViewHolder(inflater.inflate(R.layout.item_consent_description,
                        parent, false));
            case ITEM_EXPANDABLE_HEADER:
                return new ExpandableHeaderViewHolder(this, inflater.inflate(R.layout.item_consent_header,
                        parent, false));
            case ITEM_OPTION:
                return new OptionViewHolder(indexByPosition, inflater.inflate(R.layout.item_consent_option,
                        parent, false));
        }
        throw new IllegalArgumentException("Unknown type: " + viewType);
    }
}
