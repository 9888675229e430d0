package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server's memory of accounts and of the sign-in data every area shares. Every method locks
 * the State; handlers and tests may also lock it themselves (synchronized (state) {...}) to change
 * several fields of an account at once. Each later area keeps its own data in its own class.
 */
public final class State {

	public static final class Named {
		public final int id;
		public final String name;
		public final String code;

		public Named(int id, String name, String code) {
			this.id = id;
			this.name = name;
			this.code = code;
		}
	}

	private final List<Account> accounts = new ArrayList<Account>();
	private int nextId;
	private int nextKey;
	/** Nicks the server refuses to register (15140). */
	public final Set<String> refusedNicks = new HashSet<String>();
	/** Locations (15222) and languages (15221) offered in forms. */
	public final List<Named> locations = new ArrayList<Named>();
	public final List<Named> languages = new ArrayList<Named>();
	/** Opcodes received, in order, for tests that check what the app sent. */
	private final List<Integer> received = new ArrayList<Integer>();
	/** Logins (15139) accepted, in order (account ids). */
	private final List<Integer> logins = new ArrayList<Integer>();
	/** Paths the HTTP endpoint served (/ip, /auth/...). */
	private final List<String> httpHits = new ArrayList<String>();
	/** The MSISDN the "operator" reports for the device's next 15133 (null: none known). */
	public String deviceMsisdn;
	/** Keys handed out with 134 (15132) for an external id that no account has yet: key -> id. */
	private final Map<String, String> externalKeys = new HashMap<String, String>();

	public State() {
		reset();
	}

	public synchronized void reset() {
		accounts.clear();
		nextId = 1000;
		nextKey = 1;
		refusedNicks.clear();
		refusedNicks.add("admin");
		locations.clear();
		locations.add(new Named(1, "Wien", "AT-9"));
		locations.add(new Named(2, "Berlin", "DE-BE"));
		languages.clear();
		languages.add(new Named(1, "Deutsch", "de"));
		languages.add(new Named(2, "English", "en"));
		received.clear();
		logins.clear();
		httpHits.clear();
		deviceMsisdn = null;
		externalKeys.clear();
	}

	/** A new account; nick may be null (registered later with 15140). */
	public synchronized Account createAccount(String email, String password, String nick) {
		Account a = new Account(++nextId);
		a.email = email;
		a.password = password;
		a.nick = nick;
		accounts.add(a);
		return a;
	}

	/** Deletes the account (its own deletion, 15225). */
	public synchronized void removeAccount(Account a) {
		accounts.remove(a);
	}

	public synchronized List<Account> accounts() {
		return new ArrayList<Account>(accounts);
	}

	public synchronized Account byId(int id) {
		for (Account a : accounts) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	public synchronized Account byEmail(String email) {
		for (Account a : accounts) {
			if (a.email != null && a.email.equalsIgnoreCase(email)) {
				return a;
			}
		}
		return null;
	}

	public synchronized Account byNick(String nick) {
		for (Account a : accounts) {
			if (a.nick != null && a.nick.equalsIgnoreCase(nick)) {
				return a;
			}
		}
		return null;
	}

	/** E-mail or nick, as the sign-in form accepts either. */
	public synchronized Account byLogin(String login) {
		Account a = byEmail(login);
		return a != null ? a : byNick(login);
	}

	public synchronized Account byMsisdn(String msisdn) {
		for (Account a : accounts) {
			if (a.msisdn != null && a.msisdn.equals(msisdn)) {
				return a;
			}
		}
		return null;
	}

	public synchronized Account byKey(byte[] key) {
		if (key == null || key.length == 0) {
			return null;
		}
		for (Account a : accounts) {
			if (a.key != null && Arrays.equals(a.key, key)) {
				return a;
			}
		}
		return null;
	}

	public synchronized Account byInstallation(String installationId) {
		for (Account a : accounts) {
			if (a.installations.contains(installationId)) {
				return a;
			}
		}
		return null;
	}

	/** Hands the account a fresh sign-in key and returns it. */
	public synchronized byte[] newKey(Account a) {
		a.key = ("key-" + a.id + "-" + (nextKey++)).getBytes(StandardCharsets.UTF_8);
		return a.key;
	}

	/** A fresh key for an external id that no account has yet (15132's 134). */
	public synchronized byte[] newExternalKey(String externalId) {
		String key = "external-" + (nextKey++);
		externalKeys.put(key, externalId);
		return key.getBytes(StandardCharsets.UTF_8);
	}

	/** The external id a 134 key stands for, or null. */
	public synchronized String externalIdOf(byte[] key) {
		return key == null ? null : externalKeys.get(new String(key, StandardCharsets.UTF_8));
	}

	public synchronized Account byExternalId(String externalId) {
		for (Account a : accounts) {
			if (a.externalId != null && a.externalId.equals(externalId)) {
				return a;
			}
		}
		return null;
	}

	synchronized void received(int opcode) {
		received.add(opcode);
	}

	public synchronized List<Integer> received() {
		return new ArrayList<Integer>(received);
	}

	synchronized void loggedIn(Account a) {
		logins.add(a.id);
	}

	public synchronized List<Integer> logins() {
		return new ArrayList<Integer>(logins);
	}

	synchronized void httpHit(String path) {
		httpHits.add(path);
	}

	public synchronized List<String> httpHits() {
		return new ArrayList<String>(httpHits);
	}
}
