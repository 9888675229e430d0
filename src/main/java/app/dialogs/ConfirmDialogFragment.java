/*
 * Builds a confirmation dialog from settings collected in a serializable builder.
 * ConfirmDialogBuilder.show puts the builder into the fragment's arguments under "builder".
 * onCreateDialog reads it back, copies its fields into the fragment and turns them into an
 * AlertDialog. For each text slot a nonzero resource id wins over a string, and the positive and
 * negative buttons fall back to Yes and No when neither is given.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import at.meldalin.quatscha.erotiknd.R;

import app.billing.Logger;

import java.io.Serializable;

public class ConfirmDialogFragment extends DialogFragment
{
	private int titleRes;
	private int messageRes;
	private int positiveRes;
	private int negativeRes;
	private int neutralRes;

	private String title;
	private CharSequence message;
	private String positiveText;
	private String negativeText;
	private String neutralText;

	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;
	private DialogInterface.OnClickListener neutralListener;

	private boolean cancelable = true;

	/**
	 * Copies field by field so the rest of onCreateDialog reads only the fragment's own state.
	 * Transient builder fields arrive as null if the builder went through serialization.
	 */
	private void copyFromBuilder(ConfirmDialogBuilder builder)
	{
		Logger.logInfo("YND SETDATA " + builder);

		titleRes = builder.titleRes;
		messageRes = builder.messageRes;
		positiveRes = builder.positiveRes;
		negativeRes = builder.negativeRes;
		neutralRes = builder.neutralRes;

		title = builder.title;
		message = builder.message;
		positiveText = builder.positiveText;
		negativeText = builder.negativeText;
		neutralText = builder.neutralText;

		positiveListener = builder.positiveListener;
		negativeListener = builder.negativeListener;
		neutralListener = builder.neutralListener;

		cancelable = builder.cancelable;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedState)
	{
		Logger.logInfo("YND ONCREATEDIALOG");
		// Requires arguments set by ConfirmDialogBuilder.show. A fragment created any other way
		// has no arguments, and getArguments() returns null here.
		ConfirmDialogBuilder builder = (ConfirmDialogBuilder) this.getArguments().getSerializable("builder");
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

		// Example: messageRes 0 with message "Delete?" shows that text. messageRes 0 with an empty
		// or null message leaves the dialog without a message.
		if (messageRes != 0)
		{
			b.setMessage(messageRes);
		}
		else if (!TextUtils.isEmpty(message))
		{
			b.setMessage(message);
		}

		if (positiveRes != 0)
		{
			b.setPositiveButton(positiveRes, positiveListener);
		}
		else if (!TextUtils.isEmpty(positiveText))
		{
			b.setPositiveButton(positiveText, positiveListener);
		}
		else
		{
			// Reached when positiveRes is 0 and positiveText is null or empty, so every dialog has
			// a positive button; the negative button gets No the same way.
			b.setPositiveButton(R.string.Yes, positiveListener);
		}

		if (negativeRes != 0)
		{
			b.setNegativeButton(negativeRes, negativeListener);
		}
		else if (!TextUtils.isEmpty(negativeText))
		{
			b.setNegativeButton(negativeText, negativeListener);
		}
		else
		{
			b.setNegativeButton(R.string.No, negativeListener);
		}

		// Unlike the other two buttons there is no default here, so the neutral button appears
		// only when a resource id or a text was supplied.
		if (neutralRes != 0)
		{
			b.setNeutralButton(neutralRes, neutralListener);
		}
		else if (!TextUtils.isEmpty(neutralText))
		{
			b.setNeutralButton(neutralText, neutralListener);
		}

		// DialogFragment applies its own cancelable flag to the dialog it shows, so the fragment
		// flag is set to the same value. Otherwise its default of true would override the
		// builder's choice.
		b.setCancelable(cancelable);
		setCancelable(cancelable);

		return b.create();
	}

	/**
	 * Each fluent setter returns this so calls chain. The builder doubles as the argument payload,
	 * so its non-transient fields must stay serializable.
	 */
	public static class ConfirmDialogBuilder implements Serializable
	{
		private int titleRes;
		private int messageRes;
		private int positiveRes;
		private int negativeRes;
		private int neutralRes;

		private String title;
		/**
		 * The message and the three listeners are transient, so serialization never writes them.
		 * They come back null when the builder is restored from serialized form; the dialog then
		 * shows no message, and the buttons only close it.
		 */
		private transient CharSequence message;
		private String positiveText;
		private String negativeText;
		private String neutralText;

		private transient DialogInterface.OnClickListener positiveListener;
		private transient DialogInterface.OnClickListener negativeListener;
		private transient DialogInterface.OnClickListener neutralListener;

		private boolean cancelable = true;

		public ConfirmDialogBuilder setCancelable(boolean cancelable)
		{
			this.cancelable = cancelable;
			return this;
		}

		public ConfirmDialogBuilder setMessageRes(int messageRes)
		{
			this.messageRes = messageRes;
			return this;
		}

		public ConfirmDialogBuilder setMessage(CharSequence message)
		{
			this.message = message;
			return this;
		}

		public ConfirmDialogBuilder setNegativeRes(int negativeRes)
		{
			this.negativeRes = negativeRes;
			return this;
		}

		public ConfirmDialogBuilder setNegativeText(String negativeText)
		{
			this.negativeText = negativeText;
			return this;
		}

		public ConfirmDialogBuilder setNegativeListener(DialogInterface.OnClickListener negativeListener)
		{
			this.negativeListener = negativeListener;
			return this;
		}

		public ConfirmDialogBuilder setPositiveRes(int positiveRes)
		{
			this.positiveRes = positiveRes;
			return this;
		}

		public ConfirmDialogBuilder setPositiveText(String positiveText)
		{
			this.positiveText = positiveText;
			return this;
		}

		public ConfirmDialogBuilder setPositiveListener(DialogInterface.OnClickListener positiveListener)
		{
			this.positiveListener = positiveListener;
			return this;
		}

		public ConfirmDialogBuilder setTitleRes(int titleRes)
		{
			this.titleRes = titleRes;
			return this;
		}

		public ConfirmDialogBuilder setTitle(String title)
		{
			this.title = title;
			return this;
		}

		public void show(FragmentManager manager, String tag)
		{
			ConfirmDialogFragment dialog = new ConfirmDialogFragment();
			Bundle args = new Bundle();
			args.putSerializable("builder", this);
			dialog.setArguments(args);
			dialog.show(manager, tag);
		}
	}
}
