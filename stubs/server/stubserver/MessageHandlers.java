package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stream.DataStream;

/**
 * Threads, private messages and groups. Layouts: the request classes of the app; the
 * server keeps every line, who read it, the groups with their members, and computes the thread
 * lists and counters from them. Changes reach the apps through push 15107 (MessageSyncManager):
 * type 1 private message (int other party, int unread total), 2 group line (int group id), 4 the
 * partner read the thread (int partner), 5 unread total (int), 6 the partner writes (int partner,
 * bool), 8 the thread list changed (int 0).
 *
 * A private message is a ChatRoomRequest 15023 whose target is an account, a group line a
 * NameIdRequest 15151; pages come with 15120 (private) and 15154 (group; other ids go to the rooms'
 * handler). Group ids start at GROUP_BASE, apart from accounts and rooms.
 */
public final class MessageHandlers {

	/** Refused: the partner blocked the sender, or the group does not hold the sender. */
	public static final int REFUSED = 143;
	public static final int GROUP_BASE = 50000;
	/** Ids of pictures sent in messages and of group pictures (MediaHandlers serves their bytes). */
	public static final int PICTURE_BASE = 900000;

	/** One line: a private message (type 2) or a group line (26, 27 for a notice). */
	public static final class Line {
		public final int id, type, from, to, group;
		public final String text;
		public final long time = System.currentTimeMillis();
		/** Private: the receiver read it. */
		public boolean read;

		Line(int id, int type, int from, int to, int group, String text) {
			this.id = id;
			this.type = type;
			this.from = from;
			this.to = to;
			this.group = group;
			this.text = text;
		}
	}

	public static final class Group {
		public final int id;
		public final int owner;
		public String name;
		public int photoId;
		public final Set<Integer> members = new LinkedHashSet<Integer>();
		/** Members with notifications on. */
		public final Set<Integer> notify = new LinkedHashSet<Integer>();
		/** Per member: the last line id it has read. */
		public final Map<Integer, Integer> readUpTo = new HashMap<Integer, Integer>();

		Group(int id, int owner, String name) {
			this.id = id;
			this.owner = owner;
			this.name = name;
		}
	}

	public static final List<Line> lines = new ArrayList<Line>();
	public static final Map<Integer, Group> groups = new HashMap<Integer, Group>();
	/** The pictures sent in messages and the group pictures, by id. */
	public static final Map<Integer, byte[]> pictures = new HashMap<Integer, byte[]>();
	/** Per account: the partners whose history it deleted, with the last line id deleted. */
	private static final Map<Integer, Map<Integer, Integer>> deletedUpTo = new HashMap<Integer, Map<Integer, Integer>>();
	/** Per account: partners whose messages the account's filter puts into list 3. */
	public static final Map<Integer, Set<Integer>> filtered = new HashMap<Integer, Set<Integer>>();
	private static int nextLine, nextGroup, nextPicture;

	static {
		reset();
	}

	private MessageHandlers() {
	}

	public static synchronized void reset() {
		lines.clear();
		groups.clear();
		pictures.clear();
		deletedUpTo.clear();
		filtered.clear();
		nextLine = 1;
		nextGroup = GROUP_BASE;
		nextPicture = PICTURE_BASE;
	}

