/*
 * Keeps its own list of activity events for a RecyclerView. setItems replaces that list and
 * redraws every row, and findPosition finds an event's row by id. Each row is inflated from
 * view_activityevent and filled by its holder's bind. Every holder shares the adapter's one
 * Handler and host activity.
 */
package app.adapters;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import at.meldalin.quatscha.erotiknd.R;

import app.model.ActivityEvent;

import java.util.ArrayList;

/**
 * Activity events of one list, each shown by an ActivityEventViewHolder.
 */
public class ActivityEventAdapter extends RecyclerView.Adapter<ActivityEventViewHolder> {
    private final FragmentActivity activity;
    private final Handler handler = new Handler();
    /**
     * setItems copies the caller's events into this list, so later changes to the caller's list
     * show only after setItems is called again.
     */
    private final ArrayList<ActivityEvent> items = new ArrayList<ActivityEvent>();

    public ActivityEventAdapter(FragmentActivity activity, int listType) {
        this.activity = activity;
    }

    public void setItems(ArrayList<ActivityEvent> events) {
        items.clear();
        // A null list leaves the adapter empty instead of failing.
        if (events != null)
            items.addAll(events);
        notifyDataSetChanged();
    }

    /**
     * The position of the event with this id, or -1 if it is not listed.
     */
    public int findPosition(int eventId) {
        for (int i = 0; i < items.size(); i++) {
            // This is a linear scan, so with duplicate ids the first match wins.
            if (items.get(i).id == eventId)
                return i;
        }
        return -1;
    }

    @Override
    public ActivityEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to parent itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.view_activityevent, parent, false);
        return new ActivityEventViewHolder(view, handler, activity);
    }

    @Override
    public void onBindViewHolder(ActivityEventViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
