/*
 * Binds an ItemList to a grid of square thumbnails of thumbSize pixels, one QuatschaImageView per
 * item. setContentList swaps the list and redraws, and getView reuses image views and loads each
 * one by item name for PicMsg items or by level value otherwise.
 */
package app.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import app.model.ItemList;
import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.views.QuatschaImageView;

public class ContentGridAdapter extends BaseAdapter {

    private Context context;
    private int thumbSize;
    private ItemList contentList;
    private Handler handler = new Handler();

    public ContentGridAdapter(Context context, int thumbSize) {
        this.context = context;
        this.thumbSize = thumbSize;
    }

    @Override
    public int getCount() {
        return contentList != null ? contentList.getItemCount() : 0;
    }

    @Override
    public MediaItem getItem(int position) {
        return contentList != null && position < contentList.getItemCount() ? contentList.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuatschaImageView image;

        // Recycled views keep the size and fit settings, which are set only when a view is
        // created.
        if (convertView instanceof QuatschaImageView) {
            image = (QuatschaImageView) convertView;
        } else {
            image = new QuatschaImageView(context, handler);
            image.setInitialHeight(thumbSize);
            image.setInitialWidth(thumbSize);
            image.setImageFitType(1);
            image.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
        }

        // contentList is used without a null check; getCount returns 0 while it is null, so
        // getView is not called then.
        image.setOverlay(contentList.getItem(position));
        image.setRotateCount(contentList.getItem(position).count);
        image.setAgeRating(contentList.getItem(position).total);
        // PicMsg items are loaded by name and all others by level value; -1 and true are passed as
        // fixed arguments.
        image.loadImage(
                contentList.getItemMediaType(position) == MultimediaContentType.PicMsg ? contentList.getItemName(position) : (Object) contentList.getItemLevel(position),
                contentList.getItemMediaType(position), -1, true);
        return image;
    }

    public void setContentList(ItemList contentList) {
        this.contentList = contentList;
        notifyDataSetChanged();
    }
}
