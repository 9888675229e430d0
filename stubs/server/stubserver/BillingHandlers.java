package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stream.DataStream;

/**
 * Billing: the billing info 15209 (slot 0 the account's own, a user id the gift for that
 * user), a payment chosen in the app 15226 (TokenRequest), a store purchase reported 15227
 * (ProfileSaveRequest), the end of a subscription ("/aboend" of 15023), the billing push 15103 and
 * the invitation data 15211.
 * After a login the server pushes 15193 (SessionInitRequest), on which the app asks for its billing
 * info. Layouts: app.model.BillingHelper / BillingOption / OptionItem readFrom, the request classes.
 *
 * Nobody is premium unless a test's own call makes them so, or a purchase the "store" knows
 * (storeOrders, filled only by tests) or a payment a test confirms (confirmPayment).
 * Per account (account.settings): "billing" (Boolean, billing required: the paywall),
 * "freemium" (Boolean, the restricted features apply), "subscription" (Boolean, an open
 * subscription that "/aboend" ends), "referrer" (String[] of the login's utm/s2s/bid fields),
 * "invite" (String[] inviter, invitation id of 15211).
 */
public final class BillingHandlers {

	public static final int BILLING_FAILED = 127;
	public static final int OPEN_URL = 128;
	public static final int PLAY = 1, WEB = 2;

	/** Features freemium restricts (13 pokes, 19 the status switch, 32 group messages, 45 no banner for VIP). */
	public static final int[] RESTRICTED = { 13, 19, 32, 45 };

	/** Order id -> token of purchases Google Play would confirm (tests fill it). */
	public static final Map<String, String> storeOrders = new HashMap<String, String>();
	/** Open web payments: id -> {account id, gift user id}. */
	public static final Map<Integer, int[]> payments = new HashMap<Integer, int[]>();
	/** Purchases the app reported (sku + state), in order. */
	public static final List<String> reported = new ArrayList<String>();
	/** Order id -> the account a taken purchase made premium. */
	private static final Map<String, Integer> taken = new HashMap<String, Integer>();
	private static int nextPayment;

	private BillingHandlers() {
	}

	public static synchronized void reset() {
		storeOrders.clear();
		payments.clear();
		reported.clear();
		taken.clear();
		nextPayment = 1;
	}

	static void register(ChatServer s) {
		s.handle(15209, BillingHandlers::info);
		s.handle(15226, BillingHandlers::choose);
		s.handle(15227, BillingHandlers::purchase);
		// 15211: str inviter, str invitation id (install referrer / invite link) -> kept as "invite"
		s.handle(15211, r -> {
			String inviter = r.in.readString();
			String invitation = r.in.readString();
			synchronized (r.state()) {
				r.account().settings.put("invite", new String[] { inviter, invitation });
			}
		});
		final ChatServer.Handler login = s.handler(15139);
		s.handleOpen(15139, r -> {
			DataStream peek = new DataStream(new ByteArrayInputStream(r.body));
			peek.readString();
			peek.readBytes();
			peek.readString();
			peek.readInt();
			peek.readInt();
			peek.readBoolean();
			String[] referrer = new String[8];
			for (int i = 0; i < 8; i++) {
				referrer[i] = peek.readString();
			}
			login.handle(r);
			if (r.client.loggedIn) {
				synchronized (r.state()) {
					r.account().settings.put("referrer", referrer);
				}
				// page count, version label (none): the app asks for its billing info on it
				r.client.push(15193, new Reply().putInt(0).putString(null));
			}
		});
		final ChatServer.Handler line = s.handler(15023);
		s.handle(15023, r -> {
			String text = new DataStream(new ByteArrayInputStream(r.body)).readString();
			if ("/aboend".equals(text)) {
				endSubscription(r);
			} else if (line != null) {
				line.handle(r);
			} else {
				r.fail(ChatServer.UNKNOWN_REQUEST, "unknown command");
			}
		});
	}

	private static boolean flag(Account a, String name) {
		return Boolean.TRUE.equals(a.settings.get(name));
	}

	/** 15209: int slot -> BillingHelper (bools, texts, restricted features, billing options). */
	private static void info(Request r) throws IOException {
		int slot = r.in.readInt();
		Reply b = new Reply();
		synchronized (r.state()) {
			Account me = r.account();
			Account gift = slot > 0 ? r.state().byId(slot) : null;
			if (slot > 0 && gift == null) {
				r.fail(BILLING_FAILED, "Unknown user.");
				return;
			}
			boolean freemium = flag(me, "freemium");
			if (gift == null) {
				b.putBool(flag(me, "billing") && !me.premium).putBool(!me.premium)
						.putBool(me.premium && flag(me, "subscription")).putBool(true).putBool(freemium);
				b.putString(me.premium ? "You are VIP" : "Become VIP").putString(me.premium ? "VIP" : "")
						.putString(me.premium ? "Thank you for being VIP." : "VIP members chat without limits.")
						.putString("\u2605 No ads<br>\u2605 Unlimited messages").putString(null);
			} else {
				b.putBool(!gift.premium).putBool(true).putBool(false).putBool(true).putBool(freemium);
				b.putString("VIP for %s").putString("").putString("Give %s a VIP membership.").putString(null)
						.putString(null);
			}
			b.putInt(freemium ? RESTRICTED.length : 0);
			if (freemium) {
				for (int f : RESTRICTED) {
					b.putInt(f);
				}
			}
			b.putInt(2);
			b.putInt(PLAY).putInt(1).putString("Google Play").putString("Pay with your Google account.").putString(null)
					.putBool(false).putInt(2);
			option(b, "vip_month", "vip.month", "1 month", "9.99", true, true);
			option(b, "vip_year", "vip.year", "12 months", "59.99", false, false);
			b.putInt(WEB).putInt(0).putString("Credit card").putString("Pay on our web page.").putString(null)
					.putBool(false).putInt(1);
			option(b, "web_month", "", "1 month", "9.99", false, true);
		}
		r.ok(b);
	}

