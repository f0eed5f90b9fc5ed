package app.glide.drawable;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;

/**
 * A simple {@link Drawable} implementation of {@link Resource}.
 */
final class SimpleDrawableResource extends DrawableResource<Drawable> {

    private SimpleDrawableResource(Drawable drawable) {
        super(drawable);
    }

    /**
     * Returns a new drawable resource if the given drawable is not null.
     */
    @Nullable
    static Resource<Drawable> wrap(@Nullable Drawable drawable) {
        return drawable != null
                ? new SimpleDrawableResource(drawable)
                : null;
    }

    @NonNull
    @Override
    public Class<Drawable> getResourceClass() {
        // Reports the runtime class, so subclasses are reported as themselves rather than as
        // Drawable.
        return (Class<Drawable>) drawable.getClass();
    }

    @Override
    public int getSize() {
        // Assumes 4 bytes per pixel.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }

    @Override
    public void recycle() {
        // do nothing
    }

}
