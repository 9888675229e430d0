/*
 * Shows the message thread list for a filter mode chosen from the arguments, and loads its data
 * over the EventBus. Each onResume posts a FeedRefreshEvent. Results come back as ThreadListEvent
 * on the main thread, and those for other filter modes are ignored. The subscription is registered
 * in onStart and dropped in onStop. Scrolling to the end asks FeedCache for more, guarded by the
 * loadingMore and loadingComplete flags. Those flags are reset when results arrive. Long clicks or
 * the mark menu start a contextual action mode, and its callback applies bulk FeedCache operations
 * to the selected guest and male entries.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.MessageThreadAdapter;
import app.base.BaseFragment;
import app.billing.FeedCache;
import app.events.ThreadListEvent;
import app.events.FeedRefreshEvent;
import app.util.TipHelper;
import app.util.UiHelper;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class MessageThreadListFragment extends BaseFragment {

	private static final String filterModeKey = null;

	private MessageThreadAdapter adapter;
	private ListView listView;
	private TextView hintView;
	private ActionMode actionMode;
	private int filterMode = 0;
	/**
	 * Set once FeedCache reports all threads of this mode as loaded; after that, scrolling no
	 * longer requests more.
	 */
	private boolean loadingComplete = false;
	/**
	 * Set while a refresh or a next page is in flight; it is cleared in onEventMainThread, so this
	 * blocks duplicate page requests.
	 */
	private boolean loadingMore = false;
	/**
	 * Keeps the list's original divider height so it can be restored after an empty result sets it
	 * to 0.
	 */
	private int dividerHeight = 0;

	private void requestThreads() {
		this.loadingMore = true;
		EventBus.getDefault().post(new FeedRefreshEvent(this.filterMode));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class already sees it during its own creation.
		super.configured = true;
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_msgthread_list, container, false);
		this.listView = (ListView) rootView.findViewById(R.id.msgth_list);
		this.dividerHeight = this.listView.getDividerHeight();
		this.hintView = (TextView) rootView.findViewById(R.id.msgth_hint);
		this.hintView.setText(UiHelper.fromHtmlCompat(this.getString(R.string.privmsgthread_filteredhint)));

		// Only list types 1 to 3 keep their value as the filter mode; any other value, such as 5
		// or a missing argument, falls back to mode 0.
		int listType = getArguments() != null ? getArguments().getInt("a.c.msgtht", 0): 0;

		switch (listType) {
			case 1:
				this.filterMode = 1;
				break;

			case 2:
				this.filterMode = 2;
				break;

			case 3:
				this.filterMode = 3;
				break;

			case 0:
			default:
				this.filterMode = 0;
				break;
		}

		if (savedInstanceState != null) {
			int filterModeCandidate = savedInstanceState.getInt(filterModeKey, -1);
			if (filterModeCandidate != -1) {
				this.filterMode = filterModeCandidate;
			}
		}

		this.adapter = new MessageThreadAdapter (getActivity());
		this.adapter.setEmptyType(this.filterMode);
		this.listView.setAdapter(this.adapter);

		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				// dismiss if there are no entries
				if (!MessageThreadListFragment.this.adapter.hasThreads()) {
					// Returning false leaves the long press unhandled while the list has no
					// threads or a selection is already running.
					return false;
				}

				if (actionMode != null) {
					return false;
				}

				final ChatUser info = MessageThreadListFragment.this.adapter.getItem(position);

				// Only guest or male entries can be selected; an entry with a rating shows a
				// message instead of starting selection.
				if (info.isGuest() || info.isMale()) {

					if (info.hasRating()) {
						InAppNotificationView.InAppNotification.showSuccess(R.string.activityevent_connectedgroup_message);
						return true;
					}

					((AppCompatActivity)getActivity()).startSupportActionMode(new MessageThreadListFragment.ContextualActionCallback());
					// startSupportActionMode calls onCreateActionMode, which assigns actionMode;
					// the check covers the case where the mode was not created.
					if (actionMode != null) {
						MessageThreadListFragment.this.adapter.toggleSelection(position);
						actionMode.setTitle(MessageThreadListFragment.this.adapter.getSelectedCount() + " " + getString(R.string.pmthreads_menu_markcount));
					}
					return true;
				}
				else {
					return false;
				}
			}
		});

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// dismiss if there are no entries
				if (!MessageThreadListFragment.this.adapter.hasThreads()) {
					return;
				}

				final ChatUser info = MessageThreadListFragment.this.adapter.getItem((int) id);

				// While selecting, a tap toggles the entry instead of opening it; outside
				// selection a male entry opens a group and a guest entry opens a private
				// conversation, both by the entry's role.
				if (info.isGuest() || info.isMale()) {

					if (actionMode != null) {
						if (info.hasRating()) {
							InAppNotificationView.InAppNotification.showSuccess(R.string.activityevent_connectedgroup_message);
							return;
						}

						MessageThreadListFragment.this.adapter.toggleSelection((int) id);
						actionMode.setTitle(MessageThreadListFragment.this.adapter.getSelectedCount() + " " + getString(R.string.pmthreads_menu_markcount));
						return;
					}

					if (info.isMale()) {
						UiHelper.openGroup(getActivity(), info.getRole());
					}
					else {
						UiHelper.openPrivateMessage(getActivity(), info.getRole(), false, false, null);
					}
				}
			}
		});

		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Fires when the last row is visible; for example, first 10 plus 5 visible equals
				// a total of 15.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					// check if there is more data to load
					if (!MessageThreadListFragment.this.loadingComplete && !MessageThreadListFragment.this.loadingMore && adapter.hasThreads()) {

						loadingMore = true;
						FeedCache.getInstance().requestMore(filterMode);
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
		});

		if (this.filterMode == 0) {
			new TipHelper(rootView, 1).showTip(true);
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.clearAdapterData();
	}

	public void onEventMainThread(ThreadListEvent event) {

		// Every instance receives every event, so results for other filter modes are dropped here.
		if (this.filterMode != event.filterMode) {
			return;
		}

		if (event.threads != null) {
			// An empty result hides the hint and removes the dividers; a non-empty one restores
			// them and shows the settings hint only in mode 3.
			if (event.threads.size() == 0) {
				this.listView.setDividerHeight(0);
				this.hintView.setVisibility(View.GONE);
			} else {
				this.listView.setDividerHeight(this.dividerHeight);
				if (this.filterMode == 3) {
					this.hintView.setVisibility(View.VISIBLE);
					this.hintView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							UiHelper.openSettingsSubpage(getActivity(), 1);
							QuatschaApp.trackEvent("messagethreadlist", "filterhint_clicked", "", 0L);
						}
					});
				} else {
					this.hintView.setVisibility(View.GONE);
				}
			}
			// A null thread list leaves the adapter untouched, but the loading flags below are
			// still updated.
			this.adapter.setThreads(event.threads);
		}

		// stop paging once all threads are loaded
		if (FeedCache.getInstance().isLoaded(this.filterMode)) {
			this.loadingComplete = true;
		}
		this.loadingMore = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_pmthreads_mark) {
			((AppCompatActivity)getActivity()).startSupportActionMode(new MessageThreadListFragment.ContextualActionCallback());
			QuatschaApp.trackEvent("messagethreadlist", "mark", "", 0L);
			return true;
		}
		else if (item.getItemId() == R.id.menu_pmthreads_dismissall) {

			FeedCache.getInstance().markAllRead(this.filterMode);
			QuatschaApp.trackEvent("messagethreadlist", "dismissAll", "", 0L);
			return true;
		}
		else if (item.getItemId() == R.id.menu_newmessage) {

			UiHelper.openUserSelectSingle(getActivity());
			QuatschaApp.trackEvent("messagethreadlist", "newMessage", "", 0L);
			return true;
		}
		else if (item.getItemId() == R.id.menu_pmthreads_notifications) {

			UiHelper.openSettingsSubpage(getActivity(), 2);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// stop action mode
		if (this.actionMode != null) {
			// Finishing calls onDestroyActionMode, which leaves selection mode and clears
			// actionMode.
			this.actionMode.finish();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs after onStart has registered with the EventBus, so the ThreadListEvent that answers
		// this refresh can reach onEventMainThread.
		this.requestThreads();
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	public void clearAdapterData() {
		if (this.adapter != null) {
			// release the thread list held by the adapter
			this.adapter.setThreads(null);
		}
	}

	public void finishActionMode() {

		// finish action mode
		if (this.actionMode != null) {
			this.actionMode.finish();
		}
	}

	///////////////////////////////////////////////////////////////////
	// Inner Classes
	///////////////////////////////////////////////////////////////////

	private final class ContextualActionCallback implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			// Selected entries are split by kind into two lists of roles, and each menu item sends
			// both lists to its own pair of FeedCache requests.
			if (item.getItemId() == R.id.menu_pmthreadscont_delete || item.getItemId() == R.id.menu_pmthreadscont_read) {

				final ArrayList<Integer> mailsToDelete = new ArrayList<Integer>(MessageThreadListFragment.this.adapter.getSelectedCount());
				final ArrayList<Integer> userToDelete = new ArrayList<Integer>(MessageThreadListFragment.this.adapter.getSelectedCount());

				for (Integer p : MessageThreadListFragment.this.adapter.getSelectedPositions()) {
					if (p == null) {
						continue;
					}

					ChatUser info = MessageThreadListFragment.this.adapter.getItem(p);
					if (info == null) {
						continue;
					}

					if (info.isGuest()) {
						mailsToDelete.add(info.getRole());
					}
					else if (info.isMale()) {
						userToDelete.add(info.getRole());
					}
				}

				if (item.getItemId() == R.id.menu_pmthreadscont_read) {
					FeedCache.getInstance().requestDelete(mailsToDelete);
					FeedCache.getInstance().requestBulkRemove(userToDelete);
				}
				else {
					FeedCache.getInstance().requestUpdate(mailsToDelete);
					FeedCache.getInstance().requestRemove(userToDelete);
				}
			}

			// The mode ends after any item is clicked, including items other than the two handled
			// ones.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			MessageThreadListFragment.this.adapter.exitSelectionMode();
			// Clearing the field lets the next long press or mark action start a new selection.
			actionMode = null;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			// Stored here because startSupportActionMode reaches this callback before returning,
			// and the click handlers test this field.
			actionMode = mode;
			MessageThreadListFragment.this.adapter.enterSelectionMode();
			actionMode.setTitle(MessageThreadListFragment.this.adapter.getSelectedCount() + " " + getString(R.string.pmthreads_menu_markcount));
			getActivity().getMenuInflater().inflate(R.menu.pmthreads_contextual, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false to report that the menu was not changed.
			return false;
		}
	}
}