	static void register(ChatServer s) {
		s.handle(15223, MessageHandlers::threads);
		s.handle(15120, MessageHandlers::privatePage);
		s.handle(15121, MessageHandlers::markLinesRead);
		s.handle(15219, MessageHandlers::permission);
		s.handle(15148, MessageHandlers::typing);
		s.handle(15141, r -> r.ok(new Reply().putInt(changeThreads(r, true))));
		s.handle(15224, r -> r.ok(new Reply().putInt(changeThreads(r, false))));
		s.handle(15158, r -> r.ok(new Reply().putInt(changeGroups(r, false))));
		s.handle(15157, r -> r.ok(new Reply().putInt(changeGroups(r, true))));
		s.handle(15218, MessageHandlers::newGroup);
		s.handle(15151, MessageHandlers::groupLine);
		s.handle(15153, MessageHandlers::groupInfo);
		s.handle(15155, r -> members(r, true));
		s.handle(15156, r -> members(r, false));
		s.handle(15159, MessageHandlers::rename);
		s.handle(15160, MessageHandlers::notifications);
		final ChatServer.Handler roomLine = s.handler(15023);
		s.handle(15023, r -> {
			DataStream peek = new DataStream(new ByteArrayInputStream(r.body));
			peek.readString();
			int target = peek.readInt();
			if (r.state().byId(target) != null || roomLine == null) {
				privateLine(r);
			} else {
				roomLine.handle(r);
			}
		});
		final ChatServer.Handler roomPage = s.handler(15154);
		s.handle(15154, r -> {
			int id = new DataStream(new ByteArrayInputStream(r.body)).readInt();
			if (id > GROUP_BASE || roomPage == null) {
				groupPage(r);
			} else {
				roomPage.handle(r);
			}
		});
		final ChatServer.Handler mediaUpload = s.handler(15126);
		s.handle(15126, r -> {
			DataStream peek = new DataStream(new ByteArrayInputStream(r.body));
			peek.readString();
			peek.readInt();
			peek.readInt();
			peek.readInt();
			peek.readString();
			int contentType = peek.readInt();
			if (contentType == 3 || contentType == 5 || mediaUpload == null) {
				upload(r);
			} else {
				mediaUpload.handle(r);
			}
		});
		// 15144 mode 10: the members of a group (HomeHandlers' people list)
		HomeHandlers.listSource(10, (r, id) -> {
			List<Account> out = new ArrayList<Account>();
			synchronized (MessageHandlers.class) {
				Group g = groups.get(id);
				if (g != null && g.members.contains(r.account().id)) {
					for (int member : g.members) {
						out.add(r.state().byId(member));
					}
				}
			}
			return out;
		});
	}

	// ---- what the server knows, computed per viewer

	private static synchronized int deletedUpTo(int viewer, int partner) {
		Integer d = deletedUpTo.computeIfAbsent(viewer, k -> new HashMap<Integer, Integer>()).get(partner);
		return d == null ? 0 : d;
	}

	/** The private lines between the two accounts the viewer still has, oldest first. */
	public static synchronized List<Line> conversation(int viewer, int partner) {
		List<Line> l = new ArrayList<Line>();
		int deleted = deletedUpTo(viewer, partner);
		for (Line line : lines) {
			if (line.type == 2 && line.id > deleted
					&& (line.from == viewer && line.to == partner || line.from == partner && line.to == viewer)) {
				l.add(line);
			}
		}
		return l;
	}

	private static synchronized List<Line> groupLines(Group g) {
		List<Line> l = new ArrayList<Line>();
		for (Line line : lines) {
			if (line.group == g.id) {
				l.add(line);
			}
		}
		return l;
	}

	private static synchronized int unread(int viewer, int partner) {
		int n = 0;
		for (Line line : conversation(viewer, partner)) {
			n += line.to == viewer && !line.read ? 1 : 0;
		}
		return n;
	}

	private static synchronized int unread(int viewer, Group g) {
		int n = 0;
		int seen = g.readUpTo.getOrDefault(viewer, 0);
		for (Line line : groupLines(g)) {
			n += line.id > seen && line.from != viewer ? 1 : 0;
		}
		return n;
	}

	/** The partners the viewer has a private thread with. */
	private static synchronized Set<Integer> partners(int viewer) {
		Set<Integer> p = new LinkedHashSet<Integer>();
		for (Line line : lines) {
			if (line.type == 2 && (line.from == viewer || line.to == viewer)) {
				int other = line.from == viewer ? line.to : line.from;
				if (line.id > deletedUpTo(viewer, other)) {
					p.add(other);
				}
			}
		}
		return p;
	}

	/** Unread private messages and group lines of the account. */
	public static synchronized int unreadTotal(int viewer) {
		int n = 0;
		for (int partner : partners(viewer)) {
			n += unread(viewer, partner);
		}
		for (Group g : groups.values()) {
			n += g.members.contains(viewer) ? unread(viewer, g) : 0;
		}
		return n;
	}

	private static synchronized boolean filteredFor(int viewer, int partner) {
		Set<Integer> f = filtered.get(viewer);
		return f != null && f.contains(partner);
	}

