package consent.model;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

import consent.text.ConsentLabel;

/**
 * One item of the consent list. An expandable item is visible while it is expanded; the other
 * items are visible while the item above them is.
 */
public class ConsentNode {
    private final ConsentLabel title;
    private final ConsentLabel description;
    private final List<ConsentNode> children;
    private final int depth;
    private final boolean expandable;
    private boolean visible;

    public ConsentNode(ConsentLabel title, ConsentLabel description, List<ConsentNode> children,
                       int depth, boolean expandable, boolean visible) {
        this.title = title;
        this.description = description;
        this.children = children;
        this.depth = depth;
        this.expandable = expandable;
        this.visible = visible;
    }

    public ConsentLabel getTitle() {
        return title;
    }

    public ConsentLabel getDescription() {
        return description;
    }

    public List<ConsentNode> getChildren() {
        return children;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    /**
     * Expands or collapses the item: the items below it follow; an expandable one below stays
     * collapsed.
     */
    public void toggle() {
        visible = !visible;
        for (ConsentNode child : childList()) child.show(visible);
    }

    /**
     * Rows the list removes below the header when the item collapses.
     */
    public int getRowsRemovedOnCollapse() {
        int hidden = ownRows(false);
        for (ConsentNode child : childList()) hidden += child.rowsIfShown(false);
        return rows() - hidden;
    }

    /**
     * Rows the list inserts below the header when the item expands.
     */
    public int getRowsInsertedOnExpand() {
        int shown = ownRows(true);
        for (ConsentNode child : childList()) shown += child.rowsIfShown(true);
        return shown - rows();
    }

    private void show(boolean shown) {
        visible = shown && !expandable;
        for (ConsentNode child : childList()) child.show(visible);
    }

    private List<ConsentNode> childList() {
        return hasChildren() ? children : Collections.<ConsentNode>emptyList();
    }

    private int rows() {
        int rows = ownRows(visible);
        for (ConsentNode child : childList()) rows += child.rows();
        return rows;
    }

    private int rowsIfShown(boolean shown) {
        boolean nowVisible = shown && !expandable;
        int rows = ownRows(nowVisible);
        for (ConsentNode child : childList()) rows += child.rowsIfShown(nowVisible);
        return rows;
    }

    /**
     * The rows the list adapter gives this item itself, as it flattens the items.
     */
    private int ownRows(boolean asVisible) {
        boolean hasTitle = title != null && !TextUtils.isEmpty(title.getText());
        boolean header = expandable && hasChildren();
        if (!asVisible) return header ? 1 : 0;
        int rows = header || hasTitle ? 1 : 0;
        if (description != null) {
            if (!TextUtils.isEmpty(description.getText())) rows++;
            if (description.getOptions() != null) rows += description.getOptions().size();
            if (!TextUtils.isEmpty(description.getDetail())) rows++;
        }
        return rows;
    }
}
