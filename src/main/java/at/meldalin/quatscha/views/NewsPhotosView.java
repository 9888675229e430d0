/*
 * Renders a news entry about new photos: a header built by NewsPicAndIconView when a profile is
 * given, plus either one large image for a single media item or a UGCContentListView strip for
 * several. The constructor inflates the layout and caches the child views. bind must then run for
 * each entry, because it resets the image, sizes it, switches visibility and rewires the click
 * handler. Tapping the large image opens the whole item list through UiHelper.openUgcContentList.
 */
package at.meldalin.quatscha.views;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.billing.FriendListCache;
import app.model.ContactEntry;
import app.model.ItemList;
import app.model.NewsItem;
import app.util.UiHelper;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;

import java.util.ArrayList;
import java.util.Iterator;

public class NewsPhotosView extends LinearLayout {
    NewsPicAndIconView picAndIcon;
    UGCContentListView mediaList;
    QuatschaImageView mediaImage;
    View separator;


    public NewsPhotosView(Activity context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.view_newsphotos, this);
        this.setOrientation(VERTICAL);
        mediaList = (UGCContentListView) contentView.findViewById(R.id.newsphotos_medialist);
        picAndIcon = (NewsPicAndIconView) contentView.findViewById(R.id.newsphotos_picandicon);
        mediaImage = (QuatschaImageView) contentView.findViewById(R.id.newsphotos_media);
        separator = contentView.findViewById(R.id.newsphotos_newsseparator);
    }

    /**
     * items must hold at least one element, because items.get(0) is read unconditionally. A null
     * user hides the header and skips both header bind calls. A null item gives a white
     * background, no separator and a header timestamp of 0.
     */
    public void bind(final Activity ctx, final Handler quiHandler, int width, final Profile user, final ArrayList<MediaItem> items, final int userId, NewsItem item) {
        final boolean unknownUserId = user == null;
        final boolean knownUserId = !unknownUserId;

        if(unknownUserId) {
            picAndIcon.setVisibility(GONE);
        } else {
            picAndIcon.setVisibility(VISIBLE);
        }
        mediaList.init(quiHandler, width);

        if(item == null) {
            this.setBackgroundResource(R.color.white);
        }
        // Clears any drawable left over from an earlier bind before the new image is loaded.
        mediaImage.setImageDrawable(null);
        // Height is two thirds of width, with the integer division done first: width 1080 gives
        // 360 * 2 = 720, and width 100 gives 33 * 2 = 66.
        int height = width / 3 * 2;
        mediaImage.setInitialHeight(height);
        mediaImage.setInitialWidth(width);
        LayoutParams params = (LayoutParams) mediaImage.getLayoutParams();
        params.width = width;
        params.height = height;
        mediaImage.setLayoutParams(params);

        // hide seperator between news items
        separator.setVisibility(item == null ? GONE : VISIBLE);

        mediaImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no profile was passed, the title comes from the friend cache entry whose id
                // equals userId; otherwise it is the first item's label. It stays empty if no
                // cache entry matches.
                String title = "";
                if(unknownUserId) {
                    Iterator<ContactEntry> iter = FriendListCache.getInstance().getItems().iterator();
                    while(iter.hasNext()) {
                        ContactEntry e = iter.next();
                        if(e.id == userId) {
                            title = e.name;
                            break;
                        }
                    }
                } else {
                    title = items.get(0).getLabel();
                }

                UiHelper.openUgcContentList(ctx, new ItemList(items), title, 0);
            }
        });

        MediaItem mediaItem = items.get(0);
        if(items.size() == 1) { // active the mediaImage element and deactivate the mediaList element

            int type;
            String[] args;

            if (items.get(0).isVisible()) {
                mediaImage.setOverlay(R.drawable.play_overlay);
            }

            mediaImage.setThreadHandler(quiHandler);
            mediaImage.setRotateCount(mediaItem.count);
            mediaImage.setAgeRating(mediaItem.total);
            mediaImage.loadImage(mediaItem.getLevel(), mediaItem.getType(), -1, false);
            mediaImage.setVisibility(VISIBLE);
            mediaList.setVisibility(GONE);
            if(knownUserId) {

                // Two checks pick one of four header strings. isVisible() chooses between the
                // 1b/1d pair and the 1a/1c pair, and a non-empty getText() chooses the text over
                // the label as the second argument.
                if (mediaItem.isVisible()) {
                    if(mediaItem.getText() != null && mediaItem.getText().length() > 0) {
                        type = R.string.type_newphotos1b;
                        args = new String[] { mediaItem.getDescription(), mediaItem.getText()};
                    } else {
                        type = R.string.type_newphotos1d;
                        args = new String[] { mediaItem.getDescription(), mediaItem.getLabel()};
                    }
                } else if(mediaItem.getText() != null && mediaItem.getText().length() > 0) {
                    type = R.string.type_newphotos1a;
                    args = new String[] { mediaItem.getDescription(), mediaItem.getText()};
                } else {
                    type = R.string.type_newphotos1c;
                    args = new String[] { mediaItem.getDescription(), mediaItem.getLabel()};
                }

                picAndIcon.bindNewsItemDefault(ctx, null, quiHandler, 2, type, args, item == null ? 0 : item.timestamp, user, items, null, 0);
            }

        } else {
            // v records any item with isVisible() true and u any item with it false. Both set
            // picks type_newphotos2c, only u picks 2a, and otherwise 2b is used.
            boolean v = false, u = false;

            for(MediaItem m : items) {
                if(m.isVisible())
                    v = true;
                else
                    u = true;
            }

            int type = v && u ? R.string.type_newphotos2c : u ? R.string.type_newphotos2a : R.string.type_newphotos2b;

            mediaList.enableClicks(mediaItem.getLabel());
            mediaList.populate(items, 2, false, false);
            mediaImage.setVisibility(GONE);
            mediaList.setVisibility(VISIBLE);

            if(user != null) {
                // The count argument shows "10+" when exactly 11 items arrive and the plain size
                // otherwise, so 4 items give "4".
                picAndIcon.bindNewsItemDefault(ctx, null, quiHandler, 2, type, new String[]{mediaItem.getDescription(), items.size() == 11 ? "10+" : "" + items.size(), mediaItem.getLabel()}, item == null ? 0 : item.timestamp, user, items, null, 0);
            }
        }
    }
}