	private static boolean online(ChatServer server, Account a) {
		for (Client c : server.clients()) {
			if (c.loggedIn && c.account == a) {
				return true;
			}
		}
		return false;
	}

	// ---- pushes

	private static void push(ChatServer s, Account to, int type, Reply fields) {
		if (to != null) {
			s.push(to, 15107, new Reply().putInt(type).putLong(System.currentTimeMillis()).put(fields));
		}
	}

	private static void pushUnread(ChatServer s, Account to) {
		if (to != null) {
			push(s, to, 5, new Reply().putInt(unreadTotal(to.id)));
		}
	}

	// ---- thread lists

	/**
	 * 15223: int list (0 all, 1 friends, 2 groups, 3 filtered), int count -> int n, n x
	 * (int kind 0 private / 1 group, int partner or group id, int photo id, utf name, int
	 * attributes, int unread, utf last text, long time), int unread total.
	 */
	private static void threads(Request r) throws IOException {
		int list = r.in.readInt();
		int count = r.in.readInt();
		Account me = r.account();
		List<Object[]> rows = new ArrayList<Object[]>();
		synchronized (r.state()) {
			synchronized (MessageHandlers.class) {
				Set<Integer> friends = ProfileHandlers.of(ProfileHandlers.friends, me);
				if (list != 2) {
					for (int partner : partners(me.id)) {
						boolean isFiltered = filteredFor(me.id, partner);
						if (list == 3 ? !isFiltered : isFiltered || list == 1 && !friends.contains(partner)) {
							continue;
						}
						Account a = r.state().byId(partner);
						List<Line> c = conversation(me.id, partner);
						Line last = c.get(c.size() - 1);
						int attributes = (online(r.server, a) ? 1 << 9 : 0) | (friends.contains(partner) ? 2 : 0);
						rows.add(new Object[] {last.time, new Reply().putInt(0).putInt(partner).putInt(a.photoId).putUtf(a.nick)
								.putInt(attributes).putInt(unread(me.id, partner)).putUtf(last.text).putLong(last.time)});
					}
				}
				if (list == 0 || list == 2) {
					for (Group g : groups.values()) {
						if (!g.members.contains(me.id)) {
							continue;
						}
						List<Line> c = groupLines(g);
						Line last = c.isEmpty() ? null : c.get(c.size() - 1);
						long time = last != null ? last.time : 0;
						rows.add(new Object[] {time, new Reply().putInt(1).putInt(g.id).putInt(g.photoId).putUtf(g.name)
								.putInt(attributes(g, me.id)).putInt(unread(me.id, g)).putUtf(last != null ? last.text : "")
								.putLong(time)});
					}
				}
			}
		}
		rows.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
		Reply b = new Reply();
		int n = Math.min(count, rows.size());
		b.putInt(n);
		for (int i = 0; i < n; i++) {
			b.put((Reply) rows.get(i)[1]);
		}
		r.ok(b.putInt(unreadTotal(me.id)));
	}

	/** Group attributes: 1 the viewer owns it, 2 notifications on. */
	private static int attributes(Group g, int viewer) {
		return (g.owner == viewer ? 1 : 0) | (g.notify.contains(viewer) ? 2 : 0);
	}

	/**
	 * 15141 delete private threads, 15224 mark them read: int n, n x partner id -> int unread
	 * total. The partners whose messages were marked read get push 4.
	 */
	private static int changeThreads(Request r, boolean delete) throws IOException {
		int n = r.in.readInt();
		Account me = r.account();
		List<Account> readers = new ArrayList<Account>();
		synchronized (MessageHandlers.class) {
			for (int i = 0; i < n; i++) {
				int partner = r.in.readInt();
				List<Line> c = conversation(me.id, partner);
				if (delete && !c.isEmpty()) {
					deletedUpTo.computeIfAbsent(me.id, k -> new HashMap<Integer, Integer>()).put(partner, c.get(c.size() - 1).id);
				}
				if (markRead(c, me.id)) {
					readers.add(r.state().byId(partner));
				}
			}
		}
		for (Account a : readers) {
			push(r.server, a, 4, new Reply().putInt(me.id));
		}
		return unreadTotal(me.id);
	}

