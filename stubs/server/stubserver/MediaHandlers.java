package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Albums, media and uploads: media categories (15168), albums (15167 list, 15170 create,
 * 15171 edit, 15172 delete, 15181 album of an item), media pages (15166), one item (15169), likes
 * (15178), favourites (15179), views (15180), comments (15009 read, 15012 write, 15011 delete, 15215
 * report), text (15173), rotate (15174), move (15175), delete (15176), delete rejected (15186), block
 * (15214), video link (15081), picture bytes (15022, pushed as image chunks) and uploads (15126, then
 * the chunk streams and push 15127). Everything is kept in memory here and computed from it.
 *
 * Wire layouts (the app's readers): MediaItem.readFull, ResponseBody.readFrom (an album: int code,
 * string name, int privacy 1 private / 3 public, int pictures, int videos, int rejected, int n, n x
 * MediaItem.readCompact), UserInfo.readFields (a comment).
 */
public final class MediaHandlers {

	/** Category ids: newest media of everyone (sortable), the asking user's favourites. */
	public static final int NEWEST = -1004, FAVORITES = -1006;
	/** The album every account has for its profile pictures (ResponseBody.isUnavailable). */
	public static final int PROFILE_ALBUM = -2;
	/** The album code the app asks for to list all media of an owner. */
	public static final int ALL_OWN = -1005;

	/** An album of one account. */
	public static final class Album {
		public final int code;
		public final Account owner;
		public String name;
		/** 1 private, 3 public. */
		public int privacy = 3;

		Album(int code, Account owner, String name) {
			this.code = code;
			this.owner = owner;
			this.name = name;
		}
	}

	/** One picture or video with its bytes. */
	public static final class Item {
		public final int id;
		public final Account owner;
		public int albumCode;
		/** MultimediaContentType: 1 LiveImage, 3 LiveVideo. */
		public int type = 1;
		/** -1 new, 0 pending, 1 approved, -2 rejected (with reason). */
		public int status = 1;
		public String reason;
		public String text = "";
		/** Quarter turns clockwise; odd turns make a portrait picture wide. */
		public int rotation;
		public boolean wide;
		public int views;
		/** The age rating moderation gave it (MediaItem.total); on the erotic server 1 may be a profile picture. */
		public int ageRating;
		public long time = System.currentTimeMillis();
		public byte[] bytes;
		public final Set<Integer> likes = new HashSet<Integer>();
		public final Set<Integer> favorites = new HashSet<Integer>();
		public final List<Comment> comments = new ArrayList<Comment>();

		Item(int id, Account owner, int albumCode) {
			this.id = id;
			this.owner = owner;
			this.albumCode = albumCode;
		}
	}

	public static final class Comment {
		public final int id;
		public final Account author;
		public final String text;
		public final long time = System.currentTimeMillis();
		public boolean reported;

		Comment(int id, Account author, String text) {
			this.id = id;
			this.author = author;
			this.text = text;
		}
	}

	/** The data, under the lock of this class. */
	private static final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
	private static final List<Album> albums = new ArrayList<Album>();
	/** Picture bytes of other areas (e.g. picture messages) by id. */
	private static final Map<Integer, byte[]> pictures = new HashMap<Integer, byte[]>();
	/** Ids of the pictures the app asked for (15022). */
	private static final Set<Integer> served = new HashSet<Integer>();
	/** Verification photos (fake check) for the team's review, by account id. */
	private static final Map<Integer, byte[]> reviews = new HashMap<Integer, byte[]>();
	/** Users whose media an account blocked (15214). */
	private static final Map<Integer, Set<Integer>> blocked = new HashMap<Integer, Set<Integer>>();
	private static int nextId;

	private MediaHandlers() {
	}

	static synchronized void reset() {
		items.clear();
		albums.clear();
		pictures.clear();
		reviews.clear();
		served.clear();
		blocked.clear();
		nextId = 5000;
	}

	static {
		reset();
	}

	// ---- for tests and other areas ----

