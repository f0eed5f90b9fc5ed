/*
 * Supplies a horizontal list of landing-page images for one package, where each item is an image
 * view. Glide loads each picture when its item attaches to the window, using a numbered image
 * address built from the package name and page index. Binding does no work, because loading is
 * tied to attachment instead.
 */
package app.popup;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import network.ApiConfig;

public class LandingPageAdapter extends RecyclerView.Adapter<LandingPageAdapter.PageHolder> {
    private String landingName;
    private int pageCount;
    /**
     * Bitmaps held in this map are recycled when the adapter leaves its RecyclerView.
     */
    private Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<>());

    public LandingPageAdapter(String landingName, int pageCount) {
        this.landingName = landingName;
        this.pageCount = pageCount;

        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PageHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_page, parent, false));
    }

    @Override
    public void onViewAttachedToWindow(@NonNull PageHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The position wraps modulo pageCount, so position 7 with 3 pages gives index 1, which
        // loads image 2. With a pageCount of zero no items exist, so this is never reached.
        holder.loadImage(holder.getAdapterPosition() % pageCount);
    }

    @Override
    public int getItemCount() {
        return pageCount;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Nested scrolling is off, so this strip scrolls on its own without driving an enclosing
        // scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        for (Bitmap b : bitmapCache.values()) {
            b.recycle();
        }
    }

    private String buildUrl(String packageName , int position) {
        return "https://www.landing-pages.example/landing/" + packageName + "/" + position + ".jpg";
    }

    class PageHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView image;

        PageHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.image);
        }

        void loadImage(int position) {
            // Image files are numbered from 1, so index 0 requests image 1.
            String url = buildUrl(landingName, position + 1);
            Glide.with(itemView.getContext())
                    .applyDefaultRequestOptions(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                    .load(ApiConfig.redirectUrl(url)).into(image);
        }
    }
}
