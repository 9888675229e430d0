/*
 * Shows one profile attribute as a title and a formatted value, and when editing is enabled a tap
 * opens the matching input dialog. The constructor takes either a single SearchAttribute or an
 * AttributeGroup, whose first attribute decides the input type. Each click listener reads the
 * current value from the Profile and opens a dialog. Its nested dialog listener writes the newly
 * formatted answer into valueView and posts an AttributeChangedEvent with the attribute id and new
 * value on the default EventBus.
 */
package at.meldalin.quatscha.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.dialogs.InputDialogFragment;
import app.dialogs.ListDialog;
import app.chat.markup.FormattedMessage;
import app.model.AttributeGroup;
import app.util.BbCodeParser;
import app.util.UiHelper;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.ProfileSectionViews;
import at.meldalin.quatscha.entities.SearchAttribute;
import at.meldalin.quatscha.entities.SelectValue;
import at.meldalin.quatscha.erotiknd.R;
import app.events.AttributeChangedEvent;
import de.greenrobot.event.EventBus;

public class ProfileInfoAttributeView extends LinearLayout {
	TextView titleView;
	TextView valueView;
	private View separatorView;

	public ProfileInfoAttributeView(Activity context, FragmentManager fragmentManager, boolean showEditFunctionality, Object attributeObj, Profile profile, boolean showUnit, boolean shorten) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.element_margin_half));
		// Set in both branches; its inputType picks the edit listener further down.
		SearchAttribute attr;
		View view = LayoutInflater.from(context).inflate(R.layout.view_profileinfoattribute, this);
		titleView = view.findViewById(R.id.pia_title);
		valueView = view.findViewById(R.id.pia_value);
		separatorView = view.findViewById(R.id.pia_separator);

		if(attributeObj instanceof SearchAttribute){
			attr = ((SearchAttribute) attributeObj);
			titleView.setText(attr.label);

			String text = profile.getAnswerText((SearchAttribute) attributeObj, true, false);
			valueView.setText(ProfileSectionViews.highlightMatches(text));
		}else{
			// Any object that is not a SearchAttribute is cast to AttributeGroup, so other types
			// throw ClassCastException, and a group with no attributes fails at index 0.
			AttributeGroup attrGroup = (AttributeGroup)attributeObj;
			attr = attrGroup.attributes[0];
			titleView.setText(attrGroup.getName());

			// input type 4 is free text, shown with emoticons
			if(attr.inputType == 4){
				FormattedMessage m = BbCodeParser.parse(profile.describeCategory(attrGroup, showUnit, shorten));
				Spannable text = UiHelper.addEmoticons(context, m.toSpannable());
				valueView.setText(text);
			}else{
				String text = profile.describeCategory(attrGroup, showUnit, shorten);
				Spannable highlighted = ProfileSectionViews.highlightMatches(text);
				valueView.setText(highlighted);
			}
		}

		// An empty title is removed so only the value line remains.
		if(titleView.getText().length() == 0){
			titleView.setVisibility(View.GONE);
		}

		if(showEditFunctionality){
			// Type 1 attaches the single-select dialog, 2 the multi-select, 3 the integer input
			// and 4 the text input. Any other inputType leaves the view with no click listener.
			switch(attr.inputType){
				case 2:
					setOnClickListener(new MultiSelectListener(this, attr, profile, fragmentManager));
					break;
				case 1:
					setOnClickListener(new SingleSelectListener(this, attr, profile, fragmentManager));
					break;
				case 3:
					setOnClickListener(new IntInputListener(this, profile, attr, fragmentManager));
					break;
				case 4:
					setOnClickListener(new TextInputListener(this, profile, attr, fragmentManager));
					break;
			}
		}
	}

	public void hideSeparator(){
		separatorView.setVisibility(View.GONE);
	}

	public String getValue(){
		return valueView.getText().toString();
	}

	public void setValue(String value) {
		valueView.setText(value);
	}


	static class TextInputListener implements View.OnClickListener{
		final ProfileInfoAttributeView owner;
		final Profile profile;
		final SearchAttribute attribute;
		final FragmentManager fragmentManager;

		TextInputListener(ProfileInfoAttributeView owner, Profile profile, SearchAttribute attribute, FragmentManager fragmentManager) {
			this.owner = owner;
			this.profile = profile;
			this.attribute = attribute;
			this.fragmentManager = fragmentManager;
		}

		@Override
		public void onClick(View v) {
			// The cast assumes text attributes are stored as String. The stored text pre-fills a
			// dialog capped at 2000 characters and 7 lines, with the unit name as hint.
			String currentText = (String)profile.getAttribute(attribute.attributeId);
			new InputDialogFragment.InputDialogBuilder()
					.setHint(attribute.getUnitName())
					.setText(currentText)
					.setMaxLength(2000)
					.setMaxLines(7)
					.setTitle(owner.titleView.getText().toString())
					.setListener(new TextInputDialogListener(this)).show(fragmentManager, "");

		}

		static class TextInputDialogListener implements InputDialogFragment.InputListener {
			final TextInputListener listener;

			TextInputDialogListener(TextInputListener listener) {
				this.listener = listener;
			}

			@Override
			public void onInput(String value) {
				try {
					// Any exception while formatting or posting is swallowed; if formatting fails,
					// the old value stays shown and no event is posted.
					listener.owner.valueView.setText(listener.profile.formatAnswer(listener.attribute, value, true, false));
					EventBus.getDefault().post(new AttributeChangedEvent(listener.attribute.attributeId, value));
				}catch(Exception ignored){}
			}
		}
	}

	static class IntInputListener implements View.OnClickListener{
		final ProfileInfoAttributeView owner;
		final Profile profile;
		final SearchAttribute attribute;
		final FragmentManager fragmentManager;

		IntInputListener(ProfileInfoAttributeView owner, Profile profile, SearchAttribute attribute, FragmentManager fragmentManager) {
			this.owner = owner;
			this.profile = profile;
			this.attribute = attribute;
			this.fragmentManager = fragmentManager;
		}

		@Override
		public void onClick(View v) {
			// The cast assumes the attribute is stored as Integer, and unboxing a null value
			// throws. A negative stored value pre-fills an empty field.
			Integer currentVal = (Integer)profile.getAttribute(attribute.attributeId);
			new InputDialogFragment.InputDialogBuilder()
					.setHint(attribute.getUnitName())
					.setText(currentVal < 0 ? "" : currentVal + "")
					.setInputType(InputType.TYPE_CLASS_NUMBER)
					.setTitle(owner.titleView.getText().toString())
					.setListener(new IntInputDialogListener(this)).show(fragmentManager, "");

		}

		static class IntInputDialogListener implements InputDialogFragment.InputListener {
			final IntInputListener listener;

			IntInputDialogListener(IntInputListener listener) {
				this.listener = listener;
			}

			@Override
			public void onInput(String value) {
				int val;
				try {
					// Empty input becomes -1, which the click handler shows as empty: clearing the
					// field posts -1, and the next open shows "". Text that parseInt rejects is
					// swallowed, leaving the view and the event untouched.
					val = -1;
					if(!TextUtils.isEmpty(value)){
						val = Integer.parseInt(value);
					}
					listener.owner.valueView.setText(listener.profile.formatAnswer(listener.attribute, Integer.valueOf(val), true, false));
					EventBus.getDefault().post(new AttributeChangedEvent(listener.attribute.attributeId, val));
				}catch(Exception ignored){}
			}
		}
	}

	static class SingleSelectListener implements View.OnClickListener{
		final ProfileInfoAttributeView owner;
		final SearchAttribute attribute;
		final Profile profile;
		final FragmentManager fragmentManager;

		SingleSelectListener(ProfileInfoAttributeView owner, SearchAttribute attribute, Profile profile, FragmentManager fragmentManager) {
			this.owner = owner;
			this.attribute = attribute;
			this.profile = profile;
			this.fragmentManager = fragmentManager;
		}

		@Override
		public void onClick(View v) {
			new ListDialog.ListDialogBuilder()
				.setCancelable(true)
				.setItems(attribute.getOptionNames())
				.setTitleText(owner.titleView.getText().toString())
				.setItemListener(new SingleSelectDialogListener(this))
				.show(fragmentManager, "");
		}

		static class SingleSelectDialogListener implements DialogInterface.OnClickListener{
			final SingleSelectListener listener;

			SingleSelectDialogListener(SingleSelectListener listener) {
				this.listener = listener;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Negative which values, such as the DialogInterface button constants, change
				// nothing.
				if(which >= 0){
					// The new value has room for every option but sets only the chosen one:
					// picking index 2 sets options[2].type.
					SelectValue selVal = SelectValue.ofSize(listener.attribute.options.length);
					selVal.set(listener.attribute.options[which].type);
					listener.owner.valueView.setText(ProfileSectionViews.highlightMatches(listener.profile.formatAnswer(listener.attribute, selVal, true, false)));
					EventBus.getDefault().post(new AttributeChangedEvent(listener.attribute.attributeId, selVal));
				}
			}
		}
	}


	static class MultiSelectListener implements View.OnClickListener{
		final ProfileInfoAttributeView owner;
		final SearchAttribute attribute;
		final Profile profile;
		final FragmentManager fragmentManager;

		MultiSelectListener(ProfileInfoAttributeView owner, SearchAttribute attribute, Profile profile, FragmentManager fragmentManager) {
			this.owner = owner;
			this.attribute = attribute;
			this.profile = profile;
			this.fragmentManager = fragmentManager;
		}

		@Override
		public void onClick(View v){
			ListDialog.ListDialogBuilder builder = new ListDialog.ListDialogBuilder()
					.setCancelable(true)
					.setItems(attribute.getOptionNames());
			// Checked boxes start from the profile's current SelectValue. Unlike the other
			// dialogs, the title here is attribute.label, not the title shown in this view.
			builder.setMultiChoiceItems(
					attribute.selectedFlags((SelectValue) profile.getAttribute(attribute.attributeId)),
					new MultiSelectDialogListener(this))
					.setPositiveButton(R.string.ok).setTitleText(attribute.label).show(fragmentManager, "");
		}

		static class MultiSelectDialogListener implements ListDialog.ListItemsCallback{
			final MultiSelectListener listener;

			MultiSelectDialogListener(MultiSelectListener listener){
				this.listener = listener;
			}

			@Override
			public void onResult(boolean[] selections) {
				// Rebuilds the value from scratch with the type of each checked option, so
				// unchecked ones drop out: selections {true, false, true} sets options[0].type and
				// options[2].type. The loop assumes selections is no longer than options.
				SelectValue selVal = SelectValue.ofSize(listener.attribute.options.length);
				for(int i = 0; i < selections.length; i++) {
					if (selections[i]) {
						selVal.set(listener.attribute.options[i].type);
					}
				}

				listener.owner.valueView.setText(ProfileSectionViews.highlightMatches(listener.profile.formatAnswer(listener.attribute, selVal, true, false)));
				EventBus.getDefault().post(new AttributeChangedEvent(listener.attribute.attributeId, selVal));
			}
		}
	}
}
