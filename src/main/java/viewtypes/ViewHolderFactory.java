package viewtypes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;

/**
 * One section of a list: its view type, the holder class and layout that show it, and its items.
 * A section of one item creates its holder unrecyclable: it is dropped when it leaves the screen
 * and made anew when it comes back (the adapter makes a removed section's holder recyclable again).
 * A section of many items recycles its holders.
 */
public class ViewHolderFactory {
    private final int viewType;
    private final Class<? extends RecyclerView.ViewHolder> holderClass;
    @LayoutRes
    private final int layoutId;
    private final List<?> items;
    private final boolean recyclable;
    private int position;

    ViewHolderFactory(int viewType, Class<? extends RecyclerView.ViewHolder> holderClass, @LayoutRes int layoutId,
                      List<?> items, boolean recyclable) {
        this.viewType = viewType;
        this.holderClass = holderClass;
        this.layoutId = layoutId;
        this.items = items;
        this.recyclable = recyclable;
    }

    static ViewHolderFactory single(int viewType, Class<? extends RecyclerView.ViewHolder> holderClass, int layoutId, Object item) {
        return new ViewHolderFactory(viewType, holderClass, layoutId, Collections.singletonList(item), false);
    }

    int getViewType() {
        return viewType;
    }

    Class<? extends RecyclerView.ViewHolder> getHolderClass() {
        return holderClass;
    }

    int getCount() {
        return items.size();
    }

    void setPosition(int position) {
        this.position = position;
    }

    /**
     * The adapter position of the section's first item.
     */
    public int getPosition() {
        return position;
    }

    public Object getItem(int adapterPosition) {
        return items.get(adapterPosition - position);
    }

    public View inflate(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(layoutId, parent, false);
    }

    /**
     * The holder classes are inner classes of the adapter or static ones taking the item view.
     */
    public RecyclerView.ViewHolder createViewHolder(Object adapter, View itemView) {
        RecyclerView.ViewHolder holder;
        try {
            if (holderClass.getEnclosingClass() != null && !java.lang.reflect.Modifier.isStatic(holderClass.getModifiers())) {
                Constructor<? extends RecyclerView.ViewHolder> constructor =
                        holderClass.getDeclaredConstructor(holderClass.getEnclosingClass(), View.class);
                holder = constructor.newInstance(adapter, itemView);
            } else {
                holder = holderClass.getDeclaredConstructor(View.class).newInstance(itemView);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + holderClass.getName(), e);
        }
        if (!recyclable) holder.setIsRecyclable(false);
        return holder;
    }
}