	private static synchronized boolean markRead(List<Line> c, int reader) {
		boolean changed = false;
		for (Line line : c) {
			if (line.to == reader && !line.read) {
				line.read = true;
				changed = true;
			}
		}
		return changed;
	}

	/** 15158 mark groups read, 15157 leave groups (the owner's group ends): int n, n x group id -> int unread total. */
	private static int changeGroups(Request r, boolean leave) throws IOException {
		int n = r.in.readInt();
		Account me = r.account();
		List<Group> left = new ArrayList<Group>();
		synchronized (MessageHandlers.class) {
			for (int i = 0; i < n; i++) {
				Group g = groups.get(r.in.readInt());
				if (g == null || !g.members.contains(me.id)) {
					continue;
				}
				List<Line> c = groupLines(g);
				g.readUpTo.put(me.id, c.isEmpty() ? 0 : c.get(c.size() - 1).id);
				if (leave) {
					left.add(g);
				}
			}
		}
		for (Group g : left) {
			removeMember(r, g, me.id);
		}
		return unreadTotal(me.id);
	}

	// ---- private messages

	/** 15023 to an account: str text, int partner -> int the room the sender is in (-1 none); 143 when the partner blocked the sender. */
	private static void privateLine(Request r) throws IOException {
		String text = r.in.readString();
		int to = r.in.readInt();
		Account me = r.account();
		Account partner = r.state().byId(to);
		if (partner == null || text == null || text.trim().isEmpty()) {
			r.fail(REFUSED, "This message could not be sent.");
			return;
		}
		if (ProfileHandlers.of(ProfileHandlers.blocks, partner).contains(me.id)) {
			r.fail(REFUSED, partner.nick + " does not accept messages from you.");
			return;
		}
		sendPrivate(r.server, me, partner, text);
		RoomHandlers.Room room = RoomHandlers.roomOf(me);
		r.ok(new Reply().putInt(room != null ? room.id : -1));
	}

	/** Stores a private message and tells both sides (also used by tests acting for another account). */
	public static Line sendPrivate(ChatServer s, Account from, Account to, String text) {
		Line line;
		synchronized (MessageHandlers.class) {
			line = new Line(nextLine++, 2, from.id, to.id, 0, text);
			lines.add(line);
		}
		push(s, to, 1, new Reply().putInt(from.id).putInt(unreadTotal(to.id)));
		push(s, from, 1, new Reply().putInt(to.id).putInt(unreadTotal(from.id)));
		return line;
	}

	/**
	 * 15120: int partner, int held, int page size, bool mark read -> int n, n x ChatEntry (oldest
	 * first, the page before the held ones), int total, int unread total.
	 */
	private static void privatePage(Request r) throws IOException {
		int partner = r.in.readInt();
		int held = r.in.readInt();
		int size = r.in.readInt();
		boolean markRead = r.in.readBoolean();
		Account me = r.account();
		List<Line> c = conversation(me.id, partner);
		boolean read = markRead && markRead(c, me.id);
		if (read) {
			push(r.server, r.state().byId(partner), 4, new Reply().putInt(me.id));
			pushUnread(r.server, me);
		}
		Reply b = new Reply();
		List<Line> page = page(c, held, size);
		b.putInt(page.size());
		for (Line line : page) {
			entry(b, r.state(), line);
		}
		r.ok(b.putInt(c.size()).putInt(unreadTotal(me.id)));
	}

	private static List<Line> page(List<Line> c, int held, int size) {
		int end = Math.max(0, c.size() - held);
		return new ArrayList<Line>(c.subList(Math.max(0, end - size), end));
	}

	/**
	 * ChatEntry: int id, int type, int sender, utf nick, [type 2: int picture (sender photo), int
	 * receiver; type 26: int picture], str text, int colour, long time, [type 2: bool read], int gender.
	 */
	private static void entry(Reply b, State state, Line line) {
		Account from = state.byId(line.from);
		b.putInt(line.id).putInt(line.type).putInt(line.from).putUtf(from != null ? from.nick : "");
		if (line.type == 2) {
			b.putInt(from != null ? from.photoId : 0).putInt(line.to);
		} else if (line.type == 26) {
			b.putInt(from != null ? from.photoId : 0);
		}
		b.putString(line.text).putInt(0xFF000000).putLong(line.time);
		if (line.type == 2) {
			b.putBool(line.read);
		}
		b.putInt(from != null ? from.gender : 0);
	}

