package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chat rooms: rooms with owner, topic, members, invited users and lines; the room each
 * account is in. Room ids start at 5001, apart from group ids (15154 serves both). Requests:
 * 15145 room list, 15020 enter, 15146 room info, 15023 chat line or slash command (/settopic,
 * /gag nick secs live, /quiet nick a b, /unquiet nick, /k nick), 15149 leave, 15162 delete,
 * 15185 create, 15190 invite, 15154 a room's lines, 15144 mode 9 the members (HomeHandlers' list).
 * A new line is announced to the room's members with push 15107 type 3.
 */
public final class RoomHandlers {

	/** A line of a room; from is null for a system line (type 20). */
	public static final class Line {
		public final int id;
		public final int type;
		public final Account from;
		public final String text;
		public final long time;

		Line(int id, int type, Account from, String text) {
			this.id = id;
			this.type = type;
			this.from = from;
			this.text = text;
			this.time = System.currentTimeMillis();
		}
	}

	public static final class Room {
		public final int id;
		public String name;
		public String topic;
		/** Null for a room of the server. */
		public final Account owner;
		public final List<Account> members = new ArrayList<Account>();
		public final List<Line> lines = new ArrayList<Line>();
		public final Set<Integer> invited = new HashSet<Integer>();
		public final Set<Integer> gagged = new HashSet<Integer>();
		public final Set<Integer> quiet = new HashSet<Integer>();
		public final Set<Integer> kicked = new HashSet<Integer>();

		Room(int id, String name, String topic, Account owner) {
			this.id = id;
			this.name = name;
			this.topic = topic;
			this.owner = owner;
		}
	}

	private static final List<Room> rooms = new ArrayList<Room>();
	/** Account id -> the room it is in. */
	private static final Map<Integer, Room> inRoom = new HashMap<Integer, Room>();
	private static int nextRoom = 5001;
	private static int nextLine = 1;

	private RoomHandlers() {
	}

	static synchronized void reset() {
		rooms.clear();
		inRoom.clear();
		nextRoom = 5001;
		nextLine = 1;
	}

	static void register(ChatServer s) {
		s.handle(15145, RoomHandlers::list);
		s.handle(15020, RoomHandlers::enter);
		s.handle(15146, RoomHandlers::info);
		s.handle(15023, RoomHandlers::line);
		s.handle(15149, RoomHandlers::leave);
		s.handle(15162, RoomHandlers::delete);
		s.handle(15185, RoomHandlers::create);
		s.handle(15190, RoomHandlers::invite);
		// MessageHandlers serves the group ids of 15154 and hands the others on to this one
		s.handle(15154, RoomHandlers::lines);
		// 15144 mode 9: the members of a room; mode 13: whom the user may pick (invite): the friends
		HomeHandlers.listSource(9, (r, id) -> {
			synchronized (RoomHandlers.class) {
				Room room = room(id);
				return room != null ? new ArrayList<Account>(room.members) : new ArrayList<Account>();
			}
		});
		HomeHandlers.listSource(13, (r, id) -> {
			List<Account> out = new ArrayList<Account>();
			for (int friend : ProfileHandlers.of(ProfileHandlers.friends, r.account())) {
				out.add(r.state().byId(friend));
			}
			return out;
		});
	}

	// --- for tests and the other areas ---

	/** A room of the server (owner null) or of an account. */
	public static synchronized Room createRoom(String name, String topic, Account owner) {
		Room room = new Room(nextRoom++, name, topic, owner);
		rooms.add(room);
		return room;
	}

	public static synchronized Room room(int id) {
		for (Room room : rooms) {
			if (room.id == id) {
				return room;
			}
		}
		return null;
	}

	public static synchronized Room roomOf(Account a) {
		return inRoom.get(a.id);
	}

	/** The account enters the room (and leaves the one it was in). */
	public static synchronized void join(Account a, Room room) {
		leaveRoom(a);
		room.members.add(a);
		inRoom.put(a.id, room);
	}

	/** The account writes a line in the room (as its own client would); the members are told. */
	public static void say(ChatServer s, Account a, Room room, String text) {
		addLine(s, room, 1, a, text);
	}

	// --- handlers ---

