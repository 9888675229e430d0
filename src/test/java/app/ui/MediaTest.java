/*
 * Runs media scenarios end to end through the app's UI against the stub server. Albums and
 * pictures are seeded through MediaHandlers, an account signs in, and the tests drive the drawer,
 * lists, dialogs and menus while waiting on both screen and server state. The helpers walk view
 * trees recursively because pictures sit in nested adapters rather than under fixed ids. Uploads
 * need three steps in order: a Gallery provider registered as the media store, files written by
 * galleryFile with read permission granted, and runStartedService to run the UploadService the app
 * asked for, since Robolectric does not run started services by itself.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import app.adapters.AlbumContentAdapter;
import app.billing.AppConfig;
import app.billing.FriendListCache;
import app.billing.SessionManager;
import app.model.ResponseBody;
import at.meldalin.quatscha.activities.ChooseGalleryActivity;
import at.meldalin.quatscha.activities.FakeCheckActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.activities.ShowVideoActivity;
import at.meldalin.quatscha.activities.UGCAlbumActivity;
import at.meldalin.quatscha.activities.UGCAlbumManageActivity;
import at.meldalin.quatscha.activities.UGCContentDetailActivity;
import at.meldalin.quatscha.activities.UploadDetailActivity;
import at.meldalin.quatscha.activities.UploadHintActivity;
import at.meldalin.quatscha.activities.UploadSelectActivity;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.views.UGCAlbumView;
import stubserver.Account;
import stubserver.ChatServer;
import stubserver.MediaHandlers;
import stubserver.ProfileHandlers;
import testsupport.AppTest;

/** Media, albums and uploads, from the app's start against the stand-in server. */
public class MediaTest extends AppTest {

	/** A small PNG of one colour. */
	static byte[] png(int color) {
		// An 8x8 bitmap filled with one colour and compressed losslessly, so pictures of different
		// colours have different bytes.
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The pictures (views tagged with their MediaItem) under a view, in layout order. */
	static List<View> cells(View v, List<View> found) {
		// A view counts as a picture cell when its tag is a MediaItem; the search still descends
		// into it, so a tagged view inside another would be counted too.
		if (v.getTag() instanceof MediaItem) {
			found.add(v);
		}
		// The loop condition doubles as the type check: for a leaf view it stops before any cast.
		// The walk is depth first, so the list follows child order.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			cells(((ViewGroup) v).getChildAt(i), found);
		}
		return found;
	}

	static int cells(View v) {
		return cells(v, new ArrayList<View>()).size();
	}

	/** Opens the media tab from the drawer, once the categories the login asked for are in, and scrolls to its pictures. */
	ListView openMedia(int pictures) {
		// Waits until the category cache holds two entries, the same count the tab strip is
		// checked against below.
		waitFor("categories", () -> FriendListCache.getInstance().getItems().size() == 2);
		view(R.id.leftdrawer_media).performClick();
		waitFor("category tabs", () -> ((TabLayout) view(R.id.ugccategories_tabs)).getTabCount() == 2);
		ListView list = view(R.id.categorycontent_list);
		waitFor("pictures loaded", () -> ((AlbumContentAdapter) list.getAdapter()).getContentCount() == pictures);
		// the user-mode tile comes first; the pictures are below it
		list.setSelection(list.getCount() - 1);
		// A ListView builds rows only for what is on screen, so the cells are counted after
		// scrolling, on top of the adapter's count above.
		waitFor("pictures shown", () -> cells(list) == pictures);
		return list;
	}

	/** Opens the own profile from the drawer, its photo tab and there the album of this name. */
	UGCAlbumActivity openOwnAlbum(String name) {
		view(R.id.leftdrawer_profile).performClick();
		follow(ProfileActivity.class);
		return albumOfProfile(name);
	}