	/** 15121: int partner, int n, n x line id -> int n marked, int unread total; the partner gets push 4. */
	private static void markLinesRead(Request r) throws IOException {
		int partner = r.in.readInt();
		int n = r.in.readInt();
		Account me = r.account();
		int marked = 0;
		synchronized (MessageHandlers.class) {
			for (int i = 0; i < n; i++) {
				int id = r.in.readInt();
				for (Line line : lines) {
					if (line.id == id && line.to == me.id && line.from == partner && !line.read) {
						line.read = true;
						marked++;
					}
				}
			}
		}
		if (marked > 0) {
			push(r.server, r.state().byId(partner), 4, new Reply().putInt(me.id));
		}
		r.ok(new Reply().putInt(marked).putInt(unreadTotal(me.id)));
	}

	/**
	 * 15219: int partner -> PmPermissionData: str not allowed text, str warning, bool I blocked the
	 * partner, bool pictures blocked, bool emotes blocked, bool pictures allowed, bool server pm,
	 * bool filter check.
	 */
	private static void permission(Request r) throws IOException {
		Account me = r.account();
		Account partner = r.state().byId(r.in.readInt());
		if (partner == null) {
			r.fail(ProfileHandlers.UNKNOWN_PROFILE, "This profile does not exist.");
			return;
		}
		boolean blockedByPartner = ProfileHandlers.of(ProfileHandlers.blocks, partner).contains(me.id);
		boolean iBlocked = ProfileHandlers.of(ProfileHandlers.blocks, me).contains(partner.id);
		r.ok(new Reply().putString(blockedByPartner ? partner.nick + " does not accept messages from you." : null)
				.putString(null).putBool(iBlocked).putBool(false).putBool(false).putBool(true).putBool(false)
				.putBool(false));
	}

	/** 15148: int partner, bool writing -> push 6 to the partner. */
	private static void typing(Request r) throws IOException {
		int partner = r.in.readInt();
		typing(r.server, r.account(), r.state().byId(partner), r.in.readBoolean());
	}

	/** Tells the partner that the account starts or stops writing (also used by tests acting for another account). */
	public static void typing(ChatServer s, Account from, Account to, boolean writing) {
		push(s, to, 6, new Reply().putInt(from.id).putBool(writing));
	}

	// ---- pictures

	/**
	 * 15126 for a picture message (content type 3: bool, int) or a group picture (5: int group id):
	 * str mime, int kind, int rotation, int request id, str caption, int content type, ... -> int
	 * stream id (without a caption). After the last chunk, push 15127 (int request id, int 0 done /
	 * 3 failed, str text, int picture id): a picture message gets the markup to send, "[picmsg=ID;]";
	 * a group picture becomes the group's. A picture message of an own album item (type 3's int) has
	 * no chunks: stream id 0, and the push comes at once with the item's bytes.
	 */
	private static void upload(Request r) throws IOException {
		r.in.readString();
		r.in.readInt();
		r.in.readInt();
		int requestId = r.in.readInt();
		String caption = r.in.readString();
		int contentType = r.in.readInt();
		Group g = null;
		if (contentType == 5 && (g = memberGroup(r, r.in.readInt())) == null) {
			return;
		}
		final Group group = g;
		MediaHandlers.Item item = null;
		if (contentType == 3) {
			r.in.readBoolean();
			item = MediaHandlers.item(r.in.readInt());
		}
		if (item != null && item.owner == r.account()) {
			r.ok(caption == null || caption.isEmpty() ? new Reply().putInt(0) : new Reply());
			r.client.push(15127, picture(requestId, null, item.bytes));
			return;
		}
		ChatServer.Upload u = r.server.openUpload(r.client, requestId, up -> up.client.push(15127,
				picture(requestId, group, up.cancelled || up.data.size() == 0 ? null : up.data.toByteArray())));
		r.ok(caption == null || caption.isEmpty() ? new Reply().putInt(u.id) : new Reply());
	}

