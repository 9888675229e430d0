/*
 * Lays out one chat message row: it inflates its layout and hands the picture and report views to
 * the PicMessageBaseView base, which fills the message text and picture through setContent.
 * Callers then style the row with applyState, setTime and setTitleWithColor. setReportInfo must
 * run before the report menu is used, so the menu has the sender, content type and timestamp.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.util.UiHelper;
import at.meldalin.quatscha.erotiknd.R;
import androidx.core.content.ContextCompat;

public class ChatMessageView extends PicMessageBaseView {
	private TextView timeView;
	private View separatorView2;
	private View timeContainerView;

	public ChatMessageView(final Context context, Handler threadHandler, final FragmentManager fragmentManager) {
		super(context);
        setOrientation(LinearLayout.VERTICAL);
        View ll = LayoutInflater.from(context).inflate(R.layout.view_chatmessage, this);
        // The base class writes the parsed message into titleView and appends time text to
        // subtitleView, so these two lookups decide which layout text gets which content.
        subtitleView = (TextView)ll.findViewById(R.id.chatmessage_title);
        titleView = (TextView)ll.findViewById(R.id.chatmessage_message);
        timeView = (TextView)ll.findViewById(R.id.chatmessage_time);
        timeContainerView = ll.findViewById(R.id.chatmessage_timecontainer);
        separatorView2 = ll.findViewById(R.id.chatmessage_sepa);

        initImageView((QuatschaImageView)ll.findViewById(R.id.chatmessage_pic));

        View v = ll.findViewById(R.id.chatmessage_reportPic);
	// The report view also becomes the base class separatorView, so applyContent shows it only
	// when the message carries a picture.
	setReportListener(v, fragmentManager);
        this.threadHandler = threadHandler;
	}

	private void hideTimeRow(){
		// The cast assumes the row sits in an AbsListView, because params of another type throw
		// ClassCastException. The row is kept 1 dp high instead of hidden, and new params are
		// created when none are set yet.
		AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) getLayoutParams();
		if(layoutParams != null){
			layoutParams.height = UiHelper.dpToPx(1);
			setLayoutParams(layoutParams);
		}else{
			setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, UiHelper.dpToPx(1)));
		}
		timeContainerView.setVisibility(GONE);
	}

	private void showTimeRow(){
		AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) getLayoutParams();
		if(layoutParams != null){
			layoutParams.height = LayoutParams.WRAP_CONTENT;
			setLayoutParams(layoutParams);
		}else{
			setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		}
		timeContainerView.setVisibility(VISIBLE);
	}

	/**
	 * When groupVisible is true, position 1 greys both texts and any other position blackens only
	 * the message text. Position 2 collapses the time row and every other position expands it.
	 * When not visible, the message text turns black and the time row is shown.
	 */
	public void applyState(int groupPosition, boolean groupVisible){
		if(groupVisible){
			if(groupPosition == 1){
				subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_lightergrey));
				titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_lightergrey));
			}else{
				titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
			}

			if(groupPosition == 2){
				hideTimeRow();
			}else{
				showTimeRow();
			}

		}else{
			titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
			showTimeRow();
		}
	}

	public void hideTitle(){
		subtitleView.setVisibility(GONE);
	}

	/**
	 * showSeparator only decides whether the separator's visibility is touched; with false the
	 * separator keeps its current state. Hiding the time leaves the container padding unchanged.
	 */
	public void setTime(String text, boolean showTime, boolean showSeparator){
		if(showTime){
			timeView.setVisibility(VISIBLE);
			timeView.setText(text);
			timeContainerView.setPadding(0, 0, 0, 0);
			if(showSeparator)
			  separatorView2.setVisibility(VISIBLE);
		}else{
			if(showSeparator)
			  separatorView2.setVisibility(GONE);

			timeView.setVisibility(GONE);
		}
	}

	public void setTitleWithColor(String text, int color){
		subtitleView.setText(text);
		subtitleView.setTextColor(color);
	}
	
	public void setReportInfo(String userId, int contentType, long timestamp){
		this.userId = userId;
		this.contentType = contentType;
		this.timestamp = timestamp;
	}
}
