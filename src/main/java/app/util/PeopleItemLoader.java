package app.util;

import android.view.View;
import android.widget.Adapter;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.views.PeopleListItem;

import app.adapter.AsyncLoaderAdapter;
import app.billing.SessionManager;
import app.model.ImageRequest;

/**
 * Profile pictures of the people grid, loaded by smoothie only while the grid is not flung. The
 * adapter binds a cell from the memory cache alone; this loader reads a picture that is only on
 * disk into the memory cache off the UI thread and then binds the cell again with the full load,
 * which asks the server for a picture that is on neither.
 */
public class PeopleItemLoader extends AsyncLoaderAdapter<Profile, Profile> {

    private final int imageSize;

    public PeopleItemLoader(int imageSize) {
        this.imageSize = imageSize;
    }

    /**
     * The key of the request PeopleListItem makes for the same cell; sortKey 4 marks a blurred
     * picture.
     */
    private String getCacheKey(Profile u) {
        return new ImageRequest(SessionManager.getInstance().getServerKind(), u.getPhotoId(),
                MultimediaContentType.ProfileImage, imageSize, imageSize, 1, u.getUserId(),
                null, 0, u.sortKey == 4 ? 4 : 0).getCacheKey();
    }

    /**
     * Teasers and cells without a picture load nothing.
     */
    @Override
    public Profile getItemParams(Adapter adapter, int position) {
        Object item = adapter.getItem(position);
        if (item instanceof Profile && ((Profile) item).getPhotoId() != 0) {
            return (Profile) item;
        }
        return null;
    }

    @Override
    public Profile loadPrimary(Profile u) {
        QuatschaApp.getImageLoader().get(getCacheKey(u), null);
        return u;
    }

    @Override
    public Profile loadFallback(Profile u) {
        return QuatschaApp.getImageLoader().containsInMemoryCache(getCacheKey(u)) ? u : null;
    }

    /**
     * A recycled cell that shows another profile by now is left alone.
     */
    @Override
    public void bindResult(View view, Profile u, boolean cached) {
        if (view instanceof PeopleListItem && ((PeopleListItem) view).getUser() == u) {
            ((PeopleListItem) view).bind(u, false);
        }
    }
}
