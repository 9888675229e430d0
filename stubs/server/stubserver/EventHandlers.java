package stubserver;

/**
 * Activity events (issue 17). Register this area's requests here: s.handle(opcode, handler) for requests that
 * need a login, s.handleOpen(...) for those that do not (see /tmp/server-api.md).
 */
public final class EventHandlers {

	private EventHandlers() {
	}

	static void register(ChatServer s) {
		// 15206 (ListLoadRequest, event categories, sent after login): int n, n x ActivityEventCategory.
		s.handle(15206, r -> r.ok(new Reply().putInt(0)));
	}
}
