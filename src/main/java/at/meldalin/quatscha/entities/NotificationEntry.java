/*
 * Represents one chat notification, for either a person or a group, that can be stored as a
 * database row and drawn as an avatar. The inherited IntPair holds the receiver in first and the
 * server app id in second. Each of the three constructors fills the fields and then calls
 * applyPicMsg and loadImages in that order, so a picture-message URL is known before the cache
 * keys are built. createAvatar looks the keys up in the app's image loader and falls back to drawn
 * placeholders, while getPicMsgBitmap falls back to null.
 */
package at.meldalin.quatscha.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.Profile.Gender;
import at.meldalin.quatscha.erotiknd.R;
import app.model.ImageRequest;
import app.model.IntPair;
import app.billing.SessionManager;
import app.util.UiHelper;

/**
 * Entity for chat-items.
 *
 */
public class NotificationEntry extends IntPair {
	public String senderName;
	public int senderPicId;
	public String senderPicUrl;
	public Gender senderSex;
	public int senderId;
	public int groupId;
	public String groupName;
	public int groupPicId;
	public String groupPicUrl;
	public String lastMessage;
	public String picMsgId;
	public String picMsgUrl;
	public String wearableString;
	/**
	 * Starts at 1 for entries built in code; the Cursor constructor replaces it with the stored
	 * count.
	 */
	public int newMsgCount = 1;
	public boolean hasPicMsg;
	public boolean isGroup;

	/**
	 * Rebuilds an entry from a row written by toContentValues; booleans are stored as 1 or 0, so
	 * only exactly 1 reads as true.
	 */
	public NotificationEntry(Cursor cursor) {
		this.first = cursor.getInt(cursor.getColumnIndexOrThrow("receiver"));
		this.second = cursor.getInt(cursor.getColumnIndexOrThrow("serverappid"));
		this.isGroup = cursor.getInt(cursor.getColumnIndexOrThrow("isgroup")) == 1;
		this.lastMessage = cursor.getString(cursor.getColumnIndexOrThrow("lastmessage"));
		this.wearableString = cursor.getString(cursor.getColumnIndexOrThrow("wearablestring"));
		this.hasPicMsg = cursor.getInt(cursor.getColumnIndexOrThrow("haspicmsg")) == 1;
		this.picMsgId = cursor.getString(cursor.getColumnIndexOrThrow("picmsgid"));
		this.picMsgUrl = cursor.getString(cursor.getColumnIndexOrThrow("picmsgurl"));
		this.newMsgCount = cursor.getInt(cursor.getColumnIndexOrThrow("newmsgcount"));

		this.senderId = cursor.getInt(cursor.getColumnIndexOrThrow("senderid"));
		this.senderName = cursor.getString(cursor.getColumnIndexOrThrow("sendername"));
		this.senderPicId = cursor.getInt(cursor.getColumnIndexOrThrow("senderpicid"));
		this.senderPicUrl = cursor.getString(cursor.getColumnIndexOrThrow("senderpicurl"));

		int senderSexOrdinal = cursor.getInt(cursor.getColumnIndexOrThrow("sendersex"));
		if (senderSexOrdinal == Profile.Gender.Female.ordinal()) {
			this.senderSex = Gender.Female;
		} else if (senderSexOrdinal == Profile.Gender.Male.ordinal()) {
			this.senderSex = Gender.Male;
		} else
			this.senderSex = Gender.Unknown;

		this.groupId = cursor.getInt(cursor.getColumnIndexOrThrow("groupid"));
		this.groupName = cursor.getString(cursor.getColumnIndexOrThrow("groupname"));
		this.groupPicId = cursor.getInt(cursor.getColumnIndexOrThrow("grouppicid"));
		this.groupPicUrl = cursor.getString(cursor.getColumnIndexOrThrow("grouppicurl"));
		
		// hasPicMsg was already read from the row, so applyPicMsg can only turn it on (for a
		// non-empty picmsgurl), never off.
		applyPicMsg();
		loadImages();
	}

	/**
	 * Image cache keys, each left null when loadImages finds no picture for it; createAvatar and
	 * getPicMsgBitmap check them with TextUtils.isEmpty.
	 */
	public String picMsgKey;
	public String senderPicKey;
	public String groupPicKey;

