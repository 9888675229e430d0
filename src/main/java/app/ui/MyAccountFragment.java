/*
 * Shows and saves the signed-in user's nickname, password and e-mail, and offers entries for
 * upgrading and deleting the account. onResume fills the fields from the session user, or logs out
 * and closes the activity when there is none. A save action added to the options menu runs
 * saveAccount, which validates the input, skips unchanged data and sends one CredentialsRequest
 * while a progress dialog is shown. onResponse closes that dialog and, on success, writes the new
 * data into the session profile and the chat connection's stored member, then posts a
 * ProfileChangedEvent. The fragment is registered on the EventBus only between onStart and onStop,
 * so billing events refresh the upgrade entry only in that span.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import app.billing.AppConfig;
import app.billing.SessionManager;
import app.events.BillingEvent;
import app.events.ProfileChangedEvent;
import app.base.BaseFragment;
import app.request.CredentialsRequest;
import app.model.BillingHelper;
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.DeleteAccountActivity;
import at.meldalin.quatscha.entities.Member;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.MyAccountSaveView;
import at.meldalin.quatscha.views.MyAccountSettingsView;
import network.ResponseEvent;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Account settings: change nickname, password and e-mail, upgrade and
 * delete the account.
 */
public class MyAccountFragment extends BaseFragment {

