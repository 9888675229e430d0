package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Home, people and search: the home blocks 15161, the people lists and the search 15144,
 * the saved search profile 15187 and the profile picture 15177. Friends, blocks and pokes are
 * ProfileHandlers' relations. Layouts are the request classes' writeTo / onComplete (HomeBlock,
 * Profile(15144) = Profile(15161)).
 */
public final class HomeHandlers {

	/** People list types (UserSearchRequest mode, PeopleTabFragment / UiHelper.openUserSearch). */
	public static final int SEARCH = 0, FRIENDS = 1, ONLINE = 3, MATCHES = 4, NEARBY = 6, VISITORS = 8, BLOCKED = 12,
			NEWBIES = 14, POKED_ME = 15, POKE_MATCHES = 16, IN_THE_MOOD = 17, LIKES_ME = 18;
	/** Rows of a people list when the request asks for none (0). */
	public static final int PAGE = 30;
	// Search attributes (filters of 15144 mode 0 and 15187), as ProfileSectionViews keys them.
	public static final int LOOKING_FOR = 1000003, HAIR = 101, HEIGHT = 103;

	/** A people list another area serves (room members 9, group members 10 ...): the accounts for an item id. */
	public interface ListSource {
		List<Account> list(Request r, int itemId);
	}

	private static final Map<Integer, ListSource> sources = new HashMap<Integer, ListSource>();
	/** Saved search profiles (15187) by account id. */
	public static final Map<Integer, Search> searchProfiles = new HashMap<Integer, Search>();

	/** A search as the app sends it: nickname and the grouped filters. */
	public static final class Search {
		public String nickname;
		public final Map<Integer, String> strings = new HashMap<Integer, String>();
		public final Map<Integer, Integer> options = new HashMap<Integer, Integer>();
		public final Map<Integer, int[]> ranges = new HashMap<Integer, int[]>();

		/** SearchAttribute.writeGrouped: n x (key, str), n x (key, option bits), n x (key, from, to). */
		static Search read(Request r) throws IOException {
			Search s = new Search();
			s.nickname = r.in.readString();
			for (int i = r.in.readInt(); i > 0; i--) {
				s.strings.put(r.in.readInt(), r.in.readString());
			}
			for (int i = r.in.readInt(); i > 0; i--) {
				s.options.put(r.in.readInt(), r.in.readInt());
			}
			for (int i = r.in.readInt(); i > 0; i--) {
				s.ranges.put(r.in.readInt(), new int[] {r.in.readInt(), r.in.readInt()});
			}
			return s;
		}

		boolean matches(Account a) {
			if (nickname != null && !nickname.isEmpty()) {
				return a.nick.toLowerCase().contains(nickname.toLowerCase());
			}
			// option bits: bit k is option id k; option 1 is "no answer" (any), men 2 and women 3
			Integer genders = options.get(LOOKING_FOR);
			if (genders != null && (genders & 12) != 0 && (genders & (1 << (a.gender + 1))) == 0) {
				return false;
			}
			Integer hair = options.get(HAIR);
			Object own = ProfileHandlers.valuesOf(a).get(HAIR);
			if (hair != null && (hair & ~3) != 0 && !(own instanceof Integer && (hair & (1 << (Integer) own)) != 0)) {
				return false;
			}
			// ranges: one over all of the attribute (from at its minimum or below, to at its maximum
			// or above or 0) sets no bound (SearchAttribute.isSearchEmpty); else the profile's number
			// lies in it (a "to" of 0 is open)
			for (Map.Entry<Integer, int[]> range : ranges.entrySet()) {
				ProfileHandlers.Attribute attribute = ProfileHandlers.attribute(range.getKey());
				int from = range.getValue()[0], to = range.getValue()[1];
				if (attribute == null || from <= attribute.minimum && (to >= attribute.maximum || to == 0)) {
					continue;
				}
				Object number = ProfileHandlers.valuesOf(a).get(range.getKey());
				if (!(number instanceof Integer) || (Integer) number < from || to != 0 && (Integer) number > to) {
					return false;
				}
			}
			return true;
		}
	}

	private HomeHandlers() {
	}

	public static synchronized void reset() {
		searchProfiles.clear();
		searchSections();
	}

