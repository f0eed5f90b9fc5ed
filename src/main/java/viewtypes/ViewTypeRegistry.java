/*
 * Keeps a list's sections in a TreeMap keyed by view type, so ascending view types give display
 * order. updatePositions gives each section the adapter position of its first item. The count,
 * lookup and remove methods call it first, so positions always match the current sections. The
 * builder collects the sections and fixes their positions once at build time.
 */
package viewtypes;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The sections of a list in the order of their view types, each from its ViewHolderFactory.
 */
public class ViewTypeRegistry {
    /**
     * The sorted order of this map is the order of the sections on screen.
     */
    private final TreeMap<Integer, ViewHolderFactory> factories;

    private ViewTypeRegistry(TreeMap<Integer, ViewHolderFactory> factories) {
        this.factories = factories;
    }

    /**
     * For example, sections 1 (one item), 5 (three items) and 9 (two items) get positions 0, 1 and
     * 4, for six items in all.
     */
    private void updatePositions() {
        int position = 0;
        for (ViewHolderFactory factory : factories.values()) {
            factory.setPosition(position);
            position += factory.getCount();
        }
    }

    public boolean hasViewType(int viewType) {
        return factories.containsKey(viewType);
    }

    public ViewHolderFactory getFactoryForType(int viewType) {
        return factories.get(viewType);
    }

    /**
     * A linear scan by class identity that returns the first match in view-type order, or null.
     */
    public ViewHolderFactory getFactoryForClass(Class<?> holderClass) {
        for (ViewHolderFactory factory : factories.values()) {
            if (factory.getHolderClass() == holderClass) return factory;
        }
        return null;
    }

    /**
     * A holder is reused while its section is registered; the adapter releases the holders of a
     * removed section as they leave the window, and the others once, when it leaves its list.
     */
    public boolean isReusable(Class<? extends RecyclerView.ViewHolder> holderClass) {
        return getFactoryForClass(holderClass) != null;
    }

    /**
     * @return The first and the last adapter position the section held.
     */
    public int[] removeViewType(int viewType) {
        // Positions are refreshed first so the returned range is current; the view type must be
        // registered.
        updatePositions();
        ViewHolderFactory factory = factories.remove(viewType);
        // In the example above, removing 5 returns {1, 3}, and the second refresh moves section 9
        // to position 1.
        int[] range = {factory.getPosition(), factory.getPosition() + factory.getCount() - 1};
        updatePositions();
        return range;
    }

    public int getItemCount() {
        updatePositions();
        int count = 0;
        for (ViewHolderFactory factory : factories.values()) count += factory.getCount();
        return count;
    }

    /**
     * Returns the first section whose end is past the position; in the example, position 4 is not
     * below 1+3 but is below 4+2, so it gives 9.
     */
    public int getItemViewType(int position) {
        updatePositions();
        for (Map.Entry<Integer, ViewHolderFactory> entry : factories.entrySet()) {
            ViewHolderFactory factory = entry.getValue();
            if (position < factory.getPosition() + factory.getCount()) return entry.getKey();
        }
        // Reached for a position at or past the item count.
        throw new IndexOutOfBoundsException("No view type at " + position);
    }

    public static class ViewTypeRegistryBuilder {
        private final TreeMap<Integer, ViewHolderFactory> factories = new TreeMap<>();

        public ViewTypeRegistryBuilder add(int viewType, Class<? extends RecyclerView.ViewHolder> holderClass,
                                           @LayoutRes int layoutId, Object item) {
            // Adding a view type that is already present replaces its section.
            factories.put(viewType, ViewHolderFactory.single(viewType, holderClass, layoutId, item));
            return this;
        }

        public ViewTypeRegistryBuilder addAll(int viewType, Class<? extends RecyclerView.ViewHolder> holderClass,
                                              @LayoutRes int layoutId, List<?> items) {
            factories.put(viewType, new ViewHolderFactory(viewType, holderClass, layoutId, items, true));
            return this;
        }

        public ViewTypeRegistry build() {
            // Positions are set here so getPosition is valid before any count or lookup call.
            ViewTypeRegistry registry = new ViewTypeRegistry(factories);
            registry.updatePositions();
            return registry;
        }
    }
}