	/** A new album of the account. */
	public static synchronized Album addAlbum(Account owner, String name, int privacy) {
		Album a = new Album(nextId++, owner, name);
		a.privacy = privacy;
		albums.add(a);
		return a;
	}

	/** A new approved picture of the account in that album. */
	public static synchronized Item addPicture(Account owner, int albumCode, String text, byte[] bytes) {
		Item i = new Item(nextId++, owner, albumCode);
		i.text = text;
		i.bytes = bytes;
		items.put(i.id, i);
		return i;
	}

	/** A comment of the author under the item. */
	public static synchronized Comment addComment(Item item, Account author, String text) {
		Comment c = new Comment(nextId++, author, text);
		item.comments.add(c);
		return c;
	}

	/** Deletes an album with its items, as its owner may do from another device. */
	public static synchronized void deleteAlbum(Album a) {
		for (Item i : itemsOf(a.owner, a.code)) {
			items.remove(i.id);
		}
		albums.remove(a);
	}

	/** Deletes an item, as its owner may do from another device. */
	public static synchronized void deleteItem(int id) {
		items.remove(id);
	}

	public static synchronized Item item(int id) {
		return items.get(id);
	}

	/** The items of an album of the owner, newest first. */
	public static synchronized List<Item> itemsOf(Account owner, int albumCode) {
		List<Item> list = new ArrayList<Item>();
		for (Item i : items.values()) {
			if (i.owner == owner && i.albumCode == albumCode) {
				list.add(0, i);
			}
		}
		return list;
	}

	/** The albums of the account: the profile picture album first, then the ones it made. */
	public static synchronized List<Album> albumsOf(Account owner) {
		List<Album> list = new ArrayList<Album>();
		list.add(new Album(PROFILE_ALBUM, owner, "Profile pictures"));
		for (Album a : albums) {
			if (a.owner == owner) {
				list.add(a);
			}
		}
		return list;
	}

	/**
	 * The account's verification (fake check) state, pushed as 15193 (SessionInitRequest: int state,
	 * str text; AppConfig.pageCount): 0 none asked, 1 asked for a photo, 2 photo in review, 3
	 * refused (the text says why).
	 */
	public static void verification(ChatServer s, Account a, int state, String text) {
		synchronized (s.state) {
			a.settings.put("verification", state);
		}
		s.push(a, 15193, new Reply().putInt(state).putString(text));
	}

	/** Whether the app asked for the picture of this id. */
	public static synchronized boolean served(int id) {
		return served.contains(id);
	}

	/** The verification photo the account sent for review, or null. */
	public static synchronized byte[] review(Account a) {
		return reviews.get(a.id);
	}

	/** Bytes other areas serve through 15022 under an id of their own. */
	public static synchronized void putPicture(int id, byte[] bytes) {
		pictures.put(id, bytes);
	}

	private static Album album(Account owner, int code) {
		for (Album a : albumsOf(owner)) {
			if (a.code == code) {
				return a;
			}
		}
		return null;
	}

	static void register(ChatServer s) {
		// 15168 (ContactListRequest, FriendListCache): the media categories: int n, n x (int id, str name, bool notify).
		s.handle(15168, r -> r.ok(new Reply().putInt(2).putInt(NEWEST).putString("Newest").putBool(false)
				.putInt(FAVORITES).putString("Favorites").putBool(false)));
		s.handle(15166, MediaHandlers::page);
		s.handle(15167, MediaHandlers::albumList);
		s.handle(15169, MediaHandlers::fetch);
		s.handle(15170, MediaHandlers::createAlbum);
		s.handle(15171, MediaHandlers::editAlbum);
		s.handle(15172, MediaHandlers::deleteAlbum);
		s.handle(15181, MediaHandlers::albumOfItem);
		s.handle(15173, MediaHandlers::setText);
		s.handle(15174, MediaHandlers::rotate);
		s.handle(15175, MediaHandlers::move);
		s.handle(15176, MediaHandlers::delete);
		s.handle(15186, MediaHandlers::deleteRejected);
		s.handle(15178, r -> toggle(r, false));
		s.handle(15179, r -> toggle(r, true));
		s.handle(15180, MediaHandlers::view);
		s.handle(15009, MediaHandlers::comments);
		s.handle(15012, MediaHandlers::comment);
		s.handle(15011, MediaHandlers::deleteComment);
		s.handle(15215, MediaHandlers::reportComment);
		s.handle(15214, MediaHandlers::block);
		s.handle(15081, MediaHandlers::videoLink);
		s.handle(15022, MediaHandlers::image);
		s.handle(15126, MediaHandlers::upload);
	}

