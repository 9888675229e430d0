/*
 * Shows the profile swipe help screen; tapping done increments a stored counter, turns off the
 * premium splash flag and closes the screen.
 */
package at.meldalin.quatscha.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import app.base.BaseActivity;
import app.billing.AppConfig;
import at.meldalin.quatscha.erotiknd.R;

public class ProfileSwipeHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        contentLayoutId = R.layout.activity_profileswipehelp;
        super.onCreate(savedInstanceState);

        View done = findViewById(R.id.profileswipehelp_done);

        // The done view may be missing from the layout, and then no click handler is set.
        if(done != null) {
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The counter reads the stored value, or 0 if unset, and writes it back
                    // incremented by one; clearing showPremiumSplash stops ProfileActivity from
                    // reopening this screen while the flag stays false.
                    SharedPreferences pref = AppConfig.getPrefs();
                    int counter = pref.getInt("spsii",0);
                    counter++;
                    AppConfig.showPremiumSplash = false;
                    AppConfig.setIntPref("spsii", counter);
                    finish();
                }
            });
        }
    }
}
