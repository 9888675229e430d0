/*
 * Shows the activity events of one list in a vertical RecyclerView. The list type, sort mode and
 * sort filter pick the list from ProfileListCache on each resume, on each SortEvent and on
 * reconnect. A non-null result from the cache is shown at once; otherwise nothing is shown until
 * onResponse gets a successful MessageLoadRequest. After the first display the view may scroll
 * once to an event id passed in the arguments. EventBus events reach the fragment only between
 * onStart and onStop.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ActivityEventAdapter;
import app.base.BaseFragment;
import app.billing.ProfileListCache;
import app.dialogs.EventSortDialog;
import app.events.ConnectionStateEvent;
import app.events.SortEvent;
import app.model.ActivityEvent;
import app.request.MessageLoadRequest;
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;
import network.ResponseEvent;

import java.util.ArrayList;

/**
 * Fragment that shows the events of a list.
 * The events can be sorted and filtered.
 */
public class ActivityEventsFragment extends BaseFragment
{
	/**
	 * Comes from the "a.c.List" argument, with -1 when it is missing; a list type saved in the
	 * instance state replaces it.
	 */
	private int listType = -1;
	/**
	 * The event to scroll to after the next display; -1 means no scroll.
	 */
	private int eventId = -1;
	/**
	 * Sent to the cache and to the sort dialog, and replaced by each SortEvent; sortMode is reset
	 * from the list type on every onCreateView, sortFilter is not.
	 */
	private int sortMode = 0;
	private int sortFilter = 0;

	private ActivityEventAdapter adapter;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;

	private void loadEvents()
	{
		// Each call takes a fresh timed request id from the connection helper.
		ArrayList<ActivityEvent> messages = ProfileListCache.getOrRequestList(listType, sortMode, sortFilter, connectionHelper, connectionHelper.newTimedRequestId());
		if (messages != null)
			showEvents(messages);
	}

	private void showEvents(ArrayList<ActivityEvent> messages)
	{

		// The adapter only exists after onCreateView, so a list that arrives before then is
		// dropped.
		if (adapter == null)
			return;

		adapter.setItems(messages);

		// Posting defers the scroll until the view's queue runs, after the adapter has taken the
		// new items, so findPosition and the scroll see the new list.
		recyclerView.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Scroll to the requested event
				if (eventId > -1)
				{
					final int position = adapter.findPosition(eventId);
					// -1 means the event is not in the current list, so a notice is shown instead
					// of a scroll.
					if (position == -1)
						InAppNotificationView.InAppNotification.showSuccess(R.string.activityevent_notavailable);
					else
						layoutManager.scrollToPositionWithOffset(position, 0);

					// Reset the event id after command execution as we have only
					//  to do this initially
					if (getArguments() != null)
						getArguments().putInt("a.c.event_id", -1);
					// Both the field and the argument are reset, so neither a later showEvents nor
					// a view rebuilt from the same arguments scrolls again.
					eventId = -1;
				}
			}
		});
	}

	@Override
	public void onResponse(ResponseEvent e)
	{
		super.onResponse(e);
		// A failure does not return here; the !isFailed() test below keeps failed responses away
		// from the adapter.
		if (e.isFailed())
			UiHelper.showResponseError(e);

		if (e.getRequest() instanceof MessageLoadRequest && !e.isFailed())
		{
			// Unchecked cast: a MessageLoadRequest response must carry an ArrayList of
			// ActivityEvent.
			ArrayList<ActivityEvent> messages = (ArrayList<ActivityEvent>) e.getData();
			showEvents(messages);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_activityevents, container, false);

		// Parameter
		listType = getArguments().getInt("a.c.List", -1);
		eventId = getArguments().getInt("a.c.event_id", -1 /* default */);

		// Default sort mode depends on the list type
		switch (listType)
		{
			// For example, list type 1 or 3 sorts with mode 1, and list type 2 or -1 sorts with
			// mode 0.
			case 1:
			case 3:

				sortMode = 1;
				break;

			default:
				sortMode = 0;
				break;
		}

		// Sort and filter/search button
		View sort = view.findViewById(R.id.sort);

		// Adapter
		adapter = new ActivityEventAdapter(getActivity(), listType);

		// Recycler view
		recyclerView = (RecyclerView) view.findViewById(R.id.list);

		layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

		recyclerView.setHasFixedSize(false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		// Sort
		sort.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Show dialog
				EventSortDialog dialog = new EventSortDialog();

				// Pass the current sort mode and filter
				Bundle arg = new Bundle();
				// The dialog gets the current mode and filter under "a.c.s" and "a.c.f".
				arg.putInt("a.c.s", sortMode);
				arg.putInt("a.c.f", sortFilter);
				dialog.setArguments(arg);

				dialog.show(getFragmentManager(), "sort");

				QuatschaApp.trackEvent("activityevent", "sortClick", "", 0L);
			}
		});

		// The saved list type is applied after sortMode was chosen from the argument's list type
		// above.
		if (savedInstanceState != null)
		{
			int savedListType = savedInstanceState.getInt("listtype", -1);
			if (savedListType != -1)
				listType = savedListType;

			// The scroll position is restored here and again in onViewStateRestored.
			layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable("pos"));
		}

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public void onEvent(SortEvent event)
	{
		// onEvent is delivered on the thread that posted the event, unlike onEventMainThread
		// below.
		sortMode = event.sort;
		sortFilter = event.filter;

		// reload data
		loadEvents();
	}

	public void onEventMainThread(ConnectionStateEvent connectionstate)
	{
		// The cache is cleared first so that getOrRequestList cannot hand back the list held
		// before the reconnect.
		if (connectionstate.connected)
		{
			// reload events from the server: the cached lists no longer hold
			ProfileListCache.clearCache();
			loadEvents();
			return;
		}

		// the changed event was updated in place: show it again
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		// The list is loaded on every resume, not only the first.
		super.onResume();

		// load msg data
		this.loadEvents();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		if (outState != null)
		{
			// Read back in onCreateView; "pos" holds the layout manager's scroll state.
			outState.putInt("listtype", listType);
			// save the position of recyclerview
			outState.putParcelable("pos", layoutManager.onSaveInstanceState());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Pairs with the unregister in onStop.
		de.greenrobot.event.EventBus.getDefault().register(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		de.greenrobot.event.EventBus.getDefault().unregister(this);
	}

	@Override
	public void onViewStateRestored(final Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

		// Applies the saved scroll state once more after the views have restored their own state.
		if (savedInstanceState != null)
		{
			// restore the position of recyclerview
			layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable("pos"));
		}
	}

	public void onEventsCleared()
	{
	}
}