	/** The 15127 push for the bytes of a picture message or group picture, null when the upload failed. */
	private static Reply picture(int requestId, Group group, byte[] bytes) {
		Reply push = new Reply().putInt(requestId);
		if (bytes == null) {
			return push.putInt(3).putString("The upload failed.").putInt(0);
		}
		int id;
		synchronized (MessageHandlers.class) {
			id = nextPicture++;
			if (group != null) {
				group.photoId = id;
			}
		}
		pictures.put(id, bytes);
		MediaHandlers.putPicture(id, bytes);
		return push.putInt(0).putString(group == null ? "[picmsg=" + id + ";]" : null).putInt(id);
	}

	// ---- groups

	public static synchronized Group group(int id) {
		return groups.get(id);
	}

	/**
	 * 15218: int n, n x account id -> the new group (ChatUser.readPublic): int group id, int photo
	 * id, utf name, int attributes, int unread, str last text, long time, int owner id, str owner
	 * nick, int event id (0).
	 */
	private static void newGroup(Request r) throws IOException {
		int n = r.in.readInt();
		Account me = r.account();
		List<Account> invited = new ArrayList<Account>();
		for (int i = 0; i < n; i++) {
			Account a = r.state().byId(r.in.readInt());
			if (a != null && a != me) {
				invited.add(a);
			}
		}
		if (invited.isEmpty()) {
			r.fail(REFUSED, "A group needs other members.");
			return;
		}
		StringBuilder name = new StringBuilder(me.nick);
		for (Account a : invited) {
			name.append(", ").append(a.nick);
		}
		Group g = createGroup(r.server, me, name.toString(), invited.toArray(new Account[0]));
		r.ok(groupRecord(r.state(), g, me));
	}

	/** A new group of the owner with the members, each told that its thread list changed (also for tests). */
	public static Group createGroup(ChatServer s, Account owner, String name, Account... members) {
		Group g;
		synchronized (MessageHandlers.class) {
			g = new Group(++nextGroup, owner.id, name);
			g.members.add(owner.id);
			g.notify.add(owner.id);
			for (Account a : members) {
				g.members.add(a.id);
				g.notify.add(a.id);
			}
			groups.put(g.id, g);
		}
		for (Account a : members) {
			push(s, a, 8, new Reply().putInt(0));
		}
		return g;
	}

	private static Reply groupRecord(State state, Group g, Account viewer) {
		Account owner = state.byId(g.owner);
		List<Line> c = groupLines(g);
		Line last = c.isEmpty() ? null : c.get(c.size() - 1);
		return new Reply().putInt(g.id).putInt(g.photoId).putUtf(g.name).putInt(attributes(g, viewer.id))
				.putInt(unread(viewer.id, g)).putString(last != null ? last.text : "").putLong(last != null ? last.time : 0)
				.putInt(g.owner).putString(owner != null ? owner.nick : "").putInt(0);
	}

	/** 15153: int group id -> int n (0 or 1), n x group record (as 15218), int unread total. */
	private static void groupInfo(Request r) throws IOException {
		Group g = group(r.in.readInt());
		Account me = r.account();
		Reply b = new Reply();
		if (g != null && g.members.contains(me.id)) {
			b.putInt(1).put(groupRecord(r.state(), g, me));
		} else {
			b.putInt(0);
		}
		r.ok(b.putInt(unreadTotal(me.id)));
	}

	private static Group memberGroup(Request r, int id) throws IOException {
		Group g = group(id);
		if (g == null || !g.members.contains(r.account().id)) {
			r.fail(REFUSED, "You are not a member of this group.");
			return null;
		}
		return g;
	}

	/** 15151: int group id, str text; every member gets push 2. */
	private static void groupLine(Request r) throws IOException {
		Group g = memberGroup(r, r.in.readInt());
		String text = r.in.readString();
		if (g == null) {
			return;
		}
		if (text == null || text.trim().isEmpty()) {
			r.fail(REFUSED, "This message could not be sent.");
			return;
		}
		sendGroup(r.server, r.account(), g, text);
	}

