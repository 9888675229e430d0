/*
 * Base for message rows that mix BB-code text with an optional picture or live media item and a
 * report menu. Subclasses inflate their layout, then call initImageView and setReportListener to
 * supply picImage and separatorView. setContent parses the raw content and hides the text view
 * when no part has visible text. It then lets applyContent set up the picture from the parsed
 * attributes and shows the text with emoticons added. The report popup reads the userId,
 * contentType and timestamp fields that subclasses set.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;

import app.billing.Logger;
import app.chat.markup.ChatMessage;
import app.chat.markup.FormattedMessage;
import app.util.BbCodeParser;
import app.util.ChatDialogs;
import app.util.ReportParams;
import app.util.UiHelper;
import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class PicMessageBaseView extends LinearLayout {
	protected QuatschaImageView picImage;
	protected Handler threadHandler;
	protected TextView titleView;
	protected TextView subtitleView;
	protected View separatorView;
	protected String userId;
	protected int contentType;
	protected long timestamp;

	public PicMessageBaseView(Context context) {
	  super(context);
	  setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
	}

	/**
	 * Hook run before picture setup, and only for messages whose parsed attributes map is present.
	 */
	protected void onPrepareContent(){}

	private void applyContent(FormattedMessage formattedMessage) {
		try {
			// Picture and separator start hidden, so a reused view shows no stale image when the
			// new message has no attributes.
			picImage.setVisibility(GONE);
			if(separatorView != null)
			  separatorView.setVisibility(GONE);
			HashMap<String, String> hash = formattedMessage.attributes;
			if (hash != null) {
				String action = hash.get("action");
				onPrepareContent();
				// A "live" action loads live media by id, owner and ctype, where ctype 1 selects
				// LiveImage and any other value LiveVideo. Every other attributes map, even one
				// without a picmsg entry, takes the picture-message branch.
				if (action != null && action.equals("live")) {
					picImage.setThreadHandler(threadHandler);
					picImage.setVisibility(VISIBLE);
					if(separatorView != null)
					  separatorView.setVisibility(VISIBLE);
					if (action.equals("live")) {
						// A missing or non-numeric id, ctype or owner makes parseInt throw, and
						// the outer catch logs that under "MV".
						int id = Integer.parseInt(formattedMessage.attributes.get("id"));
						final int ctype = Integer.parseInt(formattedMessage.attributes.get("ctype"));
						final int owner = Integer.parseInt(formattedMessage.attributes.get("owner"));
						picImage.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								UiHelper.openImageDetail(getContext(), id, ctype, owner);
							}
						});
						picImage.load(id, ctype == 1 ? MultimediaContentType.LiveImage : MultimediaContentType.LiveVideo, owner);
					}
				} else {
					String picmsg = formattedMessage.attributes.get("picmsg");
					String livecontentid = formattedMessage.attributes.get("livecontentid");
					String strAgeRating = formattedMessage.attributes.get("agerating");
					// Age rating defaults to 1 when the attribute is absent or empty. "3" gives 3,
					// and a non-numeric value throws to the outer catch.
					int ageRating = 1;
					if(!TextUtils.isEmpty(strAgeRating))
					  ageRating = Integer.valueOf(strAgeRating);

					picImage.setThreadHandler(threadHandler);
					picImage.setVisibility(VISIBLE);
					if(separatorView != null)
					  separatorView.setVisibility(VISIBLE);

					// Copied to an effectively final local so the click listener can capture it.
					int finalAgeRating = ageRating;
					picImage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Without a livecontentid a tap opens the plain picture detail.
								// With one, e.g. "42", it opens the picture with text for content
								// 42 with the age rating. Failures are logged, not thrown.
								if(TextUtils.isEmpty(livecontentid)){
									UiHelper.openPicMessageDetail(getContext(), picmsg);
								}else{
									UiHelper.openPicMessageWithText(getContext(), Integer.parseInt(livecontentid), picmsg, finalAgeRating);
								}
							} catch (Exception e) {
								Logger.logError("", e);
							}
						}
					});
					picImage.setAgeRating(ageRating);
					picImage.load(picmsg, MultimediaContentType.PicMsg, -1);

				}

			}


		} catch (Exception ex) {
			Logger.logError("MV", ex);
		}
	}

	private Spannable buildText(String content, String timeText) {
	  FormattedMessage formattedMessage = BbCodeParser.parse(content);

		boolean isMessageEmpty = true;
		// The message counts as empty only if every part's text is null or whitespace; zero parts
		// also count as empty.
		for(ChatMessage msg : formattedMessage.getParts()){
			if(msg.getText() != null && msg.getText().trim().length() > 0){
				isMessageEmpty = false;
			}
		}

		if(isMessageEmpty){
			titleView.setVisibility(GONE);
		}else{
			titleView.setVisibility(VISIBLE);
		}
		//set Pic Content
		applyContent(formattedMessage);


		// Time text is appended after a space only when the subtitle already has text, so an empty
		// subtitle stays empty. Each call appends to whatever the subtitle currently shows.
		if(subtitleView != null && timeText != null){
			CharSequence lastTxt = subtitleView.getText();
			if(!TextUtils.isEmpty(lastTxt)){
				subtitleView.setText(lastTxt + " " + timeText);
			}
		}

		SpannableStringBuilder ret = new SpannableStringBuilder();
		Spannable contentSpan = UiHelper.addEmoticons(getContext(), formattedMessage.toSpannable());
		ret.append(contentSpan);
		return ret;
	}

	protected void initImageView(QuatschaImageView imageView){
		picImage = imageView;
		picImage.setImageFitType(4);
		picImage.setOScaleType(ImageView.ScaleType.CENTER_CROP);
		// Height comes from the picmessage_height dimension and width is three quarters of it,
		// with integer division first: 402 px gives (402 / 4) * 3 = 300 px.
		int maxwidth = (int) getResources().getDimension(R.dimen.picmessage_height);
		picImage.setInitialHeight(maxwidth);
		picImage.setInitialWidth((maxwidth / 4) * 3);
	}

	protected void setReportListener(View view, final FragmentManager fragmentManager){
		// The report view doubles as separatorView, so applyContent's visibility changes also show
		// or hide the report control.
		separatorView = view;
		view.setOnClickListener(new OnClickListener() {
			@Override
		  public void onClick(View v) {
		    showReportMenu(v, getContext(), fragmentManager);
			}
		});
	}

	public void setContent(String content, String timeText) {
		titleView.setText(buildText(content, timeText));
	}

	/**
	 * Report and block entries always appear, and the settings entry only for PrivateMessageView
	 * instances. Report opens a non-cancelable, dismissible dialog titled with the pretext and the
	 * timestamp as day.month.year hour:minute, with contentType as priority. Block opens the block
	 * dialog for a Profile whose nickname is userId. Report fields never set keep their defaults:
	 * null, 0 and 0.
	 */
	public void showReportMenu(final View view, final Context context, final FragmentManager fragmentManager) {
		PopupMenu popup = new PopupMenu(context, view);
		Menu m = popup.getMenu();

		m.add(Menu.NONE, R.id.reportpic_report, 0, R.string.report_pmpic_report);
		m.add(Menu.NONE, R.id.reportpic_block, 0, R.string.report_pmpic_block);
		if(this instanceof PrivateMessageView){
			m.add(Menu.NONE, R.id.reportpic_settings, 0, R.string.report_pmpic_settings);
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				if(menuItem.getItemId() == R.id.reportpic_report){
					SimpleDateFormat sdf = new SimpleDateFormat ("dd.MM.yyyy HH:mm");
					ChatDialogs.showReportDialog(new ReportParams()
						.setCancelable(false)
						.setDismissible(true)
						.setPriority(contentType)
						.setTimestamp(timestamp)
					  .setTitle(getResources().getString(R.string.report_pmpic_pretext)+ " " + sdf.format(new Date(timestamp))), getContext());

				}else if(menuItem.getItemId() == R.id.reportpic_block){
					Profile p = new Profile();
					p.setNickname(userId);
					ChatDialogs.showBlockDialog(fragmentManager, p);
				}else if(menuItem.getItemId() == R.id.reportpic_settings){
					UiHelper.openSettingsMain(getContext());
				}
				// Reports the click as handled for every item, including unknown ids.
				return true;
			}
		});
		popup.show();
	}
}
