/*
 * Registers a user through a Google or Facebook account: each successful sign-in is turned into a
 * RegistrationData and passed to the inherited submitRegistration. The Google path builds its
 * GoogleApiClient on the first button click and launches the sign-in activity with request code
 * 159. onActivityResult sends that result to handleGoogleSignInResult, and sends code 1591 to the
 * connection-error resolution step. The Facebook path registers the LoginButton with
 * callbackManager; onActivityResult forwards every result there, and a success runs two chained
 * Graph requests before submitting. signInOptions must exist, which happens in onCreateView,
 * before the Google button can work, and resolvingError is saved and restored across recreation.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.CredentialsNDActivity;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.RegistrationData;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;

import app.billing.AppConfig;
import app.billing.Logger;
import app.base.BaseFormFragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalIdFragment extends BaseFormFragment {


	/**
	 * Null until the first Google button click, then reused by later clicks. onDestroy disconnects
	 * it if it is connected.
	 */
	private GoogleApiClient googleApiClient;


	/**
	 * Built in onCreateView and read by googleClickListener when it creates the client, so the
	 * view must exist before a click.
	 */
	private GoogleSignInOptions signInOptions;
	/**
	 * Created in onCreate, before onCreateView registers the LoginButton callback with it.
	 */
	private CallbackManager callbackManager;
	/**
	 * Set once the Google sign-in intent is launched. onGoogleSignInFailed hides progress and
	 * shows an error only while this is true.
	 */
	private boolean googleSignInPending = false;
	/**
	 * True while a resolution activity or an error dialog is open. Another connection failure
	 * during that time is reported as a sign-in failure. It is cleared by the 1591 result and by
	 * the dialog's dismissal, and kept in the saved state under "resolving_error".
	 */
	private boolean resolvingError = false;

	/**
	 * Holds the data being registered. The asynchronous Facebook picture callback reads it later,
	 * so it has to be a field rather than a local.
	 */
	private RegistrationData registrationData;

	public ExternalIdFragment() {
		// Required empty public constructor
	}



	/**
	 * On success with an account, this stores the photo URL preference, fills the registration and
	 * submits it. A failed result, or a success without an account, goes to onGoogleSignInFailed.
	 */
	private void handleGoogleSignInResult(GoogleSignInResult result) {
		Logger.logInfo("handleSignInResult:" + result.isSuccess());
		if (result.isSuccess()) {
			GoogleSignInAccount acct = result.getSignInAccount();
			if (acct == null) {
				onGoogleSignInFailed();
				return;
			}
			Logger.logInfo("account displayname: " + acct.getDisplayName() + " email: " + acct.getEmail() + " id: " + acct.getId());

			// The ID token is logged only as present or null.
			Logger.logInfo("token " + (acct.getIdToken() != null ? "<redacted>" : "null"));
			Logger.logInfo("serverid " + AppConfig.googleClientId);

			Uri photoUri = acct.getPhotoUrl();

			if (photoUri != null) {
				Logger.logInfo("photo " + photoUri + " " + photoUri.getPath());

			}

			// The "ppu" preference is written below even when this stays empty, so a photo stored
			// earlier is replaced by "".
			String photo = "";

			if (photoUri != null) {
				photo = photoUri.toString();
			}

			if (!TextUtils.isEmpty(photo)) {
				Logger.logInfo("IMAGE URL " + photo);

				// A URL containing this fixed path segment is dropped, and "" is stored instead.
				if (photo.contains("/AAAAAAAAAAI/AAAAAAAAAAA/")) {
					photo = "";

				}

				try {
					// Raises the requested size: for example "…/photo.jpg?sz=50" becomes
					// "…/photo.jpg?sz=200". Other size values are left as they are.
					if (photo.contains("?sz=50")) {
						photo = photo.replace("?sz=50", "?sz=200");
					}
				} catch (Exception e) {

				}


			}

			AppConfig.setStringPref("ppu", photo);

			// The Google account id serves as userName, the ID token travels in password, and the
			// client id used for requestIdToken travels in confirmPassword. Nickname is empty and
			// gender is Unknown.
			registrationData = new RegistrationData();
			registrationData.age = 1;
			registrationData.userName = acct.getId();
			registrationData.nickname = "";
			registrationData.email = acct.getEmail();
			registrationData.gender = Profile.Gender.Unknown;
			registrationData.password = acct.getIdToken();
			registrationData.confirmPassword = AppConfig.googleClientId;
			registrationData.regionId = 15132;

			submitRegistration(registrationData);

			QuatschaApp.trackEvent("credentials", "GoogleClick", "", 0);

		} else {
			onGoogleSignInFailed();
		}

	}

	/**
	 * Each click launches a new sign-in intent. The client is built only once, with
	 * auto-management tied to the host activity and the Google sign-in API configured from
	 * signInOptions.
	 */
	private View.OnClickListener googleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (googleApiClient == null) {
				googleApiClient = new GoogleApiClient.Builder(getContext())
						.enableAutoManage(getActivity(), new GoogleApiClient.OnConnectionFailedListener() {

							@Override
							public void onConnectionFailed(ConnectionResult result) {
								Logger.logInfo("onConnectionFailed " + result.getErrorCode());

								// A failure that arrives while an earlier one is still being
								// resolved ends the sign-in instead of starting another
								// resolution.
								if (resolvingError) {
									// Already attempting to resolve an error.
									onGoogleSignInFailed();
									return;
								} else if (result.hasResolution()) {
									try {
										resolvingError = true;
										// onActivityResult matches 1591, clears resolvingError and
										// reconnects on RESULT_OK.
										result.startResolutionForResult(getActivity(), 1591);
									} catch (IntentSender.SendIntentException e) {
										// There was an error with the resolution intent. Try again.
										googleApiClient.connect();
									}
								} else {
									// Show dialog using GoogleApiAvailability.getErrorDialog()
									showErrorDialog(result.getErrorCode());
									// The dialog's dismiss listener clears this again.
									resolvingError = true;
								}
							}
						})
						.addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
						.build();
			}

			// Request code 159 is matched in onActivityResult. Progress and the pending flag are
			// set only after the intent is started.
			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
			startActivityForResult(signInIntent, 159);
			showProgress(R.string.register_googlesignin);
			googleSignInPending = true;
		}
	};

	/**
	 * The error code reaches the dialog through its "dialog_error" argument. Dismissing the dialog
	 * clears resolvingError, so a later failure may try resolution again.
	 */
	private void showErrorDialog(int errorCode) {

		// Create a fragment for the error dialog

		ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
		dialogFragment.setDismissListener(new ErrorDialogFragment.DismissListener() {
			@Override
			public void onDismissed() {
				resolvingError = false;
			}
		});


		// Pass the error that should be displayed
		Bundle args = new Bundle();
		args.putInt("dialog_error", errorCode);
		dialogFragment.setArguments(args);

		dialogFragment.show(getFragmentManager(),"errordialog");

	}


	/* A fragment to display an error dialog */
	public static class ErrorDialogFragment extends DialogFragment {
		/**
		 * Held only in a field and not in the arguments, so a dialog recreated by the framework
		 * has none; onDismiss checks for null.
		 */
		private DismissListener dismissListener;

		public ErrorDialogFragment() {
		}

		public void setDismissListener(DismissListener listener) {
			this.dismissListener = listener;
		}

		/**
		 * Asks the platform for the error dialog that matches the code. It passes 1591, the same
		 * request code used by startResolutionForResult.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Get the error code and retrieve the appropriate dialog
			int errorCode = this.getArguments().getInt("dialog_error");
			return GoogleApiAvailability.getInstance().getErrorDialog(
					getActivity(), errorCode, 1591);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (dismissListener != null) {
				dismissListener.onDismissed();
			}
		}

		protected interface DismissListener {
			void onDismissed();
		}
	}


	/**
	 * Does nothing unless a Google sign-in was started from the button.
	 */
	public void onGoogleSignInFailed() {


		if (googleSignInPending) {
			hideProgress();
			InAppNotificationView.InAppNotification.showError(R.string.register_externalidfailed_google);
		}
		// There was an error obtaining authorization to Google.

	}

	/**
	 * Success goes on to the Graph requests. Cancel and error only hide progress and show no
	 * message.
	 */
	private com.facebook.FacebookCallback<com.facebook.login.LoginResult> facebookCallback = new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {
		@Override
		public void onSuccess(com.facebook.login.LoginResult loginResult) {

			Logger.logInfo("FacebookCallback Success");
			onFacebookLoginSuccess();
		}

		@Override
		public void onCancel() {
			Logger.logInfo("FacebookCallback Cancel");
			hideProgress();
		}

		@Override
		public void onError(FacebookException error) {
			Logger.logInfo("FacebookCallback error "  + error.getMessage());
			hideProgress();
		}
	};

	/**
	 * Chains two asynchronous Graph requests: "/me" with the fields set below, then "/me/picture".
	 * Every branch of the picture callback submits the registration, so a usable "/me" answer
	 * always ends in exactly one submit. A missing "id" raises JSONException and shows the
	 * Facebook error. A null response or object only hides progress.
	 */
	public void onFacebookLoginSuccess(){


		showProgress(R.string.register_facebooksignin);


		GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject jsonObject, GraphResponse response) {
				if (response != null && jsonObject != null) {
					try {
						AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
						Logger.logInfo("jsonobject: " + jsonObject);
						String id = jsonObject.getString("id");
						// optString returns "" for an absent key, so "birthday" is used whenever
						// "birthday_date" is missing or empty.
						String birthday_date = jsonObject.optString("birthday_date");
						if (TextUtils.isEmpty(birthday_date)) {
							birthday_date = jsonObject.optString("birthday");
						}
						String gender = jsonObject.optString("gender");
						// locale and link stay null and are only logged.
						String locale = null;
						String link = null;
						String email = jsonObject.optString("email");

						Logger.logInfo("FB Daten: " + id + ", " + birthday_date + ", " + gender + ", " + locale + ", " + link + ", " + email);


						registrationData = new RegistrationData();
						registrationData.userName = id;
						registrationData.age = 2;


						// The access token travels as the password, and the Facebook user id as
						// userName.
						registrationData.password = accessToken.getToken();


						// "female" and "male" match in any case. Anything else, including "" when
						// the field is absent, becomes Unknown.
						if (gender == null) {
							registrationData.gender = Profile.Gender.Unknown;
						} else if (gender.equalsIgnoreCase("female")) {
							registrationData.gender = Profile.Gender.Female;
						} else if (gender.equalsIgnoreCase("male")) {
							registrationData.gender = Profile.Gender.Male;
						} else {
							registrationData.gender = Profile.Gender.Unknown;
						}
						registrationData.nickname = "";
						registrationData.email = email;
						registrationData.phone = "";
						// The birthday is parsed as MM/dd/yyyy into lastLogin. A parse failure,
						// for example on "", is swallowed and leaves the field as the new
						// RegistrationData has it.
						SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy");
						try {
							registrationData.lastLogin = fmt.parse(birthday_date);
						} catch (Exception e) {

						}

						registrationData.regionId = 15132;

						// redirect=false makes the endpoint answer with JSON under "data" instead
						// of the image itself. A 500 by 500 "large" picture is requested.
						Bundle photoParams = new Bundle();
						photoParams.putBoolean("redirect", false);
						photoParams.putString("height", "500");
						photoParams.putString("type", "large");
						photoParams.putString("width", "500");

						new com.facebook.GraphRequest(
								accessToken,
								"/me/picture", photoParams,
								HttpMethod.GET,
								new com.facebook.GraphRequest.Callback() {
									public void onCompleted(GraphResponse response) {

										try {

											if (response.getError() == null) {

												JSONObject pictureJson = response.getJSONObject().getJSONObject("data");

												// A silhouette placeholder leaves any earlier "ppu"
												// value untouched.
												boolean isSilhouette = pictureJson.optBoolean("is_silhouette", false);
												if (!isSilhouette) {
													String pictureUrl = pictureJson.optString("url");
													AppConfig.setStringPref("ppu", pictureUrl);
												}

												// Submitting in the error branch and in the catch
												// too means a picture failure never blocks
												// registration.
												submitRegistration(registrationData);


											} else {
												submitRegistration(registrationData);
											}
										} catch (Exception e) {
											e.printStackTrace();
											submitRegistration(registrationData);
										}
									}
								}).executeAsync();

						// Tracked as soon as the picture request is queued, before it completes.
						QuatschaApp.trackEvent("credentials", "FBClick", "", 0);

					} catch (JSONException e) {
						//an error occurred
						hideProgress();
						InAppNotificationView.InAppNotification.showError(R.string.register_externalidfailed_fb);
						e.printStackTrace();
					}
				} else {
					hideProgress();
				}
			}
		});

		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,link,gender,birthday,email,first_name,last_name,verified");
		request.setParameters(parameters);
		request.executeAsync();


	}


	/**
	 * Routes results by request code: 159 to the Google sign-in handler, and 1591 to the
	 * resolution step. Every result is also forwarded to the Facebook callbackManager, because the
	 * LoginButton's setFragment(this) sends its login result here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Logger.logInfo("Cred ExternalIDFr ActivityResult " + requestCode);
		// Result returned from launching the Intent from Google Sign In
		if (requestCode == 159) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			handleGoogleSignInResult(result);

		}

		if (requestCode == 1591) {

			// Result of the connection error resolution
			resolvingError = false;
			// A reconnect starts only if the client is neither connecting nor connected, which
			// avoids a second connect.
			if (resultCode == getActivity().RESULT_OK) {
				// If we're attempting to sign in, go ahead
				if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
					googleApiClient.connect();
				}
			}
		}

		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}


		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * The host must be a CredentialsNDActivity, because of the cast. callbackManager is created
	 * here so that onCreateView can register with it. Logging out of Facebook makes the button
	 * start a fresh login.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((CredentialsNDActivity) getActivity()).setFragment(this);
		callbackManager = com.facebook.CallbackManager.Factory.create();
		LoginManager.getInstance().logOut();

		if (savedInstanceState != null) {
			resolvingError = savedInstanceState.getBoolean("resolving_error", false);
		}else{
			resolvingError = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View rootview = inflater.inflate(R.layout.fragment_cred_externalid, container, false);

		//Facebook
		LoginButton btnFB = (LoginButton) rootview.findViewById(R.id.cred_facebook);

		if (btnFB != null) {

			// Permissions requested at login. The null check allows layouts that have no Facebook
			// button.
			btnFB.setReadPermissions("public_profile", "user_birthday", "email");
			// If using in a fragment
			btnFB.setFragment(this);
			// Callback registration
			btnFB.registerCallback(callbackManager, facebookCallback);
		}



		//Google
		signInOptions = new GoogleSignInOptions
				.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestProfile()
				.requestIdToken(AppConfig.googleClientId)
				.build();

		// signInOptions, built just above, asks for email, profile and an ID token for the
		// configured client id. setScopes shows the same scopes on the button.
		SignInButton googleButton = (SignInButton) rootview.findViewById(R.id.cred_google);
		googleButton.setOnClickListener(googleClickListener);
		googleButton.setSize(SignInButton.SIZE_WIDE);
		googleButton.setScopes(signInOptions.getScopeArray());



		return rootview;
	}


	/**
	 * Disconnects the Google client and detaches this fragment from the host activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logInfo("credexternalid ondestroy");
		if (googleApiClient != null && googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}

		((CredentialsNDActivity) getActivity()).setFragment(null);
	}


	/**
	 * Saved here so onCreate can restore it and a resolution that was running is not started twice
	 * after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("resolving_error", resolvingError);
	}



}
