/*
 * Shows a message with an optional title and one neutral button labelled from a resource, a string
 * or the default ok text. MessageDialogBuilder gathers the settings, and its show() stores it
 * under "builder" in the fragment arguments; onCreateDialog reads it back, copies it with
 * applyBuilder and builds the AlertDialog from the copied fields.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import at.meldalin.quatscha.erotiknd.R;

import java.io.Serializable;

public class MessageDialog extends DialogFragment {

	/**
	 * okListener is transient, so it is lost once the arguments are actually serialized.
	 * cancelable stays false unless setCancelable is called, and it overwrites the fragment's
	 * default of true.
	 */
	public static class MessageDialogBuilder implements Serializable {
		private transient DialogInterface.OnClickListener okListener;
		private int titleRes;
		private int messageRes;
		private int positiveRes;
		private String titleText;
		/**
		 * A CharSequence, so styled text can be passed as the message.
		 */
		private CharSequence messageText;
		private String positiveText;
		private boolean cancelable;

		public MessageDialogBuilder setCancelable( boolean c ) {
			this.cancelable = c;
			return this;
		}

		public MessageDialogBuilder setMessageRes( int res ) {
			this.messageRes = res;
			return this;
		}

		public MessageDialogBuilder setMessage( CharSequence c ) {
			this.messageText = c;
			return this;
		}

		public MessageDialogBuilder setOkListener( DialogInterface.OnClickListener okListener ) {
			this.okListener = okListener;
			return this;
		}

		public MessageDialogBuilder setTitle( int res ) {
			this.titleRes = res;
			return this;
		}
		
		public void show( FragmentManager manager, String tag ) {
			MessageDialog dialog = new MessageDialog();
			Bundle b = new Bundle();
			b.putSerializable( "builder", this );
			dialog.setArguments( b );
			dialog.show( manager, tag );
		}
	}

	private String titleText;
	private CharSequence messageText;

	private String positiveText;
	private boolean cancelable;

	private DialogInterface.OnClickListener okListener;

	private int titleRes;
	private int messageRes;
	private int positiveRes;
	
	public MessageDialog() {
		cancelable = true;
	}

	/**
	 * Expects a non-null builder, as show() supplies; it runs on every onCreateDialog.
	 */
	private void applyBuilder(MessageDialogBuilder builder) {
		titleRes = builder.titleRes;
		messageRes = builder.messageRes;
		positiveRes = builder.positiveRes;
		titleText = builder.titleText;
		messageText = builder.messageText;
		positiveText = builder.positiveText;
		okListener = builder.okListener;
		cancelable = builder.cancelable;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		MessageDialogBuilder builder = (MessageDialogBuilder) getArguments().getSerializable( "builder" );
		applyBuilder( builder );
		Builder b = new Builder( getActivity() );
		// A nonzero resource id wins over text, and empty text counts as unset, which leaves the
		// dialog without a title; the message follows the same order.
		if ( titleRes != 0 ) {
			b.setTitle( titleRes );
		} else if ( !TextUtils.isEmpty( titleText ) ) {
			b.setTitle( titleText );
		}
		if ( messageRes != 0 ) {
			b.setMessage( messageRes );
		} else if ( !TextUtils.isEmpty( messageText ) ) {
			b.setMessage( messageText );
		}
		
		// The neutral button is the single action; a null okListener still closes the dialog, just
		// without a callback.
		if ( positiveRes != 0 ) {
			b.setNeutralButton( positiveRes, okListener );
		} else if ( !TextUtils.isEmpty( positiveText ) ) {
			b.setNeutralButton( positiveText, okListener );
		} else {
			b.setNeutralButton( R.string.ok, okListener );
		}
		// DialogFragment pushes its own cancelable value onto the dialog, so both are set to stay
		// in step.
		b.setCancelable( cancelable );
		setCancelable( cancelable );
		return b.create();
	}

}
