package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stream.DataStream;

/**
 * Activity events: categories 15206, lists 15199, create 15198, update 15207, interest
 * 15200, cancel 15204, delete 15205, extend 15208, invite 15202, report 15203, owner's answer 15216
 * and the lists of users of an event (15144 modes 20 and 21). Layouts: the request classes; the
 * event record is the one app.model.ActivityEvent reads.
 *
 * A user's state towards an event: 0 none, 1 asked to take part, 2 invited by the owner,
 * 3 taking part, 4 declined by the owner, 7 not allowed (gender or age outside the event's).
 */
public final class EventHandlers {

	public static final int NOT_ALLOWED = 160;

	/** One event the server keeps. */
	public static final class Event {
		public int id;
		public int groupId = -1;
		public int ownerId;
		public String title, time, description;
		public int categoryId, locationId, gender, minAge, maxAge, type, flags;
		/** 0 active, 1 expired. */
		public int status;
		public int expireDays = 7;
		public long created;
		/** User id -> state (1, 2, 3, 4). */
		public final Map<Integer, Integer> states = new LinkedHashMap<Integer, Integer>();
		public final List<String> reports = new ArrayList<String>();
	}

	/** A category of events (flags bit 4: not a filter, its description is shown instead). */
	public static final class Category {
		public final int id;
		public final String name, description;
		public final int flags;

