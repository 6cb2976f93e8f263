package app.settings

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import app.api.ApiEndpoint
import app.params.ApiRequest
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import settings.AppSettings
import settings.SettingKey

/**
 * Screen TRAKT_TV_INTEGRATION_WEB_VIEW: the service's Trakt.tv sign-in page for the signed-in user,
 * in a WebView as HelpWebFragment shows its pages. The page it ends on names the outcome in its
 * traktauthstatus and traktauthmessage parameters; the screen then closes and hands them back as
 * the "TraktAuthResult" map that TraktTvIntegrationFragment reads.
 */
class TraktAuthWebViewFragment : ScreenFragment() {
    private var resultBundle: Bundle? = null

    override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.TRAKT_TV_INTEGRATION_WEB_VIEW

    override fun getTitleResId(): Int = R.string.trakt_tv_integration

    /** Null while no outcome came, so that going back leaves the settings as they were. */
    override fun getResultBundle(): Bundle? = resultBundle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(requireActivity())
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) = onPageShown(url)
        }
        val server = AppSettings.getPreferences().getString(SettingKey.ServerUrl.name, ApiRequest.DEFAULT_SERVER_URL)
        webView.loadUrl(Uri.parse(server + "default.aspx").buildUpon()
            .appendQueryParameter("command", ApiEndpoint.TraktAuthentication.name)
            .appendQueryParameter("username", AppSettings.getUsername())
            .appendQueryParameter("password", AppSettings.getPassword())
            .build().toString())
        return webView
    }

    private fun onPageShown(url: String) {
        val uri = Uri.parse(url)
        if (resultBundle != null || uri.isOpaque) return
        val outcome = HashMap<String, String>()
        for (name in listOf("traktauthstatus", "traktauthmessage")) uri.getQueryParameter(name)?.let { outcome[name] = it }
        if (outcome.isEmpty()) return
        resultBundle = Bundle().apply { putSerializable("TraktAuthResult", outcome) }
        (activity as? MainBaseActivity)?.onFragmentShown(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.clear()
    }
}