	/** 15145: int n, n x room (ChatRoom.readFull) as the asking account sees it. */
	private static void list(Request r) throws IOException {
		Reply b = new Reply();
		synchronized (RoomHandlers.class) {
			b.putInt(rooms.size());
			for (Room room : rooms) {
				full(b, room, r.account());
			}
		}
		r.ok(b);
	}

	/** 15020: int roomId -> the room in full; refused rooms answer their message. */
	private static void enter(Request r) throws IOException {
		int id = r.in.readInt();
		Reply b = new Reply();
		synchronized (RoomHandlers.class) {
			Room room = room(id);
			if (room == null) {
				r.fail(130, "This room does not exist any more.");
				return;
			}
			if (room.kicked.contains(r.account().id)) {
				r.fail(131, "You were thrown out of this room.");
				return;
			}
			if (!room.members.contains(r.account())) {
				join(r.account(), room);
			}
			full(b, room, r.account());
		}
		r.ok(b);
	}

	/** 15146: int roomId, bool userListShown -> ChatRoom.readShort. */
	private static void info(Request r) throws IOException {
		Room room = room(r.in.readInt());
		if (room == null) {
			r.fail(130, "This room does not exist any more.");
			return;
		}
		Reply b = new Reply();
		synchronized (RoomHandlers.class) {
			b.putInt(room.members.size()).putInt(0).putInt(0).putBool(true);
			users(b, room);
			b.putInt(flags(room, r.account()));
		}
		r.ok(b);
	}

	/** 15023: str text, int target -> int roomId; a text starting with / is a command. */
	private static void line(Request r) throws IOException {
		String text = r.in.readString();
		r.in.readInt();
		Account a = r.account();
		Room room = roomOf(a);
		if (room == null) {
			r.fail(132, "You are not in a room.");
			return;
		}
		if (text.startsWith("/")) {
			String error = command(r.server, a, room, text.substring(1).trim().split("\\s+", 2));
			if (error != null) {
				r.fail(133, error);
				return;
			}
		} else {
			synchronized (RoomHandlers.class) {
				if (room.gagged.contains(a.id) || room.quiet.contains(a.id)) {
					r.fail(134, "You may not write in this room now.");
					return;
				}
			}
			addLine(r.server, room, 1, a, text);
		}
		r.ok(new Reply().putInt(room.id));
	}

	/** Runs a command of the room's owner; null when done, else the message. */
	private static String command(ChatServer s, Account a, Room room, String[] cmd) {
		String name = cmd[0];
		String arg = cmd.length > 1 ? cmd[1] : "";
		synchronized (RoomHandlers.class) {
			if (room.owner != a) {
				return "Only the owner of the room may do this.";
			}
		}
		if (name.equals("settopic")) {
			synchronized (RoomHandlers.class) {
				room.topic = arg;
			}
			addLine(s, room, 20, null, a.nick + " sets the topic: " + arg);
			return null;
		}
		String[] parts = arg.split("\\s+");
		Account target = s.state.byNick(parts[0]);
		synchronized (RoomHandlers.class) {
			if (target == null || !room.members.contains(target)) {
				return parts[0] + " is not in this room.";
			}
			if (name.equals("gag")) {
				if (parts.length > 1 && parts[1].equals("0")) {
					room.gagged.remove(target.id);
				} else {
					room.gagged.add(target.id);
				}
			} else if (name.equals("quiet")) {
				room.quiet.add(target.id);
			} else if (name.equals("unquiet")) {
				room.quiet.remove(target.id);
			} else if (name.equals("k")) {
				room.kicked.add(target.id);
				leaveRoom(target);
			} else {
				return "Unknown command /" + name;
			}
		}
		if (name.equals("k")) {
			addLine(s, room, 20, null, target.nick + " was thrown out by " + a.nick);
		}
		return null;
	}

	/** 15149: leaves the room the account is in. */
	private static void leave(Request r) {
		synchronized (RoomHandlers.class) {
			leaveRoom(r.account());
		}
	}

	/** 15162: int roomId; only its owner deletes a room. */
	private static void delete(Request r) throws IOException {
		Room room = room(r.in.readInt());
		synchronized (RoomHandlers.class) {
			if (room == null || room.owner != r.account()) {
				r.fail(135, "Only the owner may delete this room.");
				return;
			}
			for (Account m : new ArrayList<Account>(room.members)) {
				leaveRoom(m);
			}
			rooms.remove(room);
		}
	}

