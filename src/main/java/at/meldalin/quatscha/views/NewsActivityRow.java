/*
 * Shows one news item as a row: a combined picture and text view built from the item's title,
 * message and timestamp, and a category icon. The row is inflated once in the constructor and
 * filled by bind.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.billing.ChatCategoryProvider;
import app.model.NewsItem;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;

public class NewsActivityRow extends RelativeLayout {
private NewsPicAndIconView picAndIcon;
private ImageView categoryIcon;

	public NewsActivityRow (Context context) {
		super(context);
		
		View row = LayoutInflater.from(context).inflate(R.layout.view_newsactivity, this);
		picAndIcon = (NewsPicAndIconView) row.findViewById(R.id.newsactivity_picandicon);
		categoryIcon = (ImageView) row.findViewById(R.id.newsactivity_category);
	}
	
	public void bind(Context context, Handler threadHandler, NewsItem entry, int mediaID, int categoryID, String avatarUrl, int newstype, Object tag, Profile me) {
		// The entry's title and message are passed together as a two-element array.
		picAndIcon.bindNewsItem(context, null, threadHandler, mediaID, 0, new String[] { entry.title, entry.message}, entry.timestamp, me, avatarUrl, newstype, null, tag, categoryID);
		// A resource id of 0 means the category has no icon, so the icon view is hidden rather
		// than left showing a previous one.
		int iconRes = ChatCategoryProvider.getIconForCategory(categoryID);
		if(iconRes != 0) {
			categoryIcon.setImageResource(iconRes);
			categoryIcon.setVisibility(View.VISIBLE);
		} else {
			categoryIcon.setVisibility(View.GONE);
		}
	}
}
