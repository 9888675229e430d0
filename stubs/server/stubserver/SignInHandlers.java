package stubserver;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sign-in: device check 15133 with its HTTP sign-in URL, password mail 15104, external
 * id 15132, e-mail sign-in 15136, registration 15137, Init 15138, Login 15139, nick 15140, device
 * accounts 15188, privacy 15212, consents 15213, validation mail 15220, logout 15184. Layouts are
 * the request classes' writeTo / onComplete.
 */
public final class SignInHandlers {

	/** The application id of the server entry in res/xml (Member.applicationId of user lists). */
	public static final int APPLICATION_ID = 1;
	public static final int UNKNOWN_USER = 135;
	public static final int WRONG_PASSWORD = 136;
	public static final int ACCOUNT_EXISTS = 137;
	public static final int EXTERNAL_KNOWN = 133;
	public static final int EXTERNAL_NEW = 134;
	public static final int VALIDATE_EMAIL = 140;
	public static final int LOGIN_FAILED = 121;
	public static final int NICK_REFUSED = 142;
	public static final int PUSH_DEVICE_CHECK = 15134;
	public static final int CAPABILITIES = 1 << 15;
	/** Profile flags of the own premium (VIP) account: Profile.isHighlighted (BillingHelper.isPremium) and
	 * isLocked (HomeFragment's crown). */
	public static final long PREMIUM_FLAG = 2097152 | 1;

	/**
	 * The own attribute values in the login reply (ProfileSectionViews.readSavedValues: int n single
	 * (key, int), int n complex (key, n words), int n further (key, value)). The profile area sets it
	 * in its register (it runs after this one); every select attribute needs a value there, the
	 * app's views read them unchecked.
	 */
	public static java.util.function.Function<Account, Reply> ownValues = a -> new Reply().putInt(0).putInt(0).putInt(0);

	/** Open /auth/ tokens: the client whose 15133 handed the URL out. */
	private static final Map<String, Client> authTokens = new ConcurrentHashMap<String, Client>();
	private static final AtomicInteger nextToken = new AtomicInteger(1);

	private SignInHandlers() {
	}

	static void register(ChatServer s) {
		s.handleOpen(15133, SignInHandlers::deviceCheck);
		s.handleOpen(15104, SignInHandlers::passwordMail);
		s.handleOpen(15132, SignInHandlers::externalId);
		s.handleOpen(15136, SignInHandlers::emailSignIn);
		s.handleOpen(15137, SignInHandlers::registration);
		s.handleOpen(15138, SignInHandlers::init);
		s.handleOpen(15139, SignInHandlers::login);
		s.handleOpen(15140, SignInHandlers::registerNick);
		s.handleOpen(15188, SignInHandlers::deviceAccounts);
		s.handleOpen(15212, r -> r.ok(privacy(r.client.account, true)));
		s.handleOpen(15220, SignInHandlers::validationMail);
		s.handleOpen(15221, r -> r.ok(named(r.state(), r.state().languages)));
		s.handleOpen(15222, r -> r.ok(named(r.state(), r.state().locations)));
		s.handle(15213, SignInHandlers::consents);
		s.handle(15184, SignInHandlers::logout);
	}

	/** The user list ActionCommands.readUserList reads: int n, int customerId, n x Member(15136). */
	public static Reply userList(Account a) {
		Reply r = new Reply();
		if (a == null || a.nick == null) {
			return r.putInt(0);
		}
		return r.putInt(1).putInt(a.id)
				.putUtf(a.nick).putInt(APPLICATION_ID).putInt(a.photoId).putInt(a.gender).putShort(a.age())
				.putInt(a.locationId);
	}

	/** Binds the connection and its device to the account. */
	private static void bind(Request r, Account a, String installationId) {
		synchronized (r.state()) {
			r.client.account = a;
			if (installationId != null) {
				r.client.installationId = installationId;
				a.installations.add(installationId);
			}
		}
	}

	/** 15133: bytes deviceIdHash, str installationId, str ipToken -> typed ProfileBundle. */
	private static void deviceCheck(Request r) throws IOException {
		r.in.readBytes();
		r.client.installationId = r.in.readString();
		// Only the operator's network knows the number: the app is sent to an URL over it.
		String token = "t" + nextToken.getAndIncrement();
		authTokens.put(token, r.client);
		r.ok(new Reply().putInt(4).putInt(1).putString(ChatServer.HTTP_BASE + "/auth/" + token));
	}

