package stubserver;

/**
 * Albums, media and uploads (issue 14). Register this area's requests here: s.handle(opcode, handler) for requests that
 * need a login, s.handleOpen(...) for those that do not (see /tmp/server-api.md).
 */
public final class MediaHandlers {

	private MediaHandlers() {
	}

	static void register(ChatServer s) {
	}
}
