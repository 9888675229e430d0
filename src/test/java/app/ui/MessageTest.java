/*
 * Drives the app's messaging screens from sign-in under Robolectric against the stubserver
 * handlers. Each test seeds accounts, messages, groups, friends or blocks through MessageHandlers
 * and ProfileHandlers, then taps through the screens. It checks both what the views show and what
 * the handlers stored afterwards. The private helpers read list adapters (threads, lines), send
 * touch gestures (tap, swipe), search view trees (first, person), and prepare and send a gallery
 * picture through the upload service. Navigation goes through methods inherited from AppTest such
 * as waitFor, follow, view, click and returnResult, and the code reads `current` as the screen in
 * front after each follow.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import app.billing.FeedCache;
import app.billing.MessageSyncManager;
import at.meldalin.quatscha.activities.ChooseGalleryActivity;
import at.meldalin.quatscha.activities.ChooseUGCContentActivity;
import at.meldalin.quatscha.activities.GroupActivity;
import at.meldalin.quatscha.activities.GroupOptionsActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.PrivateMessageDialogActivity;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.activities.UserSelectActivity;
import at.meldalin.quatscha.entities.ChatEntry;
import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.views.ChatMessageListView;
import at.meldalin.quatscha.views.PeopleListItem;
import at.meldalin.quatscha.views.chips.UserSelectEditTextView;
import stubserver.Account;
import stubserver.MediaHandlers;
import stubserver.MessageHandlers;
import stubserver.ProfileHandlers;
import testsupport.AppTest;

/** Private messages, threads and groups, from the app's start against the stand-in server. */
public class MessageTest extends AppTest {

