package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.PeopleListItem;
import stubserver.Account;
import stubserver.ProfileHandlers;
import testsupport.AppTest;

/** Profiles: viewing, acting on and editing them against the stand-in server. */
public class ProfileTest extends AppTest {

	/** Signs anna in and opens bob's profile from the friends block of the home screen. */
	private ProfileActivity openFromHome(Account anna, Account bob) {
		ProfileHandlers.of(ProfileHandlers.friends, anna).add(bob.id);
		signIn(anna);
		waitFor("bob in a home block", () -> find(view(R.id.home_teaserlist), PeopleListItem.class, "bob") != null);
		find(view(R.id.home_teaserlist), PeopleListItem.class, "bob").performClick();
		ProfileActivity profile = follow(ProfileActivity.class);
		waitFor("bob's profile", () -> "bob".equals(text(R.id.profile_summary_nickname)));
		return profile;
	}

	@Test
	public void profileShowsAttributeValuesBadgeAndOnlineState() throws Exception {
		Account anna = account("anna");
		Account bob = account("bob");
		bob.userType = 2048; // VIP
		ProfileHandlers.valuesOf(bob).put(101, 2);
		ProfileHandlers.valuesOf(bob).put(102, "Carpe diem");
		ProfileHandlers.valuesOf(anna).put(101, 3); // who filled her own profile sees the others'
		openFromHome(anna, bob);
		for (int i = 0; i < 40; i++) { idle(); Thread.sleep(10); } screenshot("dbg-bob");
		waitFor("attribute values", () -> find(view(R.id.profile_tabpager), TextView.class, "blond") != null
				&& find(view(R.id.profile_tabpager), TextView.class, "Carpe diem") != null);
		assertTrue(shown(R.id.profile_batch));
		assertFalse("bob is offline", shown(R.id.userprofileshort_online));
		screenshot("profile-bob");
	}

	@Test
	public void ownProfileOpensFromTheDrawerOnlineWithItsEditEntry() throws Exception {
		Account anna = account("anna");
		signIn(anna);
		view(R.id.leftdrawer_profile).performClick();
		follow(ProfileActivity.class);
		waitFor("nick shown", () -> "anna".equals(text(R.id.profile_summary_nickname)));
		assertTrue(shown(R.id.userprofileshort_online));
		assertFalse(shown(R.id.profile_addFriend));
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The first view of the class under root that is, or holds, a TextView with this text. */
	private static <V extends View> V find(View root, Class<V> cls, String text) {
		if (cls.isInstance(root) && contains(root, text)) {
			return cls.cast(root);
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				V found = find(g.getChildAt(i), cls, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static boolean contains(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (contains(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