	/** MediaItem.readFull of an item as the account sees it. */
	private static void writeItem(Reply out, Item i, Account me) {
		Account o = i.owner;
		out.putInt(0).putInt(i.type).putBool(i.wide).putInt(i.status);
		if (i.status == -2) {
			out.putString(i.reason);
		}
		out.putString(i.text).putInt(i.id).putBool(i.likes.contains(me.id)).putBool(i.favorites.contains(me.id))
				.putInt(i.favorites.size()).putInt(i.comments.size()).putInt(i.views).putLong(i.time)
				.putInt(i.albumCode).putUtf(album(o, i.albumCode) != null ? album(o, i.albumCode).name : "")
				.putInt(i.rotation).putInt(0).putInt(i.ageRating).putInt(o.id).putUtf(o.nick)
				.putInt(o.photoId).putInt(o.gender).putInt(o.age()).putInt(o.locationId).putInt(0)
				.putInt(i.likes.size());
	}

	/** ResponseBody.readFrom of an album as the account sees it (previews: the newest 4). */
	private static void writeAlbum(Reply out, Album a) {
		List<Item> list = itemsOf(a.owner, a.code);
		int pictures = 0, videos = 0, rejected = 0;
		for (Item i : list) {
			if (i.type == 3) {
				videos++;
			} else {
				pictures++;
			}
			if (i.status == -2) {
				rejected++;
			}
		}
		out.putInt(a.code).putString(a.name).putInt(a.privacy).putInt(pictures).putInt(videos).putInt(rejected);
		int n = Math.min(4, list.size());
		out.putInt(n);
		for (Item i : list.subList(0, n)) {
			// MediaItem.readCompact: int kind, int type, bool wide, int rotation, int age rating, int id, int status
			out.putInt(0).putInt(i.type).putBool(i.wide).putInt(i.rotation).putInt(i.ageRating).putInt(i.id).putInt(i.status);
		}
	}

	private static boolean visibleTo(Item i, Account me) {
		if (i.owner == me) {
			return true;
		}
		Album a = album(i.owner, i.albumCode);
		Set<Integer> b = blocked.get(me.id);
		return i.status == 1 && (a == null || a.privacy != 1) && (b == null || !b.contains(i.owner.id));
	}

	/**
	 * 15166 PlaceListRequest: int listType; listType 1 (an album): int album code; 2 (a category):
	 * int category; then int page size, int sort; listType 1: int owner, int limit, bool hidden.
	 * Reply: int n, int total, n x MediaItem.readFull.
	 */
	private static void page(Request r) throws IOException {
		int listType = r.in.readInt();
		int key = listType == 1 || listType == 2 ? r.in.readInt() : 0;
		int pageSize = r.in.readInt();
		int sort = r.in.readInt();
		int owner = listType == 1 ? r.in.readInt() : -1;
		Account me = r.account();
		List<Item> list = new ArrayList<Item>();
		synchronized (MediaHandlers.class) {
			if (listType == 1) {
				// album ALL_OWN: every item of the owner
				Account o = r.state().byId(owner);
				if (o == null || key != ALL_OWN && album(o, key) == null) {
					r.fail(160, "The album does not exist.");
					return;
				}
				for (Item i : items.values()) {
					if (i.owner == o && (key == ALL_OWN || i.albumCode == key) && visibleTo(i, me)) {
						list.add(0, i);
					}
				}
			} else {
				for (Item i : items.values()) {
					if (visibleTo(i, me) && i.status == 1 && (key != FAVORITES || i.favorites.contains(me.id))) {
						list.add(0, i);
					}
				}
				// 0 newest, 2 views, 3 comments, 4 likes
				if (sort == 2) {
					list.sort(Comparator.comparingInt((Item i) -> -i.views));
				} else if (sort == 3) {
					list.sort(Comparator.comparingInt((Item i) -> -i.comments.size()));
				} else if (sort == 4) {
					list.sort(Comparator.comparingInt((Item i) -> -i.likes.size()));
				}
			}
			int n = Math.min(pageSize, list.size());
			Reply out = new Reply().putInt(n).putInt(list.size());
			for (Item i : list.subList(0, n)) {
				writeItem(out, i, me);
			}
			r.ok(out);
		}
	}

