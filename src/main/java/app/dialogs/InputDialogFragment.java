/*
 * Asks the user for text in an AlertDialog and hands the result to an InputListener.
 * InputDialogBuilder.show stores the builder in the arguments; onCreateDialog copies its fields,
 * sets title and message, creates an EditText wrapped in a LinearLayout and adds two buttons. Only
 * the positive button reports input, by reading the EditText when clicked, while the negative
 * button just closes the dialog. For title, message, hint and both buttons, a nonzero resource id
 * takes precedence over the matching string.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import at.meldalin.quatscha.erotiknd.R;

import java.io.Serializable;

public class InputDialogFragment extends DialogFragment
{
	private int titleRes;
	private int positiveRes;
	private int negativeRes;
	private int hintRes;
	private int messageRes;
	private int inputType;
	private int maxLength;
	private int maxLines;

	private String title;
	private String positiveText;
	private String negativeText;
	private String hint;
	private String text;
	private String message;

	private InputListener listener;

	private boolean cancelable = true;

	private EditText editText;

	/**
	 * Reads editText at click time, so the listener gets whatever the user typed last. With no
	 * listener set, the positive button only closes the dialog.
	 */
	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (listener != null)
			{
				listener.onInput(editText.getText().toString());
			}
		}
	};

	/**
	 * The builder's listener is transient, so it is null here whenever the builder was restored
	 * from serialized form. In that case the positive button reports nothing.
	 */
	private void copyFromBuilder(InputDialogBuilder builder)
	{
		titleRes = builder.titleRes;
		positiveRes = builder.positiveRes;
		negativeRes = builder.negativeRes;
		hintRes = builder.hintRes;
		inputType = builder.inputType;
		maxLength = builder.maxLength;
		maxLines = builder.maxLines;

		title = builder.title;
		positiveText = builder.positiveText;
		negativeText = builder.negativeText;
		hint = builder.hint;
		text = builder.text;
		message = builder.message;

		messageRes = builder.messageRes;
		listener = builder.listener;
		cancelable = builder.cancelable;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedState)
	{
		// Requires arguments set by InputDialogBuilder.show. Without them getArguments() returns
		// null and no builder can be read.
		InputDialogBuilder builder = (InputDialogBuilder) this.getArguments().getSerializable("builder");
		copyFromBuilder(builder);

		androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
		if (titleRes != 0)
		{
			b.setTitle(titleRes);
		}
		else if (!TextUtils.isEmpty(title))
		{
			b.setTitle(title);
		}

		if (messageRes != 0)
		{
			b.setMessage(messageRes);
		}
		else if (!TextUtils.isEmpty(message))
		{
			b.setMessage(message);
		}

		editText = new EditText(getActivity());
		// These margins take effect because the EditText is placed inside the LinearLayout created
		// below. Start and end get element_margin, the top gets element_margin_half, and the
		// bottom gets none.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(getResources().getDimensionPixelSize(R.dimen.element_margin), getResources().getDimensionPixelSize(R.dimen.element_margin_half), getResources().getDimensionPixelSize(R.dimen.element_margin), 0);
		editText.setLayoutParams(lp);

		if (hintRes != 0)
		{
			editText.setHint(hintRes);
		}
		else if (!TextUtils.isEmpty(hint))
		{
			editText.setHint(hint);
		}

		if (!TextUtils.isEmpty(text))
		{
			editText.setText(text);
		}
		editText.setInputType(inputType);
		// setMaxLines is called after this, so the builder's limit, 1 by default, is the one left
		// on the field.
		editText.setSingleLine(false);
		editText.setMaxLines(maxLines);
		// Replaces any existing filters on the field. It is installed after the initial text, so
		// it limits what is typed afterwards: with the default of 256, input stops growing at 256
		// characters.
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

		LinearLayout editLayout = new LinearLayout(getActivity());
		editLayout.addView(editText);

		b.setView(editLayout);

		if (positiveRes != 0)
		{
			b.setPositiveButton(positiveRes, clickListener);
		}
		else if (!TextUtils.isEmpty(positiveText))
		{
			b.setPositiveButton(positiveText, clickListener);
		}
		else
		{
			// Fallback labels: ok when neither positiveRes nor positiveText is set, and cancel in
			// the same way for the negative button below.
			b.setPositiveButton(R.string.ok, clickListener);
		}

		if (negativeRes != 0)
		{
			b.setNegativeButton(negativeRes, null);
		}
		else if (!TextUtils.isEmpty(negativeText))
		{
			b.setNegativeButton(negativeText, null);
		}
		else
		{
			b.setNegativeButton(R.string.cancel, null);
		}

		// Set on both the AlertDialog builder and the fragment, because DialogFragment pushes its
		// own flag onto the dialog it shows.
		b.setCancelable(cancelable);
		setCancelable(cancelable);

		return b.create();
	}

	public interface InputListener
	{
		void onInput(String text);
	}

	/**
	 * The defaults give a single-line plain text field of at most 256 characters. As with
	 * ConfirmDialogBuilder, the non-transient fields travel in the fragment's arguments and must
	 * stay serializable.
	 */
	public static class InputDialogBuilder implements Serializable
	{
		private int titleRes;
		private int positiveRes;
		private int negativeRes;
		private int hintRes;
		private int messageRes;
		private int inputType = InputType.TYPE_CLASS_TEXT;
		private int maxLength = 256;
		private int maxLines = 1;

		private String title;
		private String positiveText;
		private String negativeText;
		private String hint;
		private String text;
		private String message;

		private transient InputListener listener;

		private boolean cancelable = true;

		public InputDialogBuilder setListener(InputListener listener)
		{
			this.listener = listener;
			return this;
		}

		public InputDialogBuilder setText(String text)
		{
			this.text = text;
			return this;
		}

		public InputDialogBuilder setTitleRes(int titleRes)
		{
			this.titleRes = titleRes;
			return this;
		}

		public InputDialogBuilder setTitle(String title)
		{
			this.title = title;
			return this;
		}

		public void show(FragmentManager manager, String tag)
		{
			InputDialogFragment dialog = new InputDialogFragment();
			Bundle args = new Bundle();
			args.putSerializable("builder", this);
			dialog.setArguments(args);
			dialog.show(manager, tag);
		}

		public InputDialogBuilder setNegativeRes(int negativeRes)
		{
			this.negativeRes = negativeRes;
			return this;
		}

		public InputDialogBuilder setCancelable(boolean cancelable)
		{
			this.cancelable = cancelable;
			return this;
		}

		public InputDialogBuilder setHintRes(int hintRes)
		{
			this.hintRes = hintRes;
			return this;
		}

		public InputDialogBuilder setHint(String hint)
		{
			this.hint = hint;
			return this;
		}

		public InputDialogBuilder setInputType(int inputType)
		{
			this.inputType = inputType;
			return this;
		}

		public InputDialogBuilder setMaxLength(int maxLength)
		{
			this.maxLength = maxLength;
			return this;
		}

		public InputDialogBuilder setMaxLines(int maxLines)
		{
			this.maxLines = maxLines;
			return this;
		}

		public InputDialogBuilder setMessageRes(int messageRes)
		{
			this.messageRes = messageRes;
			return this;
		}

		public InputDialogBuilder setMessage(String message)
		{
			this.message = message;
			return this;
		}

		public InputDialogBuilder setPositiveRes(int positiveRes)
		{
			this.positiveRes = positiveRes;
			return this;
		}
	}
}
