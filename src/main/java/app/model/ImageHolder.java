/*
 * Bundles an ImageRequest with the cached drawable it produced, plus an optional ResultCallback
 * and tag given at construction. Only the drawable can be replaced later, through setDrawable; the
 * other fields stay as constructed.
 */
package app.model;

import android.graphics.Bitmap;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;
import network.ResultCallback;

public class ImageHolder {

    private CacheableBitmapDrawable drawable;
    private ImageRequest source;
    private ResultCallback meta;
    private Object tag;

    public ImageHolder(final ImageRequest source, CacheableBitmapDrawable drawable) {
        this.source = source;
        this.drawable = drawable;
    }

    public ImageHolder(final ImageRequest source, CacheableBitmapDrawable drawable, ResultCallback meta, Object tag) {
        this.source = source;
        this.drawable = drawable;
        this.meta = meta;
        this.tag = tag;
    }

    @Deprecated
    public Bitmap getBitmap() {

        // With no drawable held there is no bitmap to hand out, so null is returned.
        if (drawable != null) {
            return drawable.getBitmap();
        }

        return null;
    }

    public void setDrawable(CacheableBitmapDrawable drawable) {
        this.drawable = drawable;
    }

    public CacheableBitmapDrawable getDrawable() {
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
