/*
 * Shows one of the user's media items together with up to five other users who commented on it,
 * liked it or added it as a favorite, plus a "read more" line and a comment action button. The
 * constructor inflates the layout, sizes the photo from the item width and hides all five user
 * rows. bind then fills the photo and picks texts, flags and click targets from newsItem.kind.
 * Kinds 1 and 9 are treated as comments, kind 11 as likes, and every other kind as favorites. Each
 * later bind call resets the photo and every row, so one instance can be bound again and again.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.UserInfo;
import at.meldalin.quatscha.erotiknd.R;
import app.model.NewsItem;
import app.util.ConnectionHelper;
import app.util.UiHelper;

import java.util.ArrayList;

public class NewsCommentsPhotoView extends LinearLayout
{

    /** Reference to the actual context. */
    private Context context;

    /** My profile photo. */
    private QuatschaImageView photoView;

    /** Displays how many comments will maximal displayed. */
    private TextView readCommentsView;

    /**
     * Represents up to five other user- / pic-combinations. Each "Other user"
     * may be a commentator, a user who liked or a user who added a favorit.
     */
    private NewsPicAndIconView[] picAndIconViews;

    /**
     * Made visible only for comment kinds; bind always gives it the same listener that opens the
     * comments.
     */
    private View actionButton;

    /**
     * Default constructor.
     * 
     * @param context
     *            the actual context
     */
    public NewsCommentsPhotoView(final Context context, final Handler threadHandler, final int itemSize)
    {
        super(context);

        this.context = context;

        View view = LayoutInflater.from(context).inflate(R.layout.view_newscommentsphoto, this);
        setOrientation(LinearLayout.VERTICAL);

        photoView = (QuatschaImageView) view.findViewById(R.id.newscommentmyphoto_qiv);
        photoView.setThreadHandler(threadHandler);
        
        // The photo is two thirds as high as it is wide. The division runs first on integers, so
        // 300 gives 200, but 100 gives 33 * 2 = 66.
        int height = itemSize / 3 * 2;
        
        photoView.setInitialHeight(height);
        photoView.setInitialWidth(itemSize);
        
        // The layout size is set as well as the initial size, so the row takes that space before
        // the image has loaded.
        LayoutParams lParams = (LayoutParams) photoView.getLayoutParams();
        lParams.width = itemSize;
        lParams.height = height;
        
        photoView.setLayoutParams(lParams);
        

        readCommentsView = (TextView) view.findViewById(R.id.newscommentmyphoto_readcomments);
        actionButton = view.findViewById(R.id.newscommentmyphoto_actionbutton);

        int[] picAndIcons = { R.id.newscommentmyphoto_picandicon1, R.id.newscommentmyphoto_picandicon2,
                R.id.newscommentmyphoto_picandicon3, R.id.newscommentmyphoto_picandicon4,
                R.id.newscommentmyphoto_picandicon5 };

        // All five rows start hidden; bind makes visible only as many as it has entries for.
        picAndIconViews = new NewsPicAndIconView[5];
        for (int i = 0; i < 5; i++)
        {
            picAndIconViews[i] = (NewsPicAndIconView) view.findViewById(picAndIcons[i]);
            picAndIconViews[i].setVisibility(GONE);
        }
    }

    /**
     * Shows the media item and up to five of the given users.
     * 
     * @param connectionHelper
     *            passed on to the user views
     * @param threadHandler
     *            needed for image loading
     * @param mediaItem
     *            the media item, may be null
     * @param newsItem
     *            the news item
     * @param entries
     *            array with the other users
     * @param total
     *            the total number of entries
     */
    public void bind(final ConnectionHelper connectionHelper, final Handler threadHandler, final MediaItem mediaItem,
            final NewsItem newsItem, final Object[] entries, final int total)
    {
        // Photo with its associated comment count

        photoView.setImageDrawable(null);
        // The click listener is cleared before the null check, so a listener from an earlier bind
        // does not stay on the photo when mediaItem is null.
        photoView.setOnClickListener(null);
        
        if (mediaItem != null)
        {
            // Show a movie or photo picture or a play overlay
            if (mediaItem.isVisible())
            {
                // When isVisible() is true the play overlay is drawn; otherwise any earlier
                // overlay is removed.
                photoView.setOverlay(R.drawable.play_overlay);
            }
            else
            {
                photoView.setOverlay((Bitmap) null);
            }

            // Set the rotation
            photoView.setRotateCount(mediaItem.count);

            // Load the image
            photoView.loadImage(mediaItem.getLevel(), mediaItem.getType(), -1, true);

            // Tapping the photo opens the detail of this media item; with a null mediaItem no
            // listener is set.
            photoView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    UiHelper.openUgcContentDetail(context, mediaItem);
                }
            });
        }

        // Kinds 1 and 9 are comment lists, kind 11 is a like list, all others are favorits
        if (newsItem.kind == 1 || newsItem.kind == 9)
        {
            // Shown only for comment kinds; all other kinds hide it.
            actionButton.setVisibility(View.VISIBLE);
        }
        else
        {
            actionButton.setVisibility(View.GONE);
        }

        // pictureFlag is passed to every row's bindNewsItemDefault: kind 1 gives 5, kind 9 gives
        // 6, kind 11 gives 3 and any other kind gives 7.
        int pictureFlag;
        if (newsItem.kind == 1)
        {
            pictureFlag = 5;
        }
        else if (newsItem.kind == 9)
        {
            pictureFlag = 6;
        }
        else if (newsItem.kind == 11)
        {
            pictureFlag = 3;
        }
        else
        {
            pictureFlag = 7;
        }

        // People who commented/liked or added the image to favorites
        int entriesToUse = Math.min(5, entries.length);
        // Every row receives the same one-element list holding mediaItem, which may be null.
        ArrayList<MediaItem> images = new ArrayList<MediaItem>();
        images.add(mediaItem);
        
        // The loop always visits all five slots, so slots past entriesToUse get hidden. For
        // example, with 8 entries, slots 0 to 4 are bound; with 2 entries, slots 2 to 4 are
        // hidden.
        for (int index = 0; index < 5; index++)
        {
            if (index < entriesToUse)
            {
                if (newsItem.kind == 1 || newsItem.kind == 9)
                {
                    // For comment kinds each entry must be a UserInfo, and for all other kinds a
                    // Profile; any other type throws a ClassCastException.
                    UserInfo entry = (UserInfo) entries[index];

                    Profile profile = new Profile();
                    // The location id of the UserInfo is used as the profile's user id and its pic
                    // id as the photo id. This gives the row a profile to show.
                    profile.setUserId(entry.getLocationId());
                    profile.setPhotoId(entry.getPicId());

                    // The second text is getPicUrl(), which UgcCommentView also parses as the
                    // comment body. The row uses the entry's own timestamp and app id.
                    picAndIconViews[index].bindNewsItemDefault(context, connectionHelper, threadHandler, pictureFlag, 0,
                            new String[] { entry.getNickname(), entry.getPicUrl() },
                            entry.getTimestamp(), profile, images, null, entry.getAppId());

                    picAndIconViews[index].setVisibility(View.VISIBLE);
                }
                else
                {
                    int bodyText;
                    if (newsItem.kind == 11)
                    {
                        // For likes, the text depends on whether freemium feature 23 passes and
                        // whether the item counts as a video. A null mediaItem always gets the
                        // photo text.
                        if (UiHelper.checkFreemiumFeature(23, null, null, false))
                        {
                            if (mediaItem != null && mediaItem.isVisible())
                            {
                                bodyText = R.string.type_likesvideo;
                            }
                            else
                            {
                                bodyText = R.string.type_likesphoto;
                            }
                        }
                        else
                        {
                            if (mediaItem != null && mediaItem.isVisible())
                            {
                                bodyText = R.string.type_likesvideo_freemium;
                            }
                            else
                            {
                                bodyText = R.string.type_likesphoto_freemium;
                            }
                        }
                    }
                    else
                    {
                        // Favorites follow the same pattern with feature 24.
                        if (UiHelper.checkFreemiumFeature(24, null, null, false))
                        {
                            if (mediaItem != null && mediaItem.isVisible())
                            {
                                bodyText = R.string.type_addedvideoasfavorit;
                            }
                            else
                            {
                                bodyText = R.string.type_addedphotoasfavorit;
                            }
                        }
                        else
                        {
                            if (mediaItem != null && mediaItem.isVisible())
                            {
                                bodyText = R.string.type_addedvideoasfavorit_freemium;
                            }
                            else
                            {
                                bodyText = R.string.type_addedphotoasfavorit_freemium;
                            }
                        }
                    }

                    // Unlike comment rows, these rows use the news item's timestamp for every
                    // entry and pass 0 as the last argument.
                    Profile entry = (Profile) entries[index];

                    picAndIconViews[index].bindNewsItemDefault(context, connectionHelper, threadHandler, pictureFlag,
                            bodyText, new String[] { entry.getNickname() }, newsItem.timestamp, entry,
                            images, null, 0);

                    picAndIconViews[index].setVisibility(View.VISIBLE);
                }
            }
            else
            {
                picAndIconViews[index].setVisibility(View.GONE);
            }
        }

        // Only offer to read more if not all entries are shown
        if (total <= entriesToUse)
        {
            // total is compared with the number of rows shown, not with entries.length. For
            // example, if total is 12 and 5 rows are shown, the line is visible; if total is 3 and
            // 3 rows are shown, it is hidden.
            readCommentsView.setVisibility(View.GONE);
        }
        else
        {
            readCommentsView.setVisibility(View.VISIBLE);
        }

        int textId;
        if (newsItem.kind == 1 || newsItem.kind == 9)
        {
            // Only comment kinds choose a singular or plural text, and total == 1 selects the
            // singular one.
            if (total == 1)
            {
                textId = R.string.news_commentsreadS;
            }
            else
            {
                textId = R.string.news_commentsreadP;
            }
        }
        else if (newsItem.kind == 11)
        {
            textId = R.string.news_totalnewlikes;
        }
        else
        {
            textId = R.string.news_totalnewfavorits;
        }

        // total fills the format argument of whichever string was chosen.
        readCommentsView.setText(context.getResources().getString(textId, total));

        View.OnClickListener commentListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens the detail of the same media item with the comments flag set to true.
                UiHelper.openUgcContentDetailWithComments(getContext(), mediaItem, true);
            }
        };

        actionButton.setOnClickListener(commentListener);

        // The read line opens comments for kinds 1 and 9 and the likes list for kind 11. The
        // favorites branch sets no listener here.
        if (newsItem.kind == 1 || newsItem.kind == 9)
        {
            readCommentsView.setOnClickListener(commentListener);
        }
        else if (newsItem.kind == 11)
        {
            readCommentsView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    UiHelper.openUgcContentLikes(getContext(), mediaItem);
                }
            });
        }
    }

}
