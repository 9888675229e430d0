package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.base.BaseActivity;
import app.billing.AppConfig;
import app.billing.Logger;
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

public class InformationActivity extends BaseActivity {

    private String readCopyright() throws IOException {
        InputStream inputStream =  getResources().getAssets().open("copyright.html");
        Writer writer = new StringWriter();

        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            inputStream.close();
        }
        return writer.toString();
    }

    private void handleSelection(ListView l, View v,int position,long id) {
        TextView t = (TextView)v;
        String s = t.getText().toString();
        Intent intent = null;

        String url = "";
        // The five web entries share one branch: each sets a URL from AppConfig and a tracking
        // label, then the URL and the tapped title go into the detail intent.
        if(s.equals(getString(R.string.info_faq)) || s.equals(getString(R.string.info_rules)) || s.equals(getString(R.string.info_help)) || s.equals(getString(R.string.info_contact)) || s.equals(getString(R.string.info_vip))) {
            intent = new Intent(this,InformationDetailActivity.class);

            if(s.equals(getString(R.string.info_help))) {
                url = AppConfig.helpUrl;
                QuatschaApp.trackEvent("info", "help", "", 0);
            } else if(s.equals(getString(R.string.info_faq))) {
                url = AppConfig.faqUrl;
                QuatschaApp.trackEvent("info", "faq", "", 0);
            } else if(s.equals(getString(R.string.info_rules))) {
                url = AppConfig.rulesUrl;
                QuatschaApp.trackEvent("info", "rules", "", 0);
            } else if(s.equals(getString(R.string.info_contact))) {
                url = AppConfig.contactUrl;
                QuatschaApp.trackEvent("info", "contact", "", 0);
            } else if(s.equals(getString(R.string.info_vip))) {
                url = AppConfig.vipUrl;
                QuatschaApp.trackEvent("info", "vip", "", 0);
            }

            intent.putExtra("at.meldalin.quatscha.activities.intent_info_url",url);
            intent.putExtra("a.c.q.a.i_i_t", s);

        } else if(s.equals(getString(R.string.communityinquiries_desc))) {
            UiHelper.openCommunityInquiries(this, false);
            QuatschaApp.trackEvent("info", "feedback", "", 0);

        } else if(s.equals(getString(R.string.info_playstore))) {
            QuatschaApp.trackEvent("info", "playstore", "", 0);
            Intent playIntent = new Intent(Intent.ACTION_VIEW);
            // A market: URI built from this app's package name opens the app's store listing.
            playIntent.setData(Uri.parse("market://details?id=" + QuatschaApp.getAppContext().getPackageName()));
            startActivity(playIntent);
        } else if(s.equals(getString(R.string.info_betatester))) {
            QuatschaApp.trackEvent("info", "betatest", "", 0);
            startActivity(new Intent(this, BetaTesterActivity.class));
        } else if(s.equals(getString(R.string.info_copyright))) {
            try {
                String html = readCopyright();
                intent = new Intent(this,InformationDetailActivity.class);
                intent.putExtra("at.meldalin.quatscha.activities.intent_info_url",html);
                intent.putExtra("a.c.q.a.i_i_t", s);
                intent.putExtra("at.meldalin.quatscha.activities.intent_info_content", true);
                QuatschaApp.trackEvent("info", "copyright", "", 0);
            } catch (Exception ex) {
                Logger.logError("copyright",ex);
            }
        }

        if(intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both fields are set ahead of super.onCreate so they already hold their values when the
        // base class's onCreate runs.
        rightDrawerDisabled = true;
        contentLayoutId = R.layout.activity_informationpage;
        super.onCreate(savedInstanceState);

        String[] values = null;
        Vector<String> infos = new Vector<String>();

        if(!TextUtils.isEmpty(AppConfig.helpUrl))
            infos.add(getString(R.string.info_help));

        infos.add(getString(R.string.info_faq));
        infos.add(getString(R.string.info_rules));
        infos.add(getString(R.string.info_vip));

        if(AppConfig.showImpressum)
            infos.add(getString(R.string.info_contact));

        infos.add(getString(R.string.communityinquiries_desc));

        if(!TextUtils.isEmpty(AppConfig.betaTesterInfo))
            infos.add(getString(R.string.info_betatester));

        if(AppConfig.showGooglePlayLink)
            infos.add(getString(R.string.info_playstore));

        infos.add(getString(R.string.info_copyright));

        // The Vector is copied into an array because the ArrayAdapter below is built from a String
        // array.
        values = new String[infos.size()];
        infos.copyInto(values);

        setActionBarTitleRes(R.string.menu_help);


        ListView list = (ListView) findViewById(android.R.id.list);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, values);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InformationActivity.this.handleSelection((ListView) parent,view,position,id);
            }
        });
    }
}
