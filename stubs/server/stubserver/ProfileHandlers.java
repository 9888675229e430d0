package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Profiles: the attribute sections 15163, a profile as one viewer sees it 15164, the
 * own attribute values and user flags 15165, poke / unpoke / ignore 15194, FillProfile 15189,
 * reports 15217 and the friend, block and nick colour commands (/fron /froff /blon /bloff /col, the
 * text of 15023, see ChatServer.command). The own values also go into the login reply
 * (SignInHandlers.ownValues). Layouts are the request classes' writeTo / onComplete (Category,
 * AttributeGroup, SearchAttribute, Banner; Profile(15014) with ProfileSectionViews.readSavedValues).
 */
public final class ProfileHandlers {

	/** ProfileRequest for an id the server does not know. */
	public static final int UNKNOWN_PROFILE = 135;

	// Profile flag bits as the app reads them (Profile.isLocked ... isHighlighted).
	static final int ONLINE = 1, FRIEND = 2, BLOCKED = 4, POKED = 524288, POKED_ME = 1048576, PREMIUM = 2097152;
	private static final int RELATION_BITS = ONLINE | FRIEND | BLOCKED | POKED | POKED_ME | PREMIUM;

	/**
	 * One attribute the sections offer: id, input type (1 or 2 options, 3 a number, 4 text), label,
	 * options; a number has a unit (1 cm, 2 kg), a minimum and a maximum.
	 */
	public static final class Attribute {
		public final int id, inputType, unit, minimum, maximum;
		public final String label;
		public final String[] options;

		Attribute(int id, int inputType, String label, String... options) {
			this(id, inputType, label, 0, 0, 0, options);
		}

		/** A number (input type 3). */
		Attribute(int id, String label, int unit, int minimum, int maximum) {
			this(id, 3, label, unit, minimum, maximum);
		}

		private Attribute(int id, int inputType, String label, int unit, int minimum, int maximum, String... options) {
			this.id = id;
			this.inputType = inputType;
			this.label = label;
			this.unit = unit;
			this.minimum = minimum;
			this.maximum = maximum;
			this.options = options;
		}
	}

	/**
	 * A section (Category) with one group of attributes; its flags pick the screens (the info tab
	 * and the edit screen take 1, the user type tab and its edit page 2).
	 */
	public static final class Section {
		public final int flags;
		public final String name;
		public final List<Attribute> attributes = new ArrayList<Attribute>();

		Section(int flags, String name, Attribute... attributes) {
			this.flags = flags;
			this.name = name;
			this.attributes.addAll(java.util.Arrays.asList(attributes));
		}

		/** The key the app gives the section (Category.getKey, the a.c.up_group_id argument). */
		public String key() {
			return name + "_" + flags;
		}
	}

	/** A report the app sent (15217). */
	public static final class Report {
		public final int from, about, reason;
		public final String text;

		Report(int from, int about, int reason, String text) {
			this.from = from;
			this.about = about;
			this.reason = reason;
			this.text = text;
		}
	}

	public static final List<Section> sections = new ArrayList<Section>();
	/** The flag of the mood section. */
	public static final int MOOD = 0x40;
	/** Attribute values by account id: attribute id -> Integer (option id or number) or String. */
	public static final Map<Integer, Map<Integer, Object>> values = new HashMap<Integer, Map<Integer, Object>>();
	/** Relations by account id: the ids that account made friends, blocked, poked, or whose poke it ignored. */
	public static final Map<Integer, Set<Integer>> friends = new HashMap<Integer, Set<Integer>>();
	public static final Map<Integer, Set<Integer>> blocks = new HashMap<Integer, Set<Integer>>();
	public static final Map<Integer, Set<Integer>> pokes = new HashMap<Integer, Set<Integer>>();
	public static final Map<Integer, Set<Integer>> ignored = new HashMap<Integer, Set<Integer>>();
	/** Visitors by account id: the ids of the accounts that opened its profile (15164 with details). */
	public static final Map<Integer, Set<Integer>> visitors = new HashMap<Integer, Set<Integer>>();
	public static final List<Report> reports = new ArrayList<Report>();
	/** Nick colours (/col rrggbb) by account id, as the app's int colour (the login reply's rank). */
	public static final Map<Integer, Integer> colors = new HashMap<Integer, Integer>();

