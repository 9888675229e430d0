package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.billing.MessageSyncManager;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.PrivateMessageDialogActivity;
import at.meldalin.quatscha.entities.ChatEntry;
import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.ChatMessageListView;
import stubserver.Account;
import stubserver.MessageHandlers;
import testsupport.AppTest;

/** Private messages, threads and groups (issue 12), from the app's start against the stand-in server. */
public class MessageTest extends AppTest {

	/** The threads the list shows (its thread rows, headers left out). */
	private static List<ChatUser> threads(ListView list) {
		List<ChatUser> out = new ArrayList<ChatUser>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ChatUser u = (ChatUser) list.getAdapter().getItem(i);
			if (u != null && (u.isGuest() || u.isMale())) {
				out.add(u);
			}
		}
		return out;
	}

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
		assertEquals(2, thread(list, "carl").age);
		assertEquals("are you there?", thread(list, "carl").info);
		assertEquals(0, thread(list, "bob").age);
		assertEquals(2, MessageSyncManager.getInstance().pendingCount.get());

		shadowOf(current).clickMenuItem(R.id.menu_pmthreads_dismissall);
		waitFor("carl read", () -> thread(list, "carl").age == 0);
		waitFor("counter zero", () -> MessageSyncManager.getInstance().pendingCount.get() == 0);
		assertEquals(0, MessageHandlers.unreadTotal(anna.id));
	}

	@Test
	public void privateChatOpensFromTheThreadSendsAndReceivesAndShowsTyping() {
		Account anna = account("anna");
		Account bob = account("bob");
		MessageHandlers.sendPrivate(server, bob, anna, "hi anna");
		openMessages(anna);
		ListView list = view(R.id.msgth_list);
		waitFor("bob's thread", () -> thread(list, "bob") != null);
		list.performItemClick(list.getChildAt(0), 0, 0);
		follow(PrivateMessageDialogActivity.class);
		waitFor("history", () -> lines(R.id.privatemessage_msglist).equals(List.of("hi anna")));
		waitFor("permission asked", () -> server.state.received().contains(15219));

		type(R.id.entermessage_editField, "hi bob");
		click(R.id.entermessage_sendButton);
		waitFor("own line shown", () -> lines(R.id.privatemessage_msglist).equals(List.of("hi anna", "hi bob")));
		assertEquals("hi bob", MessageHandlers.conversation(bob.id, anna.id).get(1).text);

		MessageHandlers.sendPrivate(server, bob, anna, "how are you?");
		waitFor("bob's reply shown", () -> lines(R.id.privatemessage_msglist).size() == 3);
		assertEquals("how are you?", lines(R.id.privatemessage_msglist).get(2));
		MessageHandlers.typing(server, bob, anna, true);
		waitFor("bob writes", () -> shown(R.id.privatemessage_writing));
		// the open chat reads what arrives
		waitFor("read on the server", () -> MessageHandlers.unreadTotal(anna.id) == 0);
	}
}
