package stubserver;

/**
 * Home, people and search (issue 10). Register this area's requests here: s.handle(opcode, handler) for requests that
 * need a login, s.handleOpen(...) for those that do not (see /tmp/server-api.md).
 */
public final class HomeHandlers {

	private HomeHandlers() {
	}

	static void register(ChatServer s) {
		// 15168 (ContactListRequest, friends; sent right after login): int n, n x (int id, str name, bool notify).
		s.handle(15168, r -> r.ok(new Reply().putInt(0)));
	}
}
