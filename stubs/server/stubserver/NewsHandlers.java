package stubserver;

/**
 * News and push (issue 15). Register this area's requests here: s.handle(opcode, handler) for requests that
 * need a login, s.handleOpen(...) for those that do not (see /tmp/server-api.md).
 */
public final class NewsHandlers {

	private NewsHandlers() {
	}

	static void register(ChatServer s) {
		// 15108 (UserIdSetRequest, news, sent after login): in int n, n x id (0: all) -> int n news,
		// int n pairs, int n ids.
		s.handle(15108, r -> r.ok(new Reply().putInt(0).putInt(0).putInt(0)));
	}
}