	/** Stores a group line and tells every member (also used by tests acting for a member). */
	public static Line sendGroup(ChatServer s, Account from, Group g, String text) {
		return groupNotice(s, g, 26, from.id, text);
	}

	private static Line groupNotice(ChatServer s, Group g, int type, int from, String text) {
		Line line;
		List<Integer> members;
		synchronized (MessageHandlers.class) {
			line = new Line(nextLine++, type, from, 0, g.id, text);
			lines.add(line);
			if (type == 26) {
				g.readUpTo.put(from, line.id);
			}
			members = new ArrayList<Integer>(g.members);
		}
		for (int id : members) {
			push(s, s.state.byId(id), 2, new Reply().putInt(g.id));
		}
		return line;
	}

	/**
	 * 15154 for a group: int group id, int held, int page size, bool mark read -> int n, bool, n x
	 * ChatEntry, int total, int unread total.
	 */
	private static void groupPage(Request r) throws IOException {
		Group g = memberGroup(r, r.in.readInt());
		int held = r.in.readInt();
		int size = r.in.readInt();
		boolean markRead = r.in.readBoolean();
		if (g == null) {
			return;
		}
		Account me = r.account();
		List<Line> c = groupLines(g);
		if (markRead && !c.isEmpty()) {
			synchronized (MessageHandlers.class) {
				g.readUpTo.put(me.id, c.get(c.size() - 1).id);
			}
		}
		List<Line> page = page(c, held, size);
		Reply b = new Reply().putInt(page.size()).putBool(false);
		for (Line line : page) {
			entry(b, r.state(), line);
		}
		r.ok(b.putInt(c.size()).putInt(unreadTotal(me.id)));
	}

	/** 15155 invite (any member), 15156 remove (the owner): int group id, int n, n x account id. */
	private static void members(Request r, boolean invite) throws IOException {
		Group g = memberGroup(r, r.in.readInt());
		int n = r.in.readInt();
		if (g == null) {
			return;
		}
		if (!invite && g.owner != r.account().id) {
			r.fail(REFUSED, "Only the owner can remove members.");
			return;
		}
		r.ok();
		for (int i = 0; i < n; i++) {
			Account a = r.state().byId(r.in.readInt());
			if (a == null) {
				continue;
			}
			if (invite) {
				boolean added;
				synchronized (MessageHandlers.class) {
					added = g.members.add(a.id);
					g.notify.add(a.id);
				}
				if (added) {
					groupNotice(r.server, g, 27, a.id, a.nick + " joined the group.");
					push(r.server, a, 8, new Reply().putInt(0));
				}
			} else {
				removeMember(r, g, a.id);
			}
		}
	}

	private static void removeMember(Request r, Group g, int id) {
		Account a = r.state().byId(id);
		boolean removed;
		synchronized (MessageHandlers.class) {
			removed = g.members.remove(id);
			g.notify.remove(id);
			if (g.owner == id) {
				groups.remove(g.id);
			}
		}
		if (removed) {
			groupNotice(r.server, g, 27, id, (a != null ? a.nick : "") + " left the group.");
			push(r.server, a, 8, new Reply().putInt(0));
		}
	}

	/** 15159: int group id, int photo id, str name (the owner): the group's picture and name. */
	private static void rename(Request r) throws IOException {
		Group g = memberGroup(r, r.in.readInt());
		int photo = r.in.readInt();
		String name = r.in.readString();
		if (g == null) {
			return;
		}
		if (g.owner != r.account().id || name == null || name.trim().isEmpty()) {
			r.fail(REFUSED, "The name could not be changed.");
			return;
		}
		synchronized (MessageHandlers.class) {
			g.name = name.trim();
			g.photoId = photo;
		}
		r.ok();
		groupNotice(r.server, g, 27, r.account().id, r.account().nick + " renamed the group to " + g.name + ".");
	}

	/** 15160: int group id, bool notifications on. */
	private static void notifications(Request r) throws IOException {
		Group g = memberGroup(r, r.in.readInt());
		boolean on = r.in.readBoolean();
		if (g == null) {
			return;
		}
		synchronized (MessageHandlers.class) {
			if (on) {
				g.notify.add(r.account().id);
			} else {
				g.notify.remove(r.account().id);
			}
		}
	}
}