	/** 15167 EntityListQueryRequest: int owner, bool own -> int n, n x album. */
	private static void albumList(Request r) throws IOException {
		Account o = r.state().byId(r.in.readInt());
		boolean own = r.in.readBoolean();
		Reply out = new Reply();
		synchronized (MediaHandlers.class) {
			List<Album> list = new ArrayList<Album>();
			if (o != null) {
				for (Album a : albumsOf(o)) {
					if (own && o == r.account() || a.privacy != 1) {
						list.add(a);
					}
				}
			}
			out.putInt(list.size());
			for (Album a : list) {
				writeAlbum(out, a);
			}
		}
		r.ok(out);
	}

	/** 15169 MediaItemRequest: int id, bool comments -> MediaItem.readFull, [comments as 15009]. */
	private static void fetch(Request r) throws IOException {
		int id = r.in.readInt();
		boolean withComments = r.in.readBoolean();
		synchronized (MediaHandlers.class) {
			Item i = items.get(id);
			if (i == null || !visibleTo(i, r.account())) {
				r.fail(161, "This content is not available.");
				return;
			}
			Reply out = new Reply();
			writeItem(out, i, r.account());
			if (withComments) {
				writeComments(out, i, i.comments.size());
			}
			r.ok(out);
		}
	}

	private static void writeComments(Reply out, Item i, int limit) {
		int n = Math.min(limit, i.comments.size());
		out.putInt(n);
		// newest first; the app turns the list round
		for (int k = i.comments.size() - 1; k >= i.comments.size() - n; k--) {
			Comment c = i.comments.get(k);
			out.putInt(c.id).putString(c.text).putInt(c.author.id).putUtf(c.author.nick).putInt(c.author.photoId)
					.putInt(c.author.gender).putLong(c.time).putInt(0).putInt(i.type);
		}
	}

	/** 15170 CreateAlbumRequest: str name, int privacy. */
	private static void createAlbum(Request r) throws IOException {
		String name = r.in.readString();
		int privacy = r.in.readInt();
		synchronized (MediaHandlers.class) {
			for (Album a : albumsOf(r.account())) {
				if (a.name.equalsIgnoreCase(name)) {
					r.fail(162, "An album of this name exists already.");
					return;
				}
			}
			addAlbum(r.account(), name, privacy);
		}
	}

	/** 15171 IdNameRequest: int code, str name, int privacy. */
	private static void editAlbum(Request r) throws IOException {
		int code = r.in.readInt();
		String name = r.in.readString();
		int privacy = r.in.readInt();
		synchronized (MediaHandlers.class) {
			Album a = album(r.account(), code);
			if (a == null || code < 0) {
				r.fail(160, "The album does not exist.");
				return;
			}
			a.name = name;
			a.privacy = privacy;
		}
	}

	/** 15172 CacheResetRequest: int code; the album goes with its media. */
	private static void deleteAlbum(Request r) throws IOException {
		int code = r.in.readInt();
		synchronized (MediaHandlers.class) {
			Album a = album(r.account(), code);
			if (a == null || code < 0) {
				r.fail(160, "The album does not exist.");
				return;
			}
			deleteAlbum(a);
		}
	}