	/**
	 * The search attributes join ProfileHandlers' sections (15163) as a section for the search and
	 * the search profile (flags 4 | 8): who is looked for (options 2 men, 3 women; 1, the "no answer"
	 * default, is not listed), the hair colour of the profiles (attribute 101) and their height
	 * (attribute 103, a range in cm), both matched against the profile values.
	 */
	private static void searchSections() {
		synchronized (ProfileHandlers.class) {
			ProfileHandlers.sections.add(new ProfileHandlers.Section(4 | 8, "Suche",
					new ProfileHandlers.Attribute(LOOKING_FOR, 1, "Ich suche", "egal", "Männer", "Frauen"),
					new ProfileHandlers.Attribute(HAIR, 1, "Haarfarbe", "keine Angabe", "blond", "braun", "schwarz"),
					new ProfileHandlers.Attribute(HEIGHT, "Größe", 1, 140, 210)));
		}
	}

	/** Whether the account answered an attribute of the mood section (its first option, 1, is "no answer"). */
	private static boolean inTheMood(Account a) {
		synchronized (ProfileHandlers.class) {
			for (ProfileHandlers.Section section : ProfileHandlers.sections) {
				for (ProfileHandlers.Attribute attribute : section.attributes) {
					Object value = ProfileHandlers.valuesOf(a).get(attribute.id);
					if ((section.flags & ProfileHandlers.MOOD) != 0 && value != null && !value.equals(1)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Lets another area serve a people list type (its members for the request's item id). */
	public static synchronized void listSource(int type, ListSource source) {
		sources.put(type, source);
	}

	static void register(ChatServer s) {
		searchSections();
		s.handle(15161, HomeHandlers::homeBlocks);
		s.handle(15144, HomeHandlers::people);
		s.handle(15187, HomeHandlers::saveSearchProfile);
		s.handle(15177, HomeHandlers::profilePicture);
	}

	static boolean online(ChatServer server, Account a) {
		for (Client c : server.clients()) {
			if (c.loggedIn && c.account == a) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Profile(15144) and Profile(15161): id, utf nick, photo, byte gender, short age, location, flags,
	 * the number of profile pictures (Profile.getLastOnline).
	 */
	static Reply row(ChatServer server, Account viewer, Account a) {
		int flags = a.userType & ~(ProfileHandlers.ONLINE | ProfileHandlers.FRIEND | ProfileHandlers.BLOCKED);
		flags |= online(server, a) ? ProfileHandlers.ONLINE : 0;
		flags |= ProfileHandlers.of(ProfileHandlers.friends, viewer).contains(a.id) ? ProfileHandlers.FRIEND : 0;
		flags |= ProfileHandlers.of(ProfileHandlers.blocks, viewer).contains(a.id) ? ProfileHandlers.BLOCKED : 0;
		int pictures = MediaHandlers.itemsOf(a, MediaHandlers.PROFILE_ALBUM).size();
		synchronized (server.state) {
			return new Reply().putInt(a.id).putUtf(a.nick).putInt(a.photoId).putByte(a.gender).putShort(a.age())
					.putInt(a.locationId).putInt(flags).putInt(pictures);
		}
	}

	/** The accounts of a people list for the viewer, in list order. */
	static List<Account> list(Request r, int type, Search search, int itemId) {
		Account me = r.account();
		List<Account> all = new ArrayList<Account>();
		for (Account a : r.state().accounts()) {
			if (a != me && a.nick != null) {
				all.add(a);
			}
		}
		List<Account> out = new ArrayList<Account>();
		ListSource source;
		synchronized (HomeHandlers.class) {
			source = sources.get(type);
		}
		if (source != null) {
			return source.list(r, itemId);
		}
		Set<Integer> mine = null;
		if (type == MATCHES) {
			synchronized (HomeHandlers.class) {
				search = searchProfiles.containsKey(me.id) ? searchProfiles.get(me.id) : new Search();
			}
		} else if (type == FRIENDS) {
			mine = ProfileHandlers.of(ProfileHandlers.friends, me);
		} else if (type == BLOCKED) {
			mine = ProfileHandlers.of(ProfileHandlers.blocks, me);
		}
		for (Account a : all) {
			boolean in;
			switch (type) {
			case SEARCH:
			case MATCHES:
				// the search sent, or the saved search profile (15187)
				in = search.matches(a);
				break;
			case FRIENDS:
			case BLOCKED:
				in = mine.contains(a.id);
				break;
			case VISITORS:
				in = ProfileHandlers.of(ProfileHandlers.visitors, me).contains(a.id);
				break;
			case LIKES_ME:
				// the other side of the friends list ("Friends", "Hotties" in the same tab sets)
				in = ProfileHandlers.of(ProfileHandlers.friends, a).contains(me.id);
				break;
			case ONLINE:
				in = online(r.server, a);
				break;
			case NEARBY:
				in = a.locationId == me.locationId;
				break;
			case NEWBIES:
				in = true;
				break;
			case POKED_ME:
			case POKE_MATCHES:
				in = ProfileHandlers.of(ProfileHandlers.pokes, a).contains(me.id)
						&& !ProfileHandlers.of(ProfileHandlers.ignored, me).contains(a.id)
						&& (type == POKED_ME || ProfileHandlers.of(ProfileHandlers.pokes, me).contains(a.id));
				break;
			case IN_THE_MOOD:
				in = inTheMood(a);
				break;
			default:
				// a list type nothing fills is empty
				in = false;
				break;
			}
			if (in) {
				out.add(a);
			}
		}
		if (type == NEWBIES) {
			java.util.Collections.reverse(out);
		}
		return out;
	}

	/**
	 * 15144: int mode, [mode 0: str nickname, grouped filters], int rows (the chips field's name
	 * search asks for 30, the lists 0: PAGE), int itemId, bool flag -> int n, n x (int tag 0,
	 * Profile(15144)); the first rows of the list.
	 */
	private static void people(Request r) throws IOException {
		int mode = r.in.readInt();
		Search search = mode == SEARCH ? Search.read(r) : null;
		int rows = r.in.readInt();
		int itemId = r.in.readInt();
		List<Account> list = list(r, mode, search, itemId);
		Reply b = new Reply();
		int end = Math.min(list.size(), rows > 0 ? rows : PAGE);
		b.putInt(end);
		for (int i = 0; i < end; i++) {
			b.putInt(0).put(row(r.server, r.account(), list.get(i)));
		}
		r.ok(b);
	}

	/**
	 * 15161: int columns, int poke columns -> int n, n x HomeBlock: int type, str title, int color,
	 * int maxCount, int categoryId, str buttonText, int k, k x (int tag 0, Profile(15161)). The
	 * people blocks hold the first columns of their list; a picture block asks for a profile
	 * picture while the account has none.
	 */
	private static void homeBlocks(Request r) throws IOException {
		int columns = r.in.readInt();
		int pokeColumns = r.in.readInt();
		List<Reply> blocks = new ArrayList<Reply>();
		if (r.account().photoId == 0) {
			blocks.add(block(7, "Show yourself", 0x2196f3, 0, "", new ArrayList<Account>(), r));
		}
		blocks.add(block(0, "Your friends", 0x4caf50, columns, "All friends", list(r, FRIENDS, null, 0), r));
		blocks.add(block(4, "New members", 0xe91e63, columns, "All new members", list(r, NEWBIES, null, 0), r));
		blocks.add(block(11, "Your matches", 0xff9800, columns, "All matches", list(r, MATCHES, null, 0), r));
		Reply events = EventHandlers.teaserBlock(r.state(), r.account(), 3);
		if (events != null) {
			blocks.add(events);
		}
		List<Account> poked = list(r, POKED_ME, null, 0);
		if (!poked.isEmpty()) {
			blocks.add(block(12, "Poked you", 0x9c27b0, pokeColumns, "All pokes", poked, r));
		}
		Reply b = new Reply().putInt(blocks.size());
		for (Reply block : blocks) {
			b.put(block);
		}
		r.ok(b);
	}

	private static Reply block(int type, String title, int color, int maxCount, String button, List<Account> people,
			Request r) {
		Reply b = new Reply().putInt(type).putString(title).putInt(color).putInt(maxCount).putInt(0).putString(button);
		int n = Math.min(people.size(), maxCount);
		b.putInt(n);
		for (int i = 0; i < n; i++) {
			b.putInt(0).put(row(r.server, r.account(), people.get(i)));
		}
		return b;
	}

	/** 15187: str nickname, grouped filters -> str (the account's bio, which the app shows again). */
	private static void saveSearchProfile(Request r) throws IOException {
		Search search = Search.read(r);
		synchronized (HomeHandlers.class) {
			searchProfiles.put(r.account().id, search);
		}
		r.ok(new Reply().putString(r.account().bio));
	}

	/** 15177: int photoId: one of the account's own pictures becomes its profile picture. */
	private static void profilePicture(Request r) throws IOException {
		int photoId = r.in.readInt();
		MediaHandlers.Item item = MediaHandlers.item(photoId);
		if (item == null || item.owner != r.account()) {
			r.fail(135, "This picture is not one of yours.");
			return;
		}
		synchronized (r.state()) {
			r.account().photoId = photoId;
		}
	}
}
