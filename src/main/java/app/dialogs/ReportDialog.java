/*
 * Builds a report dialog that shows either a user-reason radio group or a content-reason group,
 * depending on params. Picking a radio button maps it to a numeric report code and shows its
 * matching free-text field. Send checks that a reason is selected and its text is filled, then
 * builds a message body and passes it to ServerActions.sendMessage. AlertDialog button clicks call
 * dismiss after the listener runs. Because of that, the overridden dismiss and the dismissAllowed
 * flag let a failed check keep the dialog open.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import at.meldalin.quatscha.erotiknd.R;

import app.billing.AppConfig;
import app.billing.ServerActions;
import app.billing.SessionManager;
import app.util.ReportParams;
import network.ResultCallback;

public class ReportDialog extends AlertDialog {

    private View contentView;
    private RadioGroup reasonGroup;

    /**
     * Set to false by the send handler when a check fails, so the dismiss that AlertDialog runs
     * right after the click is skipped.
     */
    private boolean dismissAllowed = true;

    /**
     * The flag is reset to true after each call, so exactly one dismiss is suppressed and later
     * closes work normally.
     */
    @Override
    public void dismiss() {
        if (dismissAllowed) {
            super.dismiss();
        }
        dismissAllowed = true;
    }

    public ReportDialog(final ReportParams params, Context context, final ResultCallback callback, final Object tag) {
        super(context);

        this.contentView = LayoutInflater.from(context).inflate(R.layout.fragment_report, null);
        this.reasonGroup = (RadioGroup) this.contentView.findViewById(R.id.reportuser_radiogroup);

        // When params.cancelable is false, the user-reason group is hidden. If dismissible is set,
        // reasonGroup is swapped to the content-reason group. If not, a not-validated notice
        // appears, reasonGroup still points at the hidden user group, and no send button is added.
        if (!params.cancelable) {
            reasonGroup.setVisibility(View.GONE);
            if (params.dismissible) {
                reasonGroup = (RadioGroup) this.contentView.findViewById(R.id.reportcontent_radiogroup);
                // Show group
                this.reasonGroup.setVisibility(View.VISIBLE);
            } else {
                this.contentView.findViewById(R.id.report_notvalidated).setVisibility(View.VISIBLE);
            }
        }

        // The "ru" language only shows an extra warning view; the option hiding for it happens at
        // the end of the constructor.
        if (AppConfig.defaultLanguage.equals("ru")) {
            this.contentView.findViewById(R.id.report_ruwarning).setVisibility(View.VISIBLE);
        }

        // For every new selection, each reason field is shown only when its own option is checked
        // and hidden otherwise. reportReason is set for the mapped options and keeps its previous
        // value for the rest.
        this.reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Send is re-enabled first, so the disturb branch further down can switch it off
                // again in the same call; swapping the order would leave disturb sendable.
                getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

                if (checkedId == R.id.reportuser_privdisturb) {
                    contentView.findViewById(R.id.reportuser_privdisturb_reason).setVisibility(View.VISIBLE);
                    reportReason = 5;
                } else {
                    contentView.findViewById(R.id.reportuser_privdisturb_reason).setVisibility(View.GONE);
                }
                if (checkedId == R.id.reportuser_fake) {
                    contentView.findViewById(R.id.reportuser_fake_reason).setVisibility(View.VISIBLE);
                    reportReason = 7;
                } else {
                    contentView.findViewById(R.id.reportuser_fake_reason).setVisibility(View.GONE);
                }
                if (checkedId == R.id.reportuser_pedo) {
                    reportReason = 9;
                    contentView.findViewById(R.id.reportuser_pedo_reason).setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.reportuser_pedo_reason).setVisibility(View.GONE);
                }
                if (checkedId == R.id.reportuser_other) {
                    reportReason = 10;
                    contentView.findViewById(R.id.reportuser_other_reason).setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.reportuser_other_reason).setVisibility(View.GONE);
                }
                if (checkedId == R.id.reportuser_rright) {
                    reportReason = 8;
                    contentView.findViewById(R.id.reportuser_rright_reason).setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.reportuser_rright_reason).setVisibility(View.GONE);
                }
                // The disturb option sets no report code; it shows a hint and leaves send disabled
                // until another option is picked.
                if (checkedId == R.id.reportuser_disturb) {
                    // Disable OK
                    contentView.findViewById(R.id.reportuser_disturbhint).setVisibility(View.VISIBLE);
                    getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    contentView.findViewById(R.id.reportuser_disturbhint).setVisibility(View.GONE);
                }
                if (checkedId == R.id.reportuser_pubdisturb) {
                    reportReason = 6;
                }

                if (checkedId == R.id.reportuser_sexdisturb) {
                    reportReason = 11;
                }

                if (checkedId == R.id.reportuser_underage) {
                    reportReason = 4;
                    contentView.findViewById(R.id.reportuser_underage_reason).setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.reportuser_underage_reason).setVisibility(View.GONE);
                }
                if (checkedId == R.id.reportcontent_underage) {
                    reportReason = 1;
                }
                if (checkedId == R.id.reportcontent_stolen) {
                    reportReason = 2;
                }
                if (checkedId == R.id.reportcontent_notallowed) {
                    reportReason = 3;
                }
                if (checkedId == R.id.reportcontent_picother) {
                    reportReason = 0;
                    contentView.findViewById(R.id.reportcontent_other_reason).setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.reportcontent_other_reason).setVisibility(View.GONE);
                }
            }
        });

        setView(contentView);

        final Context ctx = context;
        // Simplifies to cancelable or dismissible; when both are false the dialog only has the
        // cancel button.
        if (params.cancelable || (!params.cancelable && params.dismissible)) {
            setButton(BUTTON_POSITIVE, ctx.getText(R.string.ecm_btnsend_txt), new OnClickListener() {
                @Override public void onClick(final DialogInterface dialog, int which) {
                    int selected = reasonGroup.getCheckedRadioButtonId();

                    // -1 means no radio button is checked. Send is ignored, and the dialog stays
                    // open through dismissAllowed.
                    if (selected == -1) {
                        dismissAllowed = false;
                        return;
                    }

                    // Stays null for options without a text field (public disturb, sexual disturb,
                    // content underage, stolen, not allowed), which leaves the reason empty.
                    EditText editText = null;

                    if (selected == R.id.reportuser_privdisturb) {
                        editText = (EditText)contentView.findViewById(R.id.reportuser_privdisturb_reason);
                    }
                    if (selected == R.id.reportuser_underage) {
                        editText = (EditText)contentView.findViewById(R.id.reportuser_underage_reason);
                    }
                    if (selected == R.id.reportuser_rright) {
                        editText = (EditText)contentView.findViewById(R.id.reportuser_rright_reason);
                    }
                    if (selected == R.id.reportuser_pedo) {
                        editText = (EditText)contentView.findViewById(R.id.reportuser_pedo_reason);
                    }
                    if (selected == R.id.reportuser_other) {
                        editText = (EditText)contentView.findViewById(R.id.reportuser_other_reason);
                    }
                    if (selected == R.id.reportcontent_picother) {
                        editText = (EditText)contentView.findViewById(R.id.reportcontent_other_reason);
                    }
                    if (selected == R.id.reportuser_fake) {
                        editText = (EditText)contentView.findViewById(R.id.reportuser_fake_reason);
                    }

                    if (selected == R.id.reportuser_rright) {
                        editText = (EditText) contentView.findViewById(R.id.reportuser_rright_reason);
                    }
                    if (selected == R.id.reportuser_pedo) {
                        editText = (EditText)contentView.findViewById(R.id.reportuser_pedo_reason);
                    }
                    if (selected == R.id.reportuser_other) {
                        editText = (EditText)contentView.findViewById(R.id.reportuser_other_reason);
                    }
                    if (selected == R.id.reportcontent_picother) {
                        editText = (EditText)contentView.findViewById(R.id.reportcontent_other_reason);
                    }

                    String reason = "";
                    if (editText != null) {
                        // An empty text field shows an error, focuses the field and blocks the
                        // automatic dismiss.
                        if (editText.getText().toString().equals("")) {
                            editText.setError(getContext().getString(R.string.report_reasonempty));
                            editText.requestFocus();
                            dismissAllowed = false;
                            return;
                        }

                        // Example: title "T", label "L" and text "x" give reason " L x" and body
                        // "T  L x" (two spaces after the title).
                        reason = " "+getContext().getString(R.string.cmd_quiet_popup_reason)+" "+editText.getText().toString();
                    }
                    String body = params.title + " "+reason;

                    // Send message
                    ServerActions.sendMessage(body, 0, params.priority, params.limit, params.flags, reportReason, params.timestamp, callback, tag);
                }
            });
        }
        // Cancel clears any leftover block, so the dismiss that follows goes through.
        setButton(BUTTON_NEGATIVE, ctx.getText(R.string.cancel), new OnClickListener() {
            @Override public void onClick(final DialogInterface dialog, int which) {
                dismissAllowed = true;
            }
        });

        // Russian locale: hide the harassment options and underage content reporting
        if (AppConfig.defaultLanguage.equals("ru")) {
            this.contentView.findViewById(R.id.reportuser_disturb).setVisibility(View.GONE);
            this.contentView.findViewById(R.id.reportuser_privdisturb).setVisibility(View.GONE);
            this.contentView.findViewById(R.id.reportuser_pubdisturb).setVisibility(View.GONE);

            this.contentView.findViewById(R.id.reportcontent_underage).setVisibility(View.GONE);
        }

        // Below 18 hide the underage options, otherwise hide the sexual harassment option
        if (SessionManager.getInstance().getConnectedServer().photoCount < 18) {
            this.contentView.findViewById(R.id.reportuser_underage).setVisibility(View.GONE);
            this.contentView.findViewById(R.id.reportuser_underage_reason).setVisibility(View.GONE);
            this.contentView.findViewById(R.id.reportcontent_underage).setVisibility(View.GONE);
        } else {
            this.contentView.findViewById(R.id.reportuser_sexdisturb).setVisibility(View.GONE);
        }
    }

    /**
     * Holds the code of the last mapped selection. It starts at 0, the same code the content
     * "other" option sends.
     */
    private int reportReason = 0;
}
