/*
 * Asks for an email address and sends it in a DeviceInfoRequest to start validation. onCreateView
 * shows a linkified text with AppConfig.supportMail, pre-fills the field from the "a.c.email"
 * argument and wires the action button to sendValidation. The answer arrives in onResponse, which
 * shows success or the response error. Each attempt is tracked under "emailval" as send, then okay
 * or error.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;

import app.billing.AppConfig;
import app.request.DeviceInfoRequest;
import app.util.UiHelper;
import network.ResponseEvent;

import app.base.BaseFragment;

public class EmailValidationFragment extends BaseFragment {

    private EditText emailField;


    /**
     * The "send" event is tracked before validation, so rejected addresses count too. An invalid
     * address shows an error, focuses the field and sends nothing.
     */
    private void sendValidation() {
        QuatschaApp.trackEvent("emailval", "send", "", 0L);
        String mail = emailField.getText().toString();
        if (!UiHelper.isValidEmail(mail)) {
            InAppNotificationView.InAppNotification.showError(R.string.register_noemail);
            emailField.requestFocus();
            return;
        }

        // The request id comes from connectionHelper, and onResponse matches the answer by request
        // type, not by id.
        QuatschaApp.getConnectionManager().sendRequest(new DeviceInfoRequest(mail, connectionHelper, connectionHelper.newTimedRequestId()));


    }

    @Override
    public void onResponse(ResponseEvent e) {
        super.onResponse(e);
        if (e.getRequest() instanceof DeviceInfoRequest) {
            if (!e.isFailed()) {
                QuatschaApp.trackEvent("emailval", "okay", "", 0L);
                InAppNotificationView.InAppNotification.showSuccess(R.string.emailvalidation_hint);
            } else {
                UiHelper.showResponseError(e);
                QuatschaApp.trackEvent("emailval", "error", "", 0L);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emailvalidation, container, false);
        TextView textView = (TextView) view.findViewById(R.id.emailval_text);
        // The auto-link mask has to be set before setText, because links are created when the text
        // is set. Linkify.ALL makes the support address clickable.
        textView.setAutoLinkMask(Linkify.ALL);
        textView.setText(getString(R.string.emailvalidation_notset, AppConfig.supportMail));

        emailField = (EditText) view.findViewById(R.id.emailval_email);
        String requestedEmail = getArguments().getString("a.c.email");
        // TextUtils.isEmpty covers both null and an empty string. The cursor is placed after the
        // last character so typing continues at the end.
        if (!TextUtils.isEmpty(requestedEmail)) {
            emailField.setText(requestedEmail);
            emailField.setSelection(requestedEmail.length());
        }

        view.findViewById(R.id.emailval_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendValidation();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
