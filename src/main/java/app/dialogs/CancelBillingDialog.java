/*
 * Collects a reason for cancelling billing through a radio group and optional text fields, and
 * records the result as a tracking event. Choosing an option enables the send button, stores a
 * reason key and shows only the hint or text field tied to that option. On send, the listener
 * checks the selection and any required text; when input is missing it clears dismissAllowed, and
 * the overridden dismiss() then keeps the dialog open for that one click. A "shown" event is
 * recorded as soon as the dialog is constructed.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;

public class CancelBillingDialog extends AlertDialog {

    private RadioGroup reasonGroup;
    private View view;
    /**
     * A button handler sets this to false to veto the dismiss the dialog runs after each button
     * click; dismiss() sets it back to true every time.
     */
    private boolean dismissAllowed = true;
    /**
     * Reason key set by the radio listener; it stays null until an option is chosen.
     */
    private String reason;

    public CancelBillingDialog(final Context context) {
        super(context);
        
        QuatschaApp.trackEvent("cancelbilling", "shown", "", 0L);
        
        final LayoutInflater inflater = LayoutInflater.from(context);
        setTitle(R.string.cancelbilling_title);

        view = inflater.inflate(R.layout.fragment_cancelbilling, null);

        reasonGroup = (RadioGroup)view.findViewById(R.id.cancelbilling_radiogroup);
        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any choice enables send, even one that still needs text; the text check happens
                // on click.
                getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

                if(checkedId == R.id.cancelbilling_reason1)
                    reason = "tooexpensive";

                if(checkedId == R.id.cancelbilling_reason2) {
                    view.findViewById(R.id.cancelbilling_reason2_hint).setVisibility(View.VISIBLE);
                    reason = "nocreditcard";
                } else
                    view.findViewById(R.id.cancelbilling_reason2_hint).setVisibility(View.GONE);

                if(checkedId == R.id.cancelbilling_reason3) {
                    reason = "othermethode";
                    view.findViewById(R.id.cancelbilling_reason3_hint).setVisibility(View.VISIBLE);
                } else
                    view.findViewById(R.id.cancelbilling_reason3_hint).setVisibility(View.GONE);

                if(checkedId == R.id.cancelbilling_reason4) {
                    reason = "otherreason";
                    view.findViewById(R.id.cancelbilling_reason4_reason).setVisibility(View.VISIBLE);
                } else
                    view.findViewById(R.id.cancelbilling_reason4_reason).setVisibility(View.GONE);
            }
        });

        setView(view);

        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ecm_btnsend_txt), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int businessId = reasonGroup.getCheckedRadioButtonId();
                // With nothing checked the id is -1, so the click only blocks the dismiss and
                // records nothing.
                if(businessId == -1) {
                    dismissAllowed = false;
                    return;
                }
                
                EditText reasonText = null;
                if(businessId == R.id.cancelbilling_reason3) {
                    reasonText = (EditText)view.findViewById(R.id.cancelbilling_reason3_hint);
                }
                if(businessId == R.id.cancelbilling_reason4) {
                    reasonText = (EditText)view.findViewById(R.id.cancelbilling_reason4_reason);
                }
                // Options 3 and 4 need non-empty text: an empty field gets an error and focus, and
                // the dialog stays open. Otherwise option 4 with "too slow" records "otherreason -
                // too slow", while option 1 records just "tooexpensive".
                if (reasonText != null && reasonText.getText().toString().equals("")) {
                    reasonText.setError(getContext().getString(R.string.report_reasonempty));
                    reasonText.requestFocus();
                    dismissAllowed = false;
                } else {
                    QuatschaApp.trackEvent("cancelbilling", (reasonText != null ? reason + " - " + reasonText.getText().toString() : reason), "", 0L);
                }
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel always closes, because the flag is true before the dismiss runs.
                dismissAllowed = true;
                QuatschaApp.trackEvent("cancelbilling", "canceled", "", 0L);
            }
        });
    }

    @Override
    public void dismiss() {
        if (dismissAllowed)
            super.dismiss();
        dismissAllowed = true;
    }
}
