/*
 * Feeds a list of message threads, each a ChatUser, into a list view, and chooses for each entry
 * between a recyclable thread row, a read divider, an icon row or a settings hint according to the
 * entry's kind. When there are no threads it reports a single position and draws an empty state
 * whose text and button depend on the value given to setEmptyType. Multi-select state is a set of
 * positions that toggleSelection flips and the rows use for highlighting. attachSelectionListener
 * wires a touch helper whose chosen positions are split by kind and by age value into four
 * FeedCache requests.
 */
package app.adapters;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.DynamicSupportView;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.ListSelectionHelper;
import at.meldalin.quatscha.views.MessageThreadRow;

import app.billing.AppConfig;
import app.billing.FeedCache;
import app.util.UiHelper;

import java.util.ArrayList;
import java.util.HashSet;

public class MessageThreadAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<ChatUser> threads;
    /**
     * Keyed by list position, not by thread, so entries survive setThreads until exitSelectionMode
     * clears them.
     */
    private HashSet<Integer> selectedPositions;
    private boolean selectionMode;
    private int emptyType;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the adapter, and every thread row shares it.
     */
    private Handler handler = new Handler();

    public MessageThreadAdapter(Activity c) {
        this.activity = c;
        selectedPositions = new HashSet<Integer>();
    }

    public boolean hasThreads() {
        return threads != null && threads.size() > 0;
    }

    public void enterSelectionMode() {
        selectionMode = true;
        // Only redraws; any positions already in selectedPositions are kept.
        notifyDataSetChanged();
    }

    public void exitSelectionMode() {
        selectedPositions.clear();
        selectionMode = false;
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Returns the live set, so changes the caller makes alter the adapter's selection.
     */
    public HashSet<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    @Override
    public int getCount() {
        int size = threads != null ? threads.size() : 0;
        // An empty or null list still reports one position, which getView turns into the
        // empty-state view; e.g. 0 threads gives 1, and 5 threads gives 5.
        return size == 0 ? 1 : size;
    }

    @Override
    public ChatUser getItem(int position) {
        // Returns null for the empty-state position, because position 0 is not below a size of 0.
        if (threads != null && position < threads.size())
            return threads.get(position);
        return null;
    }

    public void setThreads(final ArrayList<ChatUser> t) {
        if (t == null)
            threads = null;
        else
            threads = new ArrayList<ChatUser>(t);
        notifyDataSetChanged();
    }

    public void setEmptyType(final int type) {
        // Does not notify observers, so the new empty state appears only on the next redraw.
        emptyType = type;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (threads == null || threads.size() == 0) {
            // The empty view is inflated anew on every call and ignores convertView.
            View emptyView = LayoutInflater.from(activity).inflate(R.layout.view_emptylist, parent, false);
            Button button = (Button) emptyView.findViewById(R.id.emptylist_click);
            // Hidden first; each branch below makes it visible again with its own label and click
            // action.
            button.setVisibility(View.GONE);
            TextView emptyText = ((TextView) emptyView.findViewById(R.id.emptylist_text));
            ((ImageView) emptyView.findViewById(R.id.emptylist_pic)).setImageResource(R.drawable.privatemessage_empty);
            // Types 2, 1 and 3 each pick their own text and button, and any other value, including
            // the default 0, uses the general empty text; type 3 opens settings subpage 1, while
            // the other three open the single user picker.
            if (emptyType == 2) {
                emptyText.setText(R.string.privmsgthread_groupempty);
                button.setText(R.string.createroom_creategroup);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        UiHelper.openUserSelectSingle(activity);
                        QuatschaApp.trackEvent("messagethreadlist", "adapter_newgroupmsg", "", 0L);
                    }
                });
            } else if (emptyType == 1) {
                emptyText.setText(R.string.privmsgthread_friendsempty);
                button.setText(R.string.privmsgthread_emptytext);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        UiHelper.openUserSelectSingle(activity);
                        QuatschaApp.trackEvent("messagethreadlist", "adapter_newfriendmsg", "", 0L);
                    }
                });
            } else if (emptyType == 3) {
                emptyText.setText(R.string.privmsgthread_filteredempty);
                button.setText(R.string.filtered_settings);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        UiHelper.openSettingsSubpage(activity, 1);
                        QuatschaApp.trackEvent("messagethreadlist", "adapter_filtersettings", "", 0L);
                    }
                });
            } else {
                emptyText.setText(R.string.privmsgthread_empty);
                button.setText(R.string.privmsgthread_emptytext);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        UiHelper.openUserSelectSingle(activity);
                        QuatschaApp.trackEvent("messagethreadlist", "adapter_newmsg", "", 0L);
                    }
                });
            }
            return emptyView;
        }
        final ChatUser user = threads.get(position);

        if (user.isGuest() || user.isMale()) {
            MessageThreadRow row;
            // Without a getViewTypeCount override every kind shares one recycle pool, so
            // convertView may be a divider or hint view and is reused only when it really is a
            // row.
            if (convertView != null && convertView instanceof MessageThreadRow)
                row = (MessageThreadRow) convertView;
            else
                row = new MessageThreadRow(activity, handler);

            // Entries where isMale is true show a group picture and group mode; guest entries
            // instead show a profile picture plus the online, friend, type-dot and poke details.
            if (user.isMale())
                row.setGroupPic(user.id);
            else
                row.setProfilePic(user.id, user.getRole(), user.group);
            row.setMessage(user.info);
            row.setTime(user.avatar);
            if (user.isMale()) {
                row.setGroupMode(true, user.isMaleFriend());
            } else {
                row.setGroupMode(false, false);
                row.setVerified(user.isOnline());
                row.setFriend(user.isFriend());
                row.setUserTypeDotRes(user.getIconRes());
                row.setOnline(user.isPrivileged());
                row.setPoke(user.isAdult(), user.isVerified());
            }
            row.setTitle(user.name);
            row.setUnreadCount(user.age);

            if (selectedPositions.contains(Integer.valueOf(position)))
                row.swipingLayout.setBackgroundColor(activity.getResources().getColor(R.color.selected));

            return row;
        } else if (user.isFemaleKind())
            return activity.getLayoutInflater().inflate(R.layout.view_pmlist_readdivider, parent, false);
        else if (user.isOther()) {
            ImageView imageView = new ImageView(activity);
            imageView.setBackgroundResource(R.color.lightgrey_transparent);
            imageView.setImageResource(R.drawable.navigation_accept);
            imageView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.element_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.element_margin), activity.getResources().getDimensionPixelSize(R.dimen.element_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.element_margin));
            // The row is six element margins tall, with one margin of padding on each side of the
            // icon.
            imageView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(
                    R.dimen.element_margin) * 6));
            return imageView;
        } else if (user.isMuted()) {
            // Tapping the hint opens settings subpage 1 and turns the main-feature info off both
            // in memory and in the stored preference under "smfi".
            DynamicSupportView supportView = new DynamicSupportView(activity);
            supportView.setButtonText(R.string.privmsgthread_toomuch, R.string.privmsgthread_toomuch_btn);
            supportView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    UiHelper.openSettingsSubpage(activity, 1);
                    AppConfig.showMainFeatureInfo = false;
                    AppConfig.setBooleanPref("smfi", false);
                    QuatschaApp.trackEvent("messagethreadlist", "adapter_toomuchhint", "", 0L);
                }
            });
            return supportView;
        } else
            return null;
    }

    public void attachSelectionListener(ListView listView) {
        ListSelectionHelper helper = new ListSelectionHelper(listView, new ListSelectionHelper.SelectionCallback() {
            public boolean canSelect(int position) {
                // The helper may not select while selectionMode is on; otherwise it may select
                // only guest and male entries, which are the ones drawn as thread rows.
                if (selectionMode)
                    return false;
                ChatUser user = getItem(position);
                return user != null ? user.isGuest() || user.isMale() : false;
            }

            public void onItemsSelected(ListView view, int[] positions) {
                // Any selection turns off the main-feature info and persists that choice.
                AppConfig.showMainFeatureInfo = false;
                AppConfig.setBooleanPref("smfi", false);

                ArrayList<Integer> guestRoles = new ArrayList<Integer>(positions.length);
                ArrayList<Integer> groupRoles = new ArrayList<Integer>(positions.length);
                ArrayList<Integer> guestRoles2 = new ArrayList<Integer>(positions.length);
                ArrayList<Integer> groupRoles2 = new ArrayList<Integer>(positions.length);
                // Entries are split by kind and by whether age is 0; e.g. a guest with age 3 goes
                // to guestRoles, and a male entry with age 0 goes to groupRoles2. Positions whose
                // item is null, such as the empty-state slot, are skipped.
                for (int index : positions) {
                    ChatUser user = getItem(index);
                    if (user != null) {
                        if (user.isGuest()) {
                            if (user.age == 0)
                                guestRoles2.add(user.getRole());
                            else
                                guestRoles.add(user.getRole());
                        } else if (user.isMale()) {
                            if (user.age == 0) {
                                // One male entry with age 0 and a rating shows a notification and
                                // returns before any request is sent, so the whole selection is
                                // dropped, including entries already sorted.
                                if (user.hasRating()) {
                                    InAppNotificationView.InAppNotification.showSuccess(R.string.activityevent_connectedgroup_message);
                                    return;
                                }
                                groupRoles2.add(user.getRole());
                            } else
                                groupRoles.add(user.getRole());
                        }
                    }
                }
                // All four requests are sent even when their lists are empty: guest non-zero to
                // requestDelete, male non-zero to requestBulkRemove, guest zero to requestUpdate
                // and male zero to requestRemove.
                FeedCache.getInstance().requestDelete(guestRoles);
                FeedCache.getInstance().requestBulkRemove(groupRoles);
                FeedCache.getInstance().requestUpdate(guestRoles2);
                FeedCache.getInstance().requestRemove(groupRoles2);
            }
        });
        // The helper receives both the touch and the scroll events of the list, replacing any
        // listeners set there before.
        listView.setOnTouchListener(helper);
        listView.setOnScrollListener(helper.getScrollListener());
    }

    public void toggleSelection(int position) {
        Integer pos = Integer.valueOf(position);
        // Flips this position's membership, and the redraw below lets the row highlight follow.
        if (selectedPositions.contains(pos))
            selectedPositions.remove(pos);
        else
            selectedPositions.add(pos);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
