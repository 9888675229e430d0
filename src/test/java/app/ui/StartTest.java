package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import at.meldalin.quatscha.erotiknd.R;
import testsupport.AppTest;

/** The app starts from its launcher intent and offers the server of res/xml. */
public class StartTest extends AppTest {

	@Test
	public void launcherShowsTheServerOfResXmlAndChoosesTheOnlyOne() throws Exception {
		launch();
		// one server in res/xml/chats_nd.xml: it is chosen, and its sign-in view shows
		waitFor("sign-in view", () -> shown(R.id.welcome_notregistered_container));
		assertEquals("Quatscha (this machine)", ((TextView) view(R.id.welcome_title)).getText().toString());
		assertTrue(shown(R.id.welcome_register));
		assertTrue(shown(R.id.welcome_signin));
		assertTrue(screenshot("start").length() > 0);
	}
}
