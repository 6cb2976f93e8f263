/*
 * Shows a web page in a WebView with JavaScript enabled. onCreate reads the URL, an optional title
 * and tag, and a back-navigation flag from the fragment arguments, so it must run before
 * onCreateView builds the WebView and loads that URL. The WebView's client sends mailto: and
 * YouTube links to an external app. isSelected lets the page history take a step back when the
 * flag allows it, and onResume puts a passed title into the action bar.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

public class HelpWebFragment extends ScreenFragment implements Selectable {
    /**
     * Set only from ALLOW_WEBVIEW_BACK_NAVIGATION; while false, isSelected never touches the page
     * history.
     */
    private boolean allowWebViewBack = false;
    private String url = "";
    private String title = "";
    private String tag = "";

    @Override
    public int getTitleResId() { return R.string.help_and_support; }

    @Override
    public NavigationHelper.Screen getScreen() { return NavigationHelper.Screen.SHOW_URL; }

    @Override
    public Bundle getArgumentsBundle() {
        // Only a non-empty tag is passed on; with no tag the screen reports no arguments at all.
        if (!TextUtils.isEmpty(tag)) {
            Bundle args = new Bundle();
            args.putString("TAG", tag);
            return args;
        }
        return null;
    }

    @Override
    public boolean isSelected() {
        if (allowWebViewBack) {
            // This cast holds because onCreateView returns the WebView itself as the root view.
            final WebView webView = (WebView) getView();
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments() must be non-null here; each missing key falls back to false or an empty
        // string.
        allowWebViewBack = getArguments().getBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", false);
        url = getArguments().getString("URL_TO_SHOW", "");
        title = getArguments().getString("TITLE", "");
        tag = getArguments().getString("TAG", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mail links and YouTube pages are handed to an external app
                if (url.startsWith("mailto:") || url.startsWith("https://www.youtube")) {
                    // Returning true stops the WebView from loading the link itself; instead a
                    // mailto: address opens in whatever app handles ACTION_VIEW for that URI.
                    Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                    shareIntent.setData(Uri.parse(url));
                    startActivity(shareIntent);

                    return true;
                }

                view.loadUrl(url);

                return false;
            }
        });
        // The URL comes from onCreate, so a fragment created without URL_TO_SHOW loads an empty
        // string.
        webView.loadUrl(url);

        return webView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // setHasOptionsMenu(true) in onCreate is what makes this callback run, and clearing the
        // menu leaves the screen with no option items.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a non-empty passed title replaces the action bar title; otherwise the current title
        // stays, and the host must be a MainBaseActivity for the cast.
        if (!TextUtils.isEmpty(title))
            ((MainBaseActivity) getActivity()).getActionBarController().setTitle(title);
    }
}
