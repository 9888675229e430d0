/*
 * Builds a scrolling text view in code, fills it with the beta tester HTML from AppConfig when it
 * is set, and places it in the content frame.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.base.BaseActivity;
import app.billing.AppConfig;
import app.util.UiHelper;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Shows the server's information for beta testers, with its links.
 */
public class BetaTesterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag already holds while the base activity sets itself
        // up.
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        ScrollView scroll = new ScrollView(this);
        TextView text = new TextView(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.element_margin);
        text.setPadding(padding, padding, padding, padding);
        // With no info the text view stays empty, but the screen still opens.
        if (AppConfig.betaTesterInfo != null) {
            text.setText(UiHelper.fromHtmlCompat(AppConfig.betaTesterInfo));
        }
        // Without LinkMovementMethod, links in the converted HTML would not respond to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        scroll.addView(text);
        ViewGroup content = findViewById(R.id.content_frame);
        content.addView(scroll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setActionBarTitleRes(R.string.info_betatester);
    }
}
