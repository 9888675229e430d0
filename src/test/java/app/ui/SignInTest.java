package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.billing.SessionManager;
import at.meldalin.quatscha.activities.HomeActivity;
import stubserver.Account;
import testsupport.AppTest;

/** Sign-in with e-mail and password. */
public class SignInTest extends AppTest {

	@Test
	public void knownAccountSignsInWithEmailAndPasswordAndReachesHome() {
		Account anna = account("anna");
		HomeActivity home = signIn(anna);
		assertEquals("anna", SessionManager.getInstance().getUser().getNickname());
		assertTrue(!home.isFinishing());
	}
}
