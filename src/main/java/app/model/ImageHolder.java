package app.model;

import android.graphics.Bitmap;

import cache.CachedFile;
import network.ResultCallback;

/**
 * meta and tag are set only by the four-argument constructor and stay null otherwise.
 */
public class ImageHolder {

    private CachedFile drawable;
    private ImageRequest source;
    private ResultCallback meta;
    private Object tag;

    public ImageHolder(final ImageRequest source, CachedFile drawable) {
        this.source = source;
        this.drawable = drawable;
    }

    public ImageHolder(final ImageRequest source, CachedFile drawable, ResultCallback meta, Object tag) {
        this.source = source;
        this.drawable = drawable;
        this.meta = meta;
        this.tag = tag;
    }

    /**
     * Returns null while no cached file is set.
     */
    @Deprecated
    public Bitmap getBitmap() {

        if (drawable != null) {
            return drawable.getBitmap();
        }

        return null;
    }

    public void setDrawable(CachedFile drawable) {
        this.drawable = drawable;
    }

    public CachedFile getDrawable() {
        return drawable;
    }

    public ImageRequest getSource() {
        return source;
    }

    public ResultCallback getMeta() {
        return meta;
    }

    public Object getTag() {
        return tag;
    }


}
