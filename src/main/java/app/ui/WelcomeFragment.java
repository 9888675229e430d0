/*
 * Runs the welcome screen: each resume calls loadChats, which picks one of four views (a chat
 * server list, a registered view with the signed-in nickname, a not-registered view with register
 * and sign-in buttons, or a nickname picker). On first display that choice waits for a background
 * image fade. Network work is driven by requestType: a caller sets it, connectToServer shows
 * progress and either sends at once or connects and lets onConnectionChanged send it, and
 * sendPendingRequest clears it. Replies reach onResponse, which cancels the 20000 ms timeout,
 * dismisses progress, handles error codes and hands the data to handleAuthResult, handleAuthInit
 * or loadChats. Credentials activity results (request code 23434) either finish the activity or
 * set flags and reconnect.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.CredentialsNDActivity;
import at.meldalin.quatscha.entities.Member;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.ProfileBundle;
import at.meldalin.quatscha.entities.RegistrationData;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.ChatServerView;
import at.meldalin.quatscha.views.ChooseNicknameView;
import at.meldalin.quatscha.views.InAppNotificationView;

import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.ServerActions;
import app.billing.ServerCache;
import app.billing.SessionManager;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.MessageDialog;
import app.model.UserInfo;
import app.request.InitRequest;
import app.request.SendSettingsRequest;
import app.request.SettingsUploadRequest;
import app.util.ChatDialogs;
import app.util.UiHelper;
import network.ResponseEvent;
import androidx.core.content.ContextCompat;
import app.base.BaseFragment;

import java.util.ArrayList;

/**
 * State is shared across many callbacks: selectedServer, requestType, progressDialog and the flags
 * below are read and reset by UI clicks, network replies, delayed runnables and the back key, so a
 * change to one path usually affects the others.
 */
public class WelcomeFragment extends BaseFragment {

    /**
     * Set from the "RID" argument (default -1) when an "S" argument matches a server.
     * handleAuthInit picks the profile with this user id when it is above 0, and uses its fallback
     * only when it is exactly 0.
     */
    private int requestedChatId;
    /**
     * Null means no server is chosen. Most UI code then falls back to AppConfig.serverConfig. It
     * is cleared on timeout, on cancelling progress, on account reset and by the back key.
     */
    private UserInfo selectedServer;
    private ImageView backgroundView;
    private Drawable backgroundDrawable;
    /**
     * 0 means nothing is pending. The values 15133, 15138 and 15188 each select one send in
     * sendPendingRequest. handleAuthResult and the timeout also reset it to 0.
     */
    private int requestType;
    private String selectedNick;
    /**
     * Stays true until showBackgroundImage runs. While it is true, each show method defers its
     * view building until the background animation has played.
     */
    private boolean firstStart = true;
    /**
     * Set once a 15188 request has gone out. After that, loadChats resets the account instead of
     * sending the request again.
     */
    private boolean registrationSent;
    /**
     * Kept non-null only while a dialog is shown. connectionTimeout checks this to decide whether
     * the timeout still matters.
     */
    private ProgressDialog progressDialog;
    private View rootView;
    private View signInButton;
    /**
     * True after a non-premium chat is picked from the list. The back key then returns to the list
     * instead of leaving.
     */
    private boolean chatSelected;
    private boolean nickListShown;
    /**
     * Filled from getArguments in loadChats, but only while no server is selected.
     * fillRegisteredUi may write -1 under "S" into it.
     */
    private Bundle args;

    /**
     * Set from credentials results 1235 and 1234 and consumed by the next IdentifiedUser or
     * UnknownUser auth result. If both are set, msisdnRetry is handled first and newUserNotice
     * waits for a later result.
     */
    private boolean msisdnRetry, newUserNotice;
    /**
     * Once true, the delayed runnables in showServerList, showRegisteredUi and showFirstStartUi
     * skip their UI updates, so they cannot overwrite the view loadChats has already built.
     */
    private boolean msisdnKnown;