		public Category(int id, String name, String description, int flags) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.flags = flags;
		}
	}

	/** The server's events, categories and the own-event limit; reset with the server. */
	public static final List<Event> events = new ArrayList<Event>();
	public static final List<Category> categories = new ArrayList<Category>();
	/** How many active own events an account may have (sent with list 3). */
	public static int maxOwnEvents;
	private static int nextId;

	private EventHandlers() {
	}

	public static synchronized void reset() {
		events.clear();
		categories.clear();
		categories.add(new Category(1, "Chat", "Chatting privately.", 0));
		categories.add(new Category(3, "Coffee", "Meeting for a coffee.", 0));
		categories.add(new Category(7, "Sports", "Doing sports together.", 0));
		categories.add(new Category(9, "Parties", "Only for verified members.", 4));
		maxOwnEvents = 3;
		nextId = 500;
	}

	static {
		reset();
	}

	/** A new active event of the owner (for tests that need one before the app asks). */
	public static synchronized Event create(Account owner, String title, int categoryId, int type) {
		Event e = new Event();
		e.id = ++nextId;
		e.ownerId = owner.id;
		e.title = title;
		e.time = "Saturday evening";
		e.description = "Who joins me?";
		e.categoryId = categoryId;
		e.locationId = owner.locationId;
		e.gender = 6;
		e.minAge = 18;
		e.maxAge = 99;
		e.type = type;
		e.flags = 2;
		e.created = System.currentTimeMillis();
		if (type == 1) {
			e.groupId = 9000 + e.id;
		}
		events.add(e);
		return e;
	}

	public static synchronized Event byId(int id) {
		for (Event e : events) {
			if (e.id == id) {
				return e;
			}
		}
		return null;
	}

	/** The state of a user towards an event. */
	public static synchronized int stateOf(Event e, Account a) {
		if (a.id == e.ownerId) {
			return 0;
		}
		Integer s = e.states.get(a.id);
		if (s != null) {
			return s;
		}
		return fits(e, a) ? 0 : 7;
	}

	private static boolean fits(Event e, Account a) {
		int bit = a.gender == 1 ? 2 : a.gender == 2 ? 4 : 0;
		return (e.gender == 0 || (e.gender & bit) != 0) && a.age() >= e.minAge && a.age() <= e.maxAge;
	}

	static void register(ChatServer s) {
		s.handle(15206, EventHandlers::categories);
		s.handle(15199, EventHandlers::list);
		s.handle(15198, r -> save(r, true));
		s.handle(15207, r -> save(r, false));
		s.handle(15200, EventHandlers::interest);
		s.handle(15204, EventHandlers::cancel);
		s.handle(15205, EventHandlers::delete);
		s.handle(15208, EventHandlers::extend);
		s.handle(15202, EventHandlers::invite);
		s.handle(15203, EventHandlers::report);
		s.handle(15216, EventHandlers::manage);
		final ChatServer.Handler people = s.handler(15144);
		s.handle(15144, r -> {
			DataStream peek = new DataStream(new ByteArrayInputStream(r.body));
			int mode = peek.readInt();
			if (mode == 19 || mode == 20 || mode == 21) {
				users(r);
			} else if (people != null) {
				people.handle(r);
			} else {
				r.fail(ChatServer.UNKNOWN_REQUEST, "unknown user list " + mode);
			}
		});
	}

	/** 15206: int n, n x (int id, str name, str description, int flags). */
	private static void categories(Request r) throws IOException {
		Reply b = new Reply();
		synchronized (EventHandlers.class) {
			b.putInt(categories.size());
			for (Category c : categories) {
				b.putInt(c.id).putString(c.name).putString(c.description).putInt(c.flags);
			}
		}
		r.ok(b);
	}

	/**
	 * 15199: int list (0 all, 1 taking part, 2 near me, 3 own), int sort (0 relevance, 1 newest,
	 * 2 nearest), int category filter (0 all), int version -> [list 3: int max own events], n x event.
	 */
	private static void list(Request r) throws IOException {
		int kind = r.in.readInt();
		int sort = r.in.readInt();
		int filter = r.in.readInt();
		Account me = r.account();
		Reply b = new Reply();
		synchronized (r.state()) {
			synchronized (EventHandlers.class) {
				List<Event> found = new ArrayList<Event>();
				for (Event e : events) {
					boolean own = e.ownerId == me.id;
					boolean in;
					if (kind == 3) {
						in = own;
					} else if (kind == 1) {
						in = !own && e.states.containsKey(me.id);
					} else if (kind == 2) {
						in = !own && e.status == 0 && e.locationId == me.locationId;
					} else {
						in = !own && e.status == 0;
					}
					if (in && (filter == 0 || e.categoryId == filter)) {
						found.add(e);
					}
				}
				if (sort == 1) {
					found.sort(Comparator.comparingLong((Event e) -> e.created).thenComparingInt(e -> e.id).reversed());
				} else if (sort == 2) {
					found.sort(Comparator.comparingInt((Event e) -> e.locationId == me.locationId ? 0 : 1));
				} else {
					found.sort(Comparator.comparingInt((Event e) -> -count(e, 3)));
				}
				if (kind == 3) {
					b.putInt(maxOwnEvents);
				}
				b.putInt(found.size());
				for (Event e : found) {
					write(b, r.state(), e, me);
				}
			}
		}
		r.ok(b);
	}

	private static int count(Event e, int state) {
		int n = 0;
		for (int s : e.states.values()) {
			if (s == state) {
				n++;
			}
		}
		return n;
	}

	/** The event record as the viewer sees it (app.model.ActivityEvent(ds, false)). */
	static void write(Reply b, State state, Event e, Account viewer) {
		boolean owner = viewer.id == e.ownerId;
		boolean visible = owner || (e.flags & 2) != 0;
		b.putInt(e.id).putInt(e.groupId).putString(e.title).putString(e.time).putString(e.description)
				.putInt(e.categoryId).putInt(e.locationId).putInt(e.gender).putInt(e.minAge).putInt(e.maxAge)
				.putInt(e.type).putInt(e.flags).putInt(e.status).putInt(stateOf(e, viewer)).putInt(e.expireDays)
				.putInt(count(e, 1) + count(e, 3)).putInt(count(e, 1)).putBool(!visible)
				.putBool(owner && (e.status == 1 || e.expireDays <= 1));
		profile(b, state.byId(e.ownerId));
		// the owner sees everybody who asked, was invited or takes part; the others those taking part
		List<Account> teasers = new ArrayList<Account>();
		if (visible) {
			for (Map.Entry<Integer, Integer> s : e.states.entrySet()) {
				if (s.getValue() == 3 || (owner && s.getValue() != 4)) {
					teasers.add(state.byId(s.getKey()));
				}
			}
		}
		b.putInt(teasers.size());
		for (Account a : teasers) {
			profile(b, a);
		}
	}

	/**
	 * The home block of type 14 (HomeBlock): the newest active events of others, or null when there
	 * is none. The caller holds the State lock or none.
	 */
	public static Reply teaserBlock(State state, Account viewer, int maxCount) {
		List<Event> shown = new ArrayList<Event>();
		synchronized (state) {
			synchronized (EventHandlers.class) {
				for (int i = events.size() - 1; i >= 0 && shown.size() < maxCount; i--) {
					Event e = events.get(i);
					if (e.ownerId != viewer.id && e.status == 0) {
						shown.add(e);
					}
				}
				if (shown.isEmpty()) {
					return null;
				}
				Reply b = new Reply().putInt(14).putString("Activities").putInt(0x009688).putInt(maxCount).putInt(0)
						.putString("All activities").putInt(shown.size());
				for (Event e : shown) {
					write(b, state, e, viewer);
				}
				return b;
			}
		}
	}

	/** Profile layout 15199: int id, int photoId, utf nick, short age, byte gender, int location, int flags. */
	private static void profile(Reply b, Account a) {
		b.putInt(a.id).putInt(a.photoId).putUtf(a.nick).putShort(a.age()).putByte(a.gender).putInt(a.locationId)
				.putInt(a.premium ? 2097152 : 0);
	}

	/**
	 * 15198 create: str title, time, description, int type, category, location, gender, min age,
	 * max age, flags, version -> the event. 15207 update: int id first, the same fields, no reply body.
	 */
	private static void save(Request r, boolean create) throws IOException {
		int id = create ? -1 : r.in.readInt();
		String title = r.in.readString();
		String time = r.in.readString();
		String description = r.in.readString();
		int type = r.in.readInt();
		int categoryId = r.in.readInt();
		int locationId = r.in.readInt();
		int gender = r.in.readInt();
		int minAge = r.in.readInt();
		int maxAge = r.in.readInt();
		int flags = r.in.readInt();
		Account me = r.account();
		Reply b = new Reply();
		synchronized (r.state()) {
			synchronized (EventHandlers.class) {
				if (title == null || title.trim().length() < 3 || minAge > maxAge) {
					r.fail(NOT_ALLOWED, "Please fill in the activity.");
					return;
				}
				Event e;
				if (create) {
					int active = 0;
					for (Event o : events) {
						if (o.ownerId == me.id && o.status == 0) {
							active++;
						}
					}
					if (active >= maxOwnEvents) {
						r.fail(NOT_ALLOWED, "You already have " + active + " activities.");
						return;
					}
					e = create(me, title, categoryId, type);
				} else {
					e = byId(id);
					if (e == null || e.ownerId != me.id) {
						r.fail(NOT_ALLOWED, "This is not your activity.");
						return;
					}
				}
				e.title = title;
				e.time = time;
				e.description = description;
				e.type = type;
				e.categoryId = categoryId;
				e.locationId = locationId;
				e.gender = gender;
				e.minAge = minAge;
				e.maxAge = maxAge;
				e.flags = flags;
				e.groupId = type == 1 ? 9000 + e.id : -1;
				if (create) {
					write(b, r.state(), e, me);
				}
			}
		}
		r.ok(b);
	}

	/** The event of the request, or null after answering "not available". */
	private static Event event(Request r, int id, boolean ownerOnly) throws IOException {
		Event e = byId(id);
		if (e == null || (ownerOnly && e.ownerId != r.account().id)) {
			r.fail(NOT_ALLOWED, "This activity is no longer available.");
			return null;
		}
		return e;
	}

	/** 15200: int event -> int the new state. */
	private static void interest(Request r) throws IOException {
		int id = r.in.readInt();
		Account me = r.account();
		int state;
		Event e;
		Account owner;
		boolean asked = false;
		synchronized (r.state()) {
			synchronized (EventHandlers.class) {
				e = event(r, id, false);
				if (e == null) {
					return;
				}
				owner = r.state().byId(e.ownerId);
				state = stateOf(e, me);
				if (me.id == e.ownerId || e.status != 0) {
					r.fail(NOT_ALLOWED, "You cannot take part in this activity.");
					return;
				}
				if (state == 0) {
					state = e.type == 1 && (e.flags & 4) != 0 ? 3 : 1;
					asked = state == 1;
				} else if (state == 2) {
					state = 3;
				}
				if (state != 7) {
					e.states.put(me.id, state);
				}
			}
		}
		if (asked) {
			// the owner's news (kind 28 opens the own events)
			NewsHandlers.publishEvent(r.server, owner, 28, e.title, me.nick + " wants to take part.", e.id, e.categoryId, me);
		}
		r.ok(new Reply().putInt(state));
	}

	/** 15204: int event -> int the new state (0): the user withdraws. */
	private static void cancel(Request r) throws IOException {
		int id = r.in.readInt();
		synchronized (EventHandlers.class) {
			Event e = event(r, id, false);
			if (e == null) {
				return;
			}
			e.states.remove(r.account().id);
		}
		r.ok(new Reply().putInt(0));
	}

	/** 15205: int event, bool delete the group too. Only the owner. */
	private static void delete(Request r) throws IOException {
		int id = r.in.readInt();
		r.in.readBoolean();
		synchronized (EventHandlers.class) {
			Event e = event(r, id, true);
			if (e == null) {
				return;
			}
			events.remove(e);
		}
	}

	/** 15208: int event: the owner extends it (active again, a week). */
	private static void extend(Request r) throws IOException {
		int id = r.in.readInt();
		synchronized (EventHandlers.class) {
			Event e = event(r, id, true);
			if (e == null) {
				return;
			}
			e.status = 0;
			e.expireDays = 7;
		}
	}

	/** 15202: int event, int n, n x user id: the owner invites them. */
	private static void invite(Request r) throws IOException {
		int id = r.in.readInt();
		int n = r.in.readInt();
		int[] ids = new int[n];
		for (int i = 0; i < n; i++) {
			ids[i] = r.in.readInt();
		}
		synchronized (r.state()) {
			synchronized (EventHandlers.class) {
				Event e = event(r, id, true);
				if (e == null) {
					return;
				}
				for (int uid : ids) {
					if (uid != e.ownerId && r.state().byId(uid) != null && !e.states.containsKey(uid)) {
						e.states.put(uid, 2);
					}
				}
			}
		}
	}

	/** 15203: int event, str reason. */
	private static void report(Request r) throws IOException {
		int id = r.in.readInt();
		String reason = r.in.readString();
		synchronized (EventHandlers.class) {
			Event e = event(r, id, false);
			if (e == null) {
				return;
			}
			e.reports.add(r.account().nick + ": " + reason);
		}
	}

	/** 15216: int event, int user, int action (1 accept, 2 decline, 3 take back the invitation), str message. */
	private static void manage(Request r) throws IOException {
		int id = r.in.readInt();
		int uid = r.in.readInt();
		int action = r.in.readInt();
		r.in.readString();
		Account user = r.state().byId(uid);
		synchronized (EventHandlers.class) {
			Event e = event(r, id, true);
			if (e == null) {
				return;
			}
			if (!e.states.containsKey(uid)) {
				r.fail(NOT_ALLOWED, "This user did not ask to take part.");
				return;
			}
			answer(r.server, e, r.account(), user, action);
		}
	}

	/**
	 * The owner's answer to a user of the event (1 accept, 2 decline, 3 take back the invitation);
	 * an accepted or declined user gets news of it (kind 27 opens the events taking part in).
	 */
	public static void answer(ChatServer s, Event e, Account owner, Account user, int action) {
		synchronized (EventHandlers.class) {
			if (action == 1) {
				e.states.put(user.id, 3);
			} else if (action == 2) {
				e.states.put(user.id, 4);
			} else if (action == 3) {
				e.states.remove(user.id);
			}
		}
		if (action == 1 || action == 2) {
			NewsHandlers.publishEvent(s, user, 27, e.title, owner.nick + (action == 1 ? " accepted you." : " declined."),
					e.id, e.categoryId, owner);
		}
	}

	/**
	 * 15144 modes 19 (whom the owner may invite: n x (int 0, Profile(15144))), 20 (taking part) and
	 * 21 (the owner's list of requests and invitations): int mode, int offset, int event id, bool ->
	 * n x (int 11, Profile(15144), int state).
	 */
	private static void users(Request r) throws IOException {
		int mode = r.in.readInt();
		r.in.readInt();
		int id = r.in.readInt();
		Reply b = new Reply();
		// the rows end with the number of profile pictures, counted before the locks (the media lock comes first)
		Map<Integer, Integer> pictures = new HashMap<Integer, Integer>();
		for (Account a : r.state().accounts()) {
			pictures.put(a.id, MediaHandlers.itemsOf(a, MediaHandlers.PROFILE_ALBUM).size());
		}
		synchronized (r.state()) {
			synchronized (EventHandlers.class) {
				Event e = event(r, id, mode != 20);
				if (e == null) {
					return;
				}
				List<Integer> shown = new ArrayList<Integer>();
				if (mode == 19) {
					for (Account a : r.state().accounts()) {
						if (a.id != e.ownerId && a.nick != null && !e.states.containsKey(a.id)) {
							shown.add(a.id);
						}
					}
				}
				for (Map.Entry<Integer, Integer> s : e.states.entrySet()) {
					if (mode == 21 || (mode == 20 && s.getValue() == 3)) {
						shown.add(s.getKey());
					}
				}
				b.putInt(shown.size());
				for (int uid : shown) {
					Account a = r.state().byId(uid);
					b.putInt(mode == 19 ? 0 : 11).putInt(a.id).putUtf(a.nick).putInt(a.photoId).putByte(a.gender)
							.putShort(a.age()).putInt(a.locationId).putInt(0).putInt(pictures.getOrDefault(a.id, 0));
					if (mode != 19) {
						b.putInt(e.states.get(uid));
					}
				}
			}
		}
		r.ok(b);
	}
}