	/**
	 * An /auth/ URL was fetched: the number the operator reports (State.deviceMsisdn) signs the
	 * device in (push 15134, IdentifiedUser) or is unknown (UnknownUser with a message).
	 */
	static String httpAuth(ChatServer s, String token) {
		Client c = authTokens.remove(token);
		if (c == null) {
			return "unknown";
		}
		Account a = s.state.deviceMsisdn == null ? null : s.state.byMsisdn(s.state.deviceMsisdn);
		if (a == null) {
			c.push(PUSH_DEVICE_CHECK, new Reply().putInt(1).putBool(false).putString("Your number is not known."));
			return "unknown number";
		}
		synchronized (s.state) {
			c.account = a;
			if (c.installationId != null) {
				a.installations.add(c.installationId);
			}
		}
		// key, user list, isPremium (a new account: no), isNotified (sign-in button shown), isBanned
		c.push(PUSH_DEVICE_CHECK, new Reply().putInt(2).putBytes(s.state.newKey(a)).put(userList(a)).putBool(false)
				.putBool(true).putBool(false));
		return "ok";
	}

	/** 15104: str e-mail or nick -> str message. */
	private static void passwordMail(Request r) throws IOException {
		String login = r.in.readString();
		Account a = r.state().byLogin(login == null ? "" : login.trim());
		if (a == null) {
			r.fail(UNKNOWN_USER, "No account is known for " + login + ".");
			return;
		}
		r.ok(new Reply().putString("A new password was sent to " + a.email + "."));
	}

	/**
	 * 15132: bytes deviceIdHash, str installationId, str user (the Google or Facebook id), str
	 * token, str confirm, int version, bytes key, str ipToken. An id linked to an account: 133 with
	 * a key and the user list; any other: 134 with a fresh key, which a registration (15137) sent
	 * with it links to the new account.
	 */
	private static void externalId(Request r) throws IOException {
		r.in.readBytes();
		String installationId = r.in.readString();
		String user = r.in.readString();
		String token = r.in.readString();
		if (token == null || token.isEmpty()) {
			r.fail(LOGIN_FAILED, "The sign-in could not be checked.");
			return;
		}
		Account a = r.state().byExternalId(user);
		if (a != null) {
			bind(r, a, installationId);
			r.reply(EXTERNAL_KNOWN, new Reply().putBytes(r.state().newKey(a)).put(userList(a)));
			return;
		}
		r.reply(EXTERNAL_NEW, new Reply().putBytes(r.state().newExternalKey(user)));
	}

	/**
	 * 15136: str installationId, str e-mail (or nick), str password, bool termsAccepted, bytes key,
	 * str ipToken. 137: key, user list, message; 136 wrong password; 135 unknown.
	 */
	private static void emailSignIn(Request r) throws IOException {
		String installationId = r.in.readString();
		String login = r.in.readString();
		String password = r.in.readString();
		Account a = r.state().byLogin(login == null ? "" : login.trim());
		if (a == null) {
			r.fail(UNKNOWN_USER, "No account is known for " + login + ".");
			return;
		}
		if (a.password == null || !a.password.equals(password)) {
			r.fail(WRONG_PASSWORD, "The password is wrong.");
			return;
		}
		bind(r, a, installationId);
		r.reply(ACCOUNT_EXISTS, new Reply().putBytes(r.state().newKey(a)).put(userList(a)).putString("Welcome back."));
	}

	/**
	 * 15137: str installationId, str e-mail, str password, str nick, long birthday (-1 none), byte
	 * gender, int orientation, int location, int n x (int id, bool accepted), bytes key, str
	 * ipToken (an external sign-in's key links its id, and no password is needed). 100: key. The nick
	 * is registered by 15140 after Init; 137 for a known account with a nick.
	 */
	private static void registration(Request r) throws IOException {
		String installationId = r.in.readString();
		String email = r.in.readString();
		String password = r.in.readString();
		r.in.readString();
		long birthday = r.in.readLong();
		int gender = r.in.readByte();
		int orientation = r.in.readInt();
		int location = r.in.readInt();
		int n = r.in.readInt();
		for (int i = 0; i < n; i++) {
			r.in.readInt();
			r.in.readBoolean();
		}
		// the key of an external sign-in (134) stands for the password
		String externalId = r.state().externalIdOf(r.in.readBytes());
		if (email == null || email.trim().isEmpty() || externalId == null && (password == null || password.isEmpty())) {
			r.fail(LOGIN_FAILED, "E-mail and password are needed.");
			return;
		}
		Account a = r.state().byEmail(email.trim());
		// an account whose registration stopped before its nick (refused by 15140) goes on registering
		if (a != null && (a.nick != null || !java.util.Objects.equals(a.password, password))) {
			if (!java.util.Objects.equals(a.password, password)) {
				r.reply(WRONG_PASSWORD, new Reply().putBytes(new byte[0]).putString("This e-mail is registered already."));
				return;
			}
			bind(r, a, installationId);
			r.reply(ACCOUNT_EXISTS, new Reply().putBytes(r.state().newKey(a)).put(userList(a)).putString("Welcome back."));
			return;
		}
		if (a == null) {
			a = r.state().createAccount(email.trim(), password, null);
		}
		synchronized (r.state()) {
			if (birthday != -1) {
				java.util.Calendar c = java.util.Calendar.getInstance();
				c.setTimeInMillis(birthday);
				a.birthYear = c.get(java.util.Calendar.YEAR);
				a.birthMonth = c.get(java.util.Calendar.MONTH);
				a.birthDay = c.get(java.util.Calendar.DAY_OF_MONTH);
			}
			a.gender = gender;
			a.orientation = orientation;
			a.locationId = location;
			if (externalId != null) {
				a.externalId = externalId;
			}
		}
		bind(r, a, installationId);
		r.ok(new Reply().putBytes(r.state().newKey(a)));
	}