	/** 15185: str name, bool, str description, str accessCode, bool -> the new room in full. */
	private static void create(Request r) throws IOException {
		String name = r.in.readString();
		r.in.readBoolean();
		String description = r.in.readString();
		Reply b = new Reply();
		synchronized (RoomHandlers.class) {
			for (Room room : rooms) {
				if (room.name.equalsIgnoreCase(name)) {
					r.fail(136, "A room with this name exists already.");
					return;
				}
			}
			full(b, createRoom(name, description, r.account()), r.account());
		}
		r.ok(b);
	}

	/** 15190: int roomId, int n, n x user id; the owner invites them. */
	private static void invite(Request r) throws IOException {
		Room room = room(r.in.readInt());
		int n = r.in.readInt();
		synchronized (RoomHandlers.class) {
			if (room == null || room.owner != r.account()) {
				r.fail(135, "Only the owner may invite to this room.");
				return;
			}
			for (int i = 0; i < n; i++) {
				room.invited.add(r.in.readInt());
			}
		}
	}

	/**
	 * 15154 for a room: int roomId, int held, int page, bool markRead -> int n, bool, n x ChatEntry
	 * (oldest first: the page before the held ones), int total, int unread.
	 */
	private static void lines(Request r) throws IOException {
		Room room = room(r.in.readInt());
		if (room == null) {
			r.fail(130, "This room does not exist any more.");
			return;
		}
		int held = r.in.readInt();
		int page = r.in.readInt();
		Reply b = new Reply();
		synchronized (RoomHandlers.class) {
			int end = Math.max(0, room.lines.size() - held);
			int start = Math.max(0, end - page);
			b.putInt(end - start).putBool(false);
			for (Line l : room.lines.subList(start, end)) {
				b.putInt(l.id).putInt(l.type).putInt(l.from != null ? l.from.id : 0).putUtf(l.from != null ? l.from.nick : "");
				b.putString(l.text).putInt(l.from != null ? colour(l.from) : 0x808080).putLong(l.time);
				b.putInt(l.from != null ? l.from.gender : 0);
			}
			b.putInt(room.lines.size()).putInt(0);
		}
		r.ok(b);
	}

	// --- state ---

	private static void leaveRoom(Account a) {
		Room room = inRoom.remove(a.id);
		if (room != null) {
			room.members.remove(a);
		}
	}

	/** A line goes into the room; every member's app hears of it (push 15107 type 3). */
	private static void addLine(ChatServer s, Room room, int type, Account from, String text) {
		List<Account> members;
		int count;
		synchronized (RoomHandlers.class) {
			room.lines.add(new Line(nextLine++, type, from, text));
			members = new ArrayList<Account>(room.members);
			count = room.lines.size();
		}
		for (Account m : members) {
			s.push(m, 15107, new Reply().putInt(3).putLong(System.currentTimeMillis()).putInt(room.id).putInt(count));
		}
	}

	/** 1 a room of the server, 2 an own room, 0x20 a room the account is invited to. */
	private static int flags(Room room, Account a) {
		int flags = room.owner == null ? 1 : 0;
		if (room.owner == a) {
			flags |= 2;
		}
		if (a != null && room.invited.contains(a.id)) {
			flags |= 0x20;
		}
		return flags;
	}

	/** The colour of an account's lines. */
	public static int colour(Account a) {
		return 0xFF000000 | (a.id * 0x3D5A91 & 0xFFFFFF);
	}

	/** ChatRoom.readFull. */
	private static void full(Reply b, Room room, Account a) {
		b.putInt(room.id).putUtf(room.name).putString(room.topic).putInt(room.members.size()).putInt(0).putInt(0)
				.putInt(flags(room, a));
		b.putInt(room.owner != null ? room.owner.id : 0).putUtf(room.owner != null ? room.owner.nick : "")
				.putInt(room.owner != null ? room.owner.photoId : 0).putInt(room.owner != null ? room.owner.gender : 0);
		b.putInt(0);
		users(b, room);
	}

	/** ChatRoom.readUsers: int n, n x (int id, int photoId, int flags, int gender), int waiting 0. */
	private static void users(Reply b, Room room) {
		b.putInt(room.members.size());
		for (Account m : room.members) {
			b.putInt(m.id).putInt(m.photoId).putInt(0).putInt(m.gender);
		}
		b.putInt(0);
	}
}