	/** OptionItem: 13 strings (product, SKU, label, title, ...), bool subscription, preselected, popular. */
	private static void option(Reply b, String product, String sku, String label, String price, boolean subscription,
			boolean preselected) {
		b.putString(product).putString(sku).putString(label).putString("VIP " + label).putString("VIP for " + label)
				.putString(label).putString(price).putString(label).putString("EUR").putString(price + " EUR")
				.putString(null).putString(null).putString(null).putBool(subscription).putBool(preselected).putBool(false);
	}

	/**
	 * 15226: int option index, str product, int billing id, str gift name, int gift user id. A web
	 * payment answers 128 with the payment page; it ends when a test confirms it (confirmPayment).
	 */
	private static void choose(Request r) throws IOException {
		r.in.readInt();
		String product = r.in.readString();
		int billingId = r.in.readInt();
		r.in.readString();
		int giftUserId = r.in.readInt();
		synchronized (r.state()) {
			Account me = r.account();
			Account to = giftUserId > 0 ? r.state().byId(giftUserId) : me;
			if (billingId != WEB || !"web_month".equals(product) || to == null) {
				r.fail(BILLING_FAILED, "This payment is not offered.");
				return;
			}
			if (to.premium) {
				r.fail(BILLING_FAILED, to == me ? "You are VIP already." : to.nick + " is VIP already.");
				return;
			}
			int id;
			synchronized (BillingHandlers.class) {
				id = nextPayment++;
				payments.put(id, new int[] { me.id, to.id });
			}
			r.reply(OPEN_URL, new Reply().putString("").putString(ChatServer.HTTP_BASE + "/pay/" + id));
		}
	}

	/** The payment page reports the payment done: its account (or gift) becomes premium, the payer gets push 15103. */
	public static void confirmPayment(ChatServer s, int id) {
		int[] p;
		synchronized (BillingHandlers.class) {
			p = payments.remove(id);
		}
		Account payer;
		synchronized (s.state) {
			payer = s.state.byId(p[0]);
			s.state.byId(p[1]).premium = true;
		}
		s.push(payer, 15103, new Reply().putInt(100));
	}

	/**
	 * 15227: int index, int state, str sku, int response, long time, str orderId, str token, str
	 * signature, str message, int gift user id, str package. The purchase counts when the store
	 * knows its order and token and it was not taken before.
	 */
	private static void purchase(Request r) throws IOException {
		r.in.readInt();
		int state = r.in.readInt();
		String sku = r.in.readString();
		r.in.readInt();
		r.in.readLong();
		String orderId = r.in.readString();
		String token = r.in.readString();
		r.in.readString();
		r.in.readString();
		int giftUserId = r.in.readInt();
		synchronized (r.state()) {
			synchronized (BillingHandlers.class) {
				reported.add(sku + ":" + state);
				if (state != 0) {
					// a cancelled or failed purchase is noted, nothing is granted
					r.ok();
					return;
				}
				Account to = giftUserId > 0 ? r.state().byId(giftUserId) : r.account();
				if (to == null || orderId == null || token == null || !token.equals(storeOrders.get(orderId))
						|| (taken.containsKey(orderId) && taken.get(orderId) != to.id)
						|| !("vip.month".equals(sku) || "vip.year".equals(sku))) {
					r.fail(BILLING_FAILED, "The purchase could not be verified.");
					return;
				}
				// the same purchase reported again (the app keeps it until the server took it) counts once
				taken.put(orderId, to.id);
				to.premium = true;
				if ("vip.month".equals(sku)) {
					to.settings.put("subscription", true);
				}
			}
		}
		r.ok();
	}

	/** "/aboend" (15023 str text, int target -> int room id): the account's subscription ends. */
	private static void endSubscription(Request r) throws IOException {
		synchronized (r.state()) {
			if (!flag(r.account(), "subscription")) {
				r.fail(BILLING_FAILED, "You have no subscription.");
				return;
			}
			r.account().settings.put("subscription", false);
		}
		r.ok(new Reply().putInt(-1));
	}
}
