/*
 * Exercises chat rooms end to end. RoomHandlers on the local server create rooms, and join and
 * speak for other accounts, while the app is driven from Home's chat tab into ChatRoomActivity and
 * its options, create and invite screens. Several tests locate views by their visible text with
 * find and waitForText, which search the current window, then climb parents to the teaser or
 * message view that owns that text. enter waits until the server lists the account among the
 * room's members, except for rooms that refuse it. Room objects are the server's live state, so
 * the assertions read its topic, members, gagged, kicked and invited fields directly.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.function.Predicate;

import org.junit.Test;

import app.billing.ChatListManager;
import at.meldalin.quatscha.activities.ChatRoomActivity;
import at.meldalin.quatscha.activities.ChatRoomOptionsActivity;
import at.meldalin.quatscha.activities.CreateChatRoomActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.HorizontalUserListActivity;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.activities.UserSelectActivity;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.ChatMessageView;
import at.meldalin.quatscha.views.ChatRoomTeaserView;
import at.meldalin.quatscha.views.HorizontalListView;
import stubserver.Account;
import stubserver.ProfileHandlers;
import stubserver.RoomHandlers;
import stubserver.RoomHandlers.Room;
import testsupport.AppTest;

/** Chat rooms: the room list, a room's lines and members, commands, options, create, invite, leave. */
public class ChatRoomTest extends AppTest {