	/** 15181 PairEntityRequest: int album code, int owner -> int 1 + album, or int 0. */
	private static void albumOfItem(Request r) throws IOException {
		int code = r.in.readInt();
		Account o = r.state().byId(r.in.readInt());
		synchronized (MediaHandlers.class) {
			Album a = o == null ? null : album(o, code);
			if (a == null || a.privacy == 1 && o != r.account()) {
				r.ok(new Reply().putInt(0));
				return;
			}
			Reply out = new Reply().putInt(1);
			writeAlbum(out, a);
			r.ok(out);
		}
	}

	/** The caller's own items of an id list (int n, n x int id); a foreign or unknown id fails. */
	private static List<Item> own(Request r) throws IOException {
		int n = r.in.readInt();
		List<Item> list = new ArrayList<Item>();
		for (int k = 0; k < n; k++) {
			Item i = items.get(r.in.readInt());
			if (i == null || i.owner != r.account()) {
				r.fail(161, "This content is not available.");
				return null;
			}
			list.add(i);
		}
		return list;
	}

	/** 15173 MediaTextRequest: n, ids, str text. */
	private static void setText(Request r) throws IOException {
		synchronized (MediaHandlers.class) {
			List<Item> list = own(r);
			if (list != null) {
				String text = r.in.readString();
				for (Item i : list) {
					i.text = text;
				}
			}
		}
	}

	/** 15174 ArrayRequest: n, ids, int kind (3: a quarter turn). */
	private static void rotate(Request r) throws IOException {
		synchronized (MediaHandlers.class) {
			List<Item> list = own(r);
			if (list != null) {
				r.in.readInt();
				for (Item i : list) {
					i.rotation = (i.rotation + 3) % 4;
					i.wide = !i.wide;
				}
			}
		}
	}

	/** 15175 StatsUploadRequest: n, ids, int album code. */
	private static void move(Request r) throws IOException {
		synchronized (MediaHandlers.class) {
			List<Item> list = own(r);
			if (list != null) {
				int code = r.in.readInt();
				if (album(r.account(), code) == null) {
					r.fail(160, "The album does not exist.");
					return;
				}
				for (Item i : list) {
					i.albumCode = code;
				}
			}
		}
	}

	/** 15176 RemoveItemsRequest: n, ids -> int the new profile picture id (0: none). */
	private static void delete(Request r) throws IOException {
		synchronized (MediaHandlers.class) {
			List<Item> list = own(r);
			if (list == null) {
				return;
			}
			Account me = r.account();
			for (Item i : list) {
				items.remove(i.id);
				if (me.photoId == i.id) {
					me.photoId = 0;
				}
			}
			r.ok(new Reply().putInt(me.photoId));
		}
	}

	/** 15186 ClearPageRequest: int album code: its rejected media go. */
	private static void deleteRejected(Request r) throws IOException {
		int code = r.in.readInt();
		synchronized (MediaHandlers.class) {
			for (Item i : itemsOf(r.account(), code)) {
				if (i.status == -2) {
					items.remove(i.id);
				}
			}
		}
	}

	/** 15178 FlagRequest (like) / 15179 DeviceSettingsRequest (favourite): int id, bool on. */
	private static void toggle(Request r, boolean favorite) throws IOException {
		int id = r.in.readInt();
		boolean on = r.in.readBoolean();
		synchronized (MediaHandlers.class) {
			Item i = items.get(id);
			if (i == null || !visibleTo(i, r.account())) {
				r.fail(161, "This content is not available.");
				return;
			}
			Set<Integer> set = favorite ? i.favorites : i.likes;
			if (on) {
				set.add(r.account().id);
			} else {
				set.remove(r.account().id);
			}
		}
	}