	/**
	 * 15138: str installationId, bytes deviceIdHash, bytes empty, str sim, str network, str zone,
	 * bytes key, str sessionToken, bool, bool, int retry, str ipToken. 100: int n, n x Profile(15138),
	 * int capabilities, str helpUrl, bool hasMore. 140 with the e-mail address while it waits for
	 * validation.
	 */
	private static void init(Request r) throws IOException {
		String installationId = r.in.readString();
		r.in.readBytes();
		r.in.readBytes();
		r.in.readString();
		r.in.readString();
		r.in.readString();
		byte[] key = r.in.readBytes();
		Account a = r.state().byKey(key);
		if (a == null) {
			a = r.state().byInstallation(installationId);
		}
		if (a == null) {
			a = r.client.account;
		}
		if (a != null) {
			bind(r, a, installationId);
			if (a.needsValidation && !a.emailValidated) {
				r.fail(VALIDATE_EMAIL, a.email);
				return;
			}
		}
		Reply body = new Reply();
		if (a == null || a.nick == null) {
			body.putInt(0);
		} else {
			body.putInt(1).putInt(a.id).putUtf(a.nick).putUtf(a.title).putInt(a.gender).putShort(a.age())
					.putLong(a.premium ? PREMIUM_FLAG : 0).putInt(a.photoId);
		}
		// capabilities: bit 15 friend and event categories (sent for right after login), not 14
		// (verified members) or 10 (all emoticons)
		r.ok(body.putInt(CAPABILITIES).putString(ChatServer.HTTP_BASE + "/help").put(SettingsHandlers.betaTesterInfo()));
	}

	/**
	 * 15139: str registrationId, bytes key, str nick, int year, int sex, bool wear, 8 x str, int
	 * versionCode, bool debug. 100: the profile, config and privacy block SessionLoginRequest reads.
	 */
	private static void login(Request r) throws IOException {
		r.in.readString();
		r.in.readBytes();
		String nick = r.in.readString();
		Account a = r.client.account;
		if (a == null || a.nick == null || !a.nick.equalsIgnoreCase(nick)) {
			r.fail(LOGIN_FAILED, "Login failed: unknown nick " + nick + ".");
			return;
		}
		Reply body;
		synchronized (r.state()) {
			body = loginReply(a);
			a.askFillProfile = false;
			a.askUserType = false;
		}
		r.client.loggedIn = true;
		r.state().loggedIn(a);
		r.ok(body);
	}

