/*
 * Shows the result of content validation for the user's uploads as two sections, one built from
 * lists[0] and one from lists[1]. Both come from NewsManager.parseNews applied to the news item's
 * params. Each section has a count text, a UGCContentListView strip that opens the full list on
 * tap, and a separator. The second section can also be shown as a plain ListView backed by
 * nokAdapter. The switch icon toggles between the two views and flips listVisible. bind resets
 * that state, so the strip is shown again after each bind.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;
import app.adapters.ItemListAdapter;
import app.billing.NewsManager;
import app.model.ItemList;
import app.model.NewsItem;
import app.util.UiHelper;

public class NewsContentValidationView extends LinearLayout
{
    private TextView okCountText;
    private TextView nokCountText; 

	private RelativeLayout okContainer;
	private RelativeLayout nokContainer;
	private View okSeparator;
	private View nokSeparator;
	private UGCContentListView okList;
	private UGCContentListView nokList;
    private View separator;
	
    /**
     * When true, the strip nokList is the one showing, and the next tap on the icon switches to
     * nokListView.
     */
    private boolean listVisible = true;
    private ItemListAdapter nokAdapter;
	private ListView nokListView;
	private ImageView switchIcon;

    public NewsContentValidationView(Context context)
    {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.view_newscontentvalidation, this);
        setOrientation(LinearLayout.VERTICAL);

        okCountText = (TextView) view.findViewById(R.id.newcontentvalidation_tv_valOk);
        nokCountText = (TextView) view.findViewById(R.id.newcontentvalidation_tv_valNok);
        
        okContainer = (RelativeLayout) view.findViewById(R.id.newcontentvalidation_valOk);
        nokContainer = (RelativeLayout) view.findViewById(R.id.newcontentvalidation_valNok);
        
        okSeparator = view.findViewById(R.id.newcontentvalidation_sep_valOk);
        nokSeparator = view.findViewById(R.id.newcontentvalidation_sep_valNok);
        
        okList = (UGCContentListView) view.findViewById(R.id.newcontentvalidation_list_valOk);
        nokList = (UGCContentListView) view.findViewById(R.id.newcontentvalidation_list_valNok);
        
        separator = view.findViewById(R.id.newcontentvalidation_sep2);
        
        switchIcon = (ImageView) view.findViewById(R.id.newcontentvalidation_switch);
        nokListView = (ListView) view.findViewById(R.id.newcontentvalidation_listview_valNok);
        // The adapter is attached once here; bind only swaps its items.
        nokAdapter = new ItemListAdapter(context);
        nokListView.setAdapter(nokAdapter);
        
        switchIcon.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				if (listVisible)
				{
					// The icon now offers the way back to the strip. The adapter is notified so
					// the list draws the items set in the last bind.
					switchIcon.setImageResource(R.drawable.ic_dashboard_black_36dp);
					nokListView.setVisibility(View.VISIBLE);
					nokList.setVisibility(View.GONE);
					nokAdapter.notifyDataSetChanged();
				}
				else
				{
					switchIcon.setImageResource(R.drawable.ic_list_black_36dp);
					nokListView.setVisibility(View.GONE);
					nokList.setVisibility(View.VISIBLE);
				}
				
				// The flag flips after the views change, so it always names the state that was
				// just left behind.
				listVisible = !listVisible;
			}
		});
    }
    
    /**
     * Set the height of the given listView based on the number of rows and the fixed row height
     * @param listView the list view to resize
     */
    private void fitListHeight(ListView listView)
    {
    	// Without an adapter there are no rows, so the list keeps its current height.
    	ListAdapter adapter = listView.getAdapter();
	    if (adapter == null) 
	    {
	        return;
	    }
	    
	    Resources resources = listView.getResources();
	
	    // The height is added up instead of measured: one half margin, plus per row two half
	    // margins and one image size, plus the dividers between rows. For example, with a half
	    // margin of 8, an image size of 48, 3 rows and a divider of 1, the height is 8 + 3 * 64 +
	    // 2 = 202 pixels.
	    int totalHeight = resources.getDimensionPixelSize(R.dimen.element_margin_half);
	    
	    for (int i = 0; i < adapter.getCount(); i++) 
	    {
	        totalHeight += (2 * resources.getDimensionPixelSize(R.dimen.element_margin_half) 
	        		+ resources.getDimensionPixelSize(R.dimen.pmrow_image_size));
	    }
	
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
	    listView.setLayoutParams(params);
    }
    
    /**
     * Sets the values of all the views according to the given parameters. 
     *
     * @param newsItem news item 
     */
    public void bind(final Context context, final Handler threadHandler, final int listItemWidth, final NewsItem newsItem)
    {
        // Accepted uploads are in the first list, rejected ones in the second
    	final ItemList[] lists = NewsManager.parseNews(newsItem.params);
    	
    	// Each section is filled and shown only when its list has items; otherwise all three of
    	// its views are hidden.
    	if (lists[0].getItemCount() > 0)
    	{
	    	okList.init(threadHandler, listItemWidth);
	    	// The items are passed as a copy, while the click listener captures the ItemList
	    	// itself for the full list screen.
	    	okList.populate(lists[0].copyItems(), 2, false, true);
	    	okCountText.setText(context.getResources().getQuantityString(R.plurals.news_validated_content_positive, 
	    			lists[0].getItemCount(), lists[0].getItemCount()));
	    	
	    	okList.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					UiHelper.openUgcContentList(context, lists[0], context.getResources().getString(R.string.news_yourupload), 0);
				}
			});
	    	
	    	okContainer.setVisibility(View.VISIBLE);
		    okSeparator.setVisibility(View.VISIBLE);
		    okList.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		okContainer.setVisibility(View.GONE);
    		okSeparator.setVisibility(View.GONE);
    		okList.setVisibility(View.GONE);
    	}
    	
    	// The toggle state and icon are reset before the second section is filled. This matches
    	// nokListView being hidden there.
    	listVisible = true;
		switchIcon.setImageResource(R.drawable.ic_list_black_36dp);
    	
    	if (lists[1].getItemCount() > 0)
    	{
    		nokAdapter.setItems(lists[1].copyItems());
    		// Items are set before fitListHeight runs, because the height is computed from the
    		// adapter's current count.
    		fitListHeight(nokListView);
    		nokList.init(threadHandler, listItemWidth);
    		nokList.populate(lists[1].copyItems(), 2, false, true);
    		nokCountText.setText(context.getResources().getQuantityString(R.plurals.news_validated_content_negative, 
    				lists[1].getItemCount(), lists[1].getItemCount()));
    		nokList.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					UiHelper.openUgcContentList(context, lists[1], context.getResources().getString(R.string.news_yourupload), 0);
				}
			});
    		
    		nokContainer.setVisibility(View.VISIBLE);
    		nokSeparator.setVisibility(View.VISIBLE);
    		nokList.setVisibility(View.VISIBLE);
    		nokListView.setVisibility(View.GONE);
    	}
    	else
    	{
    		// The adapter is emptied so that switching to the list after a later bind cannot show
    		// rejected items from an earlier news item.
    		nokAdapter.setItems(null);
    		nokContainer.setVisibility(View.GONE);
    		nokSeparator.setVisibility(View.GONE);
    		nokList.setVisibility(View.GONE);
    		nokListView.setVisibility(View.GONE);
    	}
    	
    	// The middle separator appears only when both sections are shown.
    	separator.setVisibility(lists[0].getItemCount() > 0 && lists[1].getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }
}