	/** 15180 SetIntRequest: int id, seen once more. */
	private static void view(Request r) throws IOException {
		int id = r.in.readInt();
		synchronized (MediaHandlers.class) {
			Item i = items.get(id);
			if (i != null && i.owner != r.account()) {
				i.views++;
			}
		}
	}

	/**
	 * 15009 MediaCommentsRequest: int kind, int offset, int limit, int id, int type -> int offset,
	 * int n, n x UserInfo.readFields (newest first).
	 */
	private static void comments(Request r) throws IOException {
		r.in.readInt();
		int offset = r.in.readInt();
		int limit = r.in.readInt();
		int id = r.in.readInt();
		synchronized (MediaHandlers.class) {
			Item i = items.get(id);
			if (i == null || !visibleTo(i, r.account())) {
				r.fail(161, "This content is not available.");
				return;
			}
			Reply out = new Reply().putInt(offset);
			writeComments(out, i, limit);
			r.ok(out);
		}
	}

	/** 15012 BooleanStringRequest: int id, str text. */
	private static void comment(Request r) throws IOException {
		int id = r.in.readInt();
		String text = r.in.readString();
		synchronized (MediaHandlers.class) {
			Item i = items.get(id);
			if (i == null || !visibleTo(i, r.account())) {
				r.fail(161, "This content is not available.");
				return;
			}
			if (text == null || text.trim().isEmpty()) {
				r.fail(163, "The comment is empty.");
				return;
			}
			i.comments.add(new Comment(nextId++, r.account(), text));
		}
	}

