/*
 * Drives the sign-in and registration screen. It builds a list of credential forms according to
 * the credentials type, connects to the chat server, and moves a registration through a chain of
 * server requests whose results all arrive in onResponse. Child forms call setRegistrationData,
 * which stores the data, takes the pending action from it and connects. Once the connection is up,
 * processPendingAction sends the matching request, and its responses lead on to the registration
 * form, the init request, nickname registration and finally the home or user-type screen. All
 * steps share one progress dialog, guarded by a 20-second timeout runnable that each response
 * cancels.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.CredentialsNDActivity;
import at.meldalin.quatscha.activities.RegisterUserTypeActivity;
import at.meldalin.quatscha.entities.ProfileBundle;
import at.meldalin.quatscha.entities.RegistrationData;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;

import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.ServerActions;
import app.billing.SessionManager;
import app.dialogs.MessageDialog;
import app.model.UserInfo;
import app.request.InitRequest;
import app.request.RegisterNickRequest;
import app.request.LoginRequest;
import app.request.RegisterRequest;
import app.request.RegistrationRequest;
import app.request.StringValueRequest;
import app.util.UiHelper;
import network.NetIOManager;
import network.ResponseEvent;
import app.base.BaseFormFragment;
import app.base.BaseFragment;

public class CredentialsFragment extends BaseFragment {
    /**
     * Request code passed with both permission prompts; onRequestPermissionsResult tells grants
     * apart by permission name and never reads the code.
     */
    private static final int READ_PHONE_STATE = 0;
    private LinearLayout credentialsList;
    /**
     * Chooses what the screen does. Types 2 and 4 build the email and external-id forms, type 4
     * may also add the msisdn form, and type 1 connects at once. A missing argument gives -1,
     * which matches no branch.
     */
    private int credentialsType;
    /**
     * Server to connect to. While it is null, connect falls back to AppConfig.serverConfig;
     * cancelling the dialog or a timeout sets it back to null.
     */
    private UserInfo chatServer;
    private RegistrationData registrationData;
    private ProgressDialog progressDialog;
    /**
     * Action code taken from the registration data's regionId. processPendingAction sends the
     * matching request once connected, then resets this to 0, which matches no case.
     */
    private int pendingAction;
    /**
     * Set only for credentials type 1, so the first processPendingAction shows the registration
     * form instead of sending a request.
     */
    private boolean retryPending;
    /**
     * Posted 20 seconds after each showProgress. Once dismissProgress has cleared the dialog
     * reference it does nothing.
     */
    private Runnable timeoutRunnable = new Runnable() {
        public void run() {
            if (progressDialog != null)
                onTimeout();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_credentials, container, false);
        credentialsList = root.findViewById(R.id.credentials_list);
        // Arguments are read first; on a recreate, the saved state below overrides the
        // registration data and the type.
        credentialsType = getArguments().getInt("a.c.credtype", -1);
        chatServer = (UserInfo) getArguments().getSerializable("a.c.server");
        registrationData = getArguments().getParcelable("a.c.regdata");
        FragmentManager fm = getFragmentManager();
        if (savedInstanceState != null) {
            // Replaces the argument value even when nothing was saved, because onSaveInstanceState
            // stores regdata only when it is non-null.
            registrationData = savedInstanceState.getParcelable("regdata");
            credentialsType = savedInstanceState.getInt("a.c.credtype");

            // Restored form fragments are not recreated here; each one found is set up again with
            // this host and the current type.
            for (Fragment fragment : fm.getFragments()) {
                Logger.logInfo("frag: " + fragment);
                if (fragment instanceof BaseFormFragment)
                    ((BaseFormFragment) fragment).setup(this, credentialsType);
            }
        } else if (credentialsType == 2 || credentialsType == 4) {
            // The email form is added first for both type 2 and type 4.
            BaseFormFragment credentialFragment = new CredentialsEmailFragment();
            credentialFragment.setup(this, credentialsType);
            fm.beginTransaction()
                    .add(R.id.credentials_list, credentialFragment, "email")
                    .commit();

            // The msisdn form needs type 4 and mobile network allowed by AppConfig; the same test
            // decides the second separator below.
            if (credentialsType == 4 && AppConfig.isMobileNetworkAllowed()) {
                credentialFragment = new MsisdnFragment();
                credentialFragment.setup(this, credentialsType);
                fm.beginTransaction()
                        .add(R.id.credentials_list, credentialFragment, "msisdn")
                        .commit();
            }

            // Posted to a later main-thread turn, and the indices assume the forms' views are in
            // the list in the order added. Type 2 turns [email, externalid] into [email, spacer,
            // or, externalid]. Type 4 with msisdn turns [email, msisdn, externalid] into [email,
            // spacer, or, msisdn, or, externalid].
            credentialsList.post(new Runnable() {
                public void run() {
                    // The fragment may be detached by the time this runs, and without an activity
                    // no views can be created.
                    if (getActivity() == null)
                        return;

                    View divider = new View(getActivity());
                    // An empty view with weight 1 acts as a spacer after the email form.
                    LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                    credentialsList.addView(divider, 1, viewLayoutParams);

                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    divider = inflater.inflate(R.layout.view_cred_or, container, false);
                    // Each "or" separator is 48 dp high; the second separator reuses these params.
                    viewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelper.dpToPx(48));
                    credentialsList.addView(divider, 2, viewLayoutParams);

                    if (credentialsType == 4 && AppConfig.isMobileNetworkAllowed()) {
                        inflater = LayoutInflater.from(getActivity());
                        divider = inflater.inflate(R.layout.view_cred_or, container, false);
                        credentialsList.addView(divider, 4, viewLayoutParams);
                    }
                }
            });

            // Added last, so the external-id form ends the list.
            credentialFragment = new ExternalIdFragment();
            credentialFragment.setup(this, credentialsType);
            fm.beginTransaction()
                    .add(R.id.credentials_list, credentialFragment, "externalid")
                    .commit();
        } else if (credentialsType == 1) {
            // Type 1 skips the forms. With retryPending set, the first processPendingAction after
            // connecting shows the registration step directly, provided registration data came in
            // the arguments.
            retryPending = true;
            // run pending action
            connect();
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("credentialsfragment ondestroyed");
        // Closes any open dialog and drops the queued timeout so it cannot fire after the fragment
        // is gone.
        dismissProgress();
        try {
            handler.removeCallbacks(timeoutRunnable);
        } catch (Exception ignore) {
        }
    }

    private void connect() {
        // The dialog and timeout are armed before either path, so a connect that never completes
        // ends in onTimeout after 20 seconds.
        showProgress();
        // With a live connection the pending action runs at once; otherwise it waits for
        // onConnectionChanged(true) after connectServer.
        if (QuatschaApp.getConnectionManager().isRunning()) {
            processPendingAction();
        } else {
            if (chatServer == null)
                chatServer = AppConfig.serverConfig;
            ServerActions.connectServer(chatServer);
        }
    }

    private void onTimeout() {
        // Clearing the server makes the next connect use the configured default.
        chatServer = null;
        dismissProgress();
        try {
            InAppNotificationView.InAppNotification.showError(R.string.selectchat_conn_err);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onResponse(ResponseEvent response) {
        super.onResponse(response);
        // Any response cancels the timeout, even one that leaves the dialog open because another
        // request follows.
        try {
            handler.removeCallbacks(timeoutRunnable);
        } catch (Exception ignore) {
        }

        if (response.getRequest() instanceof StringValueRequest) {
            dismissProgress();
            // A failed response shows its message and a successful one its data string, both
            // through the success notification.
            String message = response.isFailed() ? response.getMessage() : (String) response.getData();
            InAppNotificationView.InAppNotification.showSuccessText(message);
        } else if (response.getRequest() instanceof RegisterRequest) {
            dismissProgress();
            // Register results: 137 stores the returned key and opens the welcome screen, and 136
            // reports a wrong password. 135 is an error for type 4 and starts registration for the
            // other types.
            if (response.getResponseCode() == 137) {
                AppConfig.encryptedKey = (byte[]) response.getData();
                AppConfig.markMigrated();
                UiHelper.openWelcome(getActivity());
                QuatschaApp.trackEvent("newuser", "emailuser", "", 0);
                QuatschaApp.trackEvent("credentials", "emailKnownUser", "", 0);
                // The email path passes 4 to saveAndBackup; the external-id paths below pass 3 for
                // version 2 and 2 for version 1.
                AppConfig.saveAndBackup(4, getActivity());
            } else if (response.getResponseCode() == 136) {
                InAppNotificationView.InAppNotification.showError(R.string.register_passwordwrong);
                QuatschaApp.trackEvent("credentials", "emailPwdWrong", "", 0);
            } else if (response.getResponseCode() == 135) {
                if (credentialsType == 4) {
                    InAppNotificationView.InAppNotification.showError(R.string.register_unknownuser);
                    QuatschaApp.trackEvent("credentials", "emailUnknownUser", "", 0);
                } else {
                    // unknown email and password, show registration fragment
                    showRegistrationStep();
                }
            } else if (response.isFailed()) {
                QuatschaApp.trackEvent("credentials", "emailError", "", 0);
                // Falls back to the generic server error text when the response carries no
                // message.
                String message = response.getMessage() != null ? response.getMessage() : getResources().getString(R.string.servererror);
                InAppNotificationView.InAppNotification.showErrorText(message);
            }

        } else if (response.getRequest() instanceof LoginRequest) {
            dismissProgress();
            // Login results: 134 keeps the key and moves to registration, and 133 goes straight to
            // the welcome screen. Any other code counts as a failed external-id login.
            if (response.getResponseCode() == 134) {
                AppConfig.encryptedKey = (byte[]) response.getData();

                // ready to register
                showRegistrationStep();

                // report tracking event for facebook - and google!
                if(((LoginRequest) response.getRequest()).getRegistrationVersion() == 2) {
                    QuatschaApp.trackEvent("credentials", "NewExternalID_FB", "", 0);
                } else if(((LoginRequest) response.getRequest()).getRegistrationVersion() == 1) {
                    QuatschaApp.trackEvent("credentials", "NewExternalID_G", "", 0);
                } else {
                    QuatschaApp.trackEvent("credentials", "NewExternalID_other", "", 0);
                }
                // Cleared after showRegistrationStep has already handed the data to the new
                // registration form.
                registrationData = null;
            } else if (response.getResponseCode() == 133) {
                AppConfig.encryptedKey = (byte[]) response.getData();
                AppConfig.setStringPref("ppu", "");
                AppConfig.markMigrated();
                UiHelper.openWelcome(getActivity());
                // report tracking event for facebook and google
                if(((LoginRequest) response.getRequest()).getRegistrationVersion() == 2) {
                    QuatschaApp.trackEvent("credentials", "KnownExternalID_FB", "", 0);
                    QuatschaApp.trackEvent("newuser", "facebookuser", "", 0);
                    AppConfig.saveAndBackup(3, getActivity());
                } else if(((LoginRequest) response.getRequest()).getRegistrationVersion() == 1) {
                    QuatschaApp.trackEvent("credentials", "KnownExternalID_G", "", 0);
                    QuatschaApp.trackEvent("newuser", "googleuser", "", 0);
                    AppConfig.setBooleanPref("gu", true);
                    AppConfig.saveAndBackup(2, getActivity());
                } else {
                    QuatschaApp.trackEvent("credentials", "KnownExternalID_other", "", 0);
                }
            } else {
                // report tracking event for the failed external id login
                QuatschaApp.trackEvent("credentials", "ErrorExternalID", "", 0);
                registrationData = null;
                // Only version 2 gets its own message; every other version shows the second
                // message and sets the gu flag.
                if(((LoginRequest) response.getRequest()).getRegistrationVersion() == 2) {
                    InAppNotificationView.InAppNotification.showError(R.string.register_externalidfailed_fb);
                } else {
                    AppConfig.setBooleanPref("gu", true);
                    InAppNotificationView.InAppNotification.showError(R.string.register_externalidfailed_google);
                }
            }
        } else if (response.getRequest() instanceof RegistrationRequest) {
            // The key is taken from the data for every RegistrationRequest result, failures
            // included.
            AppConfig.encryptedKey = (byte[]) response.getData();
            // Code 100 keeps the dialog up because an init request is sent immediately after.
            if (response.getResponseCode() != 100)
                dismissProgress();
            if (response.getResponseCode() == 100) {
                Logger.logInfo("Chat send AuthInit Request");
                ServerActions.sendInit(connectionHelper, connectionHelper.newTimedRequestId());
                QuatschaApp.trackEvent("credentials", "createReg_OK", "", 0);
            } else if (response.getResponseCode() == 137) {
                AppConfig.markMigrated();
                UiHelper.openWelcome(getActivity());
                QuatschaApp.trackEvent("credentials", "createReg_EXIST", "", 0);
                QuatschaApp.trackEvent("newuser", "existinguser", "", 0);
            } else if (response.getResponseCode() == 136) {
                InAppNotificationView.InAppNotification.showError(R.string.register_newexistinguser);
                QuatschaApp.trackEvent("credentials", "createReg_PWDwrong", "", 0);
            } else {
                String message = response.getMessage() != null ? response.getMessage() : getResources().getString(R.string.servererror);
                InAppNotificationView.InAppNotification.showErrorText(message);
                QuatschaApp.trackEvent("credentials", "createReg_Error", "", 0);
            }
        } else if (response.getRequest() instanceof InitRequest) {
            Logger.logInfo("AUTHINIT DONE");
            // Code 150 with READ_PHONE_STATE not granted, or 151 with GET_ACCOUNTS not granted,
            // asks for that permission through a dialog. If the permission is already granted, the
            // code falls to the generic error branch.
            if (response.isFailed()) {
                // special handling for missing permissions
                if (response.getResponseCode() == 150 && ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    dismissProgress();
                    new MessageDialog.MessageDialogBuilder().
                            setTitle(R.string.auth_allowtitle).
                            setMessageRes(R.string.auth_allowdeviceid).
                            setOkListener(new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE);
                                }
                            }).
                            show(getFragmentManager(), "allowdevice");
                } else if (response.getResponseCode() == 151 && ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    dismissProgress();
                    new MessageDialog.MessageDialogBuilder().
                            setTitle(R.string.auth_allowtitle).
                            setMessageRes(R.string.auth_allowaccountid).
                            setOkListener(new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, READ_PHONE_STATE);
                                }
                            }).
                            show(getFragmentManager(), "allowaccount");
                } else {
                    dismissProgress();
                    UiHelper.showResponseError(response);
                }
            } else {
                // normal case
                ProfileBundle bundle = (ProfileBundle) response.getData();
                handleAuthResponse(bundle);
            }
        } else if (response.getRequest() instanceof RegisterNickRequest) {
            dismissProgress();
            if (response.isFailed()) {
                UiHelper.showResponseError(response);
            } else {
                // The nickname is read back from the request that was sent, not from the response.
                String nickname = ((RegisterNickRequest) response.getRequest()).getText();
                Logger.logInfo("REGISTER DONE");
                QuatschaApp.trackEvent("credentials", "registerDone", "", 0);
                QuatschaApp.trackEvent("newuser", "registerDone", "", 0);
                int serverMode = SessionManager.getInstance().getServerMode();
                // Server modes 3 and 4 restart the session under the new nickname, open the
                // user-type screen and finish this activity with RESULT_OK; other modes launch
                // home. Without registration data, status and country become -1 and interests
                // null.
                if (serverMode == 3 || serverMode == 4) {
                    SessionManager.getInstance().logout();
                    SessionManager.getInstance().login(nickname, registrationData != null ? registrationData.status : -1, registrationData != null ? registrationData.countryId : -1, registrationData != null ? registrationData.interests : null);
                    startActivity(new Intent(getActivity(), RegisterUserTypeActivity.class));
                    getActivity().setResult(Activity.RESULT_OK, null);
                    getActivity().finish();
                } else {
                    SessionManager.getInstance().launchHome(getActivity(), nickname, registrationData != null ? registrationData.status : -1, registrationData != null ? registrationData.countryId : -1, registrationData != null ? registrationData.interests : null, null);
                }
            }
        }
    }

    @Override
    public void onConnectionChanged(boolean isVisible) {
        super.onConnectionChanged(isVisible);
        // Pending work resumes only when the connection becomes visible; a lost connection leaves
        // it queued.
        if (isVisible)
            processPendingAction();
    }

    private void processPendingAction() {
        // Without registration data nothing is sent and pendingAction is kept for a later call.
        if (registrationData == null)
            return;
        // The retry path runs once: it cancels the timeout, closes the dialog and clears the flag
        // before showing the registration form.
        if (retryPending) {
            try {
                handler.removeCallbacks(timeoutRunnable);
            } catch (Exception ignore) {
            }
            dismissProgress();
            retryPending = false;
            showRegistrationStep();
        } else {
            // 15137 and 15140 relabel the dialog as finishing and 15212 closes it; the other cases
            // keep the dialog connect showed. An unknown code sends nothing but is still cleared
            // below.
            switch (pendingAction) {
                case 15137:
                    showProgress(R.string.register_finishing);
                    QuatschaApp.getConnectionManager().sendRequest(new RegistrationRequest(registrationData, connectionHelper, connectionHelper.newTimedRequestId()));
                    break;
                case 15140:
                    showProgress(R.string.register_finishing);
                    ServerActions.sendInit(connectionHelper, connectionHelper.newTimedRequestId());
                    break;
                case 15136:
                    ServerActions.sendRegistration(registrationData, connectionHelper, connectionHelper.newTimedRequestId());
                    break;
                case 15132:
                    ServerActions.sendRegistrationEdit(registrationData, connectionHelper, connectionHelper.newTimedRequestId());
                    break;
                case 15212:
                    dismissProgress();
                    ServerActions.sendChatList(connectionHelper, connectionHelper.newTimedRequestId());
                    break;
                case 15104:
                    // Sends the email from the registration data as the request's value; the
                    // answer is shown by the StringValueRequest branch of onResponse.
                    QuatschaApp.getConnectionManager().sendRequest(new StringValueRequest(registrationData.email, connectionHelper, connectionHelper.newTimedRequestId()));
                    break;
            }
            // Reset so a later reconnect does not send the same request again.
            pendingAction = 0;
        }
    }

    private void handleAuthResponse(ProfileBundle bundle) {
        // A null bundle is ignored and the dialog stays until the timeout closes it.
        if (bundle == null)
            return;
        // With no profiles, a non-empty error message is shown; otherwise registration goes on
        // with a nickname request. One profile logs straight in, and two or more match neither
        // branch.
        if (bundle.getProfiles().size() == 0) {
            if (bundle.errorMessage != null && bundle.errorMessage.length() > 0) {
                dismissProgress();
                InAppNotificationView.InAppNotification.showErrorText(bundle.errorMessage);
            } else {
                Logger.logInfo("Chat send RegisterNick Request");
                NetIOManager manager = QuatschaApp.getConnectionManager();
                // Needs registrationData to be non-null, since its zip code and interests are
                // read; the boolean is true only for credentials type 1.
                manager.sendRequest(new RegisterNickRequest(registrationData.zipCode, credentialsType == 1, registrationData.interests, connectionHelper, connectionHelper.newTimedRequestId()));
            }
        } else if (bundle.getProfiles().size() == 1) {
            // normal login
            dismissProgress();
            // Launches home under the nickname of the single profile.
            SessionManager.getInstance().launchHomeWithExtras(getActivity(), bundle.getProfiles().get(0).getNickname(), null);
        }
    }

    /**
     * Called by the child forms. Null is only stored; non-null also sets pendingAction from
     * regionId and connects. For example, regionId 15104 ends in a StringValueRequest for the
     * email once connected.
     */
    public void setRegistrationData(RegistrationData data) {
        registrationData = data;
        if (registrationData != null) {
            pendingAction = data.regionId;
            connect();
        }
    }

    private void showRegistrationStep() {
        // Removing all views also drops the spacer and separators, which are plain views, not
        // fragments.
        credentialsList.removeAllViews();
        // close keyboard
        credentialsList.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(credentialsList.getWindowToken(), 0);
            }
        });

        FragmentManager fm = getFragmentManager();
        Logger.logInfo("registration fragment exist: " + fm.findFragmentByTag("registration"));
        // Each credential form is removed by its tag if present; absent ones are skipped.
        Fragment fragment = fm.findFragmentByTag("externalid");
        if (fragment != null) {
            fm
                    .beginTransaction()
                    .remove(fragment)
                    .commit();
        }

        fragment = fm.findFragmentByTag("email");
        if (fragment != null) {
            fm
                    .beginTransaction()
                    .remove(fragment)
                    .commit();
        }

        fragment = fm.findFragmentByTag("msisdn");
        if (fragment != null) {
            fm
                    .beginTransaction()
                    .remove(fragment)
                    .commit();
        }
        ((CredentialsNDActivity) getActivity()).setFragment(null);

        // The registration form gets the current data and is added under the tag "registration",
        // which the log line above looks up.
        BaseFormFragment registrationFragment = new RegistrationFragment();
        registrationFragment.setup(this, credentialsType);
        registrationFragment.setRegistrationData(registrationData);
        fm
                .beginTransaction()
                .add(R.id.credentials_list, registrationFragment, "registration")
                .commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant results are only tracked; whatever the outcome, device ids are reloaded
        // afterwards.
        for (int i = 0; i < permissions.length; i++) {
            // report tracking event
            if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    QuatschaApp.trackEvent("permission", "reg_phone_granted", "", 0);
                else
                    QuatschaApp.trackEvent("permission", "reg_phone_denied", "", 0);
            }
            // report tracking event
            if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    QuatschaApp.trackEvent("permission", "reg_accounts_granted", "", 0);
                else
                    QuatschaApp.trackEvent("permission", "reg_accounts_denied", "", 0);
            }
        }
        // retry obtaining IDs from system
        AppConfig.loadDeviceIds((TelephonyManager) QuatschaApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Regdata is written only when set; the type is always written, under the same key the
        // arguments use.
        if (registrationData != null)
            outState.putParcelable("regdata", registrationData);
        outState.putInt("a.c.credtype", credentialsType);
        super.onSaveInstanceState(outState);
    }

    /**
     * An optional string resource id picks the message, and none or 0 uses the default text. For
     * example, showProgress(R.string.register_finishing) shows the finishing text, while
     * showProgress() shows selectchat_dlg_prog.
     */
    public void showProgress(int... messageText) {
        // Any earlier dialog is closed first so only one is tracked at a time.
        dismissProgress();
        int neededString;
        if (messageText.length > 0 && messageText[0] != 0) {
            neededString = messageText[0];
        } else {
            neededString = R.string.selectchat_dlg_prog;
        }
        progressDialog = ProgressDialog.show(getActivity(), "", getText(neededString));
        // Cancelling clears the server so the next connect falls back to the default.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                chatServer = null;
            }
        });
        // Re-arming replaces any earlier timeout, so only the newest 20-second window counts.
        try {
            handler.removeCallbacks(timeoutRunnable);
        } catch (Exception ignore) {
        }
        handler.postDelayed(timeoutRunnable, 20000);
    }


    /**
     * Clears the reference only when the dialog was showing; exceptions while dismissing are
     * swallowed.
     */
    public void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ignored) {
        }
    }
}
