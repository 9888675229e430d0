/*
 * Shows one user's private pictures in a horizontal strip and opens a tapped picture in the
 * content viewer. onCreate builds the adapter, wires the taps and sends a page request for the
 * user id from the intent. onResponse receives the PlaceListRequest result, stores it in album and
 * hands a copy of its items to showPictures. The click listener relies on album being filled by
 * that response, and on the leading empty item from showPictures, to map a tapped position back to
 * an album index. Taps on the background view close the activity.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.adapters.ImageGridAdapter;
import app.base.BaseActivity;
import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.RequestSender;
import app.model.ItemList;
import app.request.PlaceListRequest;
import app.util.UiHelper;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.SortFilter;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.HorizontalListView;
import network.ResponseEvent;

import java.util.ArrayList;

public class HorizontalProfilePicListActivity extends BaseActivity {

    private HorizontalListView pictureList;
    private ImageGridAdapter adapter;
    /**
     * Last loaded album, null until the first successful PlaceListRequest response arrives; the
     * click handler passes it on to the content list.
     */
    private ItemList album;

    /**
     * Clears the adapter before adding, so each response replaces the strip rather than appending
     * to it; with three pictures the adapter holds five items, and positions 0 and 4 are empty.
     */
    private void showPictures(ArrayList<MediaItem> items) {
        adapter.clearPhotos();
        // empty items pad both ends of the list
        adapter.addPhoto(new MediaItem());
        for (MediaItem item : items) {
            adapter.addPhoto(item);
        }
        adapter.addPhoto(new MediaItem());
        adapter.notifyDataSetChanged();

        pictureList.setScrollOffset(getResources().getDimensionPixelSize(R.dimen.horizontalprofilepic_divider)/2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.logInfo("DESTROY HUL-ACTIVITY");
        de.greenrobot.event.EventBus.getDefault().unregister(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onResponse(ResponseEvent response) {
        super.onResponse(response);

        if(response.isFailed())
            UiHelper.showResponseError(response);
        else if(response.getRequest() instanceof PlaceListRequest) {
            album = (ItemList) response.getData();
            showPictures(album.copyItems());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contentLayoutId = R.layout.activity_horizontal_profilepic_list;
        super.onCreate(savedInstanceState);

        pictureList = (HorizontalListView) findViewById(R.id.profilepic_list);

        // locked is true when the freemium check fails; it is final and captured by the click
        // listener, so it is not checked again while the activity lives.
        final boolean locked = !UiHelper.checkFreemiumFeature(16, this, getSupportFragmentManager(), false);
        int size = getResources().getDimensionPixelSize(R.dimen.horizontalprofilepic_imgsize);
        adapter = new ImageGridAdapter(this,handler, UiHelper.dpToPx(297),size,locked);
        pictureList.setDividerWidth(getResources().getDimensionPixelSize(R.dimen.horizontalprofilepic_divider));
        pictureList.setAdapter(adapter);
        pictureList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions count the leading empty item, so picture n sits at position n; with
                // freePrivatePictures at 3 and locked set, positions 1 to 3 open normally and
                // position 4 opens the upgrade dialog.
                if(position > AppConfig.freePrivatePictures && locked)
                    UiHelper.showFreemiumDialog(16,HorizontalProfilePicListActivity.this, getSupportFragmentManager());
                else {
                    // Subtracting one undoes the offset of the leading empty item, giving a
                    // zero-based start index into album.
                    UiHelper.openUgcContentList(HorizontalProfilePicListActivity.this, album, getString(R.string.albumname_private),(int) id - 1);
                }
            }
        });

        findViewById(R.id.profilepiclist_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Requests pictures owned by the user id from the intent, or -1 if the extra is absent;
        // the result arrives later through onResponse.
        int userId = getIntent().getIntExtra("a.c.user_id", -1);
        SortFilter sortFilter = new SortFilter(1);
        sortFilter.setOffset(-2);
        sortFilter.setOwnerUserId(userId);

        RequestSender.fetchPageOrCached(sortFilter,100, controller, controller.newTimedRequestId());
    }
}