	/** On the own profile: its photo tab and there the album of this name. */
	UGCAlbumActivity albumOfProfile(String name) {
		// Waits until the profile shows the signed-in user's nickname, so the photo tab used next
		// belongs to the loaded own profile.
		waitFor("own profile", () -> text(R.id.profile_summary_nickname).equals(SessionManager.getInstance().getUser().getNickname()));
		view(R.id.profiletab_photo).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// A one-element array lets the lambda hand back the view it found, since a lambda may only
		// capture effectively final locals.
		UGCAlbumView[] album = new UGCAlbumView[1];
		waitFor("album " + name, () -> (album[0] = find(current.getWindow().getDecorView(), UGCAlbumView.class, name)) != null);
		Account me = server.state.byId(SessionManager.getInstance().getUserId());
		// For each server album with this name, waits until the server has served the first four
		// items' previews before the album is opened.
		MediaHandlers.albumsOf(me).stream().filter(a -> a.name.equals(name)).forEach(a -> MediaHandlers.itemsOf(me, a.code)
				.stream().limit(4).forEach(i -> waitFor("preview of " + i.text, () -> MediaHandlers.served(i.id))));
		album[0].performClick();
		return follow(UGCAlbumActivity.class);
	}

	/** The first view of the class under root that is or holds a TextView with this text. */
	static <V extends View> V find(View root, Class<V> cls, String text) {
		// Checks the root first, and hasText searches everything below it, so an outer view of the
		// class wins over an inner one; null when nothing matches.
		if (cls.isInstance(root) && hasText(root, text)) {
			return cls.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			V found = find(((ViewGroup) root).getChildAt(i), cls, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Gathers every view of the class in depth-first order; with View.class it gathers the whole
	 * tree.
	 */
	static void collect(View v, Class<?> cls, List<View> found) {
		if (cls.isInstance(v)) {
			found.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), cls, found);
		}
	}

	/**
	 * Exact text match on any TextView at or below the view.
	 */
	static boolean hasText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (hasText(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** In the own album: long-clicks the first picture, selects the others given, and picks the action. */
	void multiselect(int action, int... others) throws Exception {
		ListView list = view(R.id.album_list);
		List<View> cells = cells(list, new ArrayList<View>());
		// The long click starts the selection with the first cell and the later plain clicks add
		// cells. Indexes follow layout order, which lists the newest picture first.
		cells.get(0).performLongClick();
		for (int i : others) {
			cells.get(i).performClick();
		}
		// The fragment's private actionMode field is read by reflection so a menu item can run on
		// it directly; renaming that field breaks this helper.
		Field mode = AlbumFragment.class.getDeclaredField("actionMode");
		mode.setAccessible(true);
		Fragment album = ((FragmentActivity) current).getSupportFragmentManager().findFragmentByTag("contentframe");
		((ActionMode) mode.get(album)).getMenu().performIdentifierAction(action, 0);
		idle();
	}

	/** Confirms the AlertDialog of a DialogFragment shown under this tag, typing the text first if it asks for one. */
	void confirm(String tag, String text) {
		Dialog d = dialog(tag);
		if (text != null) {
			// The first EditText in the dialog's window gets the text; a null text skips typing,
			// as for a plain confirmation.
			List<View> edits = new ArrayList<View>();
			collect(d.getWindow().getDecorView(), EditText.class, edits);
			((EditText) edits.get(0)).setText(text);
		}
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A PNG of random pixels, larger than one upload chunk. */
	static byte[] noise() {
		// 120x120 random opaque pixels barely compress, so the PNG stays above the 16384 bytes the
		// upload test asserts. The fixed seed gives the same bytes on each run.
		int[] px = new int[120 * 120];
		java.util.Random r = new java.util.Random(14);
		for (int i = 0; i < px.length; i++) {
			// Setting the top byte forces full alpha, so every pixel is opaque.
			px[i] = r.nextInt() | 0xff000000;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(px, 120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The phone's pictures: image rows of the media store (the files, with the sizes it reports). */
	static final class Gallery extends ContentProvider {
		/**
		 * One array per image in column order: id, path, date added, orientation, MIME type, size.
		 */
		final List<Object[]> rows = new ArrayList<Object[]>();

		Gallery add(File file, long size) {
			// Ids start at 1 in insertion order, and date_added is in seconds, hence the division
			// of the file's millisecond time. The size comes from the caller, so a row can report
			// a size unlike its file.
			rows.add(new Object[] { rows.size() + 1, file.getAbsolutePath(), file.lastModified() / 1000, 0, "image/png", size });
			return this;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Projection, selection and sort order are ignored. Each query builds a fresh cursor,
			// and any URI whose path lacks "images" gets null instead.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "date_added", "orientation", "mime_type", "_size" });
			rows.forEach(c::addRow);
			return uri.getPath().contains("images") ? c : null;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Puts the picture into the phone's gallery folder Camera and lets the app read it. */
	File galleryFile(String name, byte[] bytes) throws Exception {
		// The file goes into a DCIM/Camera path under the cache directory, which the gallery
		// chooser then shows as its one folder.
		File file = new File(app().getCacheDir(), "DCIM/Camera/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		// Read access is granted after the file is written so that the app's gallery query can go
		// ahead.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
		return file;
	}

	/** In the gallery chooser: opens its only folder, which holds that many pictures. */
	GridView galleryFolder(int pictures) {
		GridView folders = view(R.id.choosegallery_folderlist);
		// both grids keep a "loading"/"empty" slot: wait for the loaded folder itself
		waitFor("the Camera folder", () -> folders.getAdapter().getItem(0) != null);
		assertEquals(1, folders.getCount());
		folders.performItemClick(null, 0, folders.getAdapter().getItemId(0));
		GridView grid = view(R.id.choosegallery_contentlist);
		// The content grid must be visible and must hold a loaded first item before its count is
		// checked.
		waitFor("its pictures", () -> grid.isShown() && grid.getAdapter().getItem(0) != null);
		assertEquals(pictures, grid.getCount());
		return grid;
	}

	/** Runs the service the app started, as the system would. */
	void runStartedService() {
		// getNextStartedService takes the intent off the queue, so each call uses up one start
		// request, and the assertion fails if none is pending.
		Intent intent = shadowOf(app()).getNextStartedService();
		assertNotNull("a started service", intent);
		// Creates the service with the app's intent and runs one onStartCommand with flags 0 and
		// start id 1.
		Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void mediaTabShowsCategoriesAndTheirPictures() throws Exception {
		Account anna = account("anna");
		Account bert = account("bert");
		// Two pictures go into an album created with privacy value 3 and one into an album with
		// value 1. The media tab is expected to list only two, the first album's.
		MediaHandlers.Album holiday = MediaHandlers.addAlbum(bert, "Holiday", 3);
		MediaHandlers.addPicture(bert, holiday.code, "Beach", png(Color.BLUE));
		MediaHandlers.addPicture(bert, holiday.code, "Sea", png(Color.CYAN)).favorites.add(anna.id);
		MediaHandlers.addPicture(bert, MediaHandlers.addAlbum(bert, "Secret", 1).code, "Hidden", png(Color.RED));
		signIn(anna);
		openMedia(2);
		assertEquals("Newest", ((TabLayout) view(R.id.ugccategories_tabs)).getTabAt(0).getText().toString());
		((ViewPager) view(R.id.ugccategories_pager)).setCurrentItem(1);
		List<View> lists = new ArrayList<View>();
		waitFor("the favourites page", () -> {
			lists.clear();
			collect(current.getWindow().getDecorView(), ListView.class, lists);
			return lists.stream().anyMatch(l -> ((ListView) l).getAdapter() instanceof AlbumContentAdapter
					&& ((AlbumContentAdapter) ((ListView) l).getAdapter()).getContentCount() == 1);
		});
	}

	@Test
	public void mediaDetailSwipesLikesFavoursReportsAndComments() {
		Account anna = account("anna");
		Account bert = account("bert");
		MediaHandlers.Album holiday = MediaHandlers.addAlbum(bert, "Holiday", 3);
		MediaHandlers.Item beach = MediaHandlers.addPicture(bert, holiday.code, "Beach", png(Color.BLUE));
		MediaHandlers.addComment(beach, bert, "Our beach");
		MediaHandlers.addPicture(bert, holiday.code, "Sea", png(Color.CYAN));
		signIn(anna);
		// The first cell is the newer picture, Sea, which is why the detail starts there and the
		// next page shows Beach.
		cells(openMedia(2), new ArrayList<View>()).get(0).performClick();
		follow(UGCContentDetailActivity.class);
		waitFor("the newest picture", () -> text(R.id.ugccontent_desc).equals("Sea"));
		assertEquals("bert", text(R.id.ugccontent_nickname));
		((ViewPager) view(R.id.ugccontent_viewpager)).setCurrentItem(1);
		waitFor("the next picture", () -> text(R.id.ugccontent_desc).equals("Beach"));
		// One comment, the one seeded on Beach before sign-in.
		assertEquals("1", text(R.id.ugccontent_commentcount));

		click(R.id.ugccontent_likeclick);
		waitFor("the like", () -> beach.likes.contains(anna.id));
		assertEquals("1", text(R.id.ugccontent_likecount));
		click(R.id.ugccontent_favclick);
		waitFor("the favourite", () -> beach.favorites.contains(anna.id));

		shadowOf(current).clickMenuItem(R.id.menu_ugccontent_reportpic);
		AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
		report.findViewById(R.id.reportcontent_stolen).performClick();
		report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the report", () -> current.getString(R.string.reportuser_send).equals(notice()));
		// Reporting a picture reports its owner, so the server's first report is about the other
		// account.
		assertEquals(bert.id, ProfileHandlers.reports.get(0).about);

		click(R.id.ugccontent_commentclick);
		ListView comments = view(R.id.ugccontent_commentlist);
		waitFor("the comments", () -> comments.getAdapter().getCount() == 2); // header + 1
		type(R.id.entermessage_editField, "Lovely");
		click(R.id.entermessage_sendButton);
		// Both sides must grow: the server's comments to two and the list to the header plus two
		// rows.
		waitFor("the new comment", () -> beach.comments.size() == 2 && comments.getAdapter().getCount() == 3);
		assertEquals("2", text(R.id.ugccontent_commentcount));
	}

	@Test
	public void ownAlbumMultiselectRotatesSetsTextMovesAndDeletes() throws Exception {
		Account anna = account("anna");
		MediaHandlers.Album holiday = MediaHandlers.addAlbum(anna, "Holiday", 3);
		MediaHandlers.Album trip = MediaHandlers.addAlbum(anna, "Trip", 3);
		MediaHandlers.Item a = MediaHandlers.addPicture(anna, holiday.code, "A", png(Color.RED));
		MediaHandlers.Item b = MediaHandlers.addPicture(anna, holiday.code, "B", png(Color.GREEN));
		MediaHandlers.Item c = MediaHandlers.addPicture(anna, holiday.code, "C", png(Color.BLUE));
		signIn(anna);
		openOwnAlbum("Holiday");
		waitFor("three pictures", () -> cells(view(R.id.album_list)) == 3);

		multiselect(R.id.menu_album_multiselect_rotate, 1); // C (newest first) and B
		// The first picture, A, was not selected, so its rotation stays at zero.
		waitFor("rotated", () -> c.rotation == 3 && b.rotation == 3);
		assertEquals(0, a.rotation);

		multiselect(R.id.menu_album_multiselect_desc);
		// The description dialog is shown under an empty tag and gets the text typed in.
		confirm("", "Sunset");
		waitFor("text set", () -> "Sunset".equals(c.text));

		multiselect(R.id.menu_album_multiselect_move, 2); // C and A to Trip
		ListView albums = (ListView) dialog("albumchooser").findViewById(R.id.achooser_list);
		// The chooser lists three albums, so the target is searched by name rather than taken by
		// position.
		waitFor("albums to choose", () -> albums.getCount() == 3);
		int pos = 0;
		while (!((ResponseBody) albums.getAdapter().getItem(pos)).message.equals("Trip")) {
			pos++;
		}
		albums.performItemClick(null, pos, pos);
		waitFor("moved", () -> c.albumCode == trip.code && a.albumCode == trip.code);
		// After C and A leave, only B remains in this album.
		waitFor("one picture left", () -> cells(view(R.id.album_list)) == 1);

		multiselect(R.id.menu_album_multiselect_delete);
		// The delete confirmation has no text field, hence null.
		confirm("", null);
		waitFor("deleted", () -> MediaHandlers.item(b.id) == null);
		waitFor("album empty", () -> cells(view(R.id.album_list)) == 0);
	}

	@Test
	public void uploadFromTheGalleryGoesInChunksIntoTheAlbumAndTooBigIsRefused() throws Exception {
		Account anna = account("anna");
		byte[] picture = noise();
		// The picture must be bigger than 16384 bytes so its upload needs more than one chunk.
		assertTrue(picture.length > 16384);
		// The first row reports one byte over the upload limit while its file is a tiny PNG, so
		// the refusal depends only on the size the media store reports.
		ShadowContentResolver.registerProviderInternal("media", new Gallery()
				.add(galleryFile("huge.png", png(Color.RED)), AppConfig.MAX_IMAGE_UPLOAD_SIZE_IN_BYTE + 1)
				.add(galleryFile("beach.png", picture), picture.length));
		signIn(anna);
		UGCAlbumActivity album = openOwnAlbum("Profile pictures");
		shadowOf(current).clickMenuItem(R.id.menu_album_addcontent);
		follow(UploadHintActivity.class);
		click(R.id.uploadhint_add);
		UploadSelectActivity select = follow(UploadSelectActivity.class);
		click(R.id.uploadselect_gallery);
		follow(ChooseGalleryActivity.class);
		GridView pictures = galleryFolder(2);
		pictures.performItemClick(null, 0, pictures.getAdapter().getItemId(0));
		// The notice gives the limit in whole megabytes, by integer division of the byte limit by
		// 1024 twice.
		assertEquals(current.getString(R.string.upload_toobig_picture, AppConfig.MAX_IMAGE_UPLOAD_SIZE_IN_BYTE / 1024 / 1024), waitForNotice());
		// The refused pick leaves nothing selected, so the select button stays hidden.
		assertFalse("nothing selected", shown(R.id.choosegallery_select));
		pictures.performItemClick(null, 1, pictures.getAdapter().getItemId(1));
		click(R.id.choosegallery_select);

		uploadFromDetails(anna, picture);
		// UploadService.instance going back to null shows the service has finished.
		waitFor("the push that ends the upload", () -> UploadService.instance == null);
		// The screens are closed in order, the upload screens first and then the selection screen,
		// back to the album, which must then show the new picture.
		back(current, select);
		back(select, album);
		waitFor("the picture in the album", () -> cells(view(R.id.album_list)) == 1);
	}

	/** The upload details shown next: their upload action sends the picture into the profile album. */
	private void uploadFromDetails(Account anna, byte[] picture) {
		follow(UploadDetailActivity.class);
		// The options menu is built later than the screen, so both the menu and its upload item
		// are waited for.
		waitFor("upload action", () -> shadowOf(current).getOptionsMenu() != null
				&& shadowOf(current).getOptionsMenu().findItem(R.id.menu_upload) != null);
		// The upload item uses an action view, so the click goes to that view rather than through
		// the menu item.
		shadowOf(current).getOptionsMenu().findItem(R.id.menu_upload).getActionView().performClick();
		runStartedService();
		waitFor("the upload", () -> MediaHandlers.itemsOf(anna, MediaHandlers.PROFILE_ALBUM).size() == 1);
		// The stored picture must match the sent file byte for byte, which checks that the chunks
		// were put back together in order.
		assertArrayEquals(picture, MediaHandlers.itemsOf(anna, MediaHandlers.PROFILE_ALBUM).get(0).bytes);
	}

	@Test
	public void aPictureSharedByAnotherAppIsUploadedIntoTheProfileAlbum() throws Exception {
		Account anna = account("anna");
		signIn(anna);
		// The app is closed first so the share intent starts it again.
		closeApp();
		byte[] picture = noise();
		java.nio.file.Path file = org.robolectric.RuntimeEnvironment.getTempDirectory().create("otherapp").resolve("beach.png");
		Files.write(file, picture);
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").setPackage(app().getPackageName())
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file.toFile()));
		// The activity that accepts ACTION_SEND for image/png is looked up through the package
		// manager, and the intent is then made explicit with its name.
		android.content.pm.ActivityInfo target = app().getPackageManager().resolveActivity(share, 0).activityInfo;
		start(share.setClassName(target.packageName, target.name));
		follow(HomeActivity.class);
		assertEquals(current.getString(R.string.homeactivity_prepareupload), waitForNotice());
		uploadFromDetails(anna, picture);
	}

	@Test
	public void albumsAreCreatedRenamedAndMadePublicAndANameIsNotTakenTwice() throws Exception {
		Account anna = account("anna");
		MediaHandlers.addAlbum(anna, "Holiday", 3);
		signIn(anna);
		view(R.id.leftdrawer_profile).performClick();
		ProfileActivity profile = follow(ProfileActivity.class);
		shadowOf(profile).clickMenuItem(R.id.menu_profile_addalbum);
		follow(UGCAlbumManageActivity.class);
		// Sending with no name sets an error on the name field instead of creating an album.
		click(R.id.albummanage_send);
		assertEquals(current.getString(R.string.createalbum_noname), ((EditText) view(R.id.albummanage_editname)).getError().toString());
		// A name that differs only in case from an existing album is refused.
		type(R.id.albummanage_editname, "holiday");
		click(R.id.albummanage_send);
		assertEquals("An album of this name exists already.", waitForNotice());
		type(R.id.albummanage_editname, "Summer");
		click(R.id.albummanage_private);
		click(R.id.albummanage_send);
		waitFor("album created", () -> current.isFinishing());
		// The new album is expected at index 2 of the server's album list for this account, after
		// the two already there.
		MediaHandlers.Album summer = MediaHandlers.albumsOf(anna).get(2);
		assertEquals("Summer", summer.name);
		assertEquals(1, summer.privacy);

		back(current, profile);
		albumOfProfile("Summer");
		shadowOf(current).clickMenuItem(R.id.menu_album_edit);
		follow(UGCAlbumManageActivity.class);
		// The edit screen starts with the private state that was chosen at creation.
		assertTrue(shown(R.id.private_checked));
		click(R.id.albummanage_name);
		// Renaming goes through a dialog with the tag "albumname" whose text field takes the new
		// name.
		confirm("albumname", "Summer 2026");
		waitFor("renamed", () -> summer.name.equals("Summer 2026"));
		click(R.id.albummanage_public);
		waitFor("public", () -> summer.privacy == 3);
		waitFor("saved", () -> current.getString(R.string.album_edit_success).equals(notice()));
	}

	@Test
	public void aVideoPlaysFromTheLinkOfTheServer() throws Exception {
		Account anna = account("anna");
		Account bert = account("bert");
		// The item is added like a picture, and its type is changed afterwards; the detail then
		// opens it in the video player.
		MediaHandlers.Item video = MediaHandlers.addPicture(bert, MediaHandlers.addAlbum(bert, "Clips", 3).code, "Dance", new byte[] { 0, 0, 0, 24 });
		video.type = 3;
		signIn(anna);
		cells(openMedia(1), new ArrayList<View>()).get(0).performClick();
		follow(UGCContentDetailActivity.class);
		waitFor("the video", () -> text(R.id.ugccontent_desc).equals("Dance"));
		List<View> clickable = new ArrayList<View>();
		collect(view(R.id.ugccontent_viewpager), View.class, clickable);
		// Only views with click listeners are kept; the first of them in tree order opens the
		// player.
		clickable.removeIf(v -> !v.hasOnClickListeners());
		clickable.get(0).performClick();
		ShowVideoActivity player = follow(ShowVideoActivity.class);
		List<View> videos = new ArrayList<View>();
		collect(player.getWindow().getDecorView(), VideoView.class, videos);
		ShadowVideoView shadow = shadowOf((VideoView) videos.get(0));
		waitFor("the video link", () -> shadow.getVideoURIString() != null);
		assertEquals(ChatServer.HTTP_BASE + "/video/" + video.id + ".mp4", shadow.getVideoURIString());
		// START means the player's start() was called on the video.
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// The link is fetched for real from the server, and its body must equal the stored bytes.
		try (java.io.InputStream in = new java.net.URL(shadow.getVideoURIString()).openStream()) {
			assertArrayEquals(video.bytes, in.readAllBytes());
		}
	}

	@Test
	public void theOwnerRotatesSetsAsProfilePictureAndDeletesOnTheDetailAndAGoneOneCannotBeLiked() throws Exception {
		Account anna = account("anna");
		MediaHandlers.Album holiday = MediaHandlers.addAlbum(anna, "Holiday", 3);
		MediaHandlers.Item beach = MediaHandlers.addPicture(anna, holiday.code, "Beach", png(Color.BLUE));
		MediaHandlers.Item sea = MediaHandlers.addPicture(anna, holiday.code, "Sea", png(Color.CYAN));
		sea.ageRating = 1;
		signIn(anna);
		openOwnAlbum("Holiday");
		ListView list = view(R.id.album_list);
		waitFor("pictures", () -> cells(list) == 2);
		// The first cell is Sea, the newer picture.
		cells(list, new ArrayList<View>()).get(0).performClick();
		follow(UGCContentDetailActivity.class);
		waitFor("the picture", () -> text(R.id.ugccontent_desc).equals("Sea"));
		shadowOf(current).clickMenuItem(R.id.menu_ugccontent_rotate);
		waitFor("rotated", () -> sea.rotation == 3);
		shadowOf(current).clickMenuItem(R.id.menu_ugccontent_asprofilepic);
		waitFor("profile picture", () -> anna.photoId == sea.id);

		shadowOf(current).clickMenuItem(R.id.menu_ugccontent_delete);
		confirm("", null);
		// Deleting the picture that is the profile photo also resets photoId to 0 on the server.
		waitFor("deleted", () -> MediaHandlers.item(sea.id) == null && anna.photoId == 0);
		// The pager drops the deleted page and keeps only Beach.
		waitFor("the other picture left", () -> ((ViewPager) view(R.id.ugccontent_viewpager)).getAdapter().getCount() == 1);

		MediaHandlers.deleteItem(beach.id); // deleted meanwhile on another device
		click(R.id.ugccontent_likeclick);
		// Liking a picture that is gone from the server is refused with this notice.
		waitFor("refused", () -> "This content is not available.".equals(notice()));
	}

	@Test
	public void aVerificationPhotoFromTheGalleryGoesToTheReview() throws Exception {
		Account anna = account("anna");
		byte[] photo = png(Color.MAGENTA);
		ShadowContentResolver.registerProviderInternal("media", new Gallery().add(galleryFile("me.png", photo), photo.length));
		signIn(anna);
		MediaHandlers.verification(server, anna, 1, null); // the team asks anna for a verification photo
		// The app reacts to the server's request before the profile is opened.
		waitFor("asked", () -> AppConfig.pageCount == 1);
		view(R.id.leftdrawer_profile).performClick();
		follow(ProfileActivity.class);
		click(R.id.profile_symbol_friend);
		dialog("profilesymbols").findViewById(R.id.sexass_desc).performClick();
		FakeCheckActivity check = follow(FakeCheckActivity.class);
		click(R.id.fakecheck_doit1);
		((AlertDialog) dialog("camdiag")).getListView().performItemClick(null, 1, 1);
		ChooseGalleryActivity gallery = follow(ChooseGalleryActivity.class);
		GridView pictures = galleryFolder(1);
		pictures.performItemClick(null, 0, pictures.getAdapter().getItemId(0));
		click(R.id.choosegallery_select);
		// The chooser's result goes back to the check screen before its upload button is used.
		returnResult(gallery, check);
		click(R.id.fakecheck_upload);
		runStartedService();
		waitFor("the photo in review", () -> MediaHandlers.review(anna) != null);
		// The review must hold exactly the photo's bytes.
		assertArrayEquals(photo, MediaHandlers.review(anna));
		waitFor("in review", () -> AppConfig.pageCount == 2);
	}

	@Test
	public void anUploadIntoAnAlbumDeletedMeanwhileIsRefusedWithTheServersMessage() throws Exception {
		Account anna = account("anna");
		MediaHandlers.Album trip = MediaHandlers.addAlbum(anna, "Trip", 3);
		byte[] photo = png(Color.GREEN);
		ShadowContentResolver.registerProviderInternal("media", new Gallery().add(galleryFile("tree.png", photo), photo.length));
		signIn(anna);
		openOwnAlbum("Trip");
		shadowOf(current).clickMenuItem(R.id.menu_album_addcontent);
		UploadSelectActivity select = follow(UploadSelectActivity.class);
		click(R.id.uploadselect_gallery);
		follow(ChooseGalleryActivity.class);
		GridView pictures = galleryFolder(1);
		pictures.performItemClick(null, 0, pictures.getAdapter().getItemId(0));
		click(R.id.choosegallery_select);
		follow(UploadDetailActivity.class);
		// The album is removed after the details screen opens, so the app still sends to its code.
		MediaHandlers.deleteAlbum(trip); // on another device
		waitFor("upload action", () -> shadowOf(current).getOptionsMenu() != null
				&& shadowOf(current).getOptionsMenu().findItem(R.id.menu_upload) != null);
		shadowOf(current).getOptionsMenu().findItem(R.id.menu_upload).getActionView().performClick();
		back(current, select);
		runStartedService();
		// The refusal text comes from the server's reply.
		assertEquals("The album does not exist.", waitForNotice());
		waitFor("uploads cancelled", () -> UploadService.instance == null);
		// No item reached the deleted album's code.
		assertTrue(MediaHandlers.itemsOf(anna, trip.code).isEmpty());
	}
}
