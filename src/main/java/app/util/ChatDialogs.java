/*
 * Static helpers that build and show the chat's moderation, blocking, info and report dialogs. The
 * gag and quiet dialogs assemble a vertical form in code, with a numeric duration field and a
 * reason field. On OK they pass the entered text to ServerActions with the caller's callback,
 * while Cancel only closes the dialog. The block dialog hands the profile to a BlockUserDialog
 * fragment, and the report dialog wires a fixed result callback into a ReportDialog. The impressum
 * dialog shows install and device details and can open a prefilled support email.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import app.billing.AppConfig;
import app.billing.ServerActions;
import app.dialogs.BlockUserDialog;
import app.dialogs.ReportDialog;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.Member;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;
import network.ResponseEvent;
import network.ResultCallback;

import java.util.ArrayList;

public class ChatDialogs {

	
	public static void showGagDialog(final String userName, final Context context, final ResultCallback callback){
		
		AlertDialog.Builder uinfoDialog = new AlertDialog.Builder(context);
		uinfoDialog.setTitle(R.string.cmd_gag);
		LinearLayout layout = new LinearLayout(context);
		// One LayoutParams instance with 8 dp side margins and no vertical margin is reused for
		// every row.
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(UiHelper.dpToPx(8), 0, UiHelper.dpToPx(8), 0);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		TextView infodetailView = new TextView(context);
		infodetailView.setText(String.format(context.getString(R.string.cmd_gag_detail), userName));
		layout.addView(infodetailView,params);
		final EditText durationView = new EditText(context);
		durationView.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Input is numeric only and capped at 10 characters; the text, even when empty, is sent as
		// a string without parsing here.
		durationView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
		// The gag duration is preset to 2, while the quiet dialog presets 5.
		durationView.setText("2");
		layout.addView(durationView,params);
		
		TextView text = new TextView(context);
		text.setText(R.string.cmd_quiet_popup_reason);
		layout.addView(text,params);
		
		final EditText reasonView = new EditText(context);	
		reasonView.setInputType(InputType.TYPE_CLASS_TEXT);
		reasonView.setHint(R.string.report_reason);
		// The reason is capped at 200 characters and may be left empty.
		reasonView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
		layout.addView(reasonView, params);
				
		uinfoDialog.setView(layout);
		
		uinfoDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both fields are read only when OK is pressed and go to sendGag as separate
                // arguments.
                ServerActions.sendGag(userName, durationView.getText().toString(), reasonView.getText().toString(), callback, 0);
            }
        });
		// The empty listener still adds a Cancel button, which closes the dialog without sending
		// anything.
		uinfoDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        uinfoDialog.show();

	}

	public static void showQuietDialog(final String userName, final Context context, final ResultCallback callback){
		
		AlertDialog.Builder uinfoDialog = new AlertDialog.Builder(context);
		uinfoDialog.setTitle(context.getString(R.string.cmd_quiet_popup_title));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(UiHelper.dpToPx(8), 0, UiHelper.dpToPx(8), 0);
		TextView infodetailView = new TextView(context);
		infodetailView.setText(String.format(context.getString(R.string.cmd_quiet_popup_text), userName));
		layout.addView(infodetailView,params);
		
		final EditText durationView = new EditText(context);
		durationView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
		durationView.setInputType(InputType.TYPE_CLASS_NUMBER);
		durationView.setText("5");
		layout.addView(durationView,params);

		TextView text = new TextView(context);
		text.setText(R.string.cmd_quiet_popup_reason);
		layout.addView(text,params);
		
		final EditText reasonView = new EditText(context);	
		reasonView.setInputType(InputType.TYPE_CLASS_TEXT);
		reasonView.setHint(R.string.report_reason);
		reasonView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
		layout.addView(reasonView, params);
		
		
		uinfoDialog.setView(layout);
		uinfoDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
        		// Unlike the gag dialog, duration and reason are joined into one string: 5 and
        		// "spam" give "5 spam", and an empty reason leaves "5 " with a trailing space.
        		String args = durationView.getText().toString() + " " + reasonView.getText().toString();
                ServerActions.sendQuiet(userName, args, callback, 0);
            }
        });
		uinfoDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        uinfoDialog.show();

	}
	
	public static void showBlockDialog(FragmentManager fm, Profile profile){
        BlockUserDialog blockPopUp = new BlockUserDialog();
        Bundle args = new Bundle();
        // Passing the profile through setArguments keeps it in the Bundle that the FragmentManager
        // saves and restores with the fragment.
        args.putSerializable("a.c.user", profile);
        blockPopUp.setArguments(args);
        blockPopUp.show(fm, "blockpopup");
	}
	

	public static void showImpressumDialog(final Context context){
		AlertDialog.Builder uinfoDialog = new AlertDialog.Builder(context);
		uinfoDialog.setTitle(R.string.selectchat_impressum);
		LinearLayout layout = new LinearLayout(context);
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(UiHelper.dpToPx(16), 0, UiHelper.dpToPx(16), 0);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		TextView infoView = new TextView(context);
		// Linkify.ALL turns the support address appended below into a tappable link.
		infoView.setAutoLinkMask(Linkify.ALL);
		infoView.setText("\n" + context.getResources().getString(R.string.app_info) + " " + AppConfig.supportMail);
		layout.addView(infoView,params);

		TextView installView = new TextView(context);
		String logstr = "";
		// Display metrics are added only when AppConfig.initialized is set; otherwise logstr
		// starts empty.
		if(AppConfig.initialized){
			logstr = QuatschaApp.getAppContext().getResources().getDisplayMetrics().toString() + ", densityDpi=" + QuatschaApp.getAppContext().getResources().getDisplayMetrics().densityDpi +"\n";
		}
		// The stored "lome" value picks a login-method line: 1 phone number, 2 Google, 3 Facebook,
		// 4 email. The default -1, zero and any other value add nothing.
		int lip = AppConfig.getPrefs().getInt("lome", -1);
		if(lip > 0){
			switch (lip) {
			case 1:
				logstr += "LoginMethode: per Rufnummer";
				break;
			case 3:
				logstr += "LoginMethode: Facebook";
				break;
			case 2:
				logstr += "LoginMethode: Google";
				break;
			case 4:
				logstr += "LoginMethode: E-Mail";
				break;
			}
		}
		String appVersion = "";
		// If the package lookup fails, appVersion stays empty and the version line is left out.
		try {
			appVersion = "\n\nAppVersion: " + QuatschaApp.getAppContext().getPackageManager().getPackageInfo(QuatschaApp.getAppContext().getPackageName(), 0).versionName + (AppConfig.enableDebugLog ? " BETA " : "");
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		
		installView.setText("\nInstallationID: \n" + AppConfig.getInstallationId() + appVersion +"\n\n" + logstr);
		layout.addView(installView,params);

		uinfoDialog.setView(layout);
		// A neutral button with a null listener only dismisses the dialog.
		uinfoDialog.setNeutralButton(R.string.ok,null);
		uinfoDialog.setNegativeButton(R.string.impressum_contact, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

				String body = "\n" + context.getString(R.string.impressum_question) + " \n\n\n\n\n" + context.getString(R.string.impressum_additionalinfo) + " \n\n\n";
				String network = "Network: " + AppConfig.simOperator;
				try {
					// The last server number is appended only when one is stored; any error while
					// reading it is ignored and leaves only the operator.
					final int lastServer =  QuatschaApp.getAppContext().getSharedPreferences("Quatscha_Session_Prefs",Context.MODE_PRIVATE).getInt("Session_LastServer", -1);
					if(lastServer != -1){
						network += " - " + lastServer;
					}
				} catch (Exception e) {
					
				}
				
				network += "\n\n";
				
				String deviceIdHash = "";
				String emptyPayload = "";
				// A failed hex conversion leaves that field empty instead of aborting the email;
				// the same holds for emptyPayload below.
				try {
					deviceIdHash = AppConfig.toHex(AppConfig.deviceIdHash);
				} catch (Exception e) {
					
				}

				try {
					emptyPayload = AppConfig.toHex(AppConfig.emptyPayload);
				} catch (Exception e) {
					
				}
				
				// customerId takes the first positive customerId among the users from
				// getServerUsers(0). It stays 0 for a null or empty list, or when no user has a
				// positive id.
				int customerId = 0;
				ArrayList<Member> list = QuatschaApp.getChatConnection().getServerUsers(0);
				if(list != null && list.size()>0){
					for (Member member : list) {
						if(member.customerId > 0){
							customerId = member.customerId; 
							break;
						}
					}					
				}
				
				String subH = "InstallationID: " + AppConfig.getInstallationId() + " - " + deviceIdHash + " - " + emptyPayload + " - " + customerId + " - " + AppConfig.retryCount + "\n\n";
				String ua = "User Agent: " + AppConfig.osInfo + "\n\n";
				String app = "App: " + AppConfig.appName + " " + AppConfig.versionMajor + "." + AppConfig.versionMinor + " - " + AppConfig.versionCode + (AppConfig.enableDebugLog ? " BETA " : "") + "\n\n";
				String cd = "Current Date: " + DateFormat.format("yyyy-MM-dd hh:mm", System.currentTimeMillis()) + "\n\n";
				

				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
				// Subject and body are percent-encoded with Uri.encode so that spaces and line
				// breaks survive in the mailto URI. The body runs install line, network, user
				// agent, app, date, then the question text.
				String uriText = "mailto:" + AppConfig.supportMail + 
						"?subject=" + Uri.encode("Android Chat App") + 
						"&body=" + Uri.encode(subH + network + ua + app + cd + body);
				
				Uri uri = Uri.parse(uriText);
		
				emailIntent.setData(uri);
				try {
					// The contact event is tracked only after an email app has started; without
					// one, the exception is swallowed and nothing is shown.
					context.startActivity(emailIntent);
					QuatschaApp.trackEvent("impressum", "contact", "", 0L);
				} catch (ActivityNotFoundException e) {
					// No app on the device handles mailto: links.
				}

            }
        });
		
		uinfoDialog.show();
		// The impressum view is tracked on each call, right after the dialog is shown.
		QuatschaApp.trackEvent("impressum", "impressum", "", 0L);

	}
	
	
	public static void showReportDialog(ReportParams params, Context context){
		ContextWrapper cwr = new ContextWrapper(context);
		cwr.setTheme(R.style.ThemeOverlay_AppCompat_Light);
		// A failed response shows the error with a fallback message; a success shows an in-app
		// success notice.
		ResultCallback callback = new ResultCallback() {
			@Override
			public void onResult(ResponseEvent resp) {
				if(resp.isFailed()){
					UiHelper.showResponseError(resp, QuatschaApp.getAppContext().getString(R.string.manageimage_notify_nok));
				}else{
					InAppNotificationView.InAppNotification.showSuccess(R.string.reportuser_send);
				}
			}
		};
		
		ReportDialog reportDialog = new ReportDialog(params, context, callback, 0);
		// The report message, not params.title, becomes the dialog title.
		reportDialog.setTitle(params.message);
		reportDialog.show();
		// The positive button is fetched only after show(), and it starts out disabled.
		reportDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}
	
}
