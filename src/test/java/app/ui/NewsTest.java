package app.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.model.NewsItem;
import at.meldalin.quatscha.erotiknd.R;
import stubserver.Account;
import stubserver.NewsHandlers;
import testsupport.AppTest;

/** News tab: the server's news stored and listed, marked read, deleted, reloaded on the news push. */
public class NewsTest extends AppTest {

	@Test
	public void newsOfTheServerAreListedMarkedReadDeletedAndReloadedOnPush() {
		Account anna = account("anna");
		NewsHandlers.add(anna, 5, "Welcome", "Hello anna");
		signIn(anna);
		view(R.id.leftdrawer_notifications).performClick();
		waitFor("news listed", () -> titles().contains("Welcome"));

		// a news push: the app asks again and lists the new one
		NewsHandlers.publish(server, anna, 16, "Blog", "A new post");
		waitFor("pushed news listed", () -> titles().contains("Blog"));

		// leaving the tab marks them read on the server
		view(R.id.leftdrawer_home).performClick();
		waitFor("news read", () -> NewsHandlers.of(anna).stream().allMatch(n -> (n.flags & 1) == 1));

		// delete all from the tab's menu, confirmed
		view(R.id.leftdrawer_notifications).performClick();
		waitFor("news listed again", () -> titles().size() == 2);
		shadowOf(current).clickMenuItem(R.id.menu_news_delete_all);
		((AlertDialog) dialog("")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("news deleted", () -> NewsHandlers.of(anna).isEmpty() && titles().isEmpty());
		assertTrue(server.state.received().contains(15109));
	}

	/** Titles of the news the first tab lists. */
	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		if (!shown(R.id.fragment_news_list)) {
			return titles;
		}
		ListAdapter adapter = ((ListView) view(R.id.fragment_news_list)).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof NewsItem && ((NewsItem) item).title != null) {
				titles.add(((NewsItem) item).title);
			}
		}
		return titles;
	}
}
