package dk.alvelor.mymoviesforandroidcore.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import dk.alvelor.mymovies4forandroidfree.R;
import settings.AppSettings;
import app.util.HelpUrls;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CreatePDFReportActivity extends AppCompatActivity {

    /**
     * Only the item id list is URL-encoded, e.g. ids "1,2" become ItemIds=1%2C2, while SortBy and
     * SortDirection are appended as given; a missing sort extra is concatenated as the text null.
     */
    private String buildQueryString(Intent extras){
        String encodedItemIds;
        try {
            encodedItemIds = URLEncoder.encode(extras.getStringExtra("INTENT_EXTRA_KEY_SELECTED_ITEM_IDS"), "UTF-8");

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this fallback leaves the body as ItemIds= with
            // an empty value.
            encodedItemIds = "";
        }
        String queryString = "ItemIds=" + encodedItemIds +
                "&SortBy=" + extras.getStringExtra("INTENT_EXTRA_KEY_SORT_BY") +
                "&SortDirection=" + extras.getStringExtra("INTENT_EXTRA_KEY_SORT_DIRECTION");
        return queryString;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettings settings = AppSettings.INSTANCE;

        AppSettings.ThemeMode mode = settings.getThemeMode();
        // setTheme has to run before setContentView creates the views for the theme to apply; any
        // mode other than BLACK or WHITE keeps the activity's current theme.
        if (mode == AppSettings.ThemeMode.BLACK) {
            setTheme(R.style.ThemeBlack);
        } else if (mode == AppSettings.ThemeMode.WHITE) {
            setTheme(R.style.ThemeWhite);
        }

        setTitle(R.string.create_pdf_report);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.VISIBLE);
        setContentView(webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url.startsWith("https://close")) {
                    finish();
                }
            }
        });

        // The theme mode name is lowercased with Locale.ROOT, so BLACK always becomes "black"
        // whatever the device locale.
        String loginUrl = HelpUrls.INSTANCE.getLoginUrl(getString(R.string.locale), settings.getThemeMode().name().toLowerCase(java.util.Locale.ROOT));

        String queryString = buildQueryString(getIntent());
        if (TextUtils.isEmpty(queryString)){
            webView.loadUrl(loginUrl);
        }else{
            // postUrl sends the query string's bytes as the body of a POST to the login URL
            // instead of appending them to it.
            webView.postUrl(loginUrl, queryString.getBytes());
        }
    }
}
