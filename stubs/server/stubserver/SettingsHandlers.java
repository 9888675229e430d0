package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stream.DataStream;

/**
 * Settings and account: each account's settings (15196), login data (15102), the
 * account's deletion (15125 text, 15225), and the community inquiries (15217 to nobody, listed by
 * 15047), kept here and answered from them.
 */
public final class SettingsHandlers {

	/** One account's settings, in the order SettingsRequest reads them. */
	public static final class Settings {
		public int imageMsgMode;
		public boolean onlineMsg = true;
		public int blockUserMessages;
		public boolean pmFakeFilter, pmSearchFilter;
		public long mobileFlags = Long.MAX_VALUE, emailFlags = Long.MAX_VALUE;
		/** message, picture, user, activity frequencies: mobile, then e-mail */
		public final int[] frequencies = new int[8];
		public int mobileSounds, mobileVibration, notifImgMsg, notifImgNews;
		public boolean primarySelected = true;
		public String altEmail;
		public boolean altSelected;
		public boolean statsDisabled, compactMode, invisibleVisitor;
	}

	/** A community inquiry (Ticket as the app reads it): status 0 new, 1 in progress, 2 closed. */
	public static final class Ticket {
		public final long created;
		public long updated;
		public int status;
		public final String subject;
		public String body;

		Ticket(long created, String subject, String body) {
			this.created = created;
			this.updated = created;
			this.subject = subject;
			this.body = body;
		}
	}

	/** The server's information for beta testers (Init's optional text; null: no beta programme). */
	public static String betaTesterInfo;

	private static final Map<Integer, Settings> settings = new HashMap<Integer, Settings>();
	private static final Map<Integer, List<Ticket>> tickets = new HashMap<Integer, List<Ticket>>();

	private SettingsHandlers() {
	}

	static void register(ChatServer s) {
		s.handle(15196, SettingsHandlers::settings);
		s.handle(15102, SettingsHandlers::credentials);
		s.handle(15125, r -> r.ok(new Reply().putString("Quatscha").putString("Delete the account " + r.account().nick
				+ "? Its profile, pictures and messages are removed for good.")));
		s.handle(15225, r -> r.state().removeAccount(r.account()));
		s.handle(15047, SettingsHandlers::tickets);
		final ChatServer.Handler report = s.handler(15217);
		s.handle(15217, r -> {
			DataStream peek = new DataStream(new ByteArrayInputStream(r.body));
			String text = peek.readString();
			if (peek.readInt() == 0 && peek.readInt() == 0 && peek.readInt() == 0 && peek.readInt() == 0
					&& peek.readInt() == 0 || report == null) {
				inquiry(r.account(), text);
			} else {
				report.handle(r);
			}
		});
	}

	static synchronized void reset() {
		settings.clear();
		tickets.clear();
		betaTesterInfo = null;
	}

	/** The end of the Init reply (15138): bool, and when true the beta tester information. */
	static synchronized Reply betaTesterInfo() {
		Reply b = new Reply().putBool(betaTesterInfo != null);
		return betaTesterInfo != null ? b.putString(betaTesterInfo) : b;
	}

	/** The account's inquiries, oldest first. */
	public static synchronized List<Ticket> ticketsOf(Account a) {
		List<Ticket> l = tickets.get(a.id);
		if (l == null) {
			l = new ArrayList<Ticket>();
			tickets.put(a.id, l);
		}
		return l;
	}

	/** A new inquiry (15217 with no target: the text to the team). */
	public static synchronized Ticket inquiry(Account a, String text) {
		Ticket t = new Ticket(System.currentTimeMillis(), "Inquiry", text);
		ticketsOf(a).add(t);
		return t;
	}