	// Group element
	public NotificationEntry(int receiver, int serverappid, int groupid, String groupname, int grouppicid, String grouppicurl,
			String sendername, String lastmessage, String haspicmsgid, String haspicmsgurl, String wearabletext) {
		// Group entries leave senderSex null and senderPicId 0, so no sender key is built and
		// toContentValues stores sex as 0.
		this.first = receiver;
		this.second = serverappid;

		this.groupId = groupid;
		this.groupName = groupname;
		this.groupPicId = grouppicid;
		this.groupPicUrl = grouppicurl;

		this.senderName = sendername;
		this.lastMessage = lastmessage;
		this.picMsgId = haspicmsgid;
		this.picMsgUrl = haspicmsgurl;
		this.wearableString = wearabletext;

		this.isGroup = true;
		applyPicMsg();
		loadImages();
	}

	/**
	 * Builds 250dp-square cache keys only for pictures that exist: a picture message when
	 * hasPicMsg is set, and sender or group pictures only for ids above 0. The picture-message key
	 * uses second (the server app id) and the string picMsgId, while the sender and group keys use
	 * the session's server kind and the numeric id.
	 */
	private void loadImages() {

		if (this.hasPicMsg) {

			ImageRequest key = new ImageRequest(second, 0, MultimediaContentType.PicMsg,
					UiHelper.dpToPx(250), UiHelper.dpToPx(250), 1, 0,
					picMsgId, 0, 0);
			picMsgKey = key.getCacheKey();
		}
		if (senderPicId > 0) {
			ImageRequest key = new ImageRequest(SessionManager.getInstance().getServerKind(), senderPicId,
					MultimediaContentType.ProfileImage, UiHelper.dpToPx(250), UiHelper.dpToPx(250),
					1, 0, null, 0, 0);
			senderPicKey = key.getCacheKey();

		}
		if (groupPicId > 0) {
			ImageRequest key = new ImageRequest(SessionManager.getInstance().getServerKind(), groupPicId,
					MultimediaContentType.GroupImage, UiHelper.dpToPx(250), UiHelper.dpToPx(250),
					1, 0, null, 0, 0);
			groupPicKey = key.getCacheKey();
		}

	}

	/**
	 * A non-empty URL takes precedence over any given id: it sets hasPicMsg and copies the URL
	 * into picMsgId, which loadImages then uses for the key. A null or empty URL leaves both
	 * fields untouched.
	 */
	private void applyPicMsg() {
		if (!TextUtils.isEmpty(this.picMsgUrl)) {
			hasPicMsg = true;
			picMsgId = picMsgUrl;
		}
	}

	// Person element
	public NotificationEntry(int receiver, int serverappid, String sendername, int senderpicid, String senderpicurl,
			Gender sendersex, int senderid, String lastMessage, String haspicmsgid, String haspicmsgurl,
			String wearabletext) {
		this.first = receiver;
		this.second = serverappid;

		this.senderName = sendername;
		this.senderPicId = senderpicid;
		this.senderPicUrl = senderpicurl;
		this.senderSex = sendersex;
		this.senderId = senderid;
		this.lastMessage = lastMessage;
		this.picMsgId = haspicmsgid;
		this.picMsgUrl = haspicmsgurl;

		this.wearableString = wearabletext;

		this.isGroup = false;
		applyPicMsg();
		loadImages();
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		values.put("receiver", first);
		values.put("serverappid", second);
		// Booleans are stored as 1 or 0 to match the == 1 checks in the Cursor constructor.
		int isGroupInt = isGroup ? 1 : 0;
		values.put("isgroup", isGroupInt);
		values.put("lastmessage", lastMessage);
		values.put("wearablestring", wearableString);
		int hasPicMsgInt = hasPicMsg ? 1 : 0;
		values.put("haspicmsg", hasPicMsgInt);
		values.put("picmsgid", picMsgId);
		values.put("picmsgurl", picMsgUrl);
		values.put("newmsgcount", newMsgCount);

		values.put("senderid", senderId);
		values.put("sendername", senderName);
		values.put("senderpicid", senderPicId);
		values.put("senderpicurl", senderPicUrl);

		// A null sex, as in group entries, is written as ordinal 0.
		int senderSexOrdinal = senderSex != null ? senderSex.ordinal() : 0;
		values.put("sendersex", senderSexOrdinal);

		values.put("groupid", groupId);
		values.put("groupname", groupName);
		values.put("grouppicid", groupPicId);
		values.put("grouppicurl", groupPicUrl);

		return values;
	}

