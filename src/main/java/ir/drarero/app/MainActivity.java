/*
 * The launcher: shows the web app in a WebView and runs BackgroundAudio with the activity's
 * lifecycle, so the page's audio goes to AudioPlaybackService in the background and comes back on
 * return.
 */
package ir.drarero.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
    private BackgroundAudio audio;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        WebView web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The handoff script resumes page audio without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        audio = new BackgroundAudio(this, web);
        web.loadUrl("https://app.example/");
    }

    @Override protected void onResume() {
        super.onResume();
        audio.resume();
    }

    /** The activity may come straight back, so the service is only primed. */
    @Override protected void onPause() {
        audio.hold();
        super.onPause();
    }

    /** The app has left the foreground: playback goes to the service. */
    @Override protected void onStop() {
        audio.pause();
        super.onStop();
    }

    @Override protected void onDestroy() {
        audio.destroy();
        super.onDestroy();
    }
}
