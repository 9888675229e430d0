/*
 * Supplies the dropdown rows of a recipient chip field from a remote user search. ChipFilter runs
 * on the filter's worker thread. Empty input clears the filtered list; any other input sends a
 * user search request through the connection helper. Because performFiltering leaves
 * results.values null, publishResults then only clears the filtered list. The list actually
 * changes through updateUsers, which turns profiles into recipients and passes them to setItems.
 * setItems replaces the items, notifies the listener and refreshes the view. Rows come from
 * filteredItems when set, and from items otherwise.
 */
package at.meldalin.quatscha.views.chips;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.QuatschaImageView;

import java.util.ArrayList;
import java.util.List;

import app.util.ConnectionHelper;
import app.util.UiHelper;

import app.billing.AppConfig;
import app.billing.ActionCommands;
import app.billing.Logger;

/**
 * Adapter for the chip recipient dropdown list.
 *
 */
public abstract class ChipsAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;
    /**
     * setListener must be called before setItems runs, because setItems calls the listener without
     * a null check.
     */
    private OnResultListener listener;

    private List<Recipient> filteredItems;
    private List<Recipient> items;

    /**
     * Created on the thread that constructs the adapter, then handed to every row's image view.
     */
    private Handler handler = new Handler();

    /**
     * Stays null with the one-argument constructor, yet non-empty filtering calls it.
     */
    private ConnectionHelper source;


    /**
     * The type publishResults expects to find in results.values.
     */
    private static class FilterResult {
        public List<Recipient> items;
    }

    public ChipsAdapter(Context context, ConnectionHelper source) {
        this(context);
        this.source = source;
    }

    public ChipsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public Filter getFilter() {
        return new ChipFilter();
    }

    private void clearFilteredItems() {
        this.filteredItems = null;
    }

    private void showAllItems() {
        this.filteredItems = items;
    }


    /**
     * filteredItems is not reset here. A list set by showAllItems keeps being displayed until
     * publishResults clears it.
     */
    private void setItems(List<Recipient> items) {
        this.items = items;
        this.listener.onResult(items);
        this.notifyDataSetChanged();
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Recipient item = getDisplayedItems().get(position);
        String address = item.getAddress();

        // Rows are inflated only when no recycled view is offered.
        if (convertView == null) convertView = inflater.inflate(getLayoutResId(), parent, false);

        TextView textView = (TextView) convertView.findViewById(getTitleResId());
        QuatschaImageView imageView = (QuatschaImageView) convertView.findViewById(getImageResId());

        textView.setText(address);
        textView.setVisibility(View.VISIBLE);

        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            final int userId = item.getUserId();
            imageView.setThreadHandler(handler);
            UiHelper.setGenderProfileImage(userId, item.getContactId(), item.getType(), imageView, 1);
        }


        return convertView;
    }


    @Override
    public int getCount() {
        final List<Recipient> list = getDisplayedItems();
        // Before any items arrive both lists are null, so the count is 0 rather than an exception.
        return list != null ? list.size() : 0;
    }


    @Override
    public boolean isEnabled(int position) {
        return getDisplayedItems().get(position).isSelectable();
    }

    protected List<Recipient> getDisplayedItems() {
        return filteredItems != null ? filteredItems : items;
    }


    protected int getImageResId() {
        return R.id.chips_image;
    }


    protected int getTitleResId() {
        return R.id.chips_title;
    }


    protected int getLayoutResId() {
        return R.layout.view_chips_recipient_dropdown_item;
    }


    public Recipient getItem(int position) {
        return getDisplayedItems().get(position);
    }

    /**
     * {@link Filter} that starts a user search for the typed nickname.
     */
    private final class ChipFilter extends Filter {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((Recipient) resultValue).getAddress();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if(AppConfig.initialized) Logger.logDebug("start filtering. constraint: " + constraint + ", thread:" + Thread.currentThread());

            FilterResults results = new FilterResults();
            if (TextUtils.isEmpty(constraint)) {
                clearFilteredItems();
            } else {
                UserSearch search = new UserSearch();
                search.nickname = constraint.toString();
                // Sends a nickname search tagged with a fresh timed request id from source. Its
                // reply is not read in this method.
                ActionCommands.sendUserSearchRequest(0, search, 30, true, 0, source, source.newTimedRequestId());
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Each publish first drops the previous filter, so the full item list shows unless the
            // branch below sets it again.
            clearFilteredItems();

            final Object filterValue = results.values;
            if (filterValue != null) {
                FilterResult result = (FilterResult) filterValue;
                // Worked case: items holds 3 recipients and an empty result arrives. filteredItems
                // becomes those 3, setItems makes items empty, and the dropdown keeps showing the
                // old 3.
                if(result.items.size() == 0) {
                    showAllItems();
                }

                setItems(result.items);
            }
        }
    }


    public void setListener(OnResultListener listener) {
        this.listener = listener;
    }

    public static interface OnResultListener {
        void onResult(List<Recipient> result);
    }


    /**
     * A null list is ignored. Each profile becomes a Recipient by argument position: the nickname
     * as address, the user id as contact id, the photo id as user id, and the gender as type.
     */
    public void updateUsers(ArrayList<Profile> resultList) {
        if(resultList != null) {
            Logger.logInfo("userlist result: " + resultList.size());
            List<Recipient> items = new ArrayList<>();

            for (Profile item : resultList) {
                items.add(Recipient.create(item.getNickname(), item.getUserId(), item.getPhotoId(), item.getGender()));
            }

            setItems(items);
        }
    }

}
