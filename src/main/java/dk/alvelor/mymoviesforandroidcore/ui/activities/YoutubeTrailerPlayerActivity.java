/*
 * Plays a YouTube trailer full screen in a WebView, taking the video id from the intent extra
 * YoutubeVideoId. onCreate sizes the player from the screen sides in MyMoviesApp minus any
 * navigation bar height, then loads an inline HTML page that fetches the YouTube IFrame API,
 * builds a player of that size and starts playback once it is ready.
 */
package dk.alvelor.mymoviesforandroidcore.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;

public class YoutubeTrailerPlayerActivity extends Activity {

    /**
     * getMetrics gives the height left after system bars and getRealMetrics the whole display;
     * usableHeight must be read first because the same metrics object is overwritten, e.g. 1080
     * real minus 960 usable gives 120.
     */
    private int getNavigationBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        // When nothing reduces the usable height the result is 0, never negative.
        if (realHeight > usableHeight) {
            return realHeight - usableHeight;
        } else {
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, otherwise Android throws; the
        // fullscreen flag also hides the status bar for the video.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.youtube_trailer_player_activity);

        String videoId = getIntent().getStringExtra("YoutubeVideoId");
        float videoWidthPixels = MyMoviesApp.longerSide;
        // Dividing pixels by density gives dp, since the player width is given to the page in CSS
        // pixels, e.g. 1920 px at density 3 becomes 640 dp.
        float videoWidthDp = videoWidthPixels / getResources().getDisplayMetrics().density;
        float navigationBarHeight = getNavigationBarHeight();
        // The vertical room for the video is the shorter side minus the navigation bar, e.g. 1080
        // minus 120 leaves 960 px.
        float heightOfSpaceForVideoPixels = MyMoviesApp.shorterSide - navigationBarHeight;
        // The ratio is taken from the available area, not from the video, so the player fills that
        // area: 1920 / 960 gives 2.0.
        float videoAspectRatio = MyMoviesApp.longerSide / heightOfSpaceForVideoPixels;

        int videoWidthDpInt = (int) videoWidthDp;
        // Continuing the example, 640 dp wide at ratio 2.0 gives a 320 dp high player; both values
        // are truncated to whole numbers.
        int videoHeightDp = (int) (videoWidthDpInt / videoAspectRatio);
        // The page inserts the API script before its first script tag; the API then calls
        // onYouTubeIframeAPIReady, which builds the player in the player div, and onPlayerReady
        // starts playback without a tap.
        String html = "<!DOCTYPE html>" +
                "<html>" +
                "    <head>" +
                "        <style>body{margin:0px 0px 0px 0px;}</style>" + //Fullscreen
                "    </head>" +
                "    <body>" +
                "        <div id=\"player\"></div>" +
                "" +
                "        <script>" +
                "            var tag = document.createElement('script');" +
                "" +
                "            tag.src = \"https://www.youtube.com/iframe_api\";" +
                "            var firstScriptTag = document.getElementsByTagName('script')[0];" +
                "            firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);" +
                "" +
                "            var playerObject;" +
                "" +
                "            function onYouTubeIframeAPIReady() {" +
                "                playerObject = new YT.Player('player', {" +
                "                                  width:'" + videoWidthDpInt + "'," +
                "                                  height:'" + videoHeightDp + "'," +
                "                                  videoId:'" + videoId + "'," +
                "                                  events: { 'onReady': onPlayerReady, }" +
                "                         });" +
                "            }" +
                "" +
                "           function onPlayerReady(event) {" +
                "                event.target.playVideo();" +
                "            }" +
                "         </script>" +
                "    </body>" +
                "</html>";

        WebView webView = findViewById(R.id.fullscreen_content);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigation inside this WebView rather than handing
                // it to another app.
                return false;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Without this the playVideo call from onPlayerReady would be blocked, since no user
        // gesture starts it.
        webSettings.setMediaPlaybackRequiresUserGesture(false); //Auto play

        // The HTML string goes straight into the view; no network page is loaded first.
        webView.loadData(html, "text/html", "utf-8");
    }
}
