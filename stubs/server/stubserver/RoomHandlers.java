package stubserver;

/**
 * Chat rooms (issue 11). Register this area's requests here: s.handle(opcode, handler) for requests that
 * need a login, s.handleOpen(...) for those that do not (see /tmp/server-api.md).
 */
public final class RoomHandlers {

	private RoomHandlers() {
	}

	static void register(ChatServer s) {
		// 15145 (EntityListRequest2, the room list the app polls after login): int n, n x ChatRoom.readFull.
		s.handle(15145, r -> r.ok(new Reply().putInt(0)));
	}
}
