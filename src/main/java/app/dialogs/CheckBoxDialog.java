/*
 * Shows a confirmation dialog with an optional title and message, one checkbox and positive and
 * negative buttons, and reports the checkbox state to a callback when the positive button is
 * pressed. Callers fill a CheckBoxDialogBuilder and call its show(), which stores the builder in
 * the fragment's arguments; onCreateDialog reads it back and copies its fields with applyBuilder
 * before building the AlertDialog. For each text, a nonzero resource id wins over a non-empty
 * string, and the buttons fall back to the ok and cancel strings.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import at.meldalin.quatscha.erotiknd.R;

import java.io.Serializable;

public class CheckBoxDialog extends DialogFragment {

    /**
     * Called only from the positive button; cancel, back and the negative button report nothing.
     */
    public interface CheckBoxCallback {
        void onResult(boolean checked);
    }

    /**
     * Holds the settings between show() and onCreateDialog; a field left at 0, null or empty
     * counts as unset.
     */
    public static class CheckBoxDialogBuilder implements Serializable {
        /**
         * Transient, so the callback is lost when the arguments are actually serialized, for
         * example when the fragment is restored from saved state; the dialog still shows, but the
         * positive button then reports nothing.
         */
        private transient CheckBoxCallback callback;
        private int titleRes;
        private int positiveRes;
        private int negativeRes;
        private int checkBoxTextRes;
        private int messageRes;

        private String titleText;
        private String positiveText;
        private String negativeText;
        private String checkBoxText;
        private String messageText;

        private boolean cancelable;
        private boolean checked;

        /**
         * Defaults: cancelable, with the checkbox starting unchecked.
         */
        public CheckBoxDialogBuilder() {
            cancelable = true;
            checked = false;
        }

        public CheckBoxDialogBuilder setCancelable2(boolean c) {
            this.cancelable = c;
            return this;
        }

        public CheckBoxDialogBuilder setCheckBoxTextRes(int checkBoxTextRes) {
            this.checkBoxTextRes = checkBoxTextRes;

            return this;
        }

        public CheckBoxDialogBuilder setMessage(String message) {
            this.messageText = message;
            return this;
        }
        public CheckBoxDialogBuilder setPositiveButton(int res) {
            this.positiveRes = res;
            return this;
        }

        public CheckBoxDialogBuilder setCallback(CheckBoxCallback c) {
            this.callback = c;
            return this;
        }

        public CheckBoxDialogBuilder setTitle(int res) {
            this.titleRes = res;
            return this;
        }

        public void show(FragmentManager manager, String tag) {
            CheckBoxDialog dialog = new CheckBoxDialog();
            Bundle b = new Bundle();
            // The key "builder" must match the one onCreateDialog reads.
            b.putSerializable("builder", this);
            dialog.setArguments(b);
            dialog.show(manager, tag);
        }
    }

    private String titleText;
    private String positiveText;
    private String negativeText;
    private String checkBoxText;
    private String messageText;

    private CheckBoxCallback callback;
    private boolean cancelable;
    private boolean checked;

    private int titleRes;
    private int positiveRes;
    private int negativeRes;
    private int checkBoxTextRes;
    private int messageRes;
    private CheckBox checkBox;

    /**
     * Same defaults as the builder; applyBuilder replaces them in onCreateDialog.
     */
    public CheckBoxDialog() {
        cancelable = true;
        checked = false;
    }

    /**
     * Runs on each onCreateDialog, so a recreated dialog is rebuilt from the arguments again,
     * callback included if it survived.
     */
    private void applyBuilder(CheckBoxDialogBuilder builder) {
        titleRes = builder.titleRes;
        positiveRes = builder.positiveRes;
        negativeRes = builder.negativeRes;
        checkBoxTextRes = builder.checkBoxTextRes;
        messageRes = builder.messageRes;

        titleText = builder.titleText;
        positiveText = builder.positiveText;
        negativeText = builder.negativeText;
        checkBoxText = builder.checkBoxText;
        messageText = builder.messageText;

        callback = builder.callback;
        cancelable = builder.cancelable;
        checked = builder.checked;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // There is no null check: the arguments must hold a builder under "builder".
        CheckBoxDialogBuilder builder = (CheckBoxDialogBuilder)getArguments().getSerializable("builder");
        applyBuilder(builder);
        Builder b = new Builder(getActivity());

        if(titleRes != 0)
            b.setTitle(titleRes);
        else if(!TextUtils.isEmpty(titleText))
            b.setTitle(titleText);

        if(messageRes != 0)
            b.setMessage(messageRes);
        else if(!TextUtils.isEmpty(messageText))
            b.setMessage(messageText);

        // The checkbox is wrapped in a LinearLayout so its margins take effect: element_margin on
        // both sides, element_margin_half on top and none below.
        checkBox = new CheckBox(getActivity());
        LinearLayout layoutCheckBox = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(getResources().getDimensionPixelSize(R.dimen.element_margin), getResources().getDimensionPixelSize(R.dimen.element_margin_half),
                getResources().getDimensionPixelSize(R.dimen.element_margin), 0);
        checkBox.setLayoutParams(params);
        if(checkBoxTextRes != 0)
            checkBox.setText(checkBoxTextRes);
        else if(!TextUtils.isEmpty(checkBoxText))
            checkBox.setText(checkBoxText);
        checkBox.setChecked(checked);

        layoutCheckBox.addView(checkBox);

        b.setView(layoutCheckBox);

        if(positiveRes != 0)
            b.setPositiveButton(positiveRes, okListener);
        else if(!TextUtils.isEmpty(positiveText))
            b.setPositiveButton(positiveText, okListener);
        else
            b.setPositiveButton(R.string.ok, okListener);

        if(negativeRes != 0)
            b.setNegativeButton(negativeRes, null);
        else if(!TextUtils.isEmpty(negativeText))
            b.setNegativeButton(negativeText, null);
        else
            b.setNegativeButton(R.string.cancel, null);
        // DialogFragment applies its own cancelable value to the dialog, so both are set to keep
        // back and outside taps consistent.
        b.setCancelable(cancelable);
        setCancelable(cancelable);

        return b.create();
    }

    /**
     * Created with the fragment as a field initializer; it reads the checkbox at click time, so it
     * reports whatever state the user left.
     */
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(callback != null)
                callback.onResult(checkBox.isChecked());
        }
    };
}
