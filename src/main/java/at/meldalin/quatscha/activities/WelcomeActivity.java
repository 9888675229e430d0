package at.meldalin.quatscha.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.billing.ActionCommands;
import app.billing.AppConfig;
import app.billing.Logger;
import app.ui.WelcomeFragment;
import app.util.MediaCapture;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ContentObject;

import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WelcomeActivity extends BaseActivity {

    /**
     * Returns true only for ConnectionResult.SUCCESS. For any other code it shows the resolution
     * dialog (request code 9000) if the error is user-resolvable, and otherwise logs that the
     * device is unsupported. It skips both while AppConfig.isIrFlagSet() is true, and the result
     * is false either way.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!AppConfig.isIrFlagSet()) {
                if (apiAvailability.isUserResolvableError(resultCode)) {
                    QuatschaApp.trackEvent("checkPlayServices", "userresolve_" + resultCode, "", 0);
                    apiAvailability.getErrorDialog(this, resultCode, 9000).show();
                }
                else {
                    QuatschaApp.trackEvent("checkPlayServices", "nosupport_" + resultCode, "", 0);
                    Logger.logInfo("This device is not supported.");
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Reports whether a file: uri resolves inside the app's data directory; other schemes, a null
     * uri or a null path give false. Both paths are canonicalized, so .. segments and symbolic
     * links are resolved before the comparison. The separator in the prefix test keeps a sibling
     * such as dataDir + "2" from matching. If canonicalization fails, the uri counts as private
     * and saveExternalImage skips it.
     */
    private boolean isAppPrivateFile(Uri uri) {
        if (uri == null || !"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            String path = new File(uri.getPath()).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    // Copies the shared content into a file in the cache directory and returns its file uri
    private Uri saveExternalImage(Uri uri) {
        Uri externalUri = null;
        // A null uri, or one inside the app's own data, gives null without reading anything.
        if (uri != null && !isAppPrivateFile(uri)) {
            try {
                ContentObject content = MediaCapture.createContentObject(this, uri);
                // The uri in the ContentObject built by MediaCapture.createContentObject is
                // checked again, because the copy reads from that uri and not from the one passed
                // in.
                if (isAppPrivateFile(content.uri)) {
                    return null;
                }
                InputStream inputStream = this.getContentResolver().openInputStream(content.uri);
                if (inputStream != null) {
                    try {
                        // Because the name is fixed, each shared image overwrites the previous
                        // copy; ContentObject.finishUpload deletes a uri containing this name once
                        // the upload finishes.
                        File file = new File(this.getCacheDir(), "externalFile.jpg");
                        OutputStream outputStream = new FileOutputStream(file);
                        try {
                            try {
                                byte[] buffer = new byte[4096];
                                int bytesRead;
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, bytesRead);
                                }
                                outputStream.flush();

                            } finally {
                                outputStream.close();
                            }
                            // Reached only after every byte was written and the stream was closed;
                            // a failure during the copy is printed by the catch below and leaves
                            // the result null.
                            externalUri = Uri.fromFile(file);
                            QuatschaApp.trackEvent("upload", "gotexternalintent", "", 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } finally {
                        inputStream.close();
                    }
                }
            } catch (Exception e) {
                // Any failure, including in createContentObject or while opening the stream, is
                // logged and null is returned.
                Logger.logError("saveimageintent", e);
            }
        }
        return externalUri;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // Set before super.onCreate, so they already hold these values while BaseActivity.onCreate
        // runs.
        noWindowBackground = true;
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        // Before the shared picture is copied: the reset clears the cache directory it is copied into.
        ActionCommands.resetConnection();

        Intent intent = getIntent();

        Uri imageUri = intent.getData();
        String type = intent.getType();

        // An image given as intent data is also stored as EXTRA_STREAM, so the extras path below
        // handles both ways of sharing a picture.
        if (imageUri != null && type != null) {
            if (type.startsWith("image/")) {
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Without an EXTRA_STREAM entry, imageUri becomes null and nothing is copied.
            imageUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
            Uri importUri = saveExternalImage(imageUri);
            if (importUri != null) {
                extras.putParcelable("a.c.eiu", importUri);
            }
        }

        String referrer = AppInviteReferral.getInvitationId(intent);
        // Only a non-empty invitation id is stored, so an earlier "invid" value is never replaced
        // by an empty one.
        if (!TextUtils.isEmpty(referrer)) {
            AppConfig.setStringPref("invid", referrer);
        }

        // Runs only on a fresh start; when the activity is recreated with saved state, no new
        // WelcomeFragment is created.
        if (savedInstanceState == null) {
            Fragment fragment = new WelcomeFragment();
            fragment.setArguments(extras);
            showContentFragment(fragment);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        if (checkPlayServices()) {
            ActionCommands.registerGcmIfNeeded(QuatschaApp.getAppContext());
        }
    }

    /**
     * Tracks a granted or denied event for READ_PHONE_STATE and GET_ACCOUNTS, pairing each
     * permissions entry with grantResults at the same index; other permissions are ignored. Device
     * ids are reloaded after every result, whatever was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    QuatschaApp.trackEvent("permission", "phone_granted", "", 0);
                }
                else {
                    QuatschaApp.trackEvent("permission", "phone_denied", "", 0);
                }
            }

            if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    QuatschaApp.trackEvent("permission", "accounts_granted", "", 0);
                }
                else {
                    QuatschaApp.trackEvent("permission", "accounts_denied", "", 0);
                }
            }
        }

        AppConfig.loadDeviceIds( (TelephonyManager) QuatschaApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE));
    }

}