    /**
     * Returns true when it shows the dialog, and callers then stop their own action. All five
     * conditions must hold: a server is selected, its photoCount is at least 18, the device is not
     * on Wi-Fi, the SIM operator is listed in AppConfig.handleEroticFlag, and the "ef" preference
     * is false. The positive button resets the account.
     */
    private boolean showEroticFlagDialog()
    {
        // An unset preference counts as false. handleAuthResult writes this key from
        // profileBundle.isBanned, so a true value there suppresses the dialog later.
        boolean isEroticFlagSet = AppConfig.getPrefs().getBoolean("ef", false);

        if (selectedServer != null && selectedServer.photoCount >= 18 && !isOnWifi() && AppConfig.handleEroticFlag.contains(AppConfig.simOperator) && !isEroticFlagSet)
        {
            new ConfirmDialogFragment.ConfirmDialogBuilder().setNegativeRes(R.string.cancel).setPositiveRes(R.string.selectchat_eroticflag_action).setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    QuatschaApp.trackEvent("welcome", "eroticflagset_tryagain", "", 0);
                    resetAccount();
                }
            }).setTitleRes(R.string.selectchat_eroticflag_title).setMessageRes(R.string.selectchat_eroticflag_text).show(getFragmentManager(),"eroticflag");
            QuatschaApp.trackEvent("welcome", "eroticflagset", "", 0);
            return true;
        }
        return false;
    }

    /**
     * Runs 20000 ms after showProgress unless onResponse or another showProgress removes it.
     * It acts only while progressDialog is non-null. The extra error notice appears only for
     * request type 15133. requestType is cleared so a later connection does not send a stale
     * request.
     */
    private Runnable connectionTimeout = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                if (requestType == 15133) {
                    InAppNotificationView.InAppNotification.createError(R.string.selectchat_conn_err);
                }
                requestType = 0;
                onConnectionTimeout();
            }
        }
    };

    /**
     * One-shot listener that is registered only by sendPendingRequest for request type 15133. It
     * posts to handler before touching views or dialogs, then dismisses progress and passes the
     * bundle to handleAuthResult.
     */
    private SessionManager.AuthListener authListener = new SessionManager.AuthListener() {
        @Override
        public void onAuthReceived(final ProfileBundle profileBundle) {
            // Unregisters itself before doing anything else, so later auth results are not routed
            // here until sendPendingRequest registers it again.
            SessionManager.getInstance().setAuthListener(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any exception from checking or dismissing the dialog is swallowed, so
                    // handleAuthResult still runs.
                    try
                    {
                        if(progressDialog != null && progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    handleAuthResult(profileBundle);
                }
            });
        }
    };

    /**
     * Does anything only when AppConfig.hasSeenTutorial is set. Progress is dismissed first, so
     * the still-posted connectionTimeout finds progressDialog null and does nothing. requestType
     * then survives until the No button sends it.
     */
    private void showUpdateDialog() {
        if (AppConfig.hasSeenTutorial) {
            try
            {
                if(progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            catch (Exception e)
            {
            }

             // Yes finishes the activity and opens AppConfig.lastMessage as a VIEW intent. No
             // either finishes (when hasShownIntro is set) or sends the pending request. The
             // dialog can be cancelled only when hasShownIntro is false, so in the finishing case
             // a button must be chosen.
             new ConfirmDialogFragment.ConfirmDialogBuilder().setMessage(AppConfig.pendingLabel).setPositiveRes(R.string.Yes).setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                    Uri uri = Uri.parse(AppConfig.lastMessage);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                    QuatschaApp.trackEvent("welcome", "doUpdate", "", 0);
                }
            }).setNegativeRes(R.string.No).setNegativeListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(AppConfig.hasShownIntro)
                    {
                        getActivity().finish();
                    }else{
                        sendPendingRequest();
                    }
                    QuatschaApp.trackEvent("welcome", "cancelUpdate", "", 0);
                }
            }).setCancelable(!AppConfig.hasShownIntro).show(getFragmentManager(),"update");

        }
    }

    /**
     * Shows progress, which also starts the 20000 ms timeout. If a connection already exists, the
     * pending request is sent at once. Otherwise the server is connected and onConnectionChanged
     * sends the request later. With no selection it falls back to AppConfig.serverConfig and keeps
     * it in selectedServer.
     */
    private void connectToServer() {
        Logger.logInfo("Connect With Server");
        showProgress();
        if (QuatschaApp.getConnectionManager().isRunning()) {
            sendPendingRequest();
        } else {
            if (selectedServer == null) {
                selectedServer = AppConfig.serverConfig;
            }
            Logger.logInfo("Connect To Server " + selectedServer.getNickname());
            ServerActions.connectServer(selectedServer);
        }
    }

    /**
     * Clears firstStart, sets the background, then runs the given runnable. With the Ir flag set,
     * only the blurred image is shown and the runnable is posted at once. Otherwise the title is
     * shown and the plain image fades to the blurred one after 1000 ms over 500 ms. The runnable
     * fires at 1500 ms (1000 + 500), just as the fade ends.
     */
    private void showBackgroundImage(final Runnable runnable) {
        firstStart = false;
        if(AppConfig.isIrFlagSet())
        {
            try
            {
                backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.welcome_app_blur);
                backgroundView.setImageDrawable(backgroundDrawable);
            }
            catch (OutOfMemoryError e)
            {
                // If memory runs out while loading the images, the view falls back to a plain
                // light grey colour. The runnable is still posted below, so the screen is built
                // anyway.
                System.gc();
                Logger.logError("",e);
                backgroundView.setImageDrawable(null);
                backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightgrey));
            }
            handler.post(runnable);
        }else{
            rootView.findViewById(R.id.welcome_titlecontainer).setVisibility(View.VISIBLE);
            try
            {
                final Drawable[] drawables = new Drawable[2];
                drawables[0] = ContextCompat.getDrawable(getContext(),R.drawable.welcome_app);
                drawables[1] = ContextCompat.getDrawable(getContext(), R.drawable.welcome_app_blur);
                // Keeps the blurred end state, so later cross-fades in showChatList and
                // showServerList start from the image actually on screen.
                backgroundDrawable = drawables[1];

                final TransitionDrawable transition = new TransitionDrawable(drawables);
                backgroundView.setImageDrawable(transition);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        transition.startTransition(500);
                    }
                }, 1000);
            }
            catch (OutOfMemoryError e)
            {
                System.gc();
                Logger.logError("",e);
                backgroundView.setImageDrawable(null);
                backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightgrey));
            }
            handler.postDelayed(runnable, 1500);
        }
    }

    /**
     * Builds the registered view for the selected server, or for AppConfig.serverConfig when none
     * is selected. The title image is set from getRank and the title text from getAvatarUrl. The
     * member list comes from the chat connection, and its first entry gives the nickname shown and
     * used by the next button.
     */
    private void fillRegisteredUi() {
        rootView.findViewById(R.id.welcome_notregistered_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.welcome_registered_container).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.welcome_titlecontainer).setVisibility(View.VISIBLE);
        ((ImageView) rootView.findViewById(R.id.welcome_titleimage)).setImageResource((selectedServer == null ? AppConfig.serverConfig : selectedServer).getRank());
        TextView tvTitle = (TextView) rootView.findViewById(R.id.welcome_title);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText((selectedServer == null ? AppConfig.serverConfig : selectedServer).getAvatarUrl());
        final ArrayList<Member> members = QuatschaApp.getChatConnection().getServerUsers((selectedServer == null ? AppConfig.serverConfig : selectedServer).getUserId());
        // No members: with a selected server, args gets -1 under "S" and the view is still built
        // with an empty nickname. With no selection, the account is reset and loadChats rebuilds
        // the screen instead.
        if (members.size() == 0) {
            if (selectedServer != null) {
                if (args != null) {
                    args.putInt("S", -1);
                }
            } else {
                resetAccount();
                return;
            }
        }
        String nickname = null;
        TextView signedinTitle = (TextView) rootView.findViewById(R.id.welcome_signedin);
        if (members.size() > 0) {
            nickname = members.get(0).getNickname();
        }
        if (nickname != null) {
            signedinTitle.setText(getString(R.string.welcome_signedin, nickname));
        } else {
            signedinTitle.setText("");
        }
        // Final copy for the listener, taken at build time. A later change to the member list does
        // not change what the next button sends.
        final String signedInNick = nickname;
        rootView.findViewById(R.id.welcome_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a nickname, the next button opens the credentials activity with credtype
                // 1 and registration data for region 15140. With one, it sends request 15138 for
                // that nickname, and the InitRequest reply goes to handleAuthInit, which matches
                // it against selectedNick.
                if (signedInNick == null) {
                    RegistrationData registrationData = new RegistrationData();
                    registrationData.regionId = 15140;
                    Intent i = new Intent(getActivity(), CredentialsNDActivity.class);
                    i.putExtra("a.c.server", selectedServer);
                    i.putExtra("a.c.credtype", 1);
                    i.putExtra("a.c.regdata", registrationData);
                    startActivityForResult(i, 23434);
                } else {
                    selectedNick = signedInNick;
                    requestType = 15138;
                    connectToServer();
                }
            }
        });
        rootView.findViewById(R.id.welcome_notme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuatschaApp.trackEvent("welcome", "notme", "", 0);
                resetAccount();

            }
        });
        View changeNick = rootView.findViewById(R.id.welcome_choosenick);
        // The nickname picker is offered only when the server has two or more members. With 0 or
        // 1, the button is hidden.
        if (members.size() > 1) {
            changeNick.setVisibility(View.VISIBLE);
            changeNick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNickList(members);
                }
            });
        } else {
            changeNick.setVisibility(View.GONE);
        }
    }

    /**
     * Shows register and sign-in for the selected server, or for serverConfig. Both buttons first
     * run showEroticFlagDialog, then open the credentials activity with credtype 2 or 4 under
     * request code 23434. Results come back through onActivityResult.
     */
    private void showNotRegisteredView() {
        rootView.findViewById(R.id.welcome_notregistered_container).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.welcome_registered_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.welcome_chatlist_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.welcome_titlecontainer).setVisibility(View.VISIBLE);
        ((ImageView) rootView.findViewById(R.id.welcome_titleimage)).setImageResource((selectedServer == null ? AppConfig.serverConfig : selectedServer).getRank());
        TextView tvTitle = (TextView) rootView.findViewById(R.id.welcome_title);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText((selectedServer == null ? AppConfig.serverConfig : selectedServer).getAvatarUrl());
        rootView.findViewById(R.id.welcome_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(showEroticFlagDialog()) return;
                Intent i = new Intent(getActivity(), CredentialsNDActivity.class);
                i.putExtra("a.c.server", selectedServer);
                i.putExtra("a.c.credtype", 2);
                startActivityForResult(i, 23434);
                QuatschaApp.trackEvent("newuser", "clickregister", "", 0);
            }
        });
        // Kept in the field so handleAuthResult can toggle its visibility. handleAuthResult looks
        // it up itself when this view was never built.
        signInButton = rootView.findViewById(R.id.welcome_signin);

        signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(showEroticFlagDialog()) return;
                    Intent i = new Intent(getActivity(), CredentialsNDActivity.class);
                    i.putExtra("a.c.server", selectedServer);
                    i.putExtra("a.c.credtype", 4);
                    startActivityForResult(i, 23434);
                    QuatschaApp.trackEvent("newuser", "clicksignin", "", 0);
                }
            });
    }

    /**
     * Rebuilds the chat list from scratch, with one ChatServerView per entry. Clicking a premium
     * entry never selects it: it launches another app or offers a download. Clicking any other
     * entry selects it, cross-fades the background and moves on to the registered, credentials or
     * first-start flow.
     */
    private void showChatList(final ArrayList<UserInfo> list) {
        rootView.findViewById(R.id.welcome_notregistered_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.welcome_registered_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.welcome_chatlist_container).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.welcome_titlecontainer).setVisibility(View.GONE);
        final LinearLayout listContainer = (LinearLayout) rootView.findViewById(R.id.welcome_chatlist);
        listContainer.removeAllViews();
        for (final UserInfo user : list) {
            final ChatServerView server = new ChatServerView(getActivity());
            server.setData(user);
            server.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(user.premium) {
                        // thumbnailUrl is used as a package name to look up a launch intent. A
                        // premium entry with an empty thumbnailUrl does nothing on click.
                        if(!TextUtils.isEmpty(user.thumbnailUrl)) {
                            Intent i = getActivity().getApplicationContext().getPackageManager().getLaunchIntentForPackage(user.thumbnailUrl);
                            if (i != null) {
                                // The user id is sent as a String extra under "S", not as an int.
                                i.putExtra("S", ""+user.userId);
                                startActivity(i);
                                QuatschaApp.trackEvent("welcome","startpromo_" + user.thumbnailUrl,"",0);
                            }else {
                                new ConfirmDialogFragment.ConfirmDialogBuilder().setMessage("Diesen Chat findest du im Moment noch in unserer alten Sex Chat App. M\u00f6chtest du diese jetzt herunterladen?").setTitle("Sex Chat Download").setPositiveText("Download").setNegativeText("Abbrechen").setPositiveListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        QuatschaApp.trackEvent("welcome","viewpromo_" + user.thumbnailUrl,"",0);
                                        final Intent webIntent = new Intent(Intent.ACTION_VIEW);
                                        // When the package has no launch intent, the download
                                        // button opens getNickname() of the entry as a URI in a
                                        // new task.
                                        webIntent.setData(Uri.parse(user.getNickname()));
                                        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(webIntent);
                                    }
                                }).show(getFragmentManager(),"download");

                            }
                        }
                        return;
                    }
                    QuatschaApp.getConnectionManager().resetNetIO();
                    selectedServer = user;
                    try
                    {
                        if(backgroundDrawable == null)
                        {
                            // country is used as a drawable resource id for the per-server
                            // background. With no current drawable it is set directly, otherwise
                            // it fades from the current one.
                            backgroundDrawable = ContextCompat.getDrawable(getContext(), selectedServer.country);
                            backgroundView.setImageDrawable(backgroundDrawable);
                        }else {
                            final Drawable[] drawables = new Drawable[2];
                            drawables[0] = backgroundDrawable;
                            drawables[1] = ContextCompat.getDrawable(getContext(), selectedServer.country);
                            backgroundDrawable = drawables[1];

                            final TransitionDrawable transition = new TransitionDrawable(drawables);
                            backgroundView.setImageDrawable(transition);
                            // Unlike the first-start fade, this transition starts at once, because
                            // the screen is already showing.
                            transition.startTransition(500);
                        }
                    }
                    catch (OutOfMemoryError e)
                    {
                        System.gc();
                        Logger.logError("",e);
                        backgroundView.setImageDrawable(null);
                        backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightgrey));
                    }
                    // The server already has members: hide the list and show the registered view
                    // for it.
                    if (QuatschaApp.getChatConnection().getServerUsers(selectedServer.getUserId()).size() > 0) {
                        listContainer.removeAllViews();
                        rootView.findViewById(R.id.welcome_chatlist_container).setVisibility(View.GONE);
                        showRegisteredUi();
                    } else {
                        // With the Ir flag set and no members, the server cache is reset and
                        // credentials (credtype 1, region 15140) are requested directly. The
                        // selection is cleared before return, so chatSelected stays false.
                        if(AppConfig.isIrFlagSet()) {
                            ServerCache.getInstance().reset();
                            RegistrationData registrationData = new RegistrationData();
                            registrationData.regionId = 15140;
                            Intent i = new Intent(getActivity(), CredentialsNDActivity.class);
                            i.putExtra("a.c.server", selectedServer);
                            i.putExtra("a.c.credtype", 1);
                            i.putExtra("a.c.regdata", registrationData);
                            startActivityForResult(i, 23434);
                            selectedServer = null;
                            chatSelected = false;
                            return;
                        }
                        listContainer.removeAllViews();
                        rootView.findViewById(R.id.welcome_chatlist_container).setVisibility(View.GONE);
                        showFirstStartUi();
                    }
                    chatSelected = true;
                }
            });

            listContainer.addView(server);
        }

    }

    /**
     * Clears requestType, then acts on the bundle type. Types other than the three cases below do
     * nothing beyond that reset.
     */
    private void handleAuthResult(ProfileBundle profileBundle) {
        requestType = 0;
        switch (profileBundle.getType()) {
            case IdentifiedUser:
                if(profileBundle.isPremium) {
                    // Stores isBanned under "ef", the preference that showEroticFlagDialog checks.
                    AppConfig.setBooleanPref("ef", profileBundle.isBanned);
                    if (signInButton == null) {
                        signInButton = rootView.findViewById(R.id.welcome_signin);
                    }
                    if (profileBundle.isNotified) {
                        signInButton.setVisibility(View.VISIBLE);
                    } else {
                        signInButton.setVisibility(View.GONE);
                    }
                    // msisdnRetry wins over newUserNotice. A retry first offers the erotic flag
                    // dialog and otherwise reopens credentials with credtype 3. A notice just
                    // shows a success message.
                    if(msisdnRetry) {
                        msisdnRetry = false;
                        if(showEroticFlagDialog())
                        {
                            return;
                        }
                        Intent i = new Intent(getActivity(), CredentialsNDActivity.class);
                        i.putExtra("a.c.server", selectedServer);
                        i.putExtra("a.c.credtype", 3);
                        startActivityForResult(i, 23434);
                    }else if(newUserNotice)
                    {
                        newUserNotice = false;
                        InAppNotificationView.InAppNotification.showSuccess(R.string.cred_msisdn_newuser);
                    }
                }else{
                    // Non-premium identified user: msisdnKnown blocks pending delayed UI updates,
                    // the selection and flags are cleared, the config is marked migrated, the
                    // chats are reloaded and AppConfig.saveAndBackup(1, ...) is called.
                    msisdnKnown = true;
                    msisdnRetry = newUserNotice = false;
                    selectedServer = null;
                    AppConfig.markMigrated();
                    QuatschaApp.trackEvent("newuser","msisdnuser","",0);
                    loadChats();
                    AppConfig.saveAndBackup(1,getActivity());
                }
                QuatschaApp.trackEvent("welcome", "MSISDN_ok_" + profileBundle.isPremium, "", 0);
                break;
            case UnknownUser:
                // An error is shown only when a retry or notice was awaited. A plain unknown
                // result stays silent.
                if(msisdnRetry || newUserNotice)
                {
                    InAppNotificationView.InAppNotification.showError(R.string.servererror);
                }
                msisdnRetry = newUserNotice = false;
                QuatschaApp.trackEvent("welcome", "MSISDN_nok_" + profileBundle.isRejected(), "", 0);
                break;
            case HttpAuth:
                // On Wi-Fi the timeout is only cancelled. Otherwise progress is shown again, which
                // restarts the 20000 ms timeout, and the URLs from getAuthParams are
                // authenticated.
                if(isOnWifi())
                {
                    handler.removeCallbacks(connectionTimeout);
                }else {
                    showProgress();
                    SessionManager.authenticateUrls(profileBundle.getAuthParams());
                }
                break;
        }
    }

    /**
     * Shared end of a timed-out attempt. It drops the selection, dismisses progress, and shows the
     * connection error while swallowing any exception from the notification.
     */
    private void onConnectionTimeout() {
        selectedServer = null;
        try
        {
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        catch (Exception e)
        {
        }
        try {
            InAppNotificationView.InAppNotification.showError(R.string.selectchat_conn_err);
        } catch (Exception e) {
        }
    }

    private boolean isOnWifi() {
        ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
        if(activeNetwork != null)
        {
            // Any active network other than Wi-Fi counts as not Wi-Fi, and no active network also
            // returns false.
            return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }

    /**
     * Reconnects with request type 15133 only when mobile data is allowed. Otherwise msisdnRetry
     * or newUserNotice stay set until a later auth result consumes them.
     */
    private void reconnectIfAllowed()
    {
        if(AppConfig.isMobileNetworkAllowed())
        {
            requestType = 15133;
            connectToServer();
        }
    }


    /**
     * Picks the nickname to launch home with from an InitRequest reply; a null bundle, as after
     * some failed replies, is ignored. Zero profiles show the bundle's errorMessage, or a default
     * no-nickname error when that is empty. Exactly one profile launches it directly, whatever
     * selectedNick is.
     */
    private void handleAuthInit(ProfileBundle profileBundle) {
        if (profileBundle == null) return;
        if (profileBundle.getProfiles().size() == 0) {
            if(!TextUtils.isEmpty(profileBundle.errorMessage))
            {
                InAppNotificationView.InAppNotification.showErrorText(profileBundle.errorMessage);
            }else {
                InAppNotificationView.InAppNotification.showError(R.string.login_tv_desc_nonickname);
            }
        } else if (profileBundle.getProfiles().size() == 1) {
            SessionManager.getInstance().launchHomeWithExtras(getActivity(), profileBundle.getProfiles().get(0).getNickname(), args);
        } else {
            boolean found = false;
            // With several profiles, a match on requestedChatId (when above 0) launches at once
            // and wins over a nickname match, even one found earlier in the loop. A selectedNick
            // match only sets found, and that launch happens after the loop.
            for (int i=0;i < profileBundle.getProfiles().size();i++) {
                Profile profile = profileBundle.getProfiles().get(i);
                if(requestedChatId > 0 && profile.getUserId() == requestedChatId)
                {
                    SessionManager.getInstance().launchHomeWithExtras(getActivity(), profile.getNickname(), args);
                    return;
                }
                if (selectedNick != null && selectedNick.equals(profile.getNickname())) {
                    found = true;
                }
            }
            if (found) {
                SessionManager.getInstance().launchHomeWithExtras(getActivity(), selectedNick, args);
            }
            // The fallback runs only when requestedChatId is exactly 0. Example: with RID missing,
            // requestedChatId is -1, so if no nickname matches, nothing happens: no launch, no
            // error and no reload.
            if (!found && requestedChatId == 0) {
                // With "a.c.eiu" in args, the first profile is launched. Otherwise an
                // unknown-nickname error is shown and the chat list is reloaded.
                if(args != null && args.containsKey("a.c.eiu"))
                {
                    SessionManager.getInstance().launchHomeWithExtras(getActivity(), profileBundle.getProfiles().get(0).getNickname(), args);
                    return;
                }
                InAppNotificationView.InAppNotification.showError(R.string.welcome_unknownnick);
                loadChats();
            }
        }
    }

    /**
     * Sends the pending request once a connected server exists; offline events, or online ones
     * with no connected server, are ignored. With hasSeenTutorial set, the send waits for the No
     * button of the update dialog.
     */
    @Override
    public void onConnectionChanged(boolean isOnline) {
        Logger.logInfo("onlinestatuschanged " + isOnline + " " + SessionManager.getInstance().getConnectedServer());
        if (!isOnline || SessionManager.getInstance().getConnectedServer() == null) return;

        if (AppConfig.hasSeenTutorial) {
            showUpdateDialog();
        } else {
            sendPendingRequest();
        }
    }

    @Override
    public void onResponse(ResponseEvent reply) {
        super.onResponse(reply);
        try {
            // The return value is discarded and any exception is ignored.
            ServerCache.getInstance().getServers();
        } catch (Exception ex) {
        }
        handler.removeCallbacks(connectionTimeout);
        try
        {
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        catch (Exception e)
        {
        }
        // Code 150 or 151 with the matching permission missing shows a dialog whose OK requests
        // READ_PHONE_STATE or GET_ACCOUNTS, and processing stops there. Code 140 opens email
        // validation with the reply message and also stops.
        if (reply.isFailed()) {
            if(reply.getResponseCode() == 150 && ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(),Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                new MessageDialog.MessageDialogBuilder().setTitle(R.string.auth_allowtitle).setMessageRes(R.string.auth_allowdeviceid).setOkListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
                    }
                }).show(getFragmentManager(),"allowdevice");
                return;
            }
            if(reply.getResponseCode() == 151 && ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(),Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                new MessageDialog.MessageDialogBuilder().setTitle(R.string.auth_allowtitle).setMessageRes(R.string.auth_allowaccountid).setOkListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 0);
                    }
                }).show(getFragmentManager(),"allowaccount");
                return;
            }
            if (reply.getResponseCode() == 140)
            {
                UiHelper.openEmailValidation(getActivity(),reply.getMessage());
                return;
            }
            // Code 139 resets the account but still falls through to the error display. Every
            // failed reply that gets this far also reaches the request-type dispatch below.
            if(reply.getResponseCode() == 139)
            {
                resetAccount();
            }
            UiHelper.showResponseError(reply);
        }
        // A SettingsUploadRequest reply goes to handleAuthResult only with response code 100.
        // InitRequest replies go to handleAuthInit whatever their outcome, and SendSettingsRequest
        // replies reload the chats.
        if (reply.getRequest() instanceof SettingsUploadRequest) {
            if (reply.getResponseCode() == 100) {
                handleAuthResult((ProfileBundle) reply.getData());
            }
        } else if (reply.getRequest() instanceof InitRequest) {
            Logger.logInfo("AUTHINITRESPONSE");
            handleAuthInit((ProfileBundle) reply.getData());
        } else if (reply.getRequest() instanceof SendSettingsRequest) {
            loadChats();
        }
    }

    /**
     * Clears stored account data, the selection and network IO, then rebuilds the screen through
     * loadChats.
     */
    private void resetAccount() {
        AppConfig.resetAccount();
        selectedServer = null;
        QuatschaApp.getConnectionManager().resetNetIO();
        loadChats();
    }

    /**
     * Sends at most one request per call, each tagged with a fresh timed request id; 0 sends
     * nothing. For 15133 the auth listener is registered before sending, so the auth result can
     * reach handleAuthResult. For 15188, registrationSent is set.
     */
    private void sendPendingRequest() {
        Logger.logInfo("sendRequest " +requestType);
        if (requestType == 15133) {
            SessionManager.getInstance().setAuthListener(authListener);
            ServerActions.sendDisconnect(connectionHelper, connectionHelper.newTimedRequestId());
        }
        if (requestType == 15138) {
            ServerActions.sendInit(connectionHelper, connectionHelper.newTimedRequestId());
        }
        if (requestType == 15188) {
            ServerActions.sendUserList(connectionHelper, connectionHelper.newTimedRequestId());
            registrationSent = true;
        }
        // Cleared after sending, so a later reconnect or a timeout cannot send the same request
        // twice.
        requestType = 0;
    }

    /**
     * On first start, the list appears after the 1500 ms background sequence, unless msisdnKnown
     * has been set in the meantime. Later calls cross-fade to the blurred image and show the list
     * at once.
     */
    private void showServerList(final ArrayList<UserInfo> users) {
        if (firstStart) {
            showBackgroundImage(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (msisdnKnown) {
                            Logger.logInfo("MSISDN is already known, dont update the ui again");
                        } else {
                            showChatList(users);
                        }
                    } catch (Exception ex) {
                        Logger.logError("", ex);
                    }
                }
            });
        } else {
            if(backgroundDrawable == null)
            {
                backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.welcome_app_blur);
                backgroundView.setImageDrawable(backgroundDrawable);
            }else {
                final Drawable[] drawables = new Drawable[2];
                drawables[0] = backgroundDrawable;
                drawables[1] = ContextCompat.getDrawable(getContext(), R.drawable.welcome_app_blur);
                backgroundDrawable = drawables[1];

                final TransitionDrawable transition = new TransitionDrawable(drawables);
                backgroundView.setImageDrawable(transition);
                transition.startTransition(500);
            }
            showChatList(users);
        }

    }

    /**
     * Creates a cancellable dialog only when none is showing. Cancelling it clears selectedServer
     * but leaves requestType and the timeout in place.
     */
    private void showProgress() {
        try
        {
            if(progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(getActivity(), "", getText(R.string.selectchat_dlg_prog));
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        selectedServer = null;
                    }
                });
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            // Removing the earlier callback before posting keeps one timeout pending, so each call
            // restarts the full 20000 ms.
            handler.removeCallbacks(connectionTimeout);
        }
        catch (Exception e)
        {
        }
        handler.postDelayed(connectionTimeout, 20000);
    }

    /**
     * Same first-start deferral as showServerList, here for the registered view.
     */
    private void showRegisteredUi() {
        if (firstStart) {
            showBackgroundImage(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (msisdnKnown) {
                            Logger.logInfo("MSISDN is already known, dont update the ui again");
                        } else {
                            fillRegisteredUi();
                        }
                    } catch (Exception ex) {
                        Logger.logError("", ex);
                    }
                }
            });
        } else {
            fillRegisteredUi();
        }
    }

    /**
     * Lists every member of the server. A click stores that nickname, sends request 15138 and
     * empties the list. nickListShown lets the back key close the picker.
     */
    private void showNickList(final ArrayList<Member> members) {
        nickListShown = true;
        rootView.findViewById(R.id.welcome_nicklist_container).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.welcome_notregistered_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.welcome_registered_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.welcome_chatlist_container).setVisibility(View.GONE);
        final LinearLayout nickList = (LinearLayout) rootView.findViewById(R.id.welcome_nicklist);
        nickList.removeAllViews();
        for (final Member member : members) {
            ChooseNicknameView chooseNicknameView = new ChooseNicknameView(getActivity());
            chooseNicknameView.bind(member,handler);
            chooseNicknameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedNick = member.getNickname();
                    requestType = 15138;
                    connectToServer();
                    nickList.removeAllViews();

                }
            });
            nickList.addView(chooseNicknameView);
        }

    }

    /**
     * Same first-start deferral, ending in the not-registered view.
     */
    private void showFirstStartUi() {
        if (firstStart) {
            Logger.logInfo("FIRSTSTART");
            showBackgroundImage(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (msisdnKnown) {
                            Logger.logInfo("MSISDN is already known, dont update the ui again");
                        } else {
                            showNotRegisteredView();
                        }
                    } catch (Exception ex) {
                        Logger.logError("", ex);
                    }
                }
            });
        } else {
            Logger.logInfo("NOT FIRSTSTART");
            showNotRegisteredView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logInfo("result " + requestCode + " " + resultCode);
        if (requestCode == 23434) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().finish();
            }else if(resultCode == 1234) {
                newUserNotice = true;
                reconnectIfAllowed();
            }else if(resultCode == 1235){
                msisdnRetry = true;
                reconnectIfAllowed();
            }
        }
    }

    private void loadChats() {
        // With the Ir flag set and no members on server id 0, the first call sends request 15188
        // and returns. A later call, after registrationSent is set, resets the account and carries
        // on building the list.
        if(AppConfig.isIrFlagSet()) {
            if (QuatschaApp.getChatConnection().getServerUsers(0).size() == 0) {
                if (!registrationSent) {
                    requestType = 15188;
                    connectToServer();
                    return;
                } else {
                    AppConfig.resetAccount();
                }
            }
        }
        ArrayList<UserInfo> servers = null;
        // The server list is loaded and filtered only when nothing is selected. When a server is
        // already selected, servers stays null and the code below goes straight to the registered
        // or first-start view.
        if(selectedServer == null)
        {
            try {
                servers = ServerActions.loadServers("", R.xml.chats_nd, true);
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failed load becomes an empty list, which leads to the registered or
                // first-start view.
                servers = new ArrayList<>(0);
            }
            if(AppConfig.isIrFlagSet()) {
                // With the Ir flag set, servers without members are dropped, except those marked
                // banned. Removal uses a separate list so the loop does not change the list it is
                // iterating.
                ArrayList<UserInfo> toDelete = new ArrayList<>();
                for (UserInfo next : servers) {
                    if (QuatschaApp.getChatConnection().getServerUsers(next.getUserId()).size() == 0) {
                        if(!next.banned) {
                            toDelete.add(next);
                        }
                    }
                }
                for (UserInfo user : toDelete) {
                    servers.remove(user);
                }
            }

            args = getArguments();
            if (args != null && AppConfig.isIrFlagSet() ) {
                // An "S" argument selects the matching server only if it has neither hasPhoto nor
                // verified set. On a match, request 15138 is sent and the registered view is
                // shown. With no match, an error is shown and "a.c.eiu" is checked next.
                if (args.containsKey("S")) {
                    int id = args.getInt("S");
                    for (UserInfo server : servers) {
                        if (!server.hasPhoto && !server.verified && server.userId == id) {
                            selectedServer = server;
                            requestedChatId = args.getInt("RID", -1);
                            requestType = 15138;
                            connectToServer();
                            showRegisteredUi();
                            return;
                        }
                    }
                    InAppNotificationView.InAppNotification.showError(R.string.selectchat_chatnotinstalled);
                }
                if (args.containsKey("a.c.eiu")) {
                    requestType = 15138;
                    connectToServer();
                    showRegisteredUi();
                    return;
                }
            }
            // Exactly one server is selected automatically and the list is dropped. Example: one
            // server with the Ir flag set leads to showRegisteredUi, without it to
            // showFirstStartUi, and no chooser is shown.
            if (servers != null && servers.size() == 1) {
                selectedServer = servers.get(0);
                servers = null;
            }
        }
        if (servers != null && servers.size() > 0) {
            Logger.logInfo("serverlist is filled");
            showServerList(servers);
        } else {
            Logger.logInfo("serverlist is not filled");
            if(AppConfig.isIrFlagSet())
            {
                showRegisteredUi();
            }else {
                showFirstStartUi();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the session's init-sent state each time this fragment is created.
        SessionManager.getInstance().setInitSent(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open nickname picker, then undoes a chat selection. Both reload the
        // chats and consume the key. Otherwise the key goes to the base class, and unregistered
        // users are tracked first.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(nickListShown)
            {
                nickListShown = false;
                rootView.findViewById(R.id.welcome_nicklist_container).setVisibility(View.GONE);
                loadChats();
                return true;
            }
            if(chatSelected)
            {
                selectedServer = null;
                chatSelected = false;
                loadChats();
                return true;
            }
            if(!AppConfig.isIrFlagSet())
            {
                QuatschaApp.trackEvent("newuser", "back", "", 0);
            }
        }else if(keyCode == KeyEvent.KEYCODE_HOME)
        {
            if(!AppConfig.isIrFlagSet())
            {
                QuatschaApp.trackEvent("newuser", "home", "", 0);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and wires only static parts: the about icon, the app icon and the
        // background view. Content is built later by loadChats in onResume.
        rootView = inflater.inflate(R.layout.fragment_welcome, container, false);


        ImageView che = (ImageView) rootView.findViewById(R.id.welcome_about);
        che.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatDialogs.showImpressumDialog(getActivity());
            }
        });
        boolean showWhiteAbout = false;
        // A missing or unreadable boolean resource leaves the default dark icon.
        try {
            showWhiteAbout = QuatschaApp.getAppContext().getResources().getBoolean(R.bool.configuration_showWhiteAboutIcon);
        } catch (Exception e) {
            // ignore
        }
        if (showWhiteAbout)
            che.setImageResource(R.drawable.action_about_white);

        // setting the App Icon
        ImageView ivAppIcon = (ImageView) rootView.findViewById(R.id.welcome_titleimage);
        try {
            // The app icon is a placeholder. fillRegisteredUi and showNotRegisteredView later
            // replace it with the server's image.
            ivAppIcon.setImageDrawable(getActivity().getApplicationContext().getPackageManager().getApplicationIcon(QuatschaApp.getAppContext().getPackageName()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        backgroundView = (ImageView) rootView.findViewById(R.id.welcome_background);

        // Only warns. The screen is still built, and later requests rely on the timeout.
        if (!QuatschaApp.getConnectionManager().isReachable(false)) {
            InAppNotificationView.InAppNotification.showError(R.string.welcome_noconnection);
        }
        if(!AppConfig.isIrFlagSet())
        {
            QuatschaApp.trackEvent("newuser", "notregistered", "", 0);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the auth listener and releases the dialog and drawables as the fragment is
        // destroyed.
        SessionManager.getInstance().setAuthListener(null);
        connectionTimeout = null;
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        backgroundDrawable = null;
        backgroundView.setImageDrawable(null);
        backgroundView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the screen on every resume, including the return from the credentials activity.
        loadChats();
    }

    @Override
    public void onStop() {
        super.onStop();
        try
        {
            // Cancels the pending timeout while stopped, so it cannot fire while the fragment is
            // stopped. Any dialog stays open.
            handler.removeCallbacks(connectionTimeout);
        }
        catch (Exception e)
        {
        }
    }
}
