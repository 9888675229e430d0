/*
 * Shows either a web page or an HTML string from the intent in a WebView, with a horizontal
 * progress bar during page loads. onCreate sets the title from the title extra. onStart reads the
 * URL extra and the content flag: with the flag set, the extra is loaded as HTML data and the bar
 * is hidden. Otherwise the URL is loaded with JavaScript enabled, and the two inner clients drive
 * the bar's progress and hide it when loading finishes.
 */
package at.meldalin.quatscha.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.base.BaseActivity;
import app.billing.Logger;
import at.meldalin.quatscha.erotiknd.R;

public class InformationDetailActivity extends BaseActivity {

    /**
     * Hides the progress bar once a page has finished loading.
     */
    private class PageFinishedClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors the WebView's loading progress, from 0 to 100, onto the bar.
     */
    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
        }

    }

    /**
     * Created on the first onStart and reused on later starts.
     */
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        contentLayoutId = R.layout.activity_informationdetail;
        super.onCreate(savedInstanceState);

        // Uses the passed title when present, otherwise the generic help title.
        if(getIntent().getExtras().containsKey("a.c.q.a.i_i_t"))
            setActionBarTitle(getIntent().getStringExtra("a.c.q.a.i_i_t"));
        else setActionBarTitleRes(R.string.menu_help);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onStart() {
        super.onStart();
        // Without a URL extra nothing is loaded and the WebView stays blank.
        if(!getIntent().getExtras().containsKey("at.meldalin.quatscha.activities.intent_info_url")) {
            Logger.logWarning("no key INTENT_INFO_TYP");
            return;
        }
        String url = getIntent().getStringExtra("at.meldalin.quatscha.activities.intent_info_url");
        boolean content = getIntent().getBooleanExtra("at.meldalin.quatscha.activities.intent_info_content",false);

        WebView webView = (WebView) findViewById(R.id.info_web);
        LinearLayout layout = (LinearLayout) findViewById(R.id.infodetail_list);

        // The null check keeps repeated onStart calls from adding a second bar; the bar is
        // inserted as the second child of the layout.
        if(progressBar == null) {
            progressBar = new ProgressBar(getApplicationContext(), null,android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(false);

            layout.addView(progressBar,1);
        }

        progressBar.setVisibility(content ? View.GONE : View.VISIBLE);
        // inline content is shown as is, urls get progress tracking and JavaScript
        if(!content) {
            webView.setWebViewClient(new PageFinishedClient());
            webView.setWebChromeClient(new ProgressChromeClient());
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
        }
        // loadData treats the extra as HTML markup, while loadUrl treats it as an address to
        // fetch.
        if(content)
            webView.loadData(url, "text/html", "UTF-8");
        else
            webView.loadUrl(url);

    }
}
