/*
 * Lists Ticket entries as CommunityInquiryView rows, or one hint row when there are none. The
 * local day number and a Calendar are computed once in the constructor and passed to every row on
 * bind, so they stay fixed for the adapter's lifetime. setItems reverses the given list, and
 * prependItems inserts each ticket at the top, so rows appear in the reverse of the order the
 * caller supplies.
 */
package app.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.meldalin.quatscha.entities.Ticket;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.CommunityInquiryView;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class PeopleListAdapter extends BaseAdapter{	
	private List<Ticket> items;  
    private long todayDays;
    private Calendar calendar;
    
	private Context context;
    protected Handler handler;

    public PeopleListAdapter(Context context, List<Ticket> tickets, Handler handler) {
    	this.calendar = Calendar.getInstance();
    	// local day number since the epoch
    	this.todayDays = (System.currentTimeMillis() + calendar.getTimeZone().getOffset(System.currentTimeMillis())) / 86400000L;
    	
    	this.context = context;
    	this.items = tickets;
    	this.handler = handler;
    }
    
    /**
     * Requires items to be non-null; because each ticket goes in at index 0, [a, b] prepended to
     * [x] gives [b, a, x].
     */
    public void prependItems(List<Ticket> tickets){
    	for(Ticket t : tickets)
    		items.add(0, t);
    	notifyDataSetChanged();
    }
    
    public List<Ticket> getItems(){
    	return items;
    }
    
    public void setItems(List<Ticket> tickets){
    	// Reverses the caller's list in place, and the adapter then holds that same list object.
    	Collections.reverse(tickets);
    	this.items = tickets;
    	notifyDataSetChanged();
    }
    
    public int getCount(){
        // One row for the hint when the list is null or empty.
        return items != null && items.size() > 0 ? items.size() : 1;
    }

    public Object getItem(int position){
    	if(items != null && position < items.size())
    		return items.get(position);
        return null;
    }

    public long getItemId(int position){
        return position;
    }

    public View getView(int position, View v, ViewGroup parent){
    	if(items == null || items.size() == 0){
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.view_emptylist, parent, false);

			View text = view.findViewById(R.id.emptylist_click);
			TextView hint = (TextView)view.findViewById(R.id.emptylist_text);
			ImageView pic = (ImageView)view.findViewById(R.id.emptylist_pic);

			pic.setImageResource(R.drawable.peoplelist_empty);
			view.setBackgroundColor(context.getResources().getColor(R.color.background));

			text.setVisibility(View.GONE);
			hint.setText(R.string.communityinquiries_hint);

			return view;
    	}
    	
		Ticket ticket = (Ticket)getItem(position);
		if(ticket != null){
	        // A recycled hint view fails the instanceof check and is replaced with a new row view.
	        if(v == null || !(v instanceof CommunityInquiryView))
	            v = new CommunityInquiryView(context);
	        
			((CommunityInquiryView)v).bind(ticket, handler, todayDays, calendar);
		}
        
        return v;
    }
    
}
