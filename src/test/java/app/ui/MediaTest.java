package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import app.billing.FriendListCache;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.erotiknd.R;
import stubserver.Account;
import stubserver.MediaHandlers;
import testsupport.AppTest;

/** Media, albums and uploads (issue 14), from the app's start against the stand-in server. */
public class MediaTest extends AppTest {

	/** A small PNG of one colour. */
	static byte[] png(int color) {
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The pictures (views tagged with their MediaItem) under a view. */
	static int cells(View v) {
		if (v.getTag() instanceof MediaItem) {
			return 1;
		}
		int n = 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			n += cells(((ViewGroup) v).getChildAt(i));
		}
		return n;
	}

	@Test
	public void mediaTabShowsCategoriesAndTheirPictures() throws Exception {
		Account anna = account("anna");
		Account bert = account("bert");
		MediaHandlers.Album holiday = MediaHandlers.addAlbum(bert, "Holiday", 3);
		MediaHandlers.addPicture(bert, holiday.code, "Beach", png(Color.BLUE));
		MediaHandlers.addPicture(bert, holiday.code, "Sea", png(Color.CYAN));
		MediaHandlers.addPicture(bert, MediaHandlers.addAlbum(bert, "Secret", 1).code, "Hidden", png(Color.RED));
		signIn(anna);
		view(R.id.leftdrawer_media).performClick();
		waitFor("media tabs", () -> shown(R.id.ugccategories_tabs));
		// the categories come with the first visit; the tab shows them from the next one on
		waitFor("categories", () -> FriendListCache.getInstance().getItems().size() == 2);
		view(R.id.leftdrawer_media).performClick();
		waitFor("category tabs", () -> ((TabLayout) view(R.id.ugccategories_tabs)).getTabCount() == 2);
		assertEquals("Newest", ((TabLayout) view(R.id.ugccategories_tabs)).getTabAt(0).getText().toString());
		idle();
		ListView l = view(R.id.categorycontent_list);
		System.err.println("DBG " + current.getResources().getInteger(R.integer.album_contentrow_count) + " cells " + cells(current.getWindow().getDecorView()) + " count " + ((app.adapters.AlbumAdapter2) l.getAdapter()).getContentCount() + " " + l.getChildCount()+ " " + l.getCount());
		screenshot("media3");
		waitFor("pictures of the newest tab", () -> cells(current.getWindow().getDecorView()) == 2);
		screenshot("media");
	}
}
