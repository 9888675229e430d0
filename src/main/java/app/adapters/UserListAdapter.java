/*
 * Shows profiles from an ArrayAdapter with a spacer row added above and below them, so row
 * positions are shifted by one from the underlying items. Data rows use a ViewHolder to bind the
 * avatar, three status indicators, a badge and a poke label, and both spacer rows return the same
 * shared View. Avatar update events refresh the list and, when the profile is present, apply the
 * update to it.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.UiHelper;

import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.QuatschaImageView;

import app.events.AvatarUpdateEvent;

public class UserListAdapter extends ArrayAdapter<Profile>{
    private LayoutInflater inflater;
    private Handler handler = new Handler();
    private View spacerView;
    private int avatarSize;
    
	@SuppressLint("NewApi")
	public UserListAdapter(Fragment fragment){
		// The layout id is given to the superclass, but getView inflates the rows itself.
		super(fragment.getActivity(), R.layout.view_userlist_item);
        this.inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        this.avatarSize = fragment.getResources().getDimensionPixelSize(R.dimen.img_size_userlist);

		spacerView = new View(fragment.getActivity());
		// This single view is returned for both the first and the last row.
		spacerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}
	
	public Profile findUserById(int userid){
		try{
			// Reads the underlying items by raw index rather than by shifted row; any exception
			// during the scan makes the method return null.
			for(int i=0; i<getCount(); i++){
				Profile u = getItem(i);
				if(u.getUserId() == userid)
					return u;
			}
		}
		catch(Exception e){}
		return null;
	}

	@Override
	public int getCount() {
		// Example: three profiles give five rows; positions 0 and 4 are spacers, and positions 1
		// to 3 show items 0 to 2.
		return super.getCount() + 2;
	}
	
	// first and last rows are spacers
	@Override
	public int getItemViewType(int position){
		return (position == 0 || position == (getCount() - 1)) ? 0 : 1;
	}
	
	@Override
	public int getViewTypeCount(){
		return 2;
	}
	
	public View getView(int pos, View v, ViewGroup vg){
		int t = getItemViewType(pos);
		
		if(t == 0)
			return spacerView;
		
		ViewHolder viewHolder;
		
		// Spacer views carry no tag, so a recycled spacer is never reused as a data row.
		if(v == null || v.getTag() == null) {			
			v = inflater.inflate(R.layout.view_userlist_item, vg, false);
			viewHolder = new ViewHolder();
			viewHolder.avatarView = (QuatschaImageView)v.findViewById(R.id.quatscha_imageview);
			viewHolder.verifiedDot = (ImageView)v.findViewById(R.id.user_dot_verified);
			viewHolder.userTypeDot = (ImageView)v.findViewById(R.id.user_dot_usertype);
			viewHolder.friendDot = (ImageView)v.findViewById(R.id.user_dot_friend);
			viewHolder.batchIcon = (ImageView)v.findViewById(R.id.useritem_batch);
			viewHolder.pokeText = (TextView)v.findViewById(R.id.useritem_poketext);
			v.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) v.getTag();
		}
		
		// Subtracts one to skip the leading spacer.
		final Profile user = getItem(pos - 1);
		viewHolder.avatarView.setThreadHandler(handler);
		viewHolder.avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The avatar size is forced from the dimension resource on every bind.
		viewHolder.avatarView.getLayoutParams().width = avatarSize;
		viewHolder.avatarView.getLayoutParams().height = avatarSize;
		UiHelper.setProfileImage(user, viewHolder.avatarView, 1);
		viewHolder.verifiedDot.setSelected(user.isMuted());
		viewHolder.userTypeDot.setImageResource(user.getMarkerDrawable());
		viewHolder.friendDot.setSelected(user.isVerified());
		
		if(user.hasAnyBadge()){
			viewHolder.batchIcon.setVisibility(View.VISIBLE);
			viewHolder.batchIcon.setImageResource(user.getBadgeIcon(true));
		}else{
			viewHolder.batchIcon.setVisibility(View.GONE);
		}
		
		// A pinned and recommended user gets the match label and recommended alone gets the poke
		// label; otherwise the label is hidden so a recycled row drops its old label.
		if(user.isPinned() && user.isRecommended()){
			viewHolder.pokeText.setVisibility(View.VISIBLE);
			viewHolder.pokeText.setText(R.string.profile_pokematch_short);
			viewHolder.pokeText.setBackgroundColor(getContext().getResources().getColor(R.color.darkred_lesstransparent));
		}else if(user.isRecommended()){
			viewHolder.pokeText.setVisibility(View.VISIBLE);
			viewHolder.pokeText.setText(R.string.profile_pokeme_short);
			viewHolder.pokeText.setBackgroundColor(getContext().getResources().getColor(R.color.yellow_lesstransparent));
		}else{
			viewHolder.pokeText.setVisibility(View.GONE);
		}
		
		return v;
	}
	
	private static class ViewHolder{
        public QuatschaImageView avatarView;
        public ImageView verifiedDot;
        public ImageView userTypeDot;
        public ImageView friendDot;
        public ImageView batchIcon;
        public TextView pokeText;
    }
	
	/**
	 * Refreshes once, then again after the update has been applied to a matching profile; if no
	 * profile matches, only the first refresh happens.
	 */
	public void onEventMainThread(AvatarUpdateEvent event) {
		notifyDataSetChanged();
		
		Profile user = findUserById(event.getUserId());
		if(user != null){
			event.applyTo(user);
			notifyDataSetChanged();
		}
	}
}