	/** The first shown view in v's tree that matches, or null. */
	private static View find(View v, Predicate<View> match) {
		// Pre-order, depth first: a view is returned only if it is shown and matches, but its
		// children are still searched when it does not match. A child of a hidden parent is not
		// shown either, so hidden subtrees never yield a result.
		if (v.isShown() && match.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private TextView waitForText(String text) {
		// The array passes the found view out of the lambda. The match is exact, so "bob: hi"
		// would not match "hi".
		View[] t = new View[1];
		waitFor("\"" + text + "\" shown", () -> (t[0] = find(current.getWindow().getDecorView(),
				v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()))) != null);
		return (TextView) t[0];
	}

	/** Signs in, opens the chat tab through the drawer and waits for the room's teaser. */
	private HomeActivity openRoomList(Account a, String room) {
		HomeActivity home = signIn(a);
		home.onClickLeftDrawerItem(home.findViewById(R.id.leftdrawer_chat));
		waitForText(room);
		return home;
	}

	/** From the room list into the room: its teaser opens it. */
	private ChatRoomActivity enter(Account a, Room room) {
		return enter(a, room, true);
	}

	private ChatRoomActivity enter(Account a, Room room, boolean admitted) {
		openRoomList(a, room.name);
		// The name's TextView sits inside the room's ChatRoomTeaserView; climbing parents reaches
		// the view that takes the click.
		View teaser = waitForText(room.name);
		while (!(teaser instanceof ChatRoomTeaserView)) {
			teaser = (View) teaser.getParent();
		}
		teaser.performClick();
		ChatRoomActivity activity = follow(ChatRoomActivity.class);
		// Pass false for rooms the server refuses: the account never becomes a member there, so
		// waiting for membership would get nowhere.
		if (admitted) {
			waitFor("in the room", () -> room.members.contains(a));
		}
		return activity;
	}

	private void say(String text) {
		// The send button is pressed even for an empty string, which lets the empty-line case be
		// exercised.
		type(R.id.entermessage_editField, text);
		click(R.id.entermessage_sendButton);
	}

	@Test
	public void roomListShowsTheServersRoomsAndItsPollBringsNewOnes() {
		Account anna = account("anna");
		RoomHandlers.createRoom("Lobby", "Say hello", null);
		openRoomList(anna, "Lobby");
		// The second room is added after the list has loaded, so it appears only when the app asks
		// for the list again.
		RoomHandlers.createRoom("Late night", "", account("bob"));
		// each login starts the poll (first run 6 s later): a new one after the connection drops
		server.dropClients();
		waitForText("Late night");
	}

	@Test
	public void roomShowsItsLinesAndMembersAndLinesOfAllMembersArrive() {
		Account anna = account("anna");
		Account bob = account("bob");
		Room lobby = RoomHandlers.createRoom("Lobby", "Say hello", null);
		RoomHandlers.join(bob, lobby);
		RoomHandlers.say(server, bob, lobby, "hi all");
		enter(anna, lobby);
		waitForText("hi all");
		waitFor("two members in the strip", () -> ((ViewGroup) view(R.id.chatroom_horizontaluserlist)).getChildCount() >= 3);

		say("I am [bold]here[/bold]");
		TextView mine = waitForText("I am here");
		Spanned spans = (Spanned) mine.getText();
		StyleSpan[] bold = spans.getSpans(0, spans.length(), StyleSpan.class);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		assertEquals("here", spans.subSequence(spans.getSpanStart(bold[0]), spans.getSpanEnd(bold[0])).toString());
		assertEquals("I am [bold]here[/bold]", lobby.lines.get(1).text);

		RoomHandlers.say(server, bob, lobby, "welcome anna");
		View line = waitForText("welcome anna");
		// Climbs to the ChatMessageView to read its title, which must begin with bob's nick and
		// use the colour RoomHandlers assigns to bob.
		while (!(line instanceof ChatMessageView)) {
			line = (View) line.getParent();
		}
		TextView sender = line.findViewById(R.id.chatmessage_title);
		assertTrue(sender.getText().toString().startsWith("bob"));
		assertEquals(RoomHandlers.colour(bob), sender.getCurrentTextColor());
	}

	@Test
	public void ownersCommandsGoOutAsLinesAndTakeEffect() {
		Account anna = account("anna");
		Account bob = account("bob");
		Room room = RoomHandlers.createRoom("Anna's room", "", anna);
		RoomHandlers.join(bob, room);
		enter(anna, room);

		// Commands go out through the message field like any line; the server applies them and
		// answers with notice lines. The /gag arguments are passed as typed, and only the gagged
		// set is checked.
		say("/settopic Only cats");
		waitForText("anna sets the topic: Only cats");
		assertEquals("Only cats", room.topic);
		say("/gag bob 300 1");
		waitFor("bob gagged", () -> room.gagged.contains(bob.id));
		say("/k bob");
		waitForText("bob was thrown out by anna");
		assertFalse(room.members.contains(bob));
	}

	@Test
	public void emptyLineIsNotSentAndARefusedCommandShowsTheServersMessage() {
		Account anna = account("anna");
		Account bob = account("bob");
		Room lobby = RoomHandlers.createRoom("Lobby", "", null);
		RoomHandlers.join(bob, lobby);
		enter(anna, lobby);

		say("");
		say("/k bob");
		assertEquals("Only the owner of the room may do this.", waitForNotice());
		// Two presses of send, yet the server must have received code 15023 exactly once;
		// meanwhile the refused /k leaves bob in the room.
		assertEquals(1, server.state.received().stream().filter(c -> c == 15023).count());
		assertTrue(lobby.members.contains(bob));
	}

	@Test
	public void aRoomTheServerRefusesShowsItsMessage() {
		Account anna = account("anna");
		Room room = RoomHandlers.createRoom("Bob's room", "", account("bob"));
		// With anna's id in kicked, the server refuses her entry, so enter is told not to wait for
		// membership.
		room.kicked.add(anna.id);
		enter(anna, room, false);

		Dialog refused = dialog("roomerror");
		assertEquals("You were thrown out of this room.", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
		((AlertDialog) refused).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(current.isFinishing());
	}

	@Test
	public void memberStripOpensTheUserListAndAMemberHisProfile() {
		Account anna = account("anna");
		Account bob = account("bob");
		Room lobby = RoomHandlers.createRoom("Lobby", "", null);
		RoomHandlers.join(bob, lobby);
		enter(anna, lobby);

		HorizontalListView strip = view(R.id.chatroom_horizontaluserlist);
		waitFor("members in the strip", () -> strip.getChildCount() >= 3);
		// Position 1 of the strip opens the large user list. There, once the adapter reports four
		// items, position 1 is bob, whose id reaches the profile as a.c.user_id.
		strip.performItemClick(strip.getChildAt(1), 1, 1);
		follow(HorizontalUserListActivity.class);
		HorizontalListView users = view(R.id.chatroom_horizontaluserlist_large);
		waitFor("members listed", () -> users.getAdapter().getCount() == 4);
		users.performItemClick(users.getChildAt(1), 1, 1);
		assertEquals(bob.id, follow(ProfileActivity.class).getIntent().getIntExtra("a.c.user_id", -1));
	}

	@Test
	public void ownerSetsTheTopicAndDeletesHisRoomInItsOptions() {
		Account anna = account("anna");
		Room room = RoomHandlers.createRoom("Anna's room", "Old topic", anna);
		shadowOf(enter(anna, room)).clickMenuItem(R.id.menu_chatroom_options);
		follow(ChatRoomOptionsActivity.class);

		click(R.id.chatroomoption_descedit);
		Dialog topic = dialog("roomdesc");
		((EditText) find(topic.getWindow().getDecorView(), v -> v instanceof EditText)).setText("New topic");
		((AlertDialog) topic).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(current.getString(R.string.roomoption_desc_success), waitForNotice());
		assertEquals("New topic", room.topic);

		click(R.id.chatroomoption_leave);
		((AlertDialog) dialog("leave")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("room deleted", () -> RoomHandlers.room(room.id) == null);
	}

	@Test
	public void createdRoomOpensWithItsCreatorInIt() {
		Account anna = account("anna");
		RoomHandlers.createRoom("Lobby", "", null);
		shadowOf(openRoomList(anna, "Lobby")).clickMenuItem(R.id.menu_addroom);
		follow(CreateChatRoomActivity.class);

		type(R.id.createroom_name, "Lobby");
		// "Lobby" collides with the existing room: the server's refusal appears as a notice and
		// the create screen stays open for a second try.
		click(R.id.createroom_send);
		assertEquals("A room with this name exists already.", waitForNotice());
		type(R.id.createroom_name, "Cats");
		type(R.id.createroom_description, "All about cats");
		click(R.id.createroom_send);
		follow(ChatRoomActivity.class);
		// The new room is found through the account it holds; its name, topic and owner must be
		// those entered and the creator.
		waitFor("in the new room", () -> RoomHandlers.roomOf(anna) != null);
		Room cats = RoomHandlers.roomOf(anna);
		assertEquals("Cats", cats.name);
		assertEquals("All about cats", cats.topic);
		assertEquals(anna, cats.owner);
	}

	@Test
	public void ownerInvitesAFriendToHisRoom() {
		Account anna = account("anna");
		Account bob = account("bob");
		// bob in anna's friend list on the server makes him the only candidate in the selection
		// list.
		ProfileHandlers.of(ProfileHandlers.friends, anna).add(bob.id);
		Room room = RoomHandlers.createRoom("Anna's room", "", anna);
		shadowOf(enter(anna, room)).clickMenuItem(R.id.menu_chatroom_invite);
		follow(UserSelectActivity.class);

		ListView candidates = view(R.id.userselect_candidates);
		waitFor("candidates", () -> candidates.getCount() == 1);
		// The click gets a fresh row from the adapter rather than a child of the list, so it does
		// not depend on the list's layout.
		candidates.performItemClick(candidates.getAdapter().getView(0, null, candidates), 0, 0);
		click(R.id.userselect_send);
		waitFor("bob invited", () -> room.invited.contains(bob.id));
	}

	@Test
	public void appLeavesTheRoomAfterEightMinutesWithoutActivity() {
		Account anna = account("anna");
		Room lobby = RoomHandlers.createRoom("Lobby", "", null);
		ChatRoomActivity inRoom = enter(anna, lobby);

		// nine minutes pass without activity in the room
		ChatListManager.lastActivityMillis -= 9 * 60 * 1000;
		// the connection drops; signed in again, the app polls the room list 6 s later
		server.dropClients();
		// The check runs with the room-list poll after the new login, so the test waits for that
		// login, then for anna to leave, then for code 15149 at the server and the room screen to
		// finish.
		waitFor("second login", () -> server.state.logins().size() == 2);
		waitFor("left the room", () -> !lobby.members.contains(anna));
		assertTrue(server.state.received().contains(15149));
		waitFor("room screen closed", inRoom::isFinishing);
	}
}