    private EditText nicknameInput;
    private EditText passwordInput;
    private EditText passwordConfirmInput;
    private EditText emailInput;
    /**
     * Set by saveAccount, and dismissed when the credentials response arrives or the fragment is
     * destroyed.
     */
    private ProgressDialog progressDialog;
    private MyAccountSettingsView upgradeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_myaccount, container, false);
        nicknameInput = (EditText) root.findViewById(R.id.myaccount_nickname);
        passwordInput = (EditText) root.findViewById(R.id.myaccount_password);
        passwordConfirmInput = (EditText) root.findViewById(R.id.myaccount_password2);
        emailInput = (EditText) root.findViewById(R.id.myaccount_email);
        // The e-mail section is shown only when AppConfig.fromBackground is set. A non-empty
        // AppConfig.pendingPushText locks the nickname and replaces its hint with that text.
        if (!AppConfig.fromBackground) {
            root.findViewById(R.id.myaccount_emailcontainer).setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(AppConfig.pendingPushText)) {
            nicknameInput.setEnabled(false);
            TextView hintView = (TextView) root.findViewById(R.id.myaccount_nickhint);
            hintView.setText(AppConfig.pendingPushText);
        }
        upgradeView = (MyAccountSettingsView) root.findViewById(R.id.myaccount_upgrade);
        // Filled here once, and again on each BillingEvent.
        updateUpgradeView();
        MyAccountSettingsView view = (MyAccountSettingsView) root
                .findViewById(R.id.myaccount_deleteaccount);
        view.setTitleAndValueRes(R.string.myaccount_deleteaccount_title,
                R.string.myaccount_deleteaccount_hint);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), DeleteAccountActivity.class));
            }
        });
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onEventMainThread(BillingEvent event) {
        updateUpgradeView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // onPrepareOptionsMenu can run many times, and this lookup keeps the save item from being
        // added twice.
        if (menu.findItem(R.id.menu_save) == null) {
            MenuItem item = menu.add(0, R.id.menu_save, 0, R.string.save);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setActionView(R.layout.view_myaccountsave);
            // The menu item shows this custom view, so the save click is handled on the view
            // itself.
            View actionView = MenuItemCompat.getActionView(item);
            ((MyAccountSaveView) actionView).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    saveAccount();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so unsaved edits are overwritten with the session's current
        // values.
        Profile user = SessionManager.getInstance().getUser();
        if (user != null) {
            nicknameInput.setText(user.getNickname());
            emailInput.setText(user.description);
        } else {
            UiHelper.logout(getActivity(), true);
            getActivity().finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void saveAccount() {
        // The checks run in order, and each check that fails has already shown its own error, so
        // returning is enough.
        String email = validateEmail();
        if (email == null) {
            return;
        }
        String password = checkPasswordsMatch();
        if (password == null) {
            return;
        }
        String nickname = nicknameInput.getText().toString();
        Profile user = SessionManager.getInstance().getUser();
        // Nothing is sent when the e-mail equals the stored value, the password is empty and the
        // nickname is unchanged. For example, entering only a new password still sends a request.
        if (email.equals(user.description) && password.length() == 0 &&
                nickname.equals(user.getNickname())) {
            return;
        }
        CredentialsRequest request = new CredentialsRequest(nickname, password, email, connectionHelper,
                connectionHelper.newTimedRequestId());
        QuatschaApp.getConnectionManager().sendRequest(request);
        String title = "";
        // The final true makes the dialog cancelable. It is dismissed in onResponse.
        progressDialog = ProgressDialog.show(getActivity(), title, getText(
                R.string.changelogindata_progress_msg), true, true);
    }

    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);
        if (event.isFailed()) {
            UiHelper.showResponseError(event);
        }
        if (event.getSize() == 15102) {
            // Responses of size 15102 are handled as the credentials result, and their request is
            // read back from the event as a CredentialsRequest.
            progressDialog.dismiss();
            if (!event.isFailed()) {
                Profile profile = SessionManager.getInstance().getUser();
                // The member is looked up before the profile's nickname is changed below, because
                // the lookup uses the old nickname.
                Member member = QuatschaApp.getChatConnection().getServerUser(
                        SessionManager.getInstance().getConnectedServerId(), profile.getNickname());
                // The new values are taken from the request that was sent, not from the response
                // data.
                profile.description = ((CredentialsRequest) event.getRequest()).token;
                profile.thumbnail = ((CredentialsRequest) event.getRequest()).email;
                profile.setNickname(((CredentialsRequest) event.getRequest()).name);
                /**
                 * Save the new user
                 */
                SessionManager.getInstance().setUser(profile);
                InAppNotificationView.InAppNotification
                        .showSuccess(R.string.changelogindata_success);

                /**
                 * Replace the stored member with the updated data
                 */
                if (member != null) {
                    // The stored member is deleted and then saved again, as a one-element list
                    // carrying the new thumbnail, description and nickname.
                    QuatschaApp.getChatConnection().deleteServerUser(member);
                    member.thumbnail = profile.thumbnail;
                    member.description = profile.description;
                    member.setNickname(profile.getNickname());
                    ArrayList<Member> list = new ArrayList<Member>();
                    list.add(member);
                    QuatschaApp.getChatConnection().saveServerUsers(list);
                }
                /**
                 * Notify listeners that the profile changed
                 */
                EventBus.getDefault().post(new ProfileChangedEvent());
            }
        }
    }

    private void updateUpgradeView() {
        // The upgrade entry is shown, with the state's title and value, only while the session has
        // a connectionState.
        BillingHelper state = SessionManager.getInstance().connectionState;
        if (state != null) {
            upgradeView.setVisibility(View.VISIBLE);
            upgradeView.setTitleAndValue(state.title, state.value);
            upgradeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    QuatschaApp.trackEvent("billing", "openBillingMyAccount", "", 0L);
                    UiHelper.openUpgrade(getActivity());
                }
            });
        } else {
            upgradeView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the password when both fields match. When both are empty it returns an empty string,
     * which saveAccount treats as no password change. On a mismatch it shows an error, focuses the
     * second field and returns null.
     */
    public String checkPasswordsMatch() {
        String password = passwordInput.getText().toString();
        String password2 = passwordConfirmInput.getText().toString();
        if (!password.equals(password2)) {
            InAppNotificationView.InAppNotification
                    .showError(R.string.register_passwordnotequal);
            passwordConfirmInput.requestFocus();
            return null;
        } else {
            return password;
        }
    }

    /**
     * Returns an empty string for an empty field, or the text if UiHelper accepts it. Otherwise it
     * shows an error, focuses the field and returns null.
     */
    public String validateEmail() {
        String email = emailInput.getText().toString();
        if (TextUtils.isEmpty(email)) {
            return "";
        } else if (UiHelper.isValidEmail(email)) {
            return email;
        } else {
            InAppNotificationView.InAppNotification
                    .showError(R.string.register_noemail);
            emailInput.requestFocus();
            return null;
        }
    }

}