	/** The threads the list shows (its thread rows, headers left out). */
	private static List<ChatUser> threads(ListView list) {
		// Skips null items and any ChatUser for which both isGuest() and isMale() are false, so
		// only thread rows are counted. The cast means every adapter item must be a ChatUser or
		// null.
		List<ChatUser> out = new ArrayList<ChatUser>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ChatUser u = (ChatUser) list.getAdapter().getItem(i);
			if (u != null && (u.isGuest() || u.isMale())) {
				out.add(u);
			}
		}
		return out;
	}

	/**
	 * Scans threads(list) again on every call and returns the first row whose name equals the
	 * given one, or null. waitFor lambdas poll it until the row appears. name must not be null.
	 */
	private static ChatUser thread(ListView list, String name) {
		for (ChatUser u : threads(list)) {
			if (name.equals(u.name)) {
				return u;
			}
		}
		return null;
	}

	/** The texts of the conversation shown now. */
	private List<String> lines(int listId) {
		// Collects getText() of each ChatEntry in adapter order and leaves out any other item
		// type. The tests can therefore compare the result to a plain list of lines.
		ChatMessageListView list = view(listId);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof ChatEntry) {
				out.add(((ChatEntry) o).getText());
			}
		}
		return out;
	}

	/** A finger's tap on the view. */
	private void tap(View v) {
		// Both events share the down time t and the point (1,1). The up comes only 50 ms later,
		// well inside the platform's long-press timeout, so the view receives a plain tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** Taps the thread of that name in the list and follows the screen it opens. */
	private void openThread(ListView list, String name) {
		// Threads that open a private chat use this overload. Group threads pass GroupActivity to
		// the other overload.
		openThread(list, name, PrivateMessageDialogActivity.class);
	}

	private void openThread(ListView list, String name, Class<? extends Activity> screen) {
		// Waits until the row exists, then finds its adapter position by identity, since thread()
		// returns the same adapter object. The clicked child is the position minus the first
		// visible position, so the row must be on screen.
		waitFor("thread " + name, () -> thread(list, name) != null);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == thread(list, name)) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
			}
		}
		// The click only starts the screen. follow then moves the test onto it.
		follow(screen);
	}

	/** Taps the candidate of that nick in the user picker. */
	private void pick(String nick) {
		// getView(i, null, candidates) builds a fresh row for the click, so a candidate is picked
		// even if its row is not attached. Every candidate with that nick is clicked.
		ListView candidates = view(R.id.userselect_candidates);
		for (int i = 0; i < candidates.getAdapter().getCount(); i++) {
			Object o = candidates.getAdapter().getItem(i);
			if (o instanceof Profile && nick.equals(((Profile) o).getNickname())) {
				candidates.performItemClick(candidates.getAdapter().getView(i, null, candidates), i, i);
			}
		}
	}

	/** A finger's swipe over the thread's row, to the right across most of its width. */
	private void swipe(ListView list, String name) {
		// Finds the thread's adapter position by identity and maps it to the attached child. The
		// row must be visible.
		int position = 0;
		while (list.getAdapter().getItem(position) != thread(list, name)) {
			position++;
		}
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		int[] at = new int[2];
		row.getLocationOnScreen(at);
		// Starts 5 px inside the row's left edge at its vertical middle. For a 500 px row the four
		// moves land 100, 200, 300 and 400 px right of the start, 100 ms apart. The up at 0.8 of
		// the width repeats the last point at 500 ms.
		float x = at[0] + 5, y = at[1] + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Events go to the list, not the row, so the list's own touch handling sees the whole
		// gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x + i * row.getWidth() / 5f, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x + row.getWidth() * 0.8f, y, 0));
		idle();
	}

	/** The first view of that class in the tree. */
	private static <V extends View> V first(View root, Class<V> cls) {
		// Depth-first search in child order, root included. Returns null when no view in the tree
		// is of that class.
		if (cls.isInstance(root)) {
			return cls.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			V v = first(((ViewGroup) root).getChildAt(i), cls);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** The people row of that nick in the tree, or null. */
	private static PeopleListItem person(View root, String nick) {
		// Matches only a PeopleListItem whose user is set and whose nickname equals nick. Children
		// are searched depth-first in order.
		if (root instanceof PeopleListItem && ((PeopleListItem) root).getUser() != null
				&& nick.equals(((PeopleListItem) root).getUser().getNickname())) {
			return (PeopleListItem) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			PeopleListItem p = person(((ViewGroup) root).getChildAt(i), nick);
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/** One picture in the phone's gallery (its Camera folder), as MediaTest sets it up. */
	private byte[] galleryPicture() throws Exception {
		// Writes a green PNG to the cache's DCIM/Camera/me.png and grants the two media read
		// permissions. It then registers a provider under the "media" authority that lists just
		// this file with its size. The bytes are returned so tests can compare them with what the
		// server stores.
		byte[] photo = MediaTest.png(android.graphics.Color.GREEN);
		File file = new File(app().getCacheDir(), "DCIM/Camera/me.png");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), photo);
		shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
		ShadowContentResolver.registerProviderInternal("media", new MediaTest.Gallery().add(file, photo.length));
		return photo;
	}

	/** In the gallery chooser the app opened: picks the only picture and hands it back. */
	private void pickFromGallery() {
		// Taken before follow, because follow makes the chooser current. returnResult needs the
		// caller to deliver the pick back to it.
		Activity caller = current;
		ChooseGalleryActivity gallery = follow(ChooseGalleryActivity.class);
		GridView folders = view(R.id.choosegallery_folderlist);
		// Exactly one folder and one picture are expected: the single file that galleryPicture
		// wrote. galleryPicture must therefore run first.
		waitFor("the Camera folder", () -> folders.getCount() == 1);
		folders.performItemClick(null, 0, folders.getAdapter().getItemId(0));
		GridView pictures = view(R.id.choosegallery_contentlist);
		waitFor("its picture", () -> pictures.getCount() == 1);
		pictures.performItemClick(null, 0, pictures.getAdapter().getItemId(0));
		click(R.id.choosegallery_select);
		returnResult(gallery, caller);
	}

	/** Runs the upload service the app started, as the system would. */
	private void runStartedService() {
		// Robolectric does not run services the app starts. This takes the next started intent,
		// builds UploadService with it, and calls onCreate and onStartCommand with flags 0 and
		// startId 1. Each call consumes one started intent, so the tests call it once per upload.
		Robolectric.buildService(UploadService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
	}

	/** The picture view of the conversation's row that shows this line. */
	private View pictureOf(String line) {
		// Only attached children are checked, with child i standing for adapter position
		// firstVisible + i. A line scrolled out of view gives null, which is why callers wait for
		// a non-null, shown result.
		ChatMessageListView list = view(R.id.privatemessage_msglist);
		for (int i = 0; i < list.getChildCount(); i++) {
			Object o = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (o instanceof ChatEntry && line.equals(((ChatEntry) o).getText())) {
				return list.getChildAt(i).findViewById(R.id.pm_pic);
			}
		}
		return null;
	}

	/**
	 * Signs in, opens the left drawer's messages entry and waits for the tab pager. Callers can
	 * then read R.id.msgth_list.
	 */
	private HomeActivity openMessages(Account a) {
		HomeActivity home = signIn(a);
		view(R.id.leftdrawer_messages).performClick();
		waitFor("message tabs", () -> shown(R.id.msgth_pager));
		return home;
	}

	@Test
	public void threadListShowsUnreadCountsAndDismissAllMarksThemRead() {
		Account anna = account("anna");
		Account bob = account("bob");
		Account carl = account("carl");
		MessageHandlers.sendPrivate(server, anna, bob, "hi bob");
		MessageHandlers.sendPrivate(server, carl, anna, "hello anna");
		MessageHandlers.sendPrivate(server, carl, anna, "are you there?");
		openMessages(anna);
		ListView list = view(R.id.msgth_list);
		waitFor("two threads", () -> threads(list).size() == 2);
		// age is expected to be 2 for carl's thread, matching his two unread lines. For bob's
		// thread it is expected to be 0, because anna wrote that line herself.
		assertEquals(2, thread(list, "carl").age);
		assertEquals("are you there?", thread(list, "carl").info);
		assertEquals(0, thread(list, "bob").age);
		// The app-wide pending counter is expected to equal the unread total across threads, 2 +
		// 0.
		assertEquals(2, MessageSyncManager.getInstance().pendingCount.get());

		shadowOf(current).clickMenuItem(R.id.menu_pmthreads_dismissall);
		// The menu action must clear three places: the row's age, the app's counter and the
		// server's unread total.
		waitFor("carl read", () -> thread(list, "carl").age == 0);
		waitFor("counter zero", () -> MessageSyncManager.getInstance().pendingCount.get() == 0);
		assertEquals(0, MessageHandlers.unreadTotal(anna.id));
	}

	@Test
	public void privateChatOpensFromAProfileSendsAndReceivesAndShowsTyping() {
		Account anna = account("anna");
		Account bob = account("bob");
		MessageHandlers.sendPrivate(server, bob, anna, "hi anna");
		signIn(anna);
		// bob's profile from the home screen's new members, then its message button
		PeopleListItem[] bobs = new PeopleListItem[1];
		// A one-element array carries the found row out of the lambda, which cannot assign a local
		// variable. The assignment inside the condition keeps the last match.
		waitFor("bob on the home screen", () -> (bobs[0] = person(view(R.id.home_teaserlist), "bob")) != null);
		bobs[0].performClick();
		follow(ProfileActivity.class);
		click(R.id.profile_privatemessage);
		follow(PrivateMessageDialogActivity.class);
		waitFor("history", () -> lines(R.id.privatemessage_msglist).equals(List.of("hi anna")));
		// server.state.received() records the codes the server got. This wait and the later ones
		// check that the app sent a given code, not what the reply held.
		waitFor("permission asked", () -> server.state.received().contains(15219));

		// a tap on the input folds the partner's details away and tells bob that anna writes
		tap(view(R.id.entermessage_editField));
		waitFor("details folded", () -> !shown(R.id.privatemessage_detailsticky));
		waitFor("typing sent", () -> server.state.received().contains(15148));
		type(R.id.entermessage_editField, "hi bob");
		click(R.id.entermessage_sendButton);
		waitFor("own line shown", () -> lines(R.id.privatemessage_msglist).equals(List.of("hi anna", "hi bob")));
		// The asserts across these tests treat conversation(owner, partner) as the owner's copy.
		// Bob's copy holds "hi anna" at index 0, so anna's new line is at index 1.
		assertEquals("hi bob", MessageHandlers.conversation(bob.id, anna.id).get(1).text);

		// a long press on the own line and "Show profile" open anna's profile, not bob's
		Activity pm = current;
		ChatMessageListView list = view(R.id.privatemessage_msglist);
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			if (o instanceof ChatEntry && "hi bob".equals(((ChatEntry) o).getText())) {
				// The long-click listener is called directly with a null view. This works because
				// the listener is handed the position and id, which come from the entry that holds
				// "hi bob".
				list.getOnItemLongClickListener().onItemLongClick(list, null, i, list.getItemIdAtPosition(i));
			}
		}
		((AlertDialog) dialog("userdiag")).getListView().performItemClick(null, 1, 1);
		assertEquals(anna.id, follow(ProfileActivity.class).getIntent().getIntExtra("a.c.user_id", 0));
		// Returns from the profile to the chat, which then has to be current again for the checks
		// that follow.
		back(current, pm);

		MessageHandlers.sendPrivate(server, bob, anna, "how are you?");
		// A third line arriving while the chat is open must show up without reopening it.
		waitFor("bob's reply shown", () -> lines(R.id.privatemessage_msglist).size() == 3);
		assertEquals("how are you?", lines(R.id.privatemessage_msglist).get(2));
		MessageHandlers.typing(server, bob, anna, true);
		waitFor("bob writes", () -> shown(R.id.privatemessage_writing));
		// the open chat reads what arrives
		waitFor("read on the server", () -> MessageHandlers.unreadTotal(anna.id) == 0);
	}

	@Test
	public void emptyMessageIsNotSentAndRefusedMessagesShowTheServersReason() {
		Account anna = account("anna");
		Account bob = account("bob");
		Account carl = account("carl");
		MessageHandlers.sendPrivate(server, bob, anna, "hi anna");
		MessageHandlers.sendPrivate(server, carl, anna, "bye anna");
		// The block is stored before anna opens the chat, so the chat's opening check already
		// meets it.
		ProfileHandlers.of(ProfileHandlers.blocks, carl).add(anna.id);
		HomeActivity home = openMessages(anna);
		ListView list = view(R.id.msgth_list);
		waitFor("threads", () -> threads(list).size() == 2);
		openThread(list, "carl");
		// carl blocked anna before: the permission check closes the input with the reason
		waitFor("input closed", () -> !view(R.id.entermessage_editField).isEnabled());
		assertEquals("carl does not accept messages from you.",
				((TextView) view(R.id.entermessage_editField)).getText().toString());

		// The finished chat's result goes back to home, which makes the thread list current again
		// for the next openThread.
		current.finish();
		returnResult(current, home);
		openThread(list, "bob");
		waitFor("history", () -> lines(R.id.privatemessage_msglist).size() == 1);
		// Send is tapped with an empty field. The count of 15023 below shows whether it went out.
		tap(view(R.id.entermessage_editField));
		click(R.id.entermessage_sendButton);
		// bob blocks anna only after the chat is open and its check has passed, so the refusal has
		// to come from the send itself.
		ProfileHandlers.of(ProfileHandlers.blocks, bob).add(anna.id);
		type(R.id.entermessage_editField, "still there?");
		click(R.id.entermessage_sendButton);
		assertEquals("bob does not accept messages from you.", waitForNotice());
		// Exactly one 15023 is expected: from the refused send, not from the empty one.
		assertEquals(1, java.util.Collections.frequency(server.state.received(), 15023));
		// anna's copy still holds only bob's "hi anna". The refused line is not stored.
		assertEquals(1, MessageHandlers.conversation(anna.id, bob.id).size());
	}

	@Test
	public void userPickerStartsAPrivateChatForOneAndAGroupForTwo() {
		Account anna = account("anna");
		Account bob = account("bob");
		Account carl = account("carl");
		Account dora = account("dora");
		ProfileHandlers.of(ProfileHandlers.friends, anna).add(bob.id);
		ProfileHandlers.of(ProfileHandlers.friends, anna).add(carl.id);
		HomeActivity home = openMessages(anna);
		shadowOf(current).clickMenuItem(R.id.menu_newmessage);
		follow(UserSelectActivity.class);
		waitFor("candidates", () -> ((ListView) view(R.id.userselect_candidates)).getAdapter().getCount() == 2);
		pick("bob");
		click(R.id.userselect_send);
		PrivateMessageDialogActivity pm = follow(PrivateMessageDialogActivity.class);
		// One picked user leads to a private chat whose intent carries bob's id as the partner.
		// The -1 default would show up if the extra were missing.
		assertEquals(bob.id, pm.getIntent().getIntExtra("a.c.pm_partner_user_id", -1));

		pm.finish();
		// Returns to home, so the menu entry below is clicked on the thread list again.
		returnResult(pm, home);
		shadowOf(current).clickMenuItem(R.id.menu_newmessage);
		follow(UserSelectActivity.class);
		waitFor("candidates", () -> ((ListView) view(R.id.userselect_candidates)).getAdapter().getCount() == 2);
		pick("bob");
		// a name typed into the field: the server's name search suggests her
		UserSelectEditTextView field = view(R.id.userselect_users);
		field.requestFocus();
		field.append("dor");
		// Waits for the popup to show and for the field's adapter to hold exactly one suggestion
		// for "dor".
		waitFor("suggestion", () -> field.isPopupShowing() && field.getAdapter().getCount() == 1);
		// Robolectric's latest popup window is the suggestion dropdown, and its content view is
		// the list that gets clicked.
		ListView suggestions = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
		suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
		click(R.id.userselect_send);
		follow(GroupActivity.class);
		// This test creates only one group, so the first value of the map is the one the picker
		// made.
		MessageHandlers.Group g = MessageHandlers.groups.values().iterator().next();
		// The order checked here is the iteration order of g.members: anna, who started the group,
		// and then the picks in the order made.
		assertEquals(List.of(anna.id, bob.id, dora.id), new ArrayList<Integer>(g.members));
		waitFor("group name", () -> g.name.equals(((TextView) view(R.id.group_name)).getText().toString()));
	}

	@Test
	public void groupChatShowsMembersSendsAndReceivesLines() {
		Account anna = account("anna");
		Account bob = account("bob");
		Account carl = account("carl");
		// bob owns the group and anna and carl are members. His one line leaves one unread for
		// anna, checked as age 1 below.
		MessageHandlers.Group g = MessageHandlers.createGroup(server, bob, "Hiking", anna, carl);
		MessageHandlers.sendGroup(server, bob, g, "who comes along?");
		openMessages(anna);
		ListView list = view(R.id.msgth_list);
		waitFor("group thread", () -> thread(list, "Hiking") != null);
		assertEquals(1, thread(list, "Hiking").age);
		openThread(list, "Hiking", GroupActivity.class);
		waitFor("history", () -> lines(R.id.group_msglist).equals(List.of("who comes along?")));
		// the member strip: the three members between its two spacers
		waitFor("members", () -> ((AdapterView<?>) view(R.id.group_horizontaluserlist)).getAdapter().getCount() == 5);

		tap(view(R.id.entermessage_editField));
		type(R.id.entermessage_editField, "me!");
		click(R.id.entermessage_sendButton);
		// The sent line must appear after the existing one, in that order.
		waitFor("own line", () -> lines(R.id.group_msglist).equals(List.of("who comes along?", "me!")));
		MessageHandlers.sendGroup(server, carl, g, "me too");
		waitFor("carl's line", () -> lines(R.id.group_msglist).size() == 3);
		assertEquals("me too", lines(R.id.group_msglist).get(2));
		// Lines arriving while the group is open count as read on the server for anna.
		waitFor("read", () -> MessageHandlers.unreadTotal(anna.id) == 0);
	}

	@Test
	public void counterAndRightDrawerFollowNewMessagesAndSwipesMarkReadThenDelete() {
		Account anna = account("anna");
		Account bob = account("bob");
		signIn(anna);
		waitFor("counter", () -> shown(R.id.nc_counter));
		// Right after sign-in the counter reads "0". The single message below must raise it to
		// "1".
		assertEquals("0", ((TextView) view(R.id.nc_counter)).getText().toString());
		MessageHandlers.sendPrivate(server, bob, anna, "hi anna");
		waitFor("counter 1", () -> "1".equals(((TextView) view(R.id.nc_counter)).getText().toString()));
		ListView drawer = view(R.id.right_drawer_list);
		// The drawer's list holds the same kind of thread rows, so thread() works on it too. bob's
		// row must show his one unread line.
		waitFor("bob in the drawer", () -> thread(drawer, "bob") != null && thread(drawer, "bob").age == 1);

		// On an unread thread, the first swipe marks it read: the server's total drops to 0 and
		// the counter shows "0".
		swipe(drawer, "bob");
		waitFor("read", () -> MessageHandlers.unreadTotal(anna.id) == 0);
		waitFor("counter 0", () -> "0".equals(((TextView) view(R.id.nc_counter)).getText().toString()));
		assertEquals(0, thread(drawer, "bob").age);

		// read threads sit below a divider now
		swipe(drawer, "bob");
		waitFor("deleted", () -> thread(drawer, "bob") == null);
		assertTrue(MessageHandlers.conversation(anna.id, bob.id).isEmpty());
		assertEquals(1, MessageHandlers.conversation(bob.id, anna.id).size());
	}

	@Test
	public void groupOptionsRenamePictureMuteInviteRemoveAndLeave() throws Exception {
		Account anna = account("anna");
		// The gallery is prepared before the group screen opens the chooser. photo is kept for the
		// byte comparison later.
		byte[] photo = galleryPicture();
		Account bob = account("bob");
		Account carl = account("carl");
		Account dora = account("dora");
		// bob and carl are already members, so dora, a friend, is expected as the only candidate.
		ProfileHandlers.of(ProfileHandlers.friends, anna).add(dora.id);
		MessageHandlers.Group g = MessageHandlers.createGroup(server, anna, "Hiking", bob, carl);
		openMessages(anna);
		openThread(view(R.id.msgth_list), "Hiking", GroupActivity.class);
		GroupActivity group = (GroupActivity) current;

		shadowOf(current).clickMenuItem(R.id.menu_group_invite);
		UserSelectActivity select = follow(UserSelectActivity.class);
		waitFor("candidates", () -> ((ListView) view(R.id.userselect_candidates)).getAdapter().getCount() == 1);
		// dora is a friend, neither verified nor online
		ListView candidates = view(R.id.userselect_candidates);
		View doraRow = candidates.getAdapter().getView(0, null, candidates);
		assertTrue(doraRow.findViewById(R.id.usrow_dot_friend).isSelected());
		assertFalse(doraRow.findViewById(R.id.usrow_dot_verified).isSelected());
		pick("dora");
		click(R.id.userselect_send);
		waitFor("dora invited", () -> g.members.contains(dora.id));
		// The picker finishes itself after the invite. returnResult then gives its result to the
		// group screen.
		waitFor("picker closed", select::isFinishing);
		returnResult(select, group);

		shadowOf(current).clickMenuItem(R.id.menu_group_options);
		follow(GroupOptionsActivity.class);
		click(R.id.groupoption_nameedit);
		AlertDialog rename = (AlertDialog) dialog("groupname");
		// The rename dialog's first EditText, found in its decor view, takes the new name. The
		// positive button sends it.
		first(rename.getWindow().getDecorView(), EditText.class).setText("Alps");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(current.getString(R.string.groupoption_changedparameter), waitForNotice());
		assertEquals("Alps", g.name);

		click(R.id.selectnotification_toggle);
		// Muting is checked on the server: anna must leave g.notify.
		waitFor("muted", () -> !g.notify.contains(anna.id));

		// The "camdiag" list's item 1 is expected to open the gallery chooser that pickFromGallery
		// follows.
		click(R.id.groupoption_pic);
		((AlertDialog) dialog("camdiag")).getListView().performItemClick(null, 1, 1);
		pickFromGallery();
		runStartedService();
		// The upload must finish on the server (photoId set) and the app's FeedCache must pin that
		// same picture first for the group's id.
		waitFor("group picture", () -> g.photoId > 0 && FeedCache.getInstance().getPinnedFor(g.id).get(0).id == g.photoId);
		assertArrayEquals(photo, MessageHandlers.pictures.get(g.photoId));
		// or one from the own album
		MediaHandlers.Item summit = MediaHandlers.addPicture(anna, MediaHandlers.PROFILE_ALBUM, "Summit", photo);
		Activity options = current;
		click(R.id.groupoption_pic);
		((AlertDialog) dialog("camdiag")).getListView().performItemClick(null, 2, 2);
		Activity choose = follow(ChooseUGCContentActivity.class);
		GridView own = view(R.id.chooseugccontent_list);
		waitFor("own pictures", () -> own.getAdapter() != null && own.getAdapter().getCount() == 1);
		own.performItemClick(own.getChildAt(0), 0, 0);
		returnResult(choose, options);
		// The album pick must set the group picture and leave the earlier name "Alps" unchanged.
		waitFor("album picture", () -> g.photoId == summit.id && "Alps".equals(g.name));

		// the owner's member list: carl's menu throws him out
		ListView members = first(current.getWindow().getDecorView(), ListView.class);
		// Four members remain (anna, bob, carl and dora). getCount on the adapter includes the
		// list's header rows.
		waitFor("members", () -> members.getAdapter().getCount() == 4 + members.getHeaderViewsCount());
		for (int i = 0; i < members.getCount(); i++) {
			Object o = members.getItemAtPosition(i);
			if (o instanceof Profile) { // only anna is online
				View online = members.getAdapter().getView(i, null, members).findViewById(R.id.usrow_online);
				assertEquals(((Profile) o).getUserId() == anna.id, online.getVisibility() == View.VISIBLE);
			}
			// setSelection scrolls carl's row into view and idle() lets it lay out. Only then can
			// the child index be computed and his row menu clicked.
			if (o instanceof Profile && ((Profile) o).getUserId() == carl.id) {
				members.setSelection(i);
				idle();
				members.getChildAt(i - members.getFirstVisiblePosition()).findViewById(R.id.usrow_menu).performClick();
			}
		}
		idle();
		// The row menu opens as a popup window. Its first entry is the one the section comment
		// says removes carl.
		ListView menu = first(shadowOf(app()).getLatestPopupWindow().getContentView(), ListView.class);
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		waitFor("carl removed", () -> !g.members.contains(carl.id));
		// Scrolls back to the top, where the leave button is expected to be reachable.
		members.setSelection(0);

		// the owner's leave deletes the group, after a yes
		click(R.id.groupoption_leave);
		((AlertDialog) dialog("leave")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		follow(HomeActivity.class);
		// The owner's leave must delete the whole group on the server, not only remove anna.
		assertTrue(MessageHandlers.group(g.id) == null);
	}

	@Test
	public void picturesGoOutFromTheOwnMediaPickerAndReceivedOnesShowAsPictures() throws Exception {
		Account anna = account("anna");
		Account bob = account("bob");
		anna.settings.put("features", 0x180); // emotes and pictures in private chats
		byte[] photo = galleryPicture();
		// bob's line is a picture message in the app's markup. It must render as a picture in
		// anna's chat.
		MessageHandlers.sendPrivate(server, bob, anna, "[picmsg=900700;]");
		openMessages(anna);
		openThread(view(R.id.msgth_list), "bob");
		tap(view(R.id.entermessage_editField));
		// pictureOf finds only attached rows, so the wait also covers the row being laid out and
		// shown.
		waitFor("bob's picture", () -> pictureOf("[picmsg=900700;]") != null && pictureOf("[picmsg=900700;]").isShown());

		click(R.id.entermessage_plusButton);
		click(R.id.entermessage_ibContent);
		click(R.id.entermessage_buttonmedia);
		pickFromGallery();
		waitFor("preview", () -> shown(R.id.entermessage_preview_part));
		click(R.id.entermessage_sendButton);
		// Sending hands the picture to UploadService, which only runs when started by hand.
		runStartedService();
		waitFor("picture message sent", () -> MessageHandlers.conversation(anna.id, bob.id).size() == 2);
		String sent = MessageHandlers.conversation(anna.id, bob.id).get(1).text.trim();
		// anna's copy now holds bob's line at index 0 and her picture message at index 1. The
		// pattern fixes its shape, and its id must start with 9000.
		assertTrue(sent, sent.matches("\\[picmsg=9000\\d\\d;\\]"));
		// Removing every non-digit leaves the picture id, so "[picmsg=900012;]" gives 900012. The
		// bytes stored under that id must equal the gallery file.
		assertArrayEquals(photo, MessageHandlers.pictures.get(Integer.parseInt(sent.replaceAll("\\D", ""))));
		waitFor("own picture shown", () -> pictureOf(MessageHandlers.conversation(anna.id, bob.id).get(1).text) != null
				&& pictureOf(MessageHandlers.conversation(anna.id, bob.id).get(1).text).isShown());

		// or one from the own album, offered beside the gallery and the camera
		MediaHandlers.Item summit = MediaHandlers.addPicture(anna, MediaHandlers.PROFILE_ALBUM, "Summit", photo);
		Activity chat = current;
		click(R.id.entermessage_plusButton);
		click(R.id.entermessage_ibContent);
		click(R.id.entermessage_buttonalbum);
		Activity choose = follow(ChooseUGCContentActivity.class);
		GridView own = view(R.id.chooseugccontent_list);
		waitFor("own pictures", () -> own.getAdapter() != null && own.getAdapter().getCount() == 1);
		own.performItemClick(own.getChildAt(0), 0, 0);
		returnResult(choose, chat);
		waitFor("preview", () -> shown(R.id.entermessage_preview_part));
		click(R.id.entermessage_sendButton);
		runStartedService();
		waitFor("album picture sent", () -> MessageHandlers.conversation(anna.id, bob.id).size() == 3);
		sent = MessageHandlers.conversation(anna.id, bob.id).get(2).text.trim();
		// The third line in anna's copy must point to a stored picture whose bytes equal the album
		// item's bytes.
		assertArrayEquals(summit.bytes, MessageHandlers.pictures.get(Integer.parseInt(sent.replaceAll("\\D", ""))));
	}
}
