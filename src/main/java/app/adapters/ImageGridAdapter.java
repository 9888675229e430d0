/*
 * Backs a grid of photo previews from a growable list of media items. The first and last positions
 * render one shared 1x1 spacer, and every other position renders a preview view whose image is
 * sized, inset and loaded from the item at that position. Items are appended one at a time with
 * addPhoto and dropped in bulk with clearPhotos, and neither method notifies observers, so the
 * caller must trigger the redraw. The cell size and the preload switch are fixed at construction.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.views.ProfilePicPreviewView;
import at.meldalin.quatscha.views.QuatschaImageView;

import app.billing.AppConfig;
import app.util.UiHelper;

import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {
    private ArrayList<MediaItem> photos;
    private Context context;
    private Handler handler;
    private View spacerView;
    private int imageWidth, imageHeight;
    private boolean preloadEnabled = false;

    @SuppressLint("NewApi")
    public ImageGridAdapter(final Activity a, final Handler h, int imageHeight, int imageWidth, boolean usePreloader) {
        this.context = a;
        this.handler = h;
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
        // One spacer instance is created up front and returned for both edge positions, so it is
        // never rebuilt while scrolling.
        spacerView = new View(context);
        spacerView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
        preloadEnabled = usePreloader;
    }

    public void addPhoto(final MediaItem photo) {
        if (photos == null)
            photos = new ArrayList<MediaItem>();

        photos.add(photo);
    }

    public void clearPhotos() {
        // Nulling the list rather than emptying it makes getCount report 0 until the next addPhoto
        // creates a fresh list.
        photos = null;
    }

    @Override
    public int getCount() {
        return photos == null ? 0 : photos.size();
    }

    @Override
    public MediaItem getItem(int position) {
        if (photos != null && position < photos.size())
            return photos.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep recycled spacers and preview views in separate pools, so getView
        // normally receives a convertView of the matching kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With a single photo both conditions hold at position 0, so only the spacer shows; the
        // items stored at the edge positions are never drawn as images.
        if (position == 0 || position == getCount() - 1)
            return 0;
        return 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 0) {
            return spacerView;
        }
        // The instanceof check still guards the cast below in case a view of another kind is
        // passed in.
        if (convertView == null || !(convertView instanceof ProfilePicPreviewView)) {
            convertView = new ProfilePicPreviewView(context, handler);
        }
        QuatschaImageView image = ((ProfilePicPreviewView) convertView).getImage();
        image.setInitialHeight(imageHeight);
        image.setInitialWidth(imageWidth);
        image.setImageFitType(1);
        MediaItem item = photos.get(position);
        image.setOverlay(item);
        image.setRotateCount(item.count);
        image.setAgeRating(item.total);
        // When preloading is on, positions past AppConfig.maxLength go through loadImage with
        // extra arguments; every other case uses the plain load call.
        if (preloadEnabled && position > AppConfig.maxLength)
            image.loadImage(item.getLevel(), item.getType(), -1, false, 4);
        else
            image.load(item.getLevel(), item.getType(), -1);

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(imageWidth, imageHeight);
        convertView.setLayoutParams(params);
        // The image is 32dp smaller than the cell on each axis and centred, which leaves a 16dp
        // border on each side; e.g. if dpToPx(32) gives 64, a 300x300 cell holds a 236x236 image.
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(imageWidth - UiHelper.dpToPx(32),
                imageHeight - UiHelper.dpToPx(32));
        params2.addRule(RelativeLayout.CENTER_IN_PARENT);
        image.setLayoutParams(params2);
        return convertView;
    }
}