	private static Reply loginReply(Account a) {
		Reply b = new Reply();
		b.putInt(a.id).putString(a.nick).putString(a.title).putInt(a.photoId).putInt(0);
		b.putLong((a.premium ? PREMIUM_FLAG : 0) | ProfileHandlers.ownFlags(a)).putInt(ProfileHandlers.colorOf(a)).putInt(a.gender).putInt(a.birthYear).putInt(a.birthMonth)
				.putInt(a.birthDay).putInt(a.locationId).putString(a.email); // Profile.description: the e-mail My account shows
		b.put(ownValues.apply(a));
		b.putString(a.bio);
		b.putBool(false); // open the events tab (then its number)
		b.putBool(false); // AppConfig.fromBackground: My account hides its e-mail row
		b.put(userList(a));
		b.putBool(a.askFillProfile);
		b.putBool(a.askUserType);
		b.putString(null); // push sender id
		b.putString(null); // pending push text
		b.putString(ChatServer.HTTP_BASE + "/faq").putString(ChatServer.HTTP_BASE + "/rules")
				.putString(ChatServer.HTTP_BASE + "/contact").putString(ChatServer.HTTP_BASE + "/vip");
		b.putString(null); // session key (blog link)
		b.putString(String.valueOf(a.id)); // cached user id
		b.putString(null).putString(null); // device token, push sender
		// page count, version label, and the inputs' feature flags (AppConfig.unreadCount, EnterMessageView:
		// emotes and pictures per chat mode); none unless the account's "features" setting holds some
		b.putInt(0).putString(null).putInt(((Number) a.settings.getOrDefault("features", 0)).intValue());
		b.putString(""); // "lk"
		b.putOptionalString(null).putOptionalString(null).putOptionalString(null);
		b.putInt(3).putInt(1).putInt(500).putInt(20); // retries, api version, max length, page size
		b.putString("Quatscha").putString(null).putString(null);
		b.putInt(0).putInt(16384); // launch count, buffer size
		boolean accepted = Boolean.TRUE.equals(a.settings.get("consents"));
		b.putBool(accepted).putBool(accepted);
		return b.put(privacy(a, false));
	}

	/**
	 * The privacy block (PrivacyRequest, SessionLoginRequest): the boxes checked as the account (null: none
	 * yet) gave its consents (15213); unless asked always, absent once it gave them.
	 */
	static Reply privacy(Account a, boolean always) {
		Reply b = new Reply();
		boolean given = a != null && Boolean.TRUE.equals(a.settings.get("consents"));
		if (given && !always) {
			return b.putBool(false);
		}
		b.putBool(true).putString("Privacy").putString("Please accept the terms and the privacy policy.").putInt(2);
		b.putString("Terms").putString("I accept the terms of use.").putBool(given).putInt(1).putBool(true)
				.putString(ChatServer.HTTP_BASE + "/terms").putBool(false);
		b.putString("Privacy").putString("I accept the privacy policy.").putBool(given).putInt(2).putBool(true)
				.putString(ChatServer.HTTP_BASE + "/privacy").putBool(false);
		return b;
	}

	/** 15140: str nick, bytes key -> str nick. Empty, taken and refused nicks fail with a message. */
	private static void registerNick(Request r) throws IOException {
		String nick = r.in.readString();
		Account a = r.client.account;
		if (a == null) {
			r.fail(LOGIN_FAILED, "Please sign in first.");
			return;
		}
		nick = nick == null ? "" : nick.trim();
		if (nick.isEmpty()) {
			r.fail(NICK_REFUSED, "Please choose a nick.");
			return;
		}
		synchronized (r.state()) {
			Account other = r.state().byNick(nick);
			if ((other != null && other != a) || r.state().refusedNicks.contains(nick.toLowerCase())) {
				r.fail(NICK_REFUSED, "The nick " + nick + " is not available.");
				return;
			}
			a.nick = nick;
		}
		r.ok(new Reply().putString(nick));
	}

	/** 15188: bytes deviceIdHash, str installationId, str ipToken -> user list of this device. */
	private static void deviceAccounts(Request r) throws IOException {
		r.in.readBytes();
		String installationId = r.in.readString();
		r.ok(userList(r.state().byInstallation(installationId)));
	}

	/** 15213: int n x (int id, bool accepted). */
	private static void consents(Request r) throws IOException {
		int n = r.in.readInt();
		boolean all = true;
		for (int i = 0; i < n; i++) {
			r.in.readInt();
			all &= r.in.readBoolean();
		}
		synchronized (r.state()) {
			r.account().settings.put("consents", all);
		}
	}

	/** 15220: str e-mail; the validation mail is "sent" (counted). */
	private static void validationMail(Request r) throws IOException {
		String mail = r.in.readString();
		Account a = r.client.account;
		if (a == null) {
			r.fail(LOGIN_FAILED, "Please sign in first.");
			return;
		}
		synchronized (r.state()) {
			if (mail != null && !mail.trim().isEmpty()) {
				a.email = mail.trim();
			}
			a.validationMails++;
		}
	}

	/** 15184: the account logs out; the connection forgets it. */
	private static void logout(Request r) throws IOException {
		r.ok();
		r.client.loggedIn = false;
		r.client.account = null;
	}

	private static Reply named(State state, java.util.List<State.Named> list) {
		Reply b = new Reply();
		synchronized (state) {
			b.putInt(list.size());
			for (State.Named n : list) {
				b.putInt(n.id).putString(n.name).putString(n.code);
			}
		}
		return b;
	}
}
