package stubserver;

/**
 * Profiles (issue 13). Register this area's requests here: s.handle(opcode, handler) for requests that
 * need a login, s.handleOpen(...) for those that do not (see /tmp/server-api.md).
 */
public final class ProfileHandlers {

	private ProfileHandlers() {
	}

	static void register(ChatServer s) {
		// 15163 (UserProfileGroupsRequest, profile attribute sections, sent after login): int n, n x Category.
		s.handle(15163, r -> r.ok(new Reply().putInt(0)));
	}
}
