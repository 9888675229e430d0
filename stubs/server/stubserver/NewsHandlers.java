package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * News and push: each account's news, kept here; the news request (15108), read/delete
 * (15109), the news push (15110) when news arrive, and the pull-news check without login (15192).
 */
public final class NewsHandlers {

	/** Push type of "news changed" (LogoutRequest in ClientNetwork.findRequest). */
	public static final int PUSH_NEWS = 15110;
	/** Pause the app waits before its next pull-news check (ClientInfoRequest.id, ms). */
	public static final long NEXT_CHECK_MS = 12L * 60 * 60 * 1000;

	/** One news item as UserIdSetRequest reads it (mediaType 0: no image; command 0: no payload). */
	public static final class Item {
		public int id;
		/** Bit 0: read. */
		public int flags;
		public final long timestamp;
		public final int kind;
		public final String title;
		public final String message;
		/** NewsItem.readPayload's layout for command (0: none). */
		public int command;
		public Reply payload;

		Item(int id, long timestamp, int kind, String title, String message) {
			this.id = id;
			this.timestamp = timestamp;
			this.kind = kind;
			this.title = title;
			this.message = message;
		}
	}

	private static final Map<Integer, List<Item>> news = new HashMap<Integer, List<Item>>();
	private static int nextId = 1;

	private NewsHandlers() {
	}

	static void register(ChatServer s) {
		s.handle(15108, NewsHandlers::load);
		s.handle(15109, NewsHandlers::change);
		s.handleOpen(15192, NewsHandlers::clientInfo);
	}

	static synchronized void reset() {
		news.clear();
		nextId = 1;
	}

	/** A news item for the account (kind: the app's news type, e.g. 5 a plain message, 16 blog). */
	public static synchronized Item add(Account a, int kind, String title, String message) {
		Item item = new Item(nextId++, System.currentTimeMillis(), kind, title, message);
		list(a).add(item);
		return item;
	}

	/** Adds a news item and tells the account's connections that news changed, as the server does. */
	public static Item publish(ChatServer s, Account a, int kind, String title, String message) {
		Item item = add(a, kind, title, message);
		s.push(a, PUSH_NEWS, new Reply());
		return item;
	}

	/**
	 * An in-app notification to the account's open apps (push 15183, NotificationRequest): int
	 * type, str text, and for type 1 (a private message: chat id) or 3 (a room invitation: user
	 * id) the id. Types 7 and 8 are plain notices.
	 */
	public static void notify(ChatServer s, Account a, int type, String text, int id) {
		Reply body = new Reply().putInt(type).putString(text);
		if (type == 1 || type == 3) {
			body.putInt(id);
		}
		s.push(a, 15183, body);
	}

	/**
	 * News about an event (kinds 27..31; payload command 12: tag 1 int / 2 string before each
	 * value): the event's id and category and the profile of the user it comes from.
	 */
	public static Item publishEvent(ChatServer s, Account a, int kind, String title, String message,
			int eventId, int categoryId, Account from) {
		Item item = new Item(0, System.currentTimeMillis(), kind, title, message);
		item.command = 12;
		item.payload = new Reply().putInt(7).putInt(1).putInt(eventId).putInt(1).putInt(categoryId).putInt(1)
				.putInt(from.id).putInt(1).putInt(from.photoId).putInt(1).putInt(from.gender).putInt(2)
				.putString(from.nick).putInt(1).putInt(from.premium ? 2097152 : 0);
		synchronized (NewsHandlers.class) {
			item.id = nextId++;
			list(a).add(item);
		}
		s.push(a, PUSH_NEWS, new Reply());
		return item;
	}

	public static synchronized List<Item> of(Account a) {
		return new ArrayList<Item>(list(a));
	}

	private static List<Item> list(Account a) {
		List<Item> l = news.get(a.id);
		if (l == null) {
			l = new ArrayList<Item>();
			news.put(a.id, l);
		}
		return l;
	}

	/**
	 * 15108: int n, n x known news id (0: send all) -> int n, n x news the app lacks; int n, n x
	 * (id, flags) of the known ones still here; int n, n x known ids gone.
	 */
	private static void load(Request r) throws IOException {
		int n = r.in.readInt();
		Set<Integer> known = new HashSet<Integer>();
		for (int i = 0; i < n; i++) {
			known.add(r.in.readInt());
		}
		Reply fresh = new Reply();
		Reply pairs = new Reply();
		Reply gone = new Reply();
		int freshCount = 0, pairCount = 0;
		synchronized (NewsHandlers.class) {
			Set<Integer> here = new HashSet<Integer>();
			for (Item item : list(r.account())) {
				here.add(item.id);
				if (known.contains(item.id)) {
					pairs.putInt(item.id).putInt(item.flags);
					pairCount++;
				} else {
					fresh.putInt(item.id).putInt(item.flags).putLong(item.timestamp).putInt(item.kind)
							.putString(item.title).putString(item.message).putInt(0).putInt(item.command);
					if (item.command != 0) {
						fresh.put(item.payload);
					}
					freshCount++;
				}
			}
			known.removeAll(here);
		}
		for (int id : known) {
			gone.putInt(id);
		}
		r.ok(new Reply().putInt(freshCount).put(fresh).putInt(pairCount).put(pairs).putInt(known.size()).put(gone));
	}

	/** 15109: int n, n x (action 1 read / 2 delete, news id) -> int n, n x the ids changed. */
	private static void change(Request r) throws IOException {
		int n = r.in.readInt();
		Reply ids = new Reply();
		int count = 0;
		synchronized (NewsHandlers.class) {
			List<Item> l = list(r.account());
			for (int i = 0; i < n; i++) {
				int action = r.in.readInt();
				int id = r.in.readInt();
				for (Item item : new ArrayList<Item>(l)) {
					if (item.id == id) {
						if (action == 2) {
							l.remove(item);
						} else {
							item.flags |= 1;
						}
						ids.putInt(id);
						count++;
					}
				}
			}
		}
		r.ok(new Reply().putInt(count).put(ids));
	}

	/**
	 * 15192 (no login): bytes deviceIdHash, str installationId -> str gcm sender (none here, as in
	 * the login reply), int unread news, int unread message lines (MessageHandlers.unreadTotal), long
	 * ms until the next check. The device's account is the one that signed in with that installation id.
	 */
	private static void clientInfo(Request r) throws IOException {
		r.in.readBytes();
		Account a = r.state().byInstallation(r.in.readString());
		int unread = 0;
		if (a != null) {
			for (Item item : of(a)) {
				if ((item.flags & 1) == 0) {
					unread++;
				}
			}
		}
		r.ok(new Reply().putString(null).putInt(unread).putInt(a != null ? MessageHandlers.unreadTotal(a.id) : 0)
				.putLong(NEXT_CHECK_MS));
	}
}