	static {
		reset();
	}

	private ProfileHandlers() {
	}

	public static synchronized void reset() {
		sections.clear();
		sections.add(new Section(33, "Über mich", new Attribute(HomeHandlers.HAIR, 1, "Haarfarbe", "keine Angabe",
				"blond", "braun", "schwarz"), new Attribute(102, 4, "Motto"),
				new Attribute(HomeHandlers.HEIGHT, "Größe", 1, 140, 210)));
		sections.add(new Section(2, "Vorlieben", new Attribute(201, 1, "Treffen", "keine Angabe", "Kaffee",
				"Kino", "Wandern")));
		// the mood section (0x40: the edit page that the empty "In the mood" list opens)
		sections.add(new Section(1 | MOOD, "Lust auf", new Attribute(301, 1, "Heute", "keine Angabe", "Reden",
				"Tanzen", "Essen")));
		values.clear();
		friends.clear();
		blocks.clear();
		pokes.clear();
		ignored.clear();
		visitors.clear();
		reports.clear();
		colors.clear();
	}

	static void register(ChatServer s) {
		SignInHandlers.ownValues = ProfileHandlers::savedValues;
		s.handle(15163, r -> r.ok(sections()));
		s.handle(15164, ProfileHandlers::profile);
		s.handle(15165, ProfileHandlers::saveValues);
		s.handle(15194, ProfileHandlers::poke);
		s.handle(15217, ProfileHandlers::report);
		s.command("/fron", r -> relation(r, friends, true));
		s.command("/froff", r -> relation(r, friends, false));
		s.command("/blon", r -> relation(r, blocks, true));
		s.command("/bloff", r -> relation(r, blocks, false));
		s.command("/col", ProfileHandlers::color);
		// 15189 (FillProfileRequest, FillProfile): byte gender, int year, month, day, location,
		// orientation.
		s.handle(15189, r -> {
			Account a = r.account();
			synchronized (r.state()) {
				a.gender = r.in.readByte();
				a.birthYear = r.in.readInt();
				a.birthMonth = r.in.readInt();
				a.birthDay = r.in.readInt();
				a.locationId = r.in.readInt();
				a.orientation = r.in.readInt();
			}
		});
	}

	public static synchronized Set<Integer> of(Map<Integer, Set<Integer>> relation, Account a) {
		return relation.computeIfAbsent(a.id, k -> new HashSet<Integer>());
	}

	public static synchronized Map<Integer, Object> valuesOf(Account a) {
		return values.computeIfAbsent(a.id, k -> new HashMap<Integer, Object>());
	}

	static synchronized Attribute attribute(int id) {
		for (Section section : sections) {
			for (Attribute attribute : section.attributes) {
				if (attribute.id == id) {
					return attribute;
				}
			}
		}
		return null;
	}

	/**
	 * 15163: int n, n x Category: int flags, str name, int groups, groups x AttributeGroup (str
	 * name, int type, int flags, int n, n x SearchAttribute: int id, kind, inputType, order, str
	 * label, int flags (3: both genders), options: n default words, m values / number: unit, minimum,
	 * maximum, default from, default to, m values / text: two strings; then k x Banner: int option
	 * id, int flags (1: the "no answer" default), str text, str altText).
	 */
	private static synchronized Reply sections() {
		Reply b = new Reply().putInt(sections.size());
		for (Section section : sections) {
			b.putInt(section.flags).putString(section.name).putInt(1);
			b.putString(section.name).putInt(0).putInt(0).putInt(section.attributes.size());
			int order = 0;
			for (Attribute a : section.attributes) {
				b.putInt(a.id).putInt(0).putInt(a.inputType).putInt(order++).putString(a.label).putInt(3);
				if (a.inputType == 4) {
					b.putString(null).putString(null);
				} else if (a.inputType == 3) {
					// the default range spans all of it (no filter); no values
					b.putInt(a.unit).putInt(a.minimum).putInt(a.maximum).putInt(a.minimum).putInt(a.maximum).putInt(0);
				} else {
					b.putInt(1).putInt(1 << 1).putInt(0);
				}
				b.putInt(a.options.length);
				for (int i = 0; i < a.options.length; i++) {
					b.putInt(i + 1).putInt(i == 0 ? 1 : 0).putString(a.options[i]).putString(null);
				}
			}
		}
		return b;
	}

