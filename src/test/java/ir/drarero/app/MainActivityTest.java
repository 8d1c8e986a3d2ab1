/*
 * Runs MainActivity under Robolectric and plays the web page's part by answering its
 * evaluateJavascript callbacks with JSON-encoded capture strings. Each answer drives
 * BackgroundAudio: in the foreground a repeated capture() call warms a standby service with
 * PREPARE, on leaving the capture becomes a PLAY intent, and on return a restore() script offers
 * the native session back to the page. Started and stopped services are read from the shadow
 * Application, and the static run and idle helpers are shared with AudioPlaybackServiceTest.
 */
package ir.drarero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/** BackgroundAudio's jobs, run from MainActivity's lifecycle as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Page.class)
public class MainActivityTest {
    static final String A = "https://app.example/a.mp3";
    static final String QUEUE = "[{\"id\":\"a\",\"url\":\"" + A + "\"}]";

    /** ShadowWebView that also keeps the last other call than a capture, which the poll's capture replaces. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        String restore;
        ValueCallback<String> restored;

        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            // The callback is kept with the script so a test can answer restore() itself after
            // later captures have run.
            if (!script.endsWith(".capture()")) { restore = script; restored = callback; }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private WebView web;

    @Before public void open() {
        // Clears the service's static instance left by an earlier test.
        AudioPlaybackService.current = null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(240_000, 0));
        // setup() runs create, start and resume, so the page is loading and the first capture has
        // been asked before any test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity sets the WebView as its content view, which makes it the first child of
        // android.R.id.content.
        web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page's answer to the last script, JSON-encoded as a WebView hands it back. */
    private void answer(String value) {
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    /**
     * Position is in seconds and rate a multiplier; the queue is itself a quoted string inside the
     * object.
     */
    private static String capture(String url, double position, double rate) {
        return JSONObject.quote("{\"url\":\"" + url + "\",\"position\":" + position + ",\"rate\":" + rate
                + ",\"gain\":0.5,\"title\":\"Ta\",\"artist\":\"Ar\",\"id\":\"a\",\"queue\":" + JSONObject.quote(QUEUE)
                + ",\"repeat\":\"all\",\"shuffle\":true}");
    }

    /**
     * Builds, creates and starts the service with start id 1, then idles so work it posted during
     * start runs.
     */
    static AudioPlaybackService run(Intent intent) {
        AudioPlaybackService service = Robolectric.buildService(AudioPlaybackService.class, intent)
                .create().startCommand(0, 1).get();
        idle(0);
        return service;
    }

    /**
     * Advances the main looper's clock, running every task due within ms.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test public void startsTheWebAppAndAsksItForACapture() {
        // The first capture is asked as soon as the activity is set up.
        assertEquals("https://app.example/", web.getUrl());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith(".capture()"));
    }

    @Test public void foregroundPollWarmsTheServiceOnceAndDropsTheStandby() {
        // A capture at 3 s becomes 3000 ms in the PREPARE intent, with rate and queue copied as
        // given.
        answer(capture(A, 3, 1.5));
        Intent prepare = shadowOf(app).getNextStartedService();
        assertEquals(AudioPlaybackService.PREPARE, prepare.getAction());
        assertEquals(A, prepare.getStringExtra("url"));
        assertEquals(3000, prepare.getLongExtra("position", 0));
        assertEquals(1.5f, prepare.getFloatExtra("rate", 0), 0);
        assertEquals(QUEUE, prepare.getStringExtra("queue"));

        // A second capture 750 ms later for the same url at 3.7 s starts nothing new.
        idle(750);
        answer(capture(A, 3.7, 1.5));
        assertNull(shadowOf(app).getNextStartedService());

        AudioPlaybackService standby = run(prepare);
        idle(750);
        // The page answering null makes the standby stop itself.
        answer("null");
        assertTrue(shadowOf(standby).isStoppedBySelf());

        // Off the app's host no capture is asked, so the last callback stays the same; back on the
        // app it is asked again.
        ValueCallback<String> asked = shadowOf(web).getLastEvaluatedJavascriptCallback();
        web.loadUrl("https://other.example/");
        idle(750);
        assertSame(asked, shadowOf(web).getLastEvaluatedJavascriptCallback());
        web.loadUrl("https://app.example/");
        idle(750);
        assertNotSame(asked, shadowOf(web).getLastEvaluatedJavascriptCallback());
    }

    @Test public void holdPrimesTheStandbyAtTheCapturedPosition() {
        MediaPlayer[] player = new MediaPlayer[1];
        // Catches the player the standby creates, to read its position later.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        answer(capture(A, 0, 1));
        run(shadowOf(app).getNextStartedService());
        // Pausing without stopping asks for a capture, and 12.5 s primes the standby at 12500 ms.
        controller.pause();
        answer(capture(A, 12.5, 1.5));
        idle(0);
        assertEquals(12500, player[0].getCurrentPosition());
    }

    @Test public void leavingStartsNativePlaybackThenSilencesAndPausesThePage() {
        // The cookie set for the app's host is expected on the PLAY intent.
        CookieManager.getInstance().setCookie("https://app.example", "sid=7");
        // After stop, the capture at 10 s and rate 1.25 becomes PLAY with 10000 ms and every other
        // field of the capture, while the WebView is not yet paused.
        controller.pause().stop();
        answer(capture(A, 10, 1.25));
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AudioPlaybackService.PLAY, play.getAction());
        assertEquals(A, play.getStringExtra("url"));
        assertEquals(10000, play.getLongExtra("position", 0));
        assertEquals("Ta", play.getStringExtra("title"));
        assertEquals("Ar", play.getStringExtra("artist"));
        assertEquals("a", play.getStringExtra("id"));
        assertEquals(QUEUE, play.getStringExtra("queue"));
        assertEquals("all", play.getStringExtra("repeat"));
        assertTrue(play.getBooleanExtra("shuffle", false));
        assertEquals(1.25f, play.getFloatExtra("rate", 0), 0);
        assertEquals(0.5f, play.getFloatExtra("gain", 0), 0);
        assertEquals("sid=7", play.getStringExtra("cookie"));
        assertFalse(shadowOf(web).wasOnPauseCalled());

        run(play);
        // 50 ms after the service has started, the page's audio is cleared and paused by script,
        // and only then is the WebView paused.
        idle(50);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("m.__sarvPlayingSrc='';m.pause()"));
        assertTrue(shadowOf(web).wasOnPauseCalled());
    }

    @Test public void leavingBranches() {
        // A late capture falls back to the polled one, 220 ms old, skipping ahead at its rate.
        answer(capture(A, 10, 1.5));
        shadowOf(app).clearStartedServices();
        controller.pause().stop();
        idle(220);
        // 10_000 ms plus 220 ms at rate 1.5 gives 10_000 + 330 = 10_330.
        assertEquals(10330, shadowOf(app).getNextStartedService().getLongExtra("position", 0));

        // A polled capture 2.5 s old is not used: nothing starts, the standby goes, the page pauses.
        open();
        answer(capture(A, 10, 1.5));
        AudioPlaybackService standby = run(shadowOf(app).getNextStartedService());
        // 2_280 ms here plus the 220 below makes the polled capture 2_500 ms old.
        idle(2_280);
        controller.pause().stop();
        idle(220);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(standby).isStoppedBySelf());
        assertTrue(shadowOf(web).wasOnPauseCalled());

        // An untrusted page is not asked and only pauses.
        open();
        web.loadUrl("https://other.example/");
        String asked = shadowOf(web).getLastEvaluatedJavascript();
        controller.pause().stop();
        // The last script evaluated is the same object, so nothing was asked on leaving.
        assertSame(asked, shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(shadowOf(web).wasOnPauseCalled());

        // A non-https source starts nothing; another host's source gets no cookie.
        CookieManager.getInstance().setCookie("https://app.example", "sid=7");
        open();
        controller.pause().stop();
        // An http source, even on the app's own host, starts no service.
        answer(capture("http://app.example/a.mp3", 10, 1));
        assertNull(shadowOf(app).getNextStartedService());
        open();
        controller.pause().stop();
        answer(capture("https://cdn.other/a.mp3", 10, 1));
        // A source on cdn.other still gets a PLAY, but with no cookie extra at all.
        assertFalse(shadowOf(app).getNextStartedService().hasExtra("cookie"));
    }

    @Test public void returnOffersTheNativeSessionBackToThePage() {
        controller.pause().stop();
        answer(capture(A, 10, 1));
        run(shadowOf(app).getNextStartedService());
        idle(50);
        // Returning offers the page restore with the item id, a token ending in the session
        // number, the position in seconds and true.
        controller.start().resume();
        idle(0);
        Bundle session = AudioPlaybackService.snapshot();
        Page page = Shadow.extract(web);
        // (?s) lets .* span newlines in the script, and the session's position in ms is divided by
        // 1000.0 to match the seconds the script carries.
        assertTrue(page.restore, page.restore.matches("(?s).*\\.restore\\(\"a\",\"\\d+:" + session.getLong("session")
                + "\"," + session.getLong("position") / 1000.0 + ",true\\)"));

        // The page answering false keeps the native session; answering true clears the snapshot
        // and stops the service.
        page.restored.onReceiveValue("false");
        assertEquals(session.getLong("session"), AudioPlaybackService.snapshot().getLong("session"));
        page.restored.onReceiveValue("true");
        assertNull(AudioPlaybackService.snapshot());
        assertTrue(shadowOf(AudioPlaybackService.current).isStoppedBySelf());
    }

    @Test public void destroyStopsTheServiceOnlyWhenFinishing() {
        // Destroying without finishing stops no service; after finish(), destroy stops
        // AudioPlaybackService.
        controller.pause().stop().destroy();
        assertNull(shadowOf(app).getNextStoppedService());
        open();
        controller.get().finish();
        controller.pause().stop().destroy();
        assertEquals(AudioPlaybackService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
