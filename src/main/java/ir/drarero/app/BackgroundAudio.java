/*
 * Hands audio playback back and forth between a page in the WebView and AudioPlaybackService as
 * the activity gains and loses focus. While in the foreground, a poll runs every 750 ms. Each
 * round gives any native session back to the page, captures the page's player state through the
 * packaged script, and warms the service for that source. On hold or pause the state is captured
 * once more and either primed or started natively, and the WebView is paused once the service
 * reports ready. Every lifecycle call bumps a shared epoch, so async callbacks from an older phase
 * drop their results.
 */
package ir.drarero.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.WebView;

import ir.drarero.shell.UrlPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Owns the JavaScript-to-native audio handoff around the WebView lifecycle. */
final class BackgroundAudio {
    private final Activity activity;
    private final WebView web;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String bridge;
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!foreground) return;
            final int token = epoch;
            final String page = web.getUrl();
            if (UrlPolicy.trusted(page)) {
                restoreNativeAudio(page, token);
                web.evaluateJavascript(bridge + ".capture()", result -> {
                    if (epoch == token && page.equals(web.getUrl())) {
                        snapshot = decode(result);
                        capturedPage = page;
                        captured = SystemClock.elapsedRealtime();
                        // Warming runs only when no native session exists and warm declined the
                        // source. The same url is re-prepared at most once per 15 s: warmed at 0
                        // s, a capture at 9 s is skipped, but one at 16 s prepares again.
                        if (snapshot != null && AudioPlaybackService.snapshot() == null
                                && !AudioPlaybackService.warm(snapshot.optString("url"))) {
                            String source = snapshot.optString("url");
                            long now = SystemClock.elapsedRealtime();
                            if (!source.equals(warmingUrl) || now - warmingAt > 15_000) {
                                warmingUrl = source;
                                warmingAt = now;
                                startNative(snapshot, 0, true);
                            }
                        } else if (snapshot == null) {
                            // A null capture means the page has nothing to hand off, so the warm
                            // marker resets and any standby player is dropped.
                            warmingUrl = "";
                            AudioPlaybackService.discardStandby();
                        }
                    }
                });
            }
            // Reschedules even for untrusted pages; only the foreground check or
            // removeCallbacksAndMessages ends the loop.
            handler.postDelayed(this, 750);
        }
    };
    /**
     * Callbacks copy this as a token and ignore their result once it has moved on.
     */
    private int epoch;
    private boolean foreground;
    /**
     * Latest polled capture, with its page and time; pause falls back to it when a fresh capture
     * is late.
     */
    private JSONObject snapshot;
    private String capturedPage;
    private long captured;
    private String warmingUrl = "";
    private long warmingAt;

    BackgroundAudio(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        // The trimmed script text is used as an expression prefix, as in bridge + ".capture()", so
        // it must evaluate to an object offering capture and restore. If the resource cannot be
        // read, construction fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                activity.getResources().openRawResource(R.raw.audio_handoff), "UTF-8"))) {
            StringBuilder js = new StringBuilder();
            for (String line; (line = reader.readLine()) != null;) js.append(line).append('\n');
            bridge = js.toString().trim();
        } catch (IOException e) {
            throw new IllegalStateException("Missing packaged audio handoff", e);
        }
    }

    private static JSONObject decode(String encoded) {
        try {
            // evaluateJavascript hands back a JSON-encoded value, so capture must return a string;
            // the tokener unwraps it and it is then parsed as an object. Null, non-string or
            // malformed results give null.
            Object value = new JSONTokener(encoded == null ? "null" : encoded).nextValue();
            return value instanceof String ? new JSONObject((String) value) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Clearing all callbacks first cancels a pending pause fallback or awaitNative retry before
     * polling restarts at once.
     */
    void resume() {
        ++epoch;
        foreground = true;
        snapshot = null;
        web.onResume();
        handler.removeCallbacksAndMessages(null);
        handler.post(poll);
    }

    /**
     * Records a capture without starting playback and only primes the service: a position of 12.5
     * s is sent as 12500 ms.
     */
    void hold() {
        final int token = ++epoch;
        foreground = false;
        handler.removeCallbacksAndMessages(null);
        final String page = web.getUrl();
        if (!UrlPolicy.trusted(page)) return;
        web.evaluateJavascript(bridge + ".capture()", result -> {
            if (epoch != token || !page.equals(web.getUrl())) return;
            snapshot = decode(result);
            capturedPage = page;
            captured = SystemClock.elapsedRealtime();
            if (snapshot != null) {
                AudioPlaybackService.prime(snapshot.optString("url"),
                        (long) (snapshot.optDouble("position", 0) * 1000.0),
                        (float) snapshot.optDouble("rate", 1.0));
            }
        });
    }

    private void restoreNativeAudio(String page, int token) {
        Bundle state = AudioPlaybackService.snapshot();
        // Only a session that is ready or paused is offered back to the page.
        if (state == null || (!state.getBoolean("ready") && !state.getBoolean("paused"))) return;
        long session = state.getLong("session");
        // The token joins epoch and session, such as "7:42", and position goes back to seconds.
        // The session is reclaimed only if the page answers true while the epoch, foreground state
        // and page are unchanged.
        String call = bridge + ".restore(" + JSONObject.quote(state.getString("id", "")) + ","
                + JSONObject.quote(token + ":" + session) + "," + (state.getLong("position") / 1000.0)
                + "," + state.getBoolean("playing") + ")";
        web.evaluateJavascript(call, result -> {
            if (epoch == token && foreground && page.equals(web.getUrl()) && "true".equals(result)) {
                AudioPlaybackService.reclaim(session);
            }
        });
    }

    void pause() {
        final int token = ++epoch;
        foreground = false;
        handler.removeCallbacksAndMessages(null);
        final String page = web.getUrl();
        if (!UrlPolicy.trusted(page)) { web.onPause(); return; }
        // Races the fresh capture against this 220 ms fallback. The fallback reuses the polled
        // snapshot only if it is from the same page and under 2.5 s old, and it passes that age so
        // playback can skip ahead.
        final Runnable fallback = () -> {
            long age = SystemClock.elapsedRealtime() - captured;
            finishPause(token, page, page.equals(capturedPage) && age < 2_500 ? snapshot : null, age);
        };
        handler.postDelayed(fallback, 220);
        web.evaluateJavascript(bridge + ".capture()", result -> {
            if (epoch != token) return;
            // If the fallback already ran, finishPause has bumped the epoch, so a late capture
            // returns above.
            handler.removeCallbacks(fallback);
            finishPause(token, page, decode(result), 0);
        });
    }

    private void finishPause(int token, String page, JSONObject state, long frozenFor) {
        if (epoch != token || foreground) return;
        // Gives awaitNative its own token and stops the other racing path from finishing a second
        // time.
        final int sessionToken = ++epoch;
        snapshot = null;
        if (!page.equals(web.getUrl())) { web.onPause(); return; }
        // Short-circuits so startNative is not called when the service already holds a session.
        boolean nativePlayback = AudioPlaybackService.snapshot() != null
                || (state != null && startNative(state, frozenFor, false));
        web.evaluateJavascript("document.querySelectorAll('video').forEach(function(m){m.pause();})", null);
        if (nativePlayback) {
            awaitNative(sessionToken, page, SystemClock.elapsedRealtime());
        } else if (state == null) {
            AudioPlaybackService.discardStandby();
            web.onPause();
        }
    }

    /**
     * Retries every 50 ms for up to 30 s until the service is ready or paused, then silences page
     * audio and pauses the WebView. After 30 s it gives up and leaves the WebView running.
     */
    private void awaitNative(int token, String page, long started) {
        if (epoch != token || foreground || !page.equals(web.getUrl())) return;
        Bundle state = AudioPlaybackService.snapshot();
        if (state != null && (state.getBoolean("ready") || state.getBoolean("paused"))) {
            web.evaluateJavascript("document.querySelectorAll('audio').forEach(function(m){"
                    + "m.__sarvPlayingSrc='';m.pause();})", null);
            web.onPause();
        } else if (SystemClock.elapsedRealtime() - started < 30_000) {
            handler.postDelayed(() -> awaitNative(token, page, started), 50);
        }
    }

    private boolean startNative(JSONObject state, long elapsed, boolean prepare) {
        String source = state.optString("url");
        if (!UrlPolicy.https(source)) return false;
        float rate = (float) state.optDouble("rate", 1.0);
        // Elapsed time is clamped to 0–2500 ms and scaled by rate. Position 10 s, elapsed 4000 ms
        // and rate 1.5 give 10000 + 2500 × 1.5 = 13750 ms.
        long position = (long) (state.optDouble("position", 0) * 1000.0
                + Math.min(2_500, Math.max(0, elapsed)) * rate);
        Intent service = new Intent(activity, AudioPlaybackService.class)
                .setAction(prepare ? AudioPlaybackService.PREPARE : AudioPlaybackService.PLAY)
                .putExtra("url", source)
                .putExtra("position", position)
                .putExtra("title", state.optString("title", "سرونما"))
                .putExtra("artist", state.optString("artist", ""))
                .putExtra("rate", rate)
                .putExtra("gain", (float) state.optDouble("gain", 1.0));
        // Cookies are attached only for trusted sources.
        if (UrlPolicy.trusted(source)) {
            String cookie = CookieManager.getInstance().getCookie(source);
            if (cookie != null) service.putExtra("cookie", cookie);
        }
        service.putExtra("id", state.optString("id"))
                .putExtra("queue", state.optString("queue", "[]"))
                .putExtra("repeat", state.optString("repeat", "off"))
                .putExtra("shuffle", state.optBoolean("shuffle", false));
        // A failed start reports false, so callers treat native playback as unavailable.
        try {
            activity.startForegroundService(service);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    void destroy() {
        ++epoch;
        foreground = false;
        handler.removeCallbacksAndMessages(null);
        // The service is stopped only when the activity is finishing, not when it is destroyed to
        // be recreated.
        if (activity.isFinishing()) {
            activity.stopService(new Intent(activity, AudioPlaybackService.class));
        }
    }
}
