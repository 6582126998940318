/*
 * Shows the imprint as a local HTML page in a WebView and passes the app's version name into that
 * page. onCreate picks the page by language code, enables JavaScript and exposes a bridge object
 * to the page. When the page calls windowLoadDone through the bridge, the activity answers by
 * calling the page's setAppVersion function. The WebView is made visible in onPageFinished.
 */
package de.ralteto.proscan.activities;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import de.ralteto.proscan.BaseActivity;
import de.ralteto.proscan.R;
import de.ralteto.proscan.Util;

public class ImprintActivity extends BaseActivity {

    private static final String TAG = "ImprintActivity";

    private WebView webView;

    private View rootView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_imprint);

        Button buttonBack = findViewById(R.id.buttonBack);
        webView = findViewById(R.id.webView);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: buttonBack");
                goBack();
            }
        });

        buttonBack.setTypeface(Util.getFontBlk(this));

        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches this object under the global name "Android". Its windowLoadDone method
        // is the only entry point the page can call.
        webView.addJavascriptInterface(new JavascriptInterface(), "Android");

        String currentUserAgent = webView.getSettings().getUserAgentString();
        // Appending " Android" to the stock user agent lets the page's scripts detect that they
        // run inside the app, while the usual browser fields stay in place.
        webView.getSettings().setUserAgentString(currentUserAgent + " Android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                showWebView();
            }
        });

        // No Russian imprint page exists, fall back to English
        String languageCode = Util.getLanguageCode(this);
        if(languageCode.equals("ru"))
            languageCode = "en";

        // The file name is built from the language code, so "de" loads imprint_de.html from the
        // app's assets. Each language code other than "ru" needs a matching file.
        webView.loadUrl("file:///android_asset/shared/imprint/imprint_" + languageCode + ".html");
    }

    /**
     * It is an inner class so the bridge method can reach webView and the activity's package
     * manager.
     */
    class JavascriptInterface {

        @android.webkit.JavascriptInterface
        public void windowLoadDone() {
            Log.d(TAG, "windowLoadDone()");

            // WebView runs bridge methods on its own background thread, not the UI thread. Posting
            // to webView moves loadUrl onto the thread that owns the view.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                        String versionName = info.versionName;
                        // The version name is placed inside single quotes in a javascript: URL.
                        // loadUrl then runs it as a call to setAppVersion in the loaded page.
                        webView.loadUrl("javascript:setAppVersion('" + versionName + "');");
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        Log.e(TAG, "NameNotFoundException when retrieving package info: " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    @Override
    protected void goBack() {
        finish();
        overridePendingTransition(R.anim.pull_in_from_top, R.anim.push_out_to_bottom);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    protected void showWebView() {
        webView.setVisibility(View.VISIBLE);
    }
}