	/**
	 * Draws onto a transparent square bitmap, 400 px when large and 50dp otherwise. A cached
	 * picture is centred without scaling: with a 400 px square and a 250x250 picture the offset is
	 * 200 - 125 = 75 on each axis, and a picture larger than the square gets negative offsets and
	 * is clipped at the edges.
	 */
	public Bitmap createAvatar(boolean large) {
		Bitmap result;
		Bitmap mutableAvatar;
		int avatarSize = large ? 400 : UiHelper.dpToPx(50); 
		if (isGroup) {
			if (!TextUtils.isEmpty(groupPicKey)) {
				BitmapDrawable bd = QuatschaApp.getImageLoader().get(groupPicKey);
				if (bd != null) {
					result = bd.getBitmap();
					mutableAvatar = Bitmap.createBitmap(avatarSize, avatarSize, Config.ARGB_8888);
					Canvas canvas = new Canvas(mutableAvatar);
					int halfDim = avatarSize / 2;
					canvas.drawBitmap(result, (float) (halfDim - (result.getWidth() / 2)), (float) (halfDim - (result.getHeight() / 2)), null);
				} else {
					result = BitmapFactory.decodeResource(QuatschaApp.getAppContext().getResources(),
							R.drawable.ic_action_users);
					mutableAvatar = Bitmap.createBitmap(avatarSize, avatarSize, Config.ARGB_8888);
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setColor(QuatschaApp.getAppContext().getResources().getColor(R.color.notification_circle_background));
					Canvas canvas = new Canvas(mutableAvatar);
					int halfDim = avatarSize / 2;
					canvas.drawCircle(halfDim, halfDim, halfDim, paint);
					canvas.drawBitmap(result, (float) (halfDim - (result.getWidth() / 2)), (float) (halfDim - (result.getHeight() / 2)), paint);
				}
			} else {
				result = BitmapFactory.decodeResource(QuatschaApp.getAppContext().getResources(),
						R.drawable.ic_action_users);
				mutableAvatar = Bitmap.createBitmap(avatarSize, avatarSize, Config.ARGB_8888);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setColor(QuatschaApp.getAppContext().getResources().getColor(R.color.notification_circle_background));
				Canvas canvas = new Canvas(mutableAvatar);
				int halfDim = avatarSize / 2;
				canvas.drawCircle(halfDim, halfDim, halfDim, paint);
				canvas.drawBitmap(result, (float) (halfDim - (result.getWidth() / 2)), (float) (halfDim - (result.getHeight() / 2)), paint);
			}
		} else {
			if (!TextUtils.isEmpty(senderPicKey)) {
				BitmapDrawable bd = QuatschaApp.getImageLoader().get(senderPicKey);
				if (bd != null) {
					result = bd.getBitmap();
					mutableAvatar = Bitmap.createBitmap(avatarSize, avatarSize, Config.ARGB_8888);
					Canvas canvas = new Canvas(mutableAvatar);
					int halfDim = avatarSize / 2;
					canvas.drawBitmap(result, (float) (halfDim - (result.getWidth() / 2)), (float) (halfDim - (result.getHeight() / 2)), null);
					// Returns early, so the gender placeholder below is drawn only when there is
					// no key or no cached sender picture.
					return mutableAvatar;
				}
			}

			// placeholder for the sender's gender
			result = BitmapFactory.decodeResource(QuatschaApp.getAppContext().getResources(), UiHelper
					.getPlaceholderDrawable(senderSex, 2, senderId));
			mutableAvatar = Bitmap.createBitmap(avatarSize, avatarSize, Config.ARGB_8888); 
			Canvas canvas = new Canvas(mutableAvatar);
			int halfDim = avatarSize / 2;
			canvas.drawBitmap(result, (float) (halfDim - (result.getWidth() / 2)), (float) (halfDim - (result.getHeight() / 2)), null);
		}

		return mutableAvatar;

	}

	public String getDisplayName() {
		// Groups show groupName and persons show senderName; either may be null.
		return this.isGroup ? groupName : senderName;
	}

	/**
	 * Returns null when no picture-message key was built or the loader has no bitmap for that key.
	 */
	public Bitmap getPicMsgBitmap() {
		if (!TextUtils.isEmpty(picMsgKey)) {
			BitmapDrawable bd = QuatschaApp.getImageLoader().get(picMsgKey);
			if (bd != null) {
				return bd.getBitmap();
			}
		}
		return null;
	}
}
