/*
 * Backs the news list with rows read from a cursor that the chat connection supplies for the
 * current server kind and list type. Each cursor row becomes a NewsItem whose kind is used
 * directly as the view type, and that kind chooses which row view is built and bound in getView.
 * When the list is marked as having a header, an extra hint row of kind 22 is placed at position
 * 3. A cursor with at most one row is treated as empty, and then a single placeholder view is
 * shown whose image and text depend on the list type. Media needed by some rows is held in a small
 * cache keyed by level and filled through putEntity.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.UserInfo;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.NewsActivityRow;
import at.meldalin.quatscha.views.NewsAnswerView;
import at.meldalin.quatscha.views.NewsCommentsPhotoView;
import at.meldalin.quatscha.views.NewsContentValidationView;
import at.meldalin.quatscha.views.NewsFriendView;
import at.meldalin.quatscha.views.DynamicSupportView;
import at.meldalin.quatscha.views.NewsPhotosView;
import at.meldalin.quatscha.views.NewsVisitorsView;

import app.billing.Logger;
import app.billing.RequestSender;
import app.billing.SessionManager;
import app.util.ConnectionHelper;
import app.util.UiHelper;
import app.model.NewsItem;

import java.util.ArrayList;

public class NewsAdapter extends BaseAdapter {
	
	private Context context;
	private Handler handler;
	private ConnectionHelper callback;
	private int listType;
	private Cursor cursor;
	private boolean hasHeader;
	/**
	 * Row content width is the display width minus the element margin on both sides; for example,
	 * 1080 px with a 16 px margin gives 1048 px.
	 */
	private final int itemWidth;
	/**
	 * Media entities keyed by their level; loadEntity reads this cache and putEntity writes it.
	 */
	private SparseArray<MediaItem> entityCache;
	
	public NewsAdapter(Context context, Handler handler, ConnectionHelper callback, boolean hasHeader, int listType) {
		super();
		this.context = context;
		this.handler = handler;
		this.callback = callback;
		this.hasHeader = hasHeader;
		entityCache = new SparseArray<MediaItem>(10);
		this.listType = listType;
		// The context must be a FragmentActivity, since it is cast here to read the display width.
		this.itemWidth = UiHelper.getDisplayWidth((FragmentActivity) context) - context.getResources().getDimensionPixelSize(R.dimen.element_margin) * 2;
		// Loads the first cursor right away, so the list is populated at construction.
		reload();
	}
	
	@Override
	public boolean isEmpty() {
		// A single row still counts as empty, so the placeholder view replaces it.
		return cursor == null || cursor.getCount() <= 1;
	}
	
	@Override
	public int getViewTypeCount() {
	  // Must stay above the largest item kind, since getItemViewType returns the kind itself and
	  // kinds go up to 33.
	  return 34;
	}
	
	@Override
	public int getCount() {
		if (cursor == null) return 1;
		// Example: 5 cursor rows with a header give 6 list rows, while 3 rows with a header stay
		// at 3, because the header slot is added only past three rows. A null or empty cursor
		// still yields one row for the placeholder.
		int cnt = cursor.getCount() + (hasHeader && cursor.getCount() > 3 ? 1 : 0);
		return cnt > 1 ? cnt : 1;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void reload() {
		Cursor oldCursor = cursor;
		// The server kind is read from the session on every reload, so a reload picks up a changed
		// server kind.
		cursor = QuatschaApp.getChatConnection().getNewsCursor(SessionManager.getInstance().getServerKind(), listType);
		notifyDataSetChanged();
		// The old cursor is closed only after the list has been told about the new one, and not at
		// all when the same cursor came back, which would otherwise close the one in use.
		if (oldCursor != null && oldCursor != cursor) oldCursor.close();
	}
	
	@Override
	public int getItemViewType(int position) {
		NewsItem item = getItem(position);
		// Falls back to 21, the same kind that getItem uses for the empty placeholder.
		if (item == null) return 21;
		return item.kind;
	}
	
	@Override
	public NewsItem getItem(int position) {
		if (cursor == null) return null;
		// with a header, list position 3 is an extra slot, so later rows shift by one
		int cursorPosition = position > 3 && hasHeader ? position - 1 : position;

		NewsItem item = new NewsItem();
		// Example with a header: list positions 3 and 4 both read cursor row 3, position 3 is then
		// turned into the hint row, and position 5 reads row 4.
		cursor.moveToPosition(cursorPosition);
		item.readFromCursor(cursor);
		
		// The hint row replaces position 3 only when that cursor row is not hidden; otherwise the
		// row is shown as it is.
		if (item.isNotHidden()) {
		    if (position == 3 && hasHeader) {
		        item.kind = 22;
			} 
		}
		// In an empty list, a separator row of kind 10 is swapped for a blank item of kind 21.
		if (isEmpty() && item.kind == 10) {
            item = new NewsItem();
            item.kind = 21;
		}
		return item;
	}

	public MediaItem loadEntity(MediaItem mediaItem, boolean blockCache) {
		// Forcing a reload clears the cached entry first, so the lookup below misses and a fresh
		// fetch is sent.
		if (blockCache) entityCache.put(mediaItem.getLevel(), null);
		MediaItem cachedEntity = entityCache.get(mediaItem.getLevel());
		if (cachedEntity != null) return cachedEntity;
		// On a miss, the entity is requested through the callback with a timed request id and null
		// is returned; callers then leave the row unbound or blank.
		RequestSender.fetchEntityOrCached(mediaItem, true, blockCache, callback, callback.newTimedRequestId());
		return null;
	}

	public void putEntity(MediaItem entity) {
		// Stores the entity under its level, overwriting any entry for that level, so the next
		// loadEntity call for it returns this object.
		entityCache.put(entity.getLevel(), entity);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		NewsItem item = getItem(position);
		// The empty placeholder is inflated fresh on every call and is never taken from
		// convertView.
		if (isEmpty()) {
			View emptyView = LayoutInflater.from(context).inflate(R.layout.view_emptylist, parent, false);
			Button button_Reload = (Button) emptyView.findViewById(R.id.emptylist_click);
			button_Reload.setVisibility(View.GONE);
			TextView text = (TextView) emptyView.findViewById(R.id.emptylist_text);
			ImageView imageView = (ImageView) emptyView.findViewById(R.id.emptylist_pic);
			switch (listType) {
			// List types 1 to 4 get their own empty-state image and text; any other type uses the
			// general news message.
			case 1:
				imageView.setImageResource(R.drawable.ic_action_picture_empty);
				text.setText(R.string.news_empty_content);
				break;
			case 2:
				imageView.setImageResource(R.drawable.peoplelist_empty);
				text.setText(R.string.news_empty_people);
				break;
            case 3:
                imageView.setImageResource(R.drawable.activities_empty);
                text.setText(R.string.news_empty_activities);
                break;
            case 4:
                imageView.setImageResource(R.drawable.ic_action_news_empty);
                text.setText(R.string.news_empty_system);
                break;
			default:
				imageView.setImageResource(R.drawable.ic_action_news_empty);
				text.setText(R.string.news_empty);
				break;
			}
			return emptyView;
		}
	
		View result = convertView;
		// A recycled RelativeLayout is never reused, so such a view is rebuilt for the row's kind.
		if (result instanceof RelativeLayout) {
			result = null;
		}
		
		Resources res = context.getResources();
		
		// Each branch casts a non-null convertView to its own row class; this relies on the list
		// recycling only views of the same view type, which is the item kind.
		switch (item.kind) {
		case 1:
		case 9: {
		    if (result == null) {
		        result = new NewsCommentsPhotoView(context, handler, itemWidth);
		    }
		    NewsCommentsPhotoView commentsView = (NewsCommentsPhotoView) result;
		    MediaItem targetEntity = loadEntity(new MediaItem(item.getMediaType(), item.contentImageId), false);
		    // Until the target entity is cached, the view is returned without being bound.
		    if (targetEntity != null) {
		        // The params must hold total, cnt and, for each index from 0 to cnt-1, the keys
		        // uid, nick, profImg, msg and time, with the parsed ones as numeric strings; a
		        // missing or non-numeric value throws NumberFormatException.
		        int maxTotal = Integer.parseInt((String) item.params.get("total"));
		        int cnt = Integer.parseInt((String) item.params.get("cnt"));
		        UserInfo[] values = new UserInfo[cnt];
		        for (int i = 0; i < cnt; i++) {
		            values[i] = new UserInfo();
		            values[i].setLocationId(Integer.parseInt((String) item.params.get("uid" + i)));
		            values[i].setNickname((String) item.params.get("nick" + i));
		            values[i].setPicId(Integer.parseInt((String) item.params.get("profImg" + i)));
		            values[i].setPicUrl((String) item.params.get("msg" + i));
		            values[i].setTimestamp(Long.parseLong((String) item.params.get("time" + i)));
		        }
		        commentsView.bind(callback, handler, targetEntity, item, values, maxTotal);
		    }
		    break;
		}
		case 2:
		    if (result == null) result = new NewsContentValidationView(context);
		    ((NewsContentValidationView)result).bind(context, handler, itemWidth, item);
		    break;
		case 3:
		case 8:
            if (result == null) {
                result = new NewsAnswerView(context);
            }
            ((NewsAnswerView)result).bind(context, handler, item);
            break;
		case 4:
		    if (result == null) {
			    result = new NewsFriendView(context);
			}
			((NewsFriendView)result).bind(context, handler, item, 4, res.getString(R.string.news_survey), 1, item.extras.get(3), null);
			break;
		case 5:
			if (result == null) result = new NewsFriendView(context);
			((NewsFriendView)result).bind(context, handler, item, 4, null, 0, null, null);
			break;
		case 6:
			if (result == null) result = new View(context);
			break;
		case 7: {
            if (result == null) {
                result = new NewsFriendView(context);
            }
		    String buttonText = res.getString(R.string.news_accountinfo);
            // Example: params with an empty or absent button value fall back to the account-info
            // text, as does a row with no params at all.
            if (item.params != null) {
            	buttonText = (String) item.params.get("button");
            	if (buttonText == null || buttonText.length() <= 0) {
            		buttonText = res.getString(R.string.news_accountinfo);
            	}
            }
			((NewsFriendView)result).bind(context, handler, item, 4, buttonText, 2, null, null);
			break;
		}
		case 10:
		    if (result == null) {
		        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        result = inflater.inflate(R.layout.view_newsseparator, parent, false);
		    }
		    break;
		case 11:
		case 12: {
		    NewsCommentsPhotoView commentsView;
		    // Unlike the other branches, this one checks the recycled view's class instead of
		    // casting it.
		    if (result instanceof NewsCommentsPhotoView) {
		        commentsView = (NewsCommentsPhotoView) result;
		    } else {
		        commentsView = new NewsCommentsPhotoView(context, handler, itemWidth);
		    }
		    result = commentsView;
			MediaItem targetEntity = loadEntity(new MediaItem(item.getMediaType(), item.contentImageId), false);
			if (targetEntity != null) {
			    int maxTotal = Integer.parseInt((String) item.params.get("total"));
			    int cnt = Integer.parseInt((String) item.params.get("cnt"));
			    Profile[] detailValues = new Profile[cnt];
		        for (int i = 0; i < cnt; i++) {
		            detailValues[i] = new Profile();
		            detailValues[i].setUserId(Integer.parseInt((String) item.params.get("uid" + i)));
		            detailValues[i].setNickname((String) item.params.get("nick" + i));
                    detailValues[i].setPhotoId(Integer.parseInt((String) item.params.get("profImg" + i)));
		            int genderStatus = Integer.parseInt((String) item.params.get("sex" + i));
		            detailValues[i].setGender(Profile.genderFromCode(genderStatus));
		            detailValues[i].setFlags(Integer.parseInt((String) item.params.get("flags" + i)));
		        }
			    commentsView.bind(callback, handler, targetEntity, item, detailValues, maxTotal);
			    // The break sits inside the check, so an uncached entity falls through to a blank
			    // View in place of the comments view.
			    break;
			}
			result = new View(context);
			break;
		}
		case 13: {
			// Profile built from the news item; its nickname becomes each photo's description.
			Profile listRowEntry = new Profile(item);
			ArrayList<MediaItem> entries = new ArrayList<MediaItem>();
			
			String albumName = (String) item.params.get("albumname");
			int albumId = Integer.parseInt((String) item.params.get("albumid"));
			int itemCount = Integer.parseInt((String) item.params.get("cnt"));
	    	for (int i = 0; i < itemCount; i++) {
	    		// The item's mediaType is overwritten for each entry, so every MediaItem takes
	    		// that entry's content type and the item keeps the last one after the loop.
	    		item.mediaType = Integer.parseInt((String) item.params.get("contenttype" + i));
				MediaItem entry = new MediaItem(item.getMediaType(), Integer.parseInt((String) item.params.get("contentid" + i)));
				// A contentlandscape value of 1 sets premium and contentrotate goes into count; an
				// absent age rating leaves total at its default.
				entry.premium = Integer.parseInt((String) item.params.get("contentlandscape" + i)) == 1;
				entry.count = Integer.parseInt((String) item.params.get("contentrotate" + i));
				String ageRatingString = (String) item.params.get("contentagerating" + i);
				if (ageRatingString != null) {
					entry.total = Integer.parseInt(ageRatingString);
				}
				entry.setDescription(listRowEntry.getNickname());
				entry.setLabel(albumName);
				entry.setFlags(albumId);
				entries.add(entry);
	    	}
	    	
	    	if (result == null) result = new NewsPhotosView((FragmentActivity) context);
	    	((NewsPhotosView)result).bind((FragmentActivity) context, handler, itemWidth, listRowEntry, entries, 0, item);
	    	break;
		}
        case 14:
            if (result == null) {
                result = new NewsFriendView(context);
            }
            ((NewsFriendView)result).bind(context, handler, item, 1, null, 0, null, new Profile(item));
            break;
        case 15:
            if (result == null) {
                result = new NewsFriendView(context);
            }
            ((NewsFriendView)result).bind(context, handler, item, 0, null, 0, null, new Profile(item));
            break;
		case 16:
		    if (result == null) {
		        result = new NewsFriendView(context);
		    }
		    ((NewsFriendView)result).bind(context, handler, item, 8, res.getString(R.string.news_blog), 3, item.extras.get(5), null);
		    break;
	    case 20: {
		    int total = Integer.parseInt((String) item.params.get("total"));
			int cnt = Integer.parseInt((String) item.params.get("cnt"));
	    	Profile[] data = new Profile[cnt];
	    	for (int i = 0; i < cnt; i++) {
	    		data[i] = new Profile();
	    		data[i].setUserId(Integer.parseInt((String) item.params.get("uid" + i)));
	    		data[i].setNickname((String) item.params.get("nick" + i));
	    		data[i].setPhotoId(Integer.parseInt((String) item.params.get("profImg" + i)));
	    		int sex = Integer.parseInt((String) item.params.get("sex" + i));
	    		data[i].setGender(Profile.genderFromCode(sex));
	    		data[i].setFlags(Integer.parseInt((String) item.params.get("flags" + i)));
	    		
	    		// Age and location are optional for each entry: an empty or missing value is
	    		// stored as -1.
	    		int age = -1;
	    		String ageString = (String) item.params.get("age" + i);
	    		if (TextUtils.isEmpty(ageString)) {
	    			data[i].setAge(age);
	    		} else {
	    			age = Integer.parseInt(ageString);
	    			data[i].setAge(age);
	    		}
	    		int locationId = -1;
				String locationIdString = (String) item.params.get("loc" + i);
				if (TextUtils.isEmpty(locationIdString)) {
					data[i].setLocationId(locationId);
				} else {
					locationId = Integer.parseInt(locationIdString);
					data[i].setLocationId(locationId);
				}
	    	}
	    	if (result == null) {
	    	    result = new NewsVisitorsView(context);
	    	}
	    	((NewsVisitorsView)result).setVisitors(context, handler, item, total, data);
	    	break;
	    }
	    case 22:
	        Logger.logInfo("DynamicSupport!!!!!!!");
	        if (result == null) result = new DynamicSupportView(context);
	        ((DynamicSupportView)result).setButtonText(R.string.news_hint_text, R.string.news_hint_textbutton);
	        break;
        case 27:
        case 28:
        case 29:
        case 30:
        case 31: {
            int activityEventId = Integer.parseInt((String) item.params.get("eventId"));
            int activityCategory = Integer.parseInt((String) item.params.get("catId"));
            Profile activityProfile = null;
            // A profile is attached only when the uid param is positive; otherwise null is passed.
            if (Integer.parseInt((String) item.params.get("uid")) > 0) {
                activityProfile = new Profile(item);
            }
            int iconId;
            // Icon ids by kind: 29 gives 4, 27 gives 5, 28 gives 6, 31 gives 8, and 30 falls
            // through to the default 7.
            switch (item.kind) {
            case 29:
                iconId = 4;
                break;
            case 27:
                iconId = 5;
                break;
            case 28:
                iconId = 6;
                break;
            case 31:
                iconId = 8;
                break;

            default:
                iconId = 7;
                break;
            }
            if (result == null) result = new NewsActivityRow(context);
            ((NewsActivityRow)result).bind(context, handler, item,
                    9,
                    activityCategory, item.kind == 31 ? res.getString(R.string.activityevent_create)
                                            : res.getString(R.string.news_action_activity), iconId, activityEventId, activityProfile);
            break;
        }
		case 32:
			if (result == null) result = new NewsFriendView(context);
			((NewsFriendView)result).bind(context, handler, item, 4, "", 0, null, null);
			break;
	    case 33:
            if (result == null) result = new NewsFriendView(context);
            ((NewsFriendView)result).bind(context, handler, item, 10, res.getString(R.string.news_paymentpresent_action), 10, null, new Profile(item));
            break;
		default:
			// Unknown kinds get an empty View, so the list still has a row to show.
			Logger.logInfo("UNKNOWN NEWS");
			if (result == null) result = new View(context);
			break;
		}
		return result;
	}
}
