package testsupport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import app.billing.ActionCommands;
import app.billing.AppConfig;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.CredentialsNDActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.quatscha.erotiknd.R;
import stubserver.Account;
import stubserver.ChatServer;

/**
 * Base of the app tests: the stand-in server runs in-process (started once, its state reset before
 * each test); the app starts from its launcher intent and is driven through its own screens while
 * the main looper is idled with bounded waits. Every app test extends this class and adds no
 * runner or mode annotations of its own (one Robolectric sandbox, so one server).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	protected static ChatServer server;
	private static final long WAIT_MS = 15000;

	private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
	private final java.util.Set<ActivityController<? extends Activity>> covered = new java.util.HashSet<>();
	/** The activity the user sees now. */
	protected Activity current;

	@Before
	public void startServer() throws Exception {
		synchronized (AppTest.class) {
			if (server == null) {
				server = new ChatServer();
			}
			if (!server.isRunning()) {
				server.start();
			}
		}
		server.reset();
		unblockMainThreadEvents();
	}

	/**
	 * The event bus outlives the test's app (one per sandbox), the main looper's messages don't:
	 * a main-thread event posted as the last test ended lost its message in Robolectric's reset,
	 * and the bus's main-thread poster, still marked active, would queue every later event
	 * without posting. Such a poster starts empty, as in a new process.
	 */
	private static void unblockMainThreadEvents() throws Exception {
		android.os.Handler poster = (android.os.Handler) field(de.greenrobot.event.EventBus.getDefault(), "mainThreadPoster");
		synchronized (poster) {
			java.lang.reflect.Field active = poster.getClass().getDeclaredField("handlerActive");
			active.setAccessible(true);
			if (active.getBoolean(poster) && !poster.hasMessages(0)) {
				Object queue = field(poster, "queue");
				java.lang.reflect.Method poll = queue.getClass().getDeclaredMethod("poll");
				poll.setAccessible(true);
				while (poll.invoke(queue) != null) {
				}
				active.setBoolean(poster, false);
			}
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Closes the app as the end of its process would (also run after each test). */
	@After
	public void closeApp() {
		// Each login sends the settings (15196) a second later from a thread of its own: let it
		// finish here, not in the next test (at most 3 s).
		long end = System.currentTimeMillis() + 3000;
		while (Collections.frequency(server.state.received(), 15196) < server.state.logins().size()
				&& System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		closeActivities();
		ActionCommands.resetConnection();
		// the process ends: what the app keeps only in memory is gone
		AppConfig.encryptedKey = null;
		AppConfig.privacyData = null;
		app.billing.EntityCache.resetInstance();
		app.billing.FriendListCache.clearInstance();
		// and so do its connections: a late reply must not start one in the next test (at most 3 s)
		end = System.currentTimeMillis() + 3000;
		do {
			idle();
			QuatschaApp.getConnectionManager().resetNetIO();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		} while (!server.clients().isEmpty() && System.currentTimeMillis() < end);
		// its threads end with it: the one that drops the login event ten seconds after Home got it
		// (interrupted, it drops it now) must not drop the next test's
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("removeLoginEvent")) {
				t.interrupt();
				try {
					t.join(1000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		// the event bus outlives the test's app: its connection manager must not hear the next login
		de.greenrobot.event.EventBus.getDefault().unregister(QuatschaApp.getConnectionManager());
		// and its database, with the stored accounts, is closed: the next test starts as a fresh install
		QuatschaApp.getChatConnection().closeDatabase();
		ReflectionHelpers.setStaticField(QuatschaApp.class, "chatConnection", null);
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** An account the server knows, with nick, e-mail nick@example.org, password "secret" and the consents given. */
	protected Account account(String nick) {
		Account a = server.state.createAccount(nick + "@example.org", "secret", nick);
		a.settings.put("consents", true);
		return a;
	}

	/** Starts the app as the launcher does. */
	protected WelcomeActivity launch() {
		Intent main = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertNotNull("launcher intent", main);
		return (WelcomeActivity) start(main);
	}

	@SuppressWarnings("unchecked")
	protected Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			open.add(c);
			current = c.get();
			idle();
			return current;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the app starts an activity of this class and shows it (the one before is covered, or closed by CLEAR_TASK, or by CLEAR_TOP when one of its class is open). */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Class<T> cls) {
		Intent[] found = new Intent[1];
		waitFor("start of " + cls.getSimpleName(), () -> {
			Intent i;
			while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		// CLEAR_TOP clears only when an activity of that class is open (then, simply, all of them)
		boolean clearTop = (found[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
				&& open.stream().anyMatch(c -> c.get().getClass() == cls && !c.get().isFinishing());
		if (clearTop || (found[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			closeActivities();
		} else {
			for (java.util.Iterator<ActivityController<? extends Activity>> it = open.iterator(); it.hasNext();) {
				ActivityController<? extends Activity> c = it.next();
				// each one is paused and stopped once: those covered before are already
				if (c.get().isFinishing()) {
					if (!covered.remove(c)) {
						c.pause().stop();
					}
					c.destroy();
					it.remove();
				} else if (covered.add(c)) {
					c.pause().stop();
				}
			}
		}
		return (T) start(found[0]);
	}

	/** Hands a finished activity's result to the activity that started it for a result, and shows that one again. */
	protected void returnResult(Activity from, Activity to) {
		for (ActivityController<? extends Activity> c : new ArrayList<>(open)) {
			if (c.get() == from) {
				c.pause().stop().destroy();
				open.remove(c);
			}
		}
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		for (ActivityController<? extends Activity> c : open) {
			if (c.get() == to) {
				c.restart().resume();
				current = to;
			}
		}
		idle();
	}

	/** Opens Home's left drawer with the toolbar's navigation button, as a user does once Home is shown. */
	protected void openDrawerByToolbar() {
		for (int i = 0; i < 20; i++) {
			idle();
		}
		androidx.appcompat.widget.Toolbar toolbar = view(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		// the drawer slides in as frames are drawn
		Bitmap frame = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		androidx.drawerlayout.widget.DrawerLayout drawer = view(R.id.drawer_layout);
		waitFor("drawer open", () -> {
			current.getWindow().getDecorView().draw(new Canvas(frame));
			return drawer.isDrawerOpen(current.findViewById(R.id.left_drawer));
		});
	}

	/** Closes an activity as Back does (no result) and shows the one below it again. */
	protected void back(Activity from, Activity to) {
		for (ActivityController<? extends Activity> c : new ArrayList<>(open)) {
			if (c.get() == from) {
				c.pause().stop().destroy();
				open.remove(c);
			}
		}
		for (ActivityController<? extends Activity> c : open) {
			if (c.get() == to) {
				c.restart().resume();
				covered.remove(c);
				current = to;
			}
		}
		idle();
	}

	private void closeActivities() {
		for (ActivityController<? extends Activity> c : open) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		open.clear();
		covered.clear();
	}

	/** Runs what is due on the main looper and lets its clock go on a little. */
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Idles the main looper while the connection thread works, until the condition holds; fails after 15 s. */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; the app sent " + server.state.received());
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected <V extends View> V view(int id) {
		V v = (V) current.findViewById(id);
		assertNotNull("view " + current.getResources().getResourceEntryName(id), v);
		return v;
	}

	protected boolean shown(int id) {
		View v = current.findViewById(id);
		return v != null && v.isShown();
	}

	/** Waits until the view is shown, then clicks it. */
	protected void click(int id) {
		waitFor(current.getResources().getResourceEntryName(id) + " shown", () -> shown(id));
		view(id).performClick();
		idle();
	}

	protected void type(int id, String text) {
		waitFor(current.getResources().getResourceEntryName(id) + " shown", () -> shown(id));
		((TextView) view(id)).setText(text);
	}

	/** The in-app notification the screen shows now, or null. */
	protected String notice() {
		View box = current.findViewById(R.id.activitybase_inappnotification);
		if (box == null || box.getVisibility() != View.VISIBLE) {
			return null;
		}
		return ((TextView) box.findViewById(R.id.no_text)).getText().toString();
	}

	protected String waitForNotice() {
		waitFor("an in-app notification", () -> notice() != null);
		return notice();
	}

	/** The dialog a DialogFragment of the current activity or of one of its fragments shows under this tag. */
	protected Dialog dialog(String tag) {
		DialogFragment[] f = new DialogFragment[1];
		waitFor("dialog " + tag, () -> (f[0] = findDialog(((FragmentActivity) current).getSupportFragmentManager(), tag)) != null
				&& f[0].getDialog() != null && f[0].getDialog().isShowing());
		return f[0].getDialog();
	}

	private static DialogFragment findDialog(FragmentManager fm, String tag) {
		if (fm.findFragmentByTag(tag) instanceof DialogFragment) {
			return (DialogFragment) fm.findFragmentByTag(tag);
		}
		for (Fragment child : fm.getFragments()) {
			DialogFragment d = child.isAdded() ? findDialog(child.getChildFragmentManager(), tag) : null;
			if (d != null) {
				return d;
			}
		}
		return null;
	}

	/** Welcome's sign-in button, then the sign-in form filled and sent. */
	protected void sendSignInForm(String login, String password) {
		launch();
		click(R.id.welcome_signin);
		follow(CredentialsNDActivity.class);
		type(R.id.cred_email, login);
		type(R.id.cred_password, password);
		click(R.id.cred_email_action);
	}

	/** Signs the account in through Welcome's sign-in form and waits until Home is logged in. */
	protected HomeActivity signIn(Account a) {
		sendSignInForm(a.email, a.password);
		follow(WelcomeActivity.class);
		click(R.id.welcome_next);
		HomeActivity home = follow(HomeActivity.class);
		// the server's login and the app's handling of its answer (the session's user)
		waitFor("login of " + a.nick, () -> server.state.logins().contains(a.id)
				&& app.billing.SessionManager.getInstance().getUserId() == a.id);
		idle();
		return home;
	}

	/** Writes what the current activity shows to target/screenshots/NAME.png. */
	protected File screenshot(String name) throws Exception {
		View root = current.getWindow().getDecorView();
		int w = 1080, h = 1920;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("screenshotDir", "target/screenshots"));
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