	/** 15047: int offset, int limit -> int n, n x (long created, long updated, int status, str subject, str body), newest first. */
	private static void tickets(Request r) throws IOException {
		int offset = r.in.readInt();
		int limit = r.in.readInt();
		Reply b = new Reply();
		int n = 0;
		synchronized (SettingsHandlers.class) {
			List<Ticket> l = ticketsOf(r.account());
			for (int i = l.size() - 1 - offset; i >= 0 && n < limit; i--, n++) {
				Ticket t = l.get(i);
				b.putLong(t.created).putLong(t.updated).putInt(t.status).putString(t.subject).putString(t.body);
			}
		}
		r.ok(new Reply().putInt(n).put(b));
	}

	/**
	 * 15102: str nick, str password, str e-mail (each empty: unchanged) -> 100, or 142 with the
	 * message when the nick is someone else's or refused.
	 */
	private static void credentials(Request r) throws IOException {
		String nick = r.in.readString();
		String password = r.in.readString();
		String email = r.in.readString();
		Account a = r.account();
		synchronized (r.state()) {
			if (nick != null && !nick.isEmpty() && !nick.equalsIgnoreCase(a.nick)) {
				Account other = r.state().byNick(nick);
				if (other != null || r.state().refusedNicks.contains(nick.toLowerCase())) {
					r.fail(SignInHandlers.NICK_REFUSED, "The nick " + nick + " is not available.");
					return;
				}
				a.nick = nick;
			}
			if (password != null && !password.isEmpty()) {
				a.password = password;
			}
			if (email != null && !email.isEmpty()) {
				a.email = email;
			}
		}
		r.ok();
	}

	/** The account's settings (defaults until the app saves some). */
	public static synchronized Settings of(Account a) {
		Settings st = settings.get(a.id);
		if (st == null) {
			st = new Settings();
			settings.put(a.id, st);
		}
		return st;
	}

	/**
	 * 15196: bool fetchOnly; when false the settings follow (the request's layout: after the
	 * frequencies and modes the e-mail choices and resend flags) -> the settings block
	 * SettingsRequest reads, with the account's primary e-mail.
	 */
	private static void settings(Request r) throws IOException {
		Account a = r.account();
		Reply b = new Reply();
		synchronized (SettingsHandlers.class) {
			Settings st = of(a);
			if (!r.in.readBoolean()) {
				st.imageMsgMode = r.in.readInt();
				st.onlineMsg = r.in.readBoolean();
				st.blockUserMessages = r.in.readInt();
				st.pmFakeFilter = r.in.readBoolean();
				st.pmSearchFilter = r.in.readBoolean();
				st.mobileFlags = r.in.readLong();
				st.emailFlags = r.in.readLong();
				for (int i = 0; i < 8; i++) {
					st.frequencies[i] = r.in.readInt();
				}
				st.mobileSounds = r.in.readInt();
				st.mobileVibration = r.in.readInt();
				st.notifImgMsg = r.in.readInt();
				st.notifImgNews = r.in.readInt();
				st.primarySelected = r.in.readBoolean();
				if (r.in.readBoolean()) {
					a.validationMails++; // primary: send the validation mail again
				}
				st.altEmail = r.in.readString();
				st.altSelected = r.in.readBoolean();
				r.in.readBoolean(); // alternative: send again (the alternative address is never validated here)
				st.statsDisabled = r.in.readBoolean();
				st.compactMode = r.in.readBoolean();
				st.invisibleVisitor = r.in.readBoolean();
			}
			b.putInt(st.imageMsgMode).putBool(st.onlineMsg).putInt(st.blockUserMessages).putBool(st.pmFakeFilter)
					.putBool(st.pmSearchFilter).putLong(st.mobileFlags).putLong(st.emailFlags);
			for (int f : st.frequencies) {
				b.putInt(f);
			}
			b.putInt(st.mobileSounds).putInt(st.mobileVibration).putInt(st.notifImgMsg).putInt(st.notifImgNews);
			b.putString(a.email).putBool(a.emailValidated || !a.needsValidation).putBool(st.primarySelected);
			b.putString(st.altEmail).putBool(false).putBool(st.altSelected);
			b.putBool(st.statsDisabled).putBool(st.compactMode).putBool(st.invisibleVisitor);
		}
		r.ok(b);
	}
}