	/**
	 * 15164: int userId, bool details (the profile screen) -> Profile(15014) as the asking account
	 * sees it; 135 for an unknown id. The profile screen makes the asking account a visitor.
	 */
	private static void profile(Request r) throws IOException {
		int id = r.in.readInt();
		Account a = r.state().byId(id);
		if (a == null || a.nick == null) {
			r.fail(UNKNOWN_PROFILE, "This profile does not exist.");
			return;
		}
		if (r.in.readBoolean() && a != r.account()) {
			of(visitors, a).add(r.account().id);
		}
		r.ok(profile(r.server, r.account(), a));
	}

	/**
	 * Profile(15014): id, utf nick, photo, byte gender, short age, location, flags, values, status,
	 * the number of profile pictures (Profile.getLastOnline), choices (the ids of its active events), rating.
	 */
	static Reply profile(ChatServer server, Account viewer, Account a) {
		boolean online = false;
		for (Client c : server.clients()) {
			online |= c.loggedIn && c.account == a;
		}
		int pictures = MediaHandlers.itemsOf(a, MediaHandlers.PROFILE_ALBUM).size();
		Reply events = new Reply();
		int ownEvents = 0;
		synchronized (EventHandlers.class) {
			for (EventHandlers.Event e : EventHandlers.events) {
				if (e.ownerId == a.id && e.status == 0) {
					events.putInt(e.id);
					ownEvents++;
				}
			}
		}
		Reply b = new Reply();
		synchronized (server.state) {
			int flags = ownFlags(a);
			flags |= online ? ONLINE : 0;
			flags |= a.premium ? PREMIUM : 0;
			synchronized (ProfileHandlers.class) {
				flags |= of(friends, viewer).contains(a.id) ? FRIEND : 0;
				flags |= of(blocks, viewer).contains(a.id) ? BLOCKED : 0;
				flags |= of(pokes, viewer).contains(a.id) ? POKED : 0;
				flags |= of(pokes, a).contains(viewer.id) && !of(ignored, viewer).contains(a.id) ? POKED_ME : 0;
				b.putInt(a.id).putUtf(a.nick).putInt(a.photoId).putByte(a.gender).putShort(a.age())
						.putInt(a.locationId).putInt(flags);
				b.put(savedValues(a));
			}
			// the active events it created; the rating stays 0 (nothing the app sends decides it)
			b.putString(a.statusText).putInt(pictures).putInt(ownEvents).put(events).putInt(0);
		}
		return b;
	}

	/**
	 * The account's attribute values as ProfileSectionViews.readSavedValues reads them (profiles
	 * 15164 and the login reply): n x (key, int) numbers (-1 unset), n x (key, words) option bits
	 * (the "no answer" option when unset: the app needs a value for every option attribute), n x
	 * (key, value) texts.
	 */
	public static synchronized Reply savedValues(Account a) {
		Map<Integer, Object> v = valuesOf(a);
		Reply single = new Reply(), complex = new Reply(), further = new Reply();
		int ns = 0, nc = 0, nf = 0;
		Set<Integer> done = new HashSet<Integer>();
		for (Section section : sections) {
			for (Attribute attribute : section.attributes) {
				if (!done.add(attribute.id)) {
					continue;
				}
				Object value = v.get(attribute.id);
				if (attribute.inputType == 4) {
					if (value != null) {
						further.putInt(attribute.id).putValue(value);
						nf++;
					}
				} else if (attribute.inputType == 3) {
					single.putInt(attribute.id).putInt(value != null ? (Integer) value : -1);
					ns++;
				} else {
					complex.putInt(attribute.id).putInt(1).putInt(1 << (value != null ? (Integer) value : 1));
					nc++;
				}
			}
		}
		return new Reply().putInt(ns).put(single).putInt(nc).put(complex).putInt(nf).put(further);
	}

