package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.UserInfo;
import at.meldalin.quatscha.erotiknd.R;
import app.billing.SessionManager;
import app.chat.markup.FormattedMessage;
import app.util.BbCodeParser;
import app.util.UiHelper;

/**
 * One comment row: author photo, nickname, rendered text, relative time, and delete and report
 * buttons.
 */
public class UgcCommentView extends RelativeLayout
{
	/** The nickname of the comment author. */
	private TextView nicknameView;
	/** The actual comment. */
	private TextView commentView;
	/** The time the comment was written. */
	private TextView timeView;
	/** Delete the comment. */
	private View deleteButton;
	/** Reports a comment or user. */
    private View reportButton;
	/** The profile photo for the comment author. */
	private QuatschaImageView profilePicView;

	public UgcCommentView(Context context, Handler threadHandler) 
	{
		super(context);
				
		// The bottom padding keeps consecutive comments apart.
		setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.element_margin));

		View view = LayoutInflater.from(context).inflate(R.layout.view_ugccomment, this);
		
		nicknameView = (TextView) view.findViewById(R.id.ugccomment_nickname);
		commentView = (TextView) view.findViewById(R.id.ugccomment_comment);
		timeView = (TextView) view.findViewById(R.id.ugccomment_time);
		deleteButton = view.findViewById(R.id.ugccomment_delete);
		reportButton = view.findViewById(R.id.ugccomment_report);
		profilePicView = (QuatschaImageView) view.findViewById(R.id.ugccomment_profilepic);
		profilePicView.setThreadHandler(threadHandler);
	}
	
	/**
	 * Binds itemData to the corresponding views. 
	 * 
	 * @param userInfo
	 *            the userinfo object that layouted
	 * @param deleteClickListener
	 * 			  set on the delete button
	 * @param reportClickListener
	 * 			  set on the report button
	 * @param allowDelete
	 * 				true if comment should be deletable (my album)
	 */
	public void bind(final UserInfo userInfo, final View.OnClickListener deleteClickListener, 
			final View.OnClickListener reportClickListener, final boolean allowDelete)
	{
	    UiHelper.setGenderProfileImage(userInfo.getPicId(), userInfo.getLocationId(), userInfo.getSex(), profilePicView,
	            1);
		nicknameView.setText(userInfo.getNickname());
		
		// The comment body is read from getPicUrl, parsed as BB code and then given emoticons.
		FormattedMessage parser = BbCodeParser.parse(userInfo.getPicUrl());
		Spannable text = parser.toSpannable();
		text = UiHelper.addEmoticons(getContext(), text);
		commentView.setText(text);
		
		// Minute resolution; times older than a week are shown as an absolute date.
		timeView.setText(DateUtils.getRelativeDateTimeString(getContext(), 
				userInfo.getTimestamp(), DateUtils.MINUTE_IN_MILLIS, 
				DateUtils.WEEK_IN_MILLIS, 0));
		
		// Check if delete button should be visible or not
		deleteButton.setVisibility(View.GONE);
		// The button is hidden first, so any exception here leaves it hidden.
		try
		{
			Profile profile = SessionManager.getInstance().getUser();
			
			// Needs a logged-in profile; then deleting is allowed for the album's owner
			// (allowDelete), the comment's author, VIPs and admins.
			if (profile != null && (allowDelete || profile.getUserId() == userInfo.getLocationId() 
					|| profile.isVip() || profile.isAdmin()))
			{
				deleteButton.setVisibility(View.VISIBLE);
				// The listeners read the comment's app id from the clicked view's tag.
				deleteButton.setTag(Integer.valueOf(userInfo.getAppId()));
				deleteButton.setOnClickListener(deleteClickListener);
			}
		}
		catch (Exception err)
		{
			// The delete button stays hidden
		}
		
		// Reporting is offered on every comment.
		reportButton.setVisibility(View.VISIBLE);
		reportButton.setTag(Integer.valueOf(userInfo.getAppId()));
		reportButton.setOnClickListener(reportClickListener);
	}
}
