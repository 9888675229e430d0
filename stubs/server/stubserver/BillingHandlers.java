package stubserver;

/**
 * Billing (issue 18). Register this area's requests here: s.handle(opcode, handler) for requests that
 * need a login, s.handleOpen(...) for those that do not (see /tmp/server-api.md).
 */
public final class BillingHandlers {

	private BillingHandlers() {
	}

	static void register(ChatServer s) {
	}
}
