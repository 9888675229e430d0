/*
 * Shows a primary and an optional alternative email address, lets the user pick which one is
 * selected, add or remove the alternative, and request the validation mail again. Click handlers
 * write preference flags through AppConfig and mark settings dirty for server sync with
 * SettingsManager. refreshEmails reads the same keys from the default shared preferences and sets
 * the visibility, text, color and enabled state of both rows. Adding and removing refresh the
 * view, while selection handlers switch the two radio buttons directly.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import androidx.core.content.ContextCompat;
import app.dialogs.InputDialogFragment;
import app.billing.AppConfig;
import app.billing.SettingsManager;
import app.util.UiHelper;

public class EmailPreferenceView extends LinearLayout {

    private TextView primaryEmailText;
    private RadioButton primarySelect;
    private TextView primarySendAgainButton;
    private TextView altEmailText;
    private RadioButton altSelect;
    private TextView altSendAgainButton;
    private TextView addButton;
    private TextView removeButton;
    private View primaryDivider;

    public EmailPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // Set before inflating so the children added to this layout are stacked vertically.
        setOrientation(VERTICAL);
        View view = LayoutInflater.from(context).inflate(R.layout.view_emailpreference, this);

        this.primaryEmailText = (TextView) view.findViewById(R.id.emailsetting_primary);
        this.primarySelect = (RadioButton) view.findViewById(R.id.emailsetting_primaryselect);
        this.primarySendAgainButton = (TextView) view.findViewById(R.id.emailsetting_primarysendagain);
        this.primaryDivider = view.findViewById(R.id.emailsetting_primarydivider);

        this.altEmailText = (TextView) view.findViewById(R.id.emailsetting_alternative);
        this.altSelect = (RadioButton) view.findViewById(R.id.emailsetting_alternativeselect);
        this.altSendAgainButton = (TextView) view.findViewById(R.id.emailsetting_alternativesendagain);
        this.addButton = (TextView) view.findViewById(R.id.emailsetting_add);
        this.removeButton = (TextView) view.findViewById(R.id.emailsetting_remove);

        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's context must be an AppCompatActivity for the cast below, since the
                // dialog is shown through its support fragment manager.
                InputDialogFragment.InputDialogBuilder dialog = new InputDialogFragment.InputDialogBuilder();
                // The dialog asks for email-style input of at most 64 characters and hands the
                // result to onInput.
                dialog.setCancelable(true).setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .setHintRes(R.string.settings_notifications_email).setMessageRes(R.string.settings_notifications_email_dialog)
                        .setTitleRes(R.string.settings_notifications_email_bartitle).setMaxLength(64).setListener(new InputDialogFragment.InputListener() {
                            @Override
                            public void onInput(String email) {
                                // An address failing UiHelper.isValidEmail leaves every preference
                                // unchanged and only shows an error.
                                if (UiHelper.isValidEmail(email)) {
                                    AppConfig.setStringPref("pref_altemail", email);
                                    // A new address starts unvalidated and unselected, so the
                                    // refresh below shows it grey with the in-progress suffix, its
                                    // radio button disabled and its send-again button visible.
                                    AppConfig.setBooleanPref("pref_altvalid", false);
                                    AppConfig.setBooleanPref("pref_altselected", false);
                                    SettingsManager.setServerSyncDirty(getContext(), true);
                                    refreshEmails();
                                } else {
                                    InAppNotificationView.InAppNotification.showError(R.string.register_noemail);
                                }
                            }
                        }).show(((AppCompatActivity) EmailPreferenceView.this.getContext()).getSupportFragmentManager(), "");
            }
        });
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string counts as no alternative in refreshEmails, which then hides the
                // row and brings back the add button.
                AppConfig.setStringPref("pref_altemail", "");
                AppConfig.setBooleanPref("pref_altvalid", false);
                AppConfig.setBooleanPref("pref_altselected", false);
                SettingsManager.setServerSyncDirty(getContext(), true);
                refreshEmails();
            }
        });
        primaryEmailText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps on an already selected address write nothing and do not mark the
                // settings dirty again.
                if (!primarySelect.isChecked()) {
                    // setChecked does not trigger the radio button's click listener, so the
                    // preferences are written here as well.
                    primarySelect.setChecked(true);
                    AppConfig.setBooleanPref("pref_primaryselected", true);
                    altSelect.setChecked(false);
                    AppConfig.setBooleanPref("pref_altselected", false);
                    SettingsManager.setServerSyncDirty(getContext(), true);
                }
            }
        });
        primarySelect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click only ever checks a RadioButton, never unchecks it, so the flag is
                // written as true and the other button is cleared by hand; this runs even if it
                // was already checked.
                AppConfig.setBooleanPref("pref_primaryselected", true);
                altSelect.setChecked(false);
                AppConfig.setBooleanPref("pref_altselected", false);
                SettingsManager.setServerSyncDirty(getContext(), true);
            }
        });
        altEmailText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks reach this only when refreshEmails left the address enabled, which
                // happens only for a validated address.
                if (!altSelect.isChecked()) {
                    altSelect.setChecked(true);
                    AppConfig.setBooleanPref("pref_altselected", true);
                    primarySelect.setChecked(false);
                    AppConfig.setBooleanPref("pref_primaryselected", false);
                    SettingsManager.setServerSyncDirty(getContext(), true);
                }
            }
        });
        altSelect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.setBooleanPref("pref_altselected", true);
                primarySelect.setChecked(false);
                AppConfig.setBooleanPref("pref_primaryselected", false);
                SettingsManager.setServerSyncDirty(getContext(), true);
            }
        });
        primarySendAgainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a flag is set and sync marked dirty; nothing here sends mail or resets the
                // flag.
                AppConfig.setBooleanPref("pref_primarysendagain", true);
                InAppNotificationView.InAppNotification.showSuccess(R.string.emailvalidation_hint);
                SettingsManager.setServerSyncDirty(getContext(), true);
            }
        });
        altSendAgainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.setBooleanPref("pref_altsendagain", true);
                InAppNotificationView.InAppNotification.showSuccess(R.string.emailvalidation_hint);
                SettingsManager.setServerSyncDirty(getContext(), true);
            }
        });

        // Fills both rows from stored preferences as soon as the view is built.
        refreshEmails();
    }

    private void refreshEmails() {
        // Reads through the application context, so the same default preferences are used whatever
        // context created the view.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
        String primaryEmail = sharedPrefs.getString("pref_primaryemail", "");
        // With no primary address the whole row, divider included, is hidden; the alternative row
        // is still processed below.
        if (TextUtils.isEmpty(primaryEmail)) {
            primaryEmailText.setVisibility(GONE);
            primarySelect.setVisibility(GONE);
            primarySendAgainButton.setVisibility(GONE);
            primaryDivider.setVisibility(GONE);
        } else {
            primaryEmailText.setVisibility(VISIBLE);
            primarySelect.setVisibility(VISIBLE);
            primaryDivider.setVisibility(VISIBLE);
            if (sharedPrefs.getBoolean("pref_primaryvalid", false)) {
                primarySendAgainButton.setVisibility(GONE);
                primaryEmailText.setText(primaryEmail);
                primaryEmailText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
                primaryEmailText.setEnabled(true);
                // Selection is restored only for a validated address, defaulting to unselected
                // when the key is missing.
                boolean primarySelected = sharedPrefs.getBoolean("pref_primaryselected", false);
                primarySelect.setChecked(primarySelected);
                primarySelect.setEnabled(true);
            } else {
                primarySendAgainButton.setVisibility(VISIBLE);
                primaryEmailText.setText(primaryEmail + " " + getResources().getString(R.string.settings_notifications_email_inprogress));
                primaryEmailText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_grey));
                primaryEmailText.setEnabled(false);
                // The stored selection flag is left as it is; only the radio button is shown
                // unchecked and disabled.
                primarySelect.setChecked(false);
                primarySelect.setEnabled(false);
            }
        }
        String altEmail = sharedPrefs.getString("pref_altemail", "");
        // After any refresh exactly one of the add and remove buttons is visible, chosen by
        // whether an alternative address exists.
        if (TextUtils.isEmpty(altEmail)) {
            altEmailText.setVisibility(GONE);
            altSelect.setVisibility(GONE);
            altSendAgainButton.setVisibility(GONE);
            removeButton.setVisibility(GONE);
            addButton.setVisibility(VISIBLE);
            // Returning here leaves the hidden row's text, color and radio state as they were.
            return;
        }
        altEmailText.setVisibility(VISIBLE);
        altSelect.setVisibility(VISIBLE);
        removeButton.setVisibility(VISIBLE);
        addButton.setVisibility(GONE);
        // Same split as the primary row: a validated address is black and selectable, otherwise
        // grey, disabled and offering send-again.
        if (sharedPrefs.getBoolean("pref_altvalid", false)) {
            altSendAgainButton.setVisibility(GONE);
            altEmailText.setText(altEmail);
            altEmailText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
            altEmailText.setEnabled(true);
            boolean altSelected = sharedPrefs.getBoolean("pref_altselected", false);
            altSelect.setChecked(altSelected);
            altSelect.setEnabled(true);
            return;
        }
        altSendAgainButton.setVisibility(VISIBLE);
        altEmailText.setText(altEmail + " " + getResources().getString(R.string.settings_notifications_email_inprogress));
        altEmailText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_grey));
        altEmailText.setEnabled(false);
        altSelect.setChecked(false);
        altSelect.setEnabled(false);
    }
}
