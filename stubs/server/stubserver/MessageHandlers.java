package stubserver;

/**
 * Threads, private messages and groups (issue 12). Register this area's requests here: s.handle(opcode, handler) for requests that
 * need a login, s.handleOpen(...) for those that do not (see /tmp/server-api.md).
 */
public final class MessageHandlers {

	private MessageHandlers() {
	}

	static void register(ChatServer s) {
		// 15223 (CallHistoryRequest, thread lists, sent 1 s after login): in int limit, int start ->
		// int n, n x ChatUser.readPrivate, int total.
		s.handle(15223, r -> r.ok(new Reply().putInt(0).putInt(0)));
	}
}