	private static Comment findComment(Item i, int id) {
		for (Comment c : i.comments) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	/** 15011 IntPairBoolRequest: int item, int comment (the author or the item's owner). */
	private static void deleteComment(Request r) throws IOException {
		Item i = items.get(r.in.readInt());
		int id = r.in.readInt();
		synchronized (MediaHandlers.class) {
			Comment c = i == null ? null : findComment(i, id);
			if (c == null || c.author != r.account() && i.owner != r.account()) {
				r.fail(164, "The comment cannot be deleted.");
				return;
			}
			i.comments.remove(c);
		}
	}

	/** 15215 BoolPairRequest: int item, int comment. */
	private static void reportComment(Request r) throws IOException {
		Item i = items.get(r.in.readInt());
		int id = r.in.readInt();
		synchronized (MediaHandlers.class) {
			Comment c = i == null ? null : findComment(i, id);
			if (c == null) {
				r.fail(164, "The comment does not exist.");
				return;
			}
			c.reported = true;
		}
	}

	/** 15214 ModeRequest from the media screen: int item id, bool: its owner's media are hidden for the caller. */
	private static void block(Request r) throws IOException {
		Item i = items.get(r.in.readInt());
		boolean on = r.in.readBoolean();
		synchronized (MediaHandlers.class) {
			if (i == null) {
				r.fail(161, "This content is not available.");
				return;
			}
			Set<Integer> set = blocked.computeIfAbsent(r.account().id, k -> new HashSet<Integer>());
			if (on) {
				set.add(i.owner.id);
			} else {
				set.remove(i.owner.id);
			}
		}
	}

	/** 15081 VideoLinkRequest: int id, int type, int start, int limit, bool -> str uri. */
	private static void videoLink(Request r) throws IOException {
		int id = r.in.readInt();
		synchronized (MediaHandlers.class) {
			Item i = items.get(id);
			if (i == null || i.type != 3 || !visibleTo(i, r.account())) {
				r.fail(161, "This video is not available.");
				return;
			}
			r.ok(new Reply().putString(ChatServer.HTTP_BASE + "/video/" + i.id + ".mp4"));
		}
	}

	/** The bytes of a video for the HTTP link of 15081, or null. */
	public static synchronized byte[] video(int id) {
		Item i = items.get(id);
		return i != null && i.type == 3 ? i.bytes : null;
	}

	/**
	 * 15022 MessageSendRequest (image): int server kind, int type, int id, int size, int quality,
	 * int request id, int rotation, value key, int blur. Answered with 100, then the bytes as image
	 * pushes for the request id (status 5 when there is no picture).
	 */
	private static void image(Request r) throws IOException {
		r.in.readInt();
		r.in.readInt();
		int id = r.in.readInt();
		r.in.readInt();
		r.in.readInt();
		int requestId = r.in.readInt();
		byte[] bytes;
		synchronized (MediaHandlers.class) {
			Item i = items.get(id);
			bytes = i != null && i.type != 3 ? i.bytes : pictures.get(id);
			served.add(id);
		}
		r.ok();
		if (bytes == null) {
			r.server.sendImageError(r.client, requestId, 5);
		} else {
			r.server.sendImage(r.client, requestId, bytes);
		}
	}

	/**
	 * 15126 UploadRequest: str mime, int 1 image / 2 video, int rotation, int request id, str
	 * caption, int content type; type 2 (media): str text, int album code (0: none, a verification
	 * photo), bool as profile picture; type 3 (picture message): bool uploaded already, int its id.
	 * Reply: int stream id (the chunks follow on it). After the last chunk: push 15127 (int request
	 * id, int state 0 done / 3 failed, str message, int item id).
	 */
	private static void upload(Request r) throws IOException {
		r.in.readString();
		boolean image = r.in.readInt() == 1;
		int rotation = r.in.readInt();
		int requestId = r.in.readInt();
		String caption = r.in.readString();
		int contentType = r.in.readInt();
		String text = "";
		int albumCode = PROFILE_ALBUM;
		boolean asProfilePicture = false;
		boolean uploaded = false;
		int uploadId = 0;
		if (contentType == 2) {
			text = r.in.readString();
			albumCode = r.in.readInt();
			asProfilePicture = r.in.readBoolean();
		} else if (contentType == 3) {
			uploaded = r.in.readBoolean();
			uploadId = r.in.readInt();
		}
		if (uploaded) {
			// a picture message of a picture the server has already: nothing to send, done at once
			r.ok(caption == null || caption.isEmpty() ? new Reply().putInt(0) : new Reply());
			r.client.push(15127, new Reply().putInt(requestId).putInt(0).putString(null).putInt(uploadId));
			return;
		}
		Account me = r.account();
		// without an album (the fake check sends none): a verification photo for review
		final boolean review = contentType == 2 ? albumCode == 0 : contentType == 0 || contentType == 4;
		// a picture message (3): kept under an id of its own, outside the albums
		final boolean message = contentType == 3;
		synchronized (MediaHandlers.class) {
			if (!review && album(me, albumCode) == null) {
				r.fail(160, "The album does not exist.");
				return;
			}
		}
		final int code = albumCode;
		final String description = text == null ? "" : text;
		final boolean profile = asProfilePicture;
		ChatServer.Upload u = r.server.openUpload(r.client, requestId, up -> {
			Reply push = new Reply().putInt(requestId);
			if (up.cancelled || up.data.size() == 0) {
				push.putInt(3).putString("The upload failed.").putInt(0);
			} else if (message) {
				int id;
				synchronized (MediaHandlers.class) {
					id = nextId++;
					pictures.put(id, up.data.toByteArray());
				}
				push.putInt(0).putString(null).putInt(id);
			} else if (review) {
				synchronized (MediaHandlers.class) {
					reviews.put(me.id, up.data.toByteArray());
				}
				push.putInt(0).putString(null).putInt(0);
				verification(r.server, me, 2, null);
			} else {
				Item i;
				synchronized (MediaHandlers.class) {
					i = addPicture(me, code, description, up.data.toByteArray());
					i.type = image ? 1 : 3;
					i.rotation = rotation / 90 % 4;
					if (profile) {
						me.photoId = i.id;
					}
				}
				push.putInt(0).putString(null).putInt(i.id);
			}
			up.client.push(15127, push);
		});
		if (caption == null || caption.isEmpty()) {
			r.ok(new Reply().putInt(u.id));
		} else {
			r.ok();
		}
	}
}
