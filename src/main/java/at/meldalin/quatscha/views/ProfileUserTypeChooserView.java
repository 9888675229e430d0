/*
 * Shows a row of three tappable type images with a title line for a profile, and maps the
 * profile's flags to one of four display states (0 for none, 1 to 3 for a type). init must run
 * first: it inflates the layout, stores the profile, wires the image clicks and calls updateView.
 * A tap on one's own profile goes to selectType. selectType writes flags to the profile, posts a
 * UserTypeEvent and re-derives the state through updateView. It then pushes the state to sibling
 * attribute views, either at once or after a confirm dialog. Each updateView reports the resulting
 * value to the ChooseListener, if one is set.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import at.meldalin.quatscha.entities.ProfileSectionViews;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import de.greenrobot.event.EventBus;
import androidx.core.content.ContextCompat;
import app.billing.SessionManager;
import app.dialogs.ConfirmDialogFragment;
import app.events.UserTypeEvent;
import app.util.UiHelper;

public class ProfileUserTypeChooserView extends RelativeLayout {


	/**
	 * Profile whose flags drive the display; when null, updateView shows no type and selectType
	 * writes no flags.
	 */
	private Profile user;

	/**
	 * Nickname put into the title strings on other users' profiles; stays null if init got no
	 * profile.
	 */
	private String userName;
	private View type2Container;
	/**
	 * Display state, 0 for no type and 1 to 3 for a type; the default 1 holds until a show method
	 * runs.
	 */
	private int value = 1;
	private ImageView type1Image;
	private ImageView type2Image;
	private ImageView type3Image;
	private TextView type1Text;
	private TextView type2Text;
	private TextView type3Text;

	/**
	 * Only on the viewer's own profile do taps change the type and the short labels appear for no
	 * type.
	 */
	private boolean isOwnProfile = false;
	/**
	 * When true, selectType applies the type to the attribute views without asking.
	 */
	private boolean changeImmediately = false;
	private TextView titleText;
	/**
	 * Optional target for applyAttribute; when null, the parent view is used.
	 */
	private ViewGroup attributeViewGroup;

	private ChooseListener chooseListener;

	public interface ChooseListener {
		void onTypeChosen(int value);
	}
	

	/**
	 * Inflates nothing, so init must run before any method that touches the child views.
	 */
	public ProfileUserTypeChooserView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProfileUserTypeChooserView(FragmentActivity context) {
		super(context);
	}

	/**
	 * The type argument is a flag value handed to the profile, and value is then re-derived from
	 * the profile by updateView, so value - 1 below already reflects the new choice. In server
	 * mode 4 the flow stops after updateView. Otherwise the change goes straight to the attribute
	 * views, or to a confirm dialog when countChangedValues reports at least one value that would
	 * change.
	 */
	private void selectType(FragmentActivity context, final int type) {
		if (user != null)
			user.applyFlagsWithSetting(type);
		EventBus.getDefault().post(new UserTypeEvent(type));
		updateView();

		if (SessionManager.getInstance().getServerMode() != 4) {
			if (changeImmediately) {
				applyAttribute();

			} else {
				int updCount = ProfileSectionViews.countChangedValues(
						getAttributeList(), value - 1);
				// With zero changed values nothing is asked and nothing is applied.
				if (updCount > 0) {

					new ConfirmDialogFragment.ConfirmDialogBuilder()
							.setTitleRes(R.string.dialog_erotictype_title)
							.setMessageRes(R.string.dialog_erotictype_question)
							.setNegativeRes(R.string.dialog_erotictype_nein)
							.setPositiveRes(R.string.dialog_erotictype_yes)
							.setPositiveListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									applyAttribute();

								}

							}).show(context.getSupportFragmentManager(),"");

				}
			}
		}
	}

	/**
	 * Maps value 1 to 3 to index 0 to 2.
	 */
	private void applyAttribute() {
		ProfileSectionViews.applyValues(getAttributeList(), value - 1);
	}

	/**
	 * The parent must be a ViewGroup; a view not yet attached has a null parent.
	 */
	private ViewGroup getAttributeList() {
		if (attributeViewGroup != null)
			return attributeViewGroup;
		return (ViewGroup) getParent();
	}

	/**
	 * The title is made visible first so an earlier GONE does not stick. For 0 it is hidden again
	 * only on one's own profile; on other profiles it keeps its earlier text. Mode 4 picks the
	 * gaytype strings and its own colors. Values outside 0 to 3 leave the title as it was.
	 */
	private void setValue(int value) {
		this.value = value;
		titleText.setVisibility(VISIBLE);
		switch (this.value) {
		case 0:
			if (isOwnProfile)
				titleText.setVisibility(GONE);
			break;
		case 1:
			if (SessionManager.getInstance().getServerMode() == 4) {
				if (isOwnProfile)
					titleText.setText(R.string.profile_gaytype1_me);
				else
					titleText.setText(getResources().getString(R.string.profile_gaytype1, userName));
				titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
			} else {
				if (isOwnProfile)
					titleText.setText(R.string.profile_type1_me);
				else
					titleText.setText(getResources().getString(R.string.profile_type1, userName));
				titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.yellow));
			}
			break;
		case 2:
			if (SessionManager.getInstance().getServerMode() == 4) {
				if (isOwnProfile)
					titleText.setText(R.string.profile_gaytype2_me);
				else
					titleText.setText(getResources().getString(R.string.profile_gaytype2, userName));
				titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.yellow));
			} else {
				if (isOwnProfile)
					titleText.setText(R.string.profile_type2_me);
				else
					titleText.setText(getResources().getString(R.string.profile_type2, userName));
				titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
			}
			break;
		case 3:
			if (SessionManager.getInstance().getServerMode() == 4) {
				if (isOwnProfile)
					titleText.setText(R.string.profile_gaytype3_me);
				else
					titleText.setText(getResources().getString(R.string.profile_gaytype3, userName));
				titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
			} else {
				if (isOwnProfile)
					titleText.setText(R.string.profile_type3_me);
				else
					titleText.setText(getResources().getString(R.string.profile_type3, userName));
				titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
			}
			break;
		}
	}

	/**
	 * Inflates the layout into this view, so each call adds the children again; call it once.
	 */
	public void init(FragmentActivity context,
			boolean ownProfile, Profile user) {
		
		LayoutInflater inf = LayoutInflater.from(context);
		setBackgroundColor(ContextCompat.getColor(context, R.color.lightgrey_transparent));

		View view =inf.inflate(R.layout.view_profileusertypechooser, this);

		this.user = user;
		if (user != null)
			this.userName = user.getNickname();
		this.isOwnProfile = ownProfile;
		// Compares the session user with the profile's user; with no profile the comparison is
		// against 0.
		boolean isSelf = SessionManager.getInstance().getUserId() == (user != null ? user.getUserId() : 0);

		titleText = (TextView) view.findViewById(R.id.putc_title);

		final boolean selfFinal = isSelf;
		type1Image = (ImageView) view.findViewById(R.id.putc_type1);
		type1Image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// own user without a type set: open the profile editor instead
				if (selfFinal && !ownProfile && value == 0)
					UiHelper.openEditProfileSubpage(context, 1);
				else
				{
					// Taps on another user's profile change nothing.
					if(!isOwnProfile)
						return;
					if (SessionManager.getInstance().getServerMode() == 4)
						selectType(context, 32768);
					else
						selectType(context, 32768);
				}
			}
		});
		type1Text = (TextView) view.findViewById(R.id.putc_type1text);

		type2Image = (ImageView) view.findViewById(R.id.putc_type2);
		type2Image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (selfFinal && !ownProfile && value == 0)
					UiHelper.openEditProfileSubpage(context, 1);
				else
				{
					if(!isOwnProfile)
						return;
					if (SessionManager.getInstance().getServerMode() == 4)
						selectType(context, 65536);
					else
						selectType(context, 65536);
				}
			}
		});
		type2Text = (TextView) view.findViewById(R.id.putc_type2text);



		type3Image = (ImageView) view.findViewById(R.id.putc_type3);
		type3Image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (selfFinal && !ownProfile && value == 0)
					UiHelper.openEditProfileSubpage(context, 1);
				else
				{
					if(!isOwnProfile)
						return;
					if (SessionManager.getInstance().getServerMode() == 4)
						selectType(context, 98304);
					else
						selectType(context, 98304);
				}
			}
		});
		type3Text = (TextView) view.findViewById(R.id.putc_type3text);

		// Only mode 4 replaces the short labels; other modes keep the layout's texts.
		if (SessionManager.getInstance().getServerMode() == 4)
		{
			type1Text.setText(R.string.profile_gaytype_short1);
			type2Text.setText(R.string.profile_gaytype_short2);
			type3Text.setText(R.string.profile_gaytype_short3);
		}
		type2Container = view.findViewById(R.id.putc_type2container);

		updateView();
	}

	public int getValue() {
		return value;
	}

	/**
	 * Needs init first, and the cast requires the container's layout params to be RelativeLayout
	 * params.
	 */
	public void applyTopMargin() {
		LayoutParams layoutParams = (LayoutParams) type2Container.getLayoutParams();
		layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.element_margin);
		type2Container.setLayoutParams(layoutParams);

	}

	/**
	 * Mode 3 tests low, medium, high and mode 4 tests active, both, passive, in that order, so the
	 * first match wins if several flags are set. In other modes with a profile, no show method
	 * runs and value stays as it was, yet the listener still receives it.
	 */
	public void updateView() {
		if (user != null) {

			if (SessionManager.getInstance().getServerMode() == 3) {
				if (user.isLow())
					showType1();
				else if (user.isMedium())
					showType2();
				else if (user.isHigh())
					showType3();
				else
					showNoType();
			} else if (SessionManager.getInstance().getServerMode() == 4) {
				if (user.isGayActive())
					showType1();
				else if (user.isGayBoth())
					showType2();
				else if (user.isGayPassive())
					showType3();
				else
					showNoType();

			}

		} else {
			showNoType();

		}
		if (chooseListener != null)
			chooseListener.onTypeChosen(value);

	}


	/**
	 * Mode 4 swaps image resources to highlight the first image, while other modes color its
	 * background and grey the rest; the short labels are hidden for every chosen type.
	 */
	public void showType1() {
		setValue(1);
		if (SessionManager.getInstance().getServerMode() == 4) {
			type1Image.setImageResource(R.drawable.social_profile_active_active);
			type2Image.setImageResource(R.drawable.social_profile_both);
			type3Image.setImageResource(R.drawable.social_profile_passive);
		} else {
			type1Image.setBackgroundResource(R.drawable.nd_circle_inner_yellow);
			type2Image.setBackgroundResource(R.drawable.nd_circle_inner_grey);
			type3Image.setBackgroundResource(R.drawable.nd_circle_inner_grey);
		}
		type1Text.setVisibility(GONE);
		type2Text.setVisibility(GONE);
		type3Text.setVisibility(GONE);
	}

	public void showType2() {
		setValue(2);
		if (SessionManager.getInstance().getServerMode() == 4) {
			type1Image.setImageResource(R.drawable.social_profile_active);
			type2Image.setImageResource(R.drawable.social_profile_both_active);
			type3Image.setImageResource(R.drawable.social_profile_passive);
		} else {
			type2Image
					.setBackgroundResource(R.drawable.nd_circle_inner_orange);
			type1Image.setBackgroundResource(R.drawable.nd_circle_inner_grey);
			type3Image.setBackgroundResource(R.drawable.nd_circle_inner_grey);
		}

		type1Text.setVisibility(GONE);
		type2Text.setVisibility(GONE);
		type3Text.setVisibility(GONE);
	}

	public void showType3() {
		setValue(3);
		if (SessionManager.getInstance().getServerMode() == 4) {
			type1Image.setImageResource(R.drawable.social_profile_active);
			type2Image.setImageResource(R.drawable.social_profile_both);
			type3Image.setImageResource(R.drawable.social_profile_passive_active);
		} else {
			type3Image.setBackgroundResource(R.drawable.nd_circle_inner_red);
			type1Image.setBackgroundResource(R.drawable.nd_circle_inner_grey);
			type2Image.setBackgroundResource(R.drawable.nd_circle_inner_grey);
		}

		type1Text.setVisibility(GONE);
		type2Text.setVisibility(GONE);
		type3Text.setVisibility(GONE);
	}

	/**
	 * All images are shown unhighlighted; the short labels become visible only on one's own
	 * profile, otherwise they keep their earlier visibility.
	 */
	public void showNoType() {
		setValue(0);
		if (SessionManager.getInstance().getServerMode() == 4) {
			type1Image.setImageResource(R.drawable.social_profile_active);
			type2Image.setImageResource(R.drawable.social_profile_both);
			type3Image.setImageResource(R.drawable.social_profile_passive);
		} else {
			type1Image.setBackgroundResource(R.drawable.nd_circle_inner_grey);
			type2Image.setBackgroundResource(R.drawable.nd_circle_inner_grey);
			type3Image.setBackgroundResource(R.drawable.nd_circle_inner_grey);
		}

		if (isOwnProfile) {
			type1Text.setVisibility(VISIBLE);
			type2Text.setVisibility(VISIBLE);
			type3Text.setVisibility(VISIBLE);
		}

	}

	public void setAttributeViewGroup(ViewGroup attributeViewGroup) {
		this.attributeViewGroup = attributeViewGroup;
	}

	public void setChangeImmediatley(boolean change) {
		this.changeImmediately = change;
	}

	public void setChooseListener(ChooseListener listener)
	{
		chooseListener = listener;
	}

	/**
	 * Replaces only the profile; the display changes on the next updateView, and userName from
	 * init is kept.
	 */
	public void setUser(Profile user) {
		this.user = user;
	}




}