	/**
	 * 15165: int n, n x (int key, value: a string for text attributes, else an int: the option id
	 * for location 1000002, the number for number attributes, the first word of the option bits for
	 * option attributes: the lowest option set is kept, none unsets the value), int flags
	 * (the user type bits).
	 */
	private static void saveValues(Request r) throws IOException {
		Account a = r.account();
		int n = r.in.readInt();
		Map<Integer, Object> read = new HashMap<Integer, Object>();
		for (int i = 0; i < n; i++) {
			int key = r.in.readInt();
			Attribute attribute = attribute(key);
			if (attribute != null && attribute.inputType == 4) {
				read.put(key, r.in.readString());
			} else if (attribute != null && attribute.inputType != 3) {
				int word = r.in.readInt();
				read.put(key, word == 0 ? null : Integer.numberOfTrailingZeros(word));
			} else {
				read.put(key, r.in.readInt());
			}
		}
		int flags = r.in.readInt();
		synchronized (r.state()) {
			if (read.containsKey(1000002)) {
				a.locationId = (Integer) read.remove(1000002);
			}
			a.userType = flags;
			synchronized (ProfileHandlers.class) {
				for (Map.Entry<Integer, Object> e : read.entrySet()) {
					if (e.getValue() == null) {
						valuesOf(a).remove(e.getKey());
					} else {
						valuesOf(a).put(e.getKey(), e.getValue());
					}
				}
			}
		}
	}

	/** 15194: int userId, int action (1 poke, 2 take the poke back, 3 ignore that user's poke). */
	private static void poke(Request r) throws IOException {
		Account other = r.state().byId(r.in.readInt());
		int action = r.in.readInt();
		if (other == null) {
			r.fail(UNKNOWN_PROFILE, "This profile does not exist.");
			return;
		}
		synchronized (ProfileHandlers.class) {
			if (action == 1) {
				of(pokes, r.account()).add(other.id);
			} else if (action == 2) {
				of(pokes, r.account()).remove(other.id);
			} else {
				of(ignored, r.account()).add(other.id);
			}
		}
	}

	/** A friend or block command: "/fron Nick" ... ; the answer is the room the account is in (-1 none). */
	private static void relation(Request r, Map<Integer, Set<Integer>> relation, boolean on) throws IOException {
		String text = r.in.readString();
		String[] words = text.trim().split(" +");
		Account other = words.length > 1 ? r.state().byNick(words[1]) : null;
		if (other == null) {
			r.fail(UNKNOWN_PROFILE, "Unknown user.");
			return;
		}
		synchronized (ProfileHandlers.class) {
			if (on) {
				of(relation, r.account()).add(other.id);
			} else {
				of(relation, r.account()).remove(other.id);
			}
		}
		r.ok(new Reply().putInt(roomId(r.account())));
	}

	/** The account's own flags as the app last sent them (15165: the user type ...), without the ones the server decides. */
	public static int ownFlags(Account a) {
		return a.userType & ~RELATION_BITS;
	}

	/** The room the account is in (ChatRoomRequest's answer keeps it selected), or -1. */
	private static int roomId(Account a) {
		RoomHandlers.Room room = RoomHandlers.roomOf(a);
		return room != null ? room.id : -1;
	}

	public static synchronized int colorOf(Account a) {
		Integer color = colors.get(a.id);
		return color != null ? color : 0;
	}

	/** "/col rrggbb": the nick colour; the answer is the room the account is in (-1 none). */
	private static void color(Request r) throws IOException {
		String[] words = r.in.readString().trim().split(" +");
		if (words.length < 2 || !words[1].matches("[0-9a-fA-F]{6}")) {
			r.fail(UNKNOWN_PROFILE, "Unknown colour.");
			return;
		}
		synchronized (ProfileHandlers.class) {
			colors.put(r.account().id, 0xff000000 | Integer.parseInt(words[1], 16));
		}
		r.ok(new Reply().putInt(roomId(r.account())));
	}

	/**
	 * 15217 (ReportDialog through ServerActions.sendMessage): str text, int 0, int the user (or
	 * media item) reported, int limit, int flags, int reason (ReportDialog.reportReason), long
	 * timestamp.
	 */
	private static void report(Request r) throws IOException {
		String text = r.in.readString();
		r.in.readInt();
		int about = r.in.readInt();
		r.in.readInt();
		r.in.readInt();
		int reason = r.in.readInt();
		synchronized (ProfileHandlers.class) {
			reports.add(new Report(r.account().id, about, reason, text));
		}
	}
}
