package stubserver;

/**
 * Settings (issue 16). Register this area's requests here: s.handle(opcode, handler) for requests
 * that need a login, s.handleOpen(...) for those that do not (see /tmp/server-api.md).
 */
public final class SettingsHandlers {

	private SettingsHandlers() {
	}

	static void register(ChatServer s) {
		// 15196 (SettingsRequest, sent 1 s after login): bool fetchOnly (true), or false and the
		// settings the app saves -> the settings block SettingsRequest.onComplete reads. Answered
		// from the account's primary e-mail and defaults here; the settings area extends it.
		s.handle(15196, r -> {
			Account a = r.account();
			Reply b = new Reply();
			b.putInt(0).putBool(true).putInt(0).putBool(false).putBool(false).putLong(0).putLong(0);
			for (int i = 0; i < 8; i++) {
				b.putInt(0); // message, picture, user, activity frequencies: mobile, then e-mail
			}
			b.putInt(0).putInt(0).putInt(0).putInt(0); // sounds, vibration, image in message / news
			b.putString(a.email).putBool(a.emailValidated || !a.needsValidation).putBool(true);
			b.putString(null).putBool(false).putBool(false);
			b.putBool(false).putBool(false).putBool(false); // stats off, compact, invisible visitor
			r.ok(b);
		});
	}
}
