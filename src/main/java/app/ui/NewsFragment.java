/*
 * Lists news entries of one type, read from the "a.c.nt" argument (0 by default), through a
 * NewsAdapter with an image header above the list. onStart asks NewsManager to load and registers
 * on the EventBus; a NewsChangedEvent loads again, and a successful UserIdSetRequest or
 * NewsManager response reloads the adapter and resizes the header. A successful MediaItemRequest
 * response puts the returned MediaItem into the adapter and refreshes it. A delete-all menu item,
 * titled per news type, asks for confirmation and then deletes all news of that type and loads
 * again.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import app.adapters.NewsAdapter;
import app.base.BaseFragment;
import app.billing.NewsManager;
import app.dialogs.ConfirmDialogFragment;
import app.events.NewsChangedEvent;
import app.model.NewsItem;
import app.request.MediaItemRequest;
import app.request.UserIdSetRequest;
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.entities.MediaItem;
import network.ResponseEvent;
import de.greenrobot.event.EventBus;

public class NewsFragment extends BaseFragment {

	private NewsAdapter adapter;
	private ImageView header;
	private int newsType;
	
	
	@Override
	public void onResponse(ResponseEvent event) {
		super.onResponse(event);

		// A response whose request object is the NewsManager itself counts as a news result;
		// failures show an error with the default command message.
		if((event.getRequest() instanceof UserIdSetRequest) || (event.getRequest() instanceof NewsManager)) {
			if(event.isFailed()) {
				UiHelper.showResponseError(event, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
			} else {
				adapter.reload();
				updateHeaderVisibility();
			}
		}

		if(event.getRequest() instanceof MediaItemRequest) {
			if(!event.isFailed()) {
				// The response data is cast to MediaItem, so such a response must carry one.
				MediaItem item = (MediaItem)event.getData();
				adapter.putEntity(item);
				adapter.notifyDataSetChanged();
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	
	@SuppressLint("UseSparseArrays")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_news, container, false);
		ListView list = (ListView)v.findViewById(R.id.fragment_news_list);

		// Reset on every view creation so a fragment without arguments uses type 0.
		newsType = 0;
		if(getArguments() != null) {
			newsType = getArguments().getInt("a.c.nt", 0);
		}

		// The final false is passed to NewsAdapter together with the news type, the handler and
		// connectionHelper.
		adapter = new NewsAdapter(getActivity(), handler, connectionHelper, false, newsType);



		header = new ImageView(getActivity());
		header.setBackgroundResource(R.color.lightgrey_transparent);
		header.setImageResource(R.drawable.navigation_accept);
		header.setPadding(
				getResources().getDimensionPixelSize(R.dimen.element_margin),
				getResources().getDimensionPixelSize(R.dimen.element_margin),
				getResources().getDimensionPixelSize(R.dimen.element_margin),
				getResources().getDimensionPixelSize(R.dimen.element_margin)
		);
		// The initial height is six element margins, e.g. 48 px for an 8 px margin.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.element_margin) * 6
		);
		header.setLayoutParams(params);
		header.setVisibility(View.VISIBLE);

		list.addHeaderView(header);

		// Runs before setAdapter, reading the adapter's state as it was when constructed.
		updateHeaderVisibility();

		list.setAdapter(adapter);

		return v;
	}


	/**
	 * Shows the list header while there are entries and the first one is hidden,
	 * collapses it otherwise.
	 */
	private void updateHeaderVisibility() {
		// The first item is read before the emptiness test; a null first item counts as hidden.
		NewsItem item = adapter.getItem(0);
		if(!adapter.isEmpty() && (item == null || !item.isNotHidden())) {
			// Only a header that was GONE is resized when shown again, to ten margins (80 px for
			// an 8 px margin); an already visible header keeps its current height, such as the
			// initial six margins.
			if(header.getVisibility() == View.GONE) {
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						getResources().getDimensionPixelSize(R.dimen.element_margin) * 10
				);
				header.setLayoutParams(params);
				header.setVisibility(View.VISIBLE);
			}
		} else {
			// Collapsed to a height of 1 and GONE, whether the adapter is empty or its first item
			// is not hidden.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					1
			);
			header.setLayoutParams(params);
			header.setVisibility(View.GONE);
		}
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	/**
	 * By EventBus naming this runs on the main thread, and only while registered between onStart
	 * and onStop; any exception from loading is swallowed.
	 */
	public void onEventMainThread(NewsChangedEvent event) {
		try {
			loadNews();
		} catch(Exception e) {}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if(id == R.id.menu_news_delete_all) {

			// These defaults serve type 0 and any type outside 1 to 4; the switch picks matching
			// title and confirmation text.
			int titleRes = R.string.userprofilegallery_delete_all;
			int textRes = R.string.news_deleteall_popup;
			switch(newsType) {
				case 3: {
					titleRes = R.string.news_deleteactivities;
					textRes = R.string.news_deleteall_popup_activities;
				} break;

				case 4: {
					titleRes = R.string.news_deletesystem;
					textRes = R.string.news_deleteall_popup_system;
				} break;

				case 1: {
					titleRes = R.string.news_deletecontent;
					textRes = R.string.news_deleteall_popup_content;
				} break;

				case 2: {
					titleRes = R.string.news_deletepeople;
					textRes = R.string.news_deleteall_popup_people;
				} break;
			}

			new ConfirmDialogFragment.ConfirmDialogBuilder()
			.setMessageRes(textRes)
			.setTitleRes(titleRes)
			.setPositiveListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletes through NewsManager for the current type and then reloads; the
					// tracked label is sent exactly as spelled.
					NewsManager.getInstance().deleteAll(newsType);
					loadNews();

					QuatschaApp.trackEvent("news", "delteAll", "", 0);
				}
			})
			.show(getFragmentManager(), "");

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// If the delete-all item already exists it is retitled for the type; otherwise it is added
		// with the same id so onOptionsItemSelected still matches it.
		MenuItem item = menu.findItem(R.id.menu_news_delete_all);
		if(item != null) {
			switch(newsType) {
				case 3: {
					item.setTitle(R.string.news_deleteactivities);
				} break;

				case 4: {
					item.setTitle(R.string.news_deletesystem);
				} break;

				case 1: {
					item.setTitle(R.string.news_deletecontent);
				} break;

				case 2: {
					item.setTitle(R.string.news_deletepeople);
				} break;

				default: {
					item.setTitle(R.string.userprofilegallery_delete_all);
				}
			}
		} else {
			switch(newsType) {
				case 3: {
					menu.add(Menu.NONE, R.id.menu_news_delete_all, Menu.NONE, R.string.news_deleteactivities);
				} break;

				case 4: {
					menu.add(Menu.NONE, R.id.menu_news_delete_all, Menu.NONE, R.string.news_deletesystem);
				} break;

				case 1: {
					menu.add(Menu.NONE, R.id.menu_news_delete_all, Menu.NONE, R.string.news_deletecontent);
				} break;

				case 2: {
					menu.add(Menu.NONE, R.id.menu_news_delete_all, Menu.NONE, R.string.news_deletepeople);
				} break;

				default: {
					menu.add(Menu.NONE, R.id.menu_news_delete_all, Menu.NONE, R.string.userprofilegallery_delete_all);
				}
			}

		}
	}


	@Override
	public void onStart() {
		super.onStart();

		loadNews();
		
		// Paired with the unregister call in onStop, so the two must stay symmetric.
		EventBus.getDefault().register(this);
	}

	
	@Override
	public void onStop() {
		super.onStop();
		
		EventBus.getDefault().unregister(this);
	}


	private void loadNews() {
		// Each load uses a fresh timed request id from connectionHelper.
		NewsManager.getInstance().load(connectionHelper, connectionHelper.newTimedRequestId(), false, false);
	}


	public void onNewsUpdated() {

	}
}
