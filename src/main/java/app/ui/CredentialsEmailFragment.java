/*
 * Collects an email and password for registration, or an email or nickname and password for
 * sign-in when mode is 4, and hands the result to submitRegistration as a RegistrationData.
 * onCreateView sets up the screen for the mode: mode 4 hides the repeat-password field, changes
 * the hint and button text and enables the forgotten-password link. readPassword checks the repeat
 * field only when it is visible, so the choice made in onCreateView also decides which checks run.
 * The forgotten-password dialog builds its own RegistrationData with a different regionId and no
 * password.
 */
package app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.billing.AppConfig;
import app.dialogs.InputDialogFragment;
import app.base.BaseFormFragment;
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.RegistrationData;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.erotiknd.R;

import com.google.android.material.textfield.TextInputLayout;

public class CredentialsEmailFragment extends BaseFormFragment {

	/**
	 * Replaced with a new object on every submit, so it holds the last data handed to
	 * submitRegistration.
	 */
	private RegistrationData registrationData;
	private AutoCompleteTextView emailField;
	private EditText passwordField;
	private EditText passwordRepeatField;

	/**
	 * Offers the names of the device's accounts of type com.google as email suggestions; with no
	 * such accounts the adapter is empty and the field works as plain input.
	 */
	private ArrayAdapter<String> buildAccountAdapter(Context context) {
		AccountManager manager = AccountManager.get(context);
		Account[] accounts = manager.getAccountsByType("com.google");
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		return new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, names);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_cred_email, container, false);

		emailField = (AutoCompleteTextView) v.findViewById(R.id.cred_email);
		TextInputLayout emailError = (TextInputLayout) v.findViewById(R.id.cred_emailwrapper);
		passwordField = (EditText) v.findViewById(R.id.cred_password);
		passwordRepeatField = (EditText) v.findViewById(R.id.cred_password2);

		if(mode == 4) {
			passwordRepeatField.setVisibility(View.GONE);
			emailError.setHint(getString(R.string.register_emailnickname));
		} else {
			passwordRepeatField.setVisibility(View.VISIBLE);
			emailError.setHint(getString(R.string.register_email));
		}

		emailField.setAdapter(buildAccountAdapter(getActivity()));

		Button sendData = (Button) v.findViewById(R.id.cred_email_action);
		if(mode == 4) {
			sendData.setText(R.string.welcome_signin);
		} else {
			sendData.setText(R.string.welcome_next);
		}
		sendData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Email format is checked only outside mode 4, where the hint also allows a
				// nickname. The password is read only after the email has passed, so at most one
				// error shows per click.
				String email = readEmail(mode != 4);
				String password = null;
				if (email != null) {
					password = readPassword();
				}

				if (email != null && password != null) {
					registrationData = new RegistrationData();
					// This path sets regionId 15136 and puts the password in cityName; the
					// forgotten-password path sets 15104 and sets no password.
					registrationData.regionId = 15136;
					registrationData.email = email;
					// acceptedTerms is true in every mode except 4.
					registrationData.acceptedTerms = mode != 4;
					registrationData.cityName = password;
					submitRegistration(registrationData);
				}
			}
		});

		TextView passwordForgotten = (TextView) v.findViewById(R.id.cred_passwordforgotten);
		if(mode == 4) {
			passwordForgotten.setOnClickListener(forgotPasswordListener);
		} else {
			passwordForgotten.setVisibility(View.GONE);
		}

		return v;
	}

	private View.OnClickListener forgotPasswordListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			QuatschaApp.trackEvent("credentials", "forgotPwd", "", 0);

			InputDialogFragment.InputDialogBuilder builder = new InputDialogFragment.InputDialogBuilder();
			builder.setTitleRes(R.string.forgottenPassword_btn).setMessage(getString(R.string.forgottenPassword_desc, AppConfig.supportMail))
					.setHintRes(R.string.register_emailnickname).setListener(new InputDialogFragment.InputListener() {
						@Override
						public void onInput(String result) {
							// A blank or whitespace-only entry shows the no-email error, and
							// nothing is submitted.
							String value = result.trim();
							if (value.length() == 0) {
								InAppNotificationView.InAppNotification.showError(R.string.register_noemail);
								return;
							}

							registrationData = new RegistrationData();
							registrationData.regionId = 15104;
							registrationData.email = result;
							submitRegistration(registrationData);
						}
					})
					.setPositiveRes(R.string.forgottenPassword_btn).setNegativeRes(R.string.cancel).show(getFragmentManager(), "forgotten");
		}
	};

	/**
	 * Returns the field text, or null after showing the no-email error when the text is empty or,
	 * with checkValid, fails UiHelper.isValidEmail; only the invalid case moves focus to the
	 * field.
	 */
	public String readEmail(boolean checkValid) {
		String email = emailField.getText().toString();
		if (TextUtils.isEmpty(email)) {
			InAppNotificationView.InAppNotification.showError(R.string.register_noemail);
			return null;
		}

		if (checkValid) {
			if (!UiHelper.isValidEmail(email)) {
				InAppNotificationView.InAppNotification.showError(R.string.register_noemail);
				emailField.requestFocus();
				return null;
			}
		}

		return email;
	}

	/**
	 * Returns the password, or null after showing an error and focusing the field at fault. When
	 * the repeat field is visible it must be non-empty and equal the first entry, compared with
	 * equals, so case and spaces count.
	 */
	public String readPassword() {
		String password = passwordField.getText().toString();
		if (TextUtils.isEmpty(password)) {
			InAppNotificationView.InAppNotification.showError(R.string.register_nopassword);
			passwordField.requestFocus();
			return null;
		}

		if(passwordRepeatField.getVisibility() == View.VISIBLE) {

			String password2 = passwordRepeatField.getText().toString();
			if (TextUtils.isEmpty(password2)) {
				InAppNotificationView.InAppNotification.showError(R.string.register_nopassword);
				passwordRepeatField.requestFocus();
				return null;
			}

			if (!password.equals(password2)) {
				InAppNotificationView.InAppNotification.showError(R.string.register_passwordnotequal);
				passwordRepeatField.requestFocus();
				return null;
			}
		}

		return password;
	}

}
