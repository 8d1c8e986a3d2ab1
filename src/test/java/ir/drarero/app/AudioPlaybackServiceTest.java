/*
 * Drives AudioPlaybackService directly through onStartCommand and its static entry points, with
 * two shadows standing in for the system: Session records what the media session last published
 * and its transport callback, and Stream logs each stream request with its Cookie header. Before
 * each test, serve() clears the service's static current instance and the request log, and makes
 * every source a 240 s track that prepares at once. The run and idle helpers come from
 * MainActivityTest, so timed steps only happen when a test advances the main looper.
 */
package ir.drarero.app;

import static ir.drarero.app.MainActivityTest.idle;
import static ir.drarero.app.MainActivityTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;

/** AudioPlaybackService's jobs, started as the system starts it for the app's intents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioPlaybackServiceTest.Session.class, AudioPlaybackServiceTest.Stream.class})
public class AudioPlaybackServiceTest {
    // Both urls are https on the app's own host, so the service accepts them as sources.
    static final String A = "https://app.example/a.mp3", B = "https://app.example/b.mp3";

    /** The system's media session service: keeps what the app's session last published, and its callback. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        /**
         * Set in setCallback, so it refers to whichever session most recently registered a
         * callback, which is the newest service's session.
         */
        static Session last;
        boolean active;
        PlaybackState state;
        MediaMetadata metadata;
        MediaSession.Callback callback;

        @Implementation protected void setCallback(MediaSession.Callback callback, Handler handler) {
            this.callback = callback;
            last = this;
        }
        @Implementation protected void setActive(boolean active) { this.active = active; }
        @Implementation protected void setPlaybackState(PlaybackState state) { this.state = state; }
        @Implementation protected void setMetadata(MediaMetadata metadata) { this.metadata = metadata; }
    }

    /** The network: ShadowMediaPlayer that also keeps each stream's url and Cookie header. */
    @Implements(MediaPlayer.class)
    public static class Stream extends ShadowMediaPlayer {
        /**
         * Static, so the log spans every player in a test; serve() clears it. Each entry is "url
         * cookie", with the literal null when the headers hold no Cookie entry.
         */
        static final List<String> requests = new ArrayList<>();

        @Implementation @Override
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
            super.setDataSource(context, uri, headers);
            requests.add(uri + " " + headers.get("Cookie"));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before public void serve() {
        AudioPlaybackService.current = null;
        Stream.requests.clear();
        // MediaInfo takes a duration and a preparation delay: each source is 240_000 ms long and
        // prepares with no delay unless a test swaps the provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(240_000, 0));
        // Every player the service creates is appended, so player() returns the newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private static Intent play(String url) {
        return new Intent(AudioPlaybackService.PLAY).putExtra("url", url);
    }

    private static String action(PendingIntent intent) {
        return shadowOf(intent).getSavedIntent().getAction();
    }

    // Start id 2 marks a later command to a service that is already running; idle(0) then runs
    // whatever the command left on the main looper.
    private static void command(AudioPlaybackService service, Intent intent) {
        service.onStartCommand(intent, 0, 2);
        idle(0);
    }

    private static String playing() {
        return AudioPlaybackService.snapshot().getString("id");
    }

    @Test public void playStreamsFromThePositionAtTheRateAndGain() {
        // A rate of 3 and a gain of 1.5 go in; the assertions expect the session to report speed 2
        // and the left volume to be 1, with the player at 60_000 ms.
        AudioPlaybackService service = run(play(A).putExtra("position", 60_000L).putExtra("rate", 3f)
                .putExtra("gain", 1.5f).putExtra("title", "T").putExtra("artist", "R").putExtra("id", "a"));
        assertTrue(shadowOf(player()).isReallyPlaying());
        assertEquals(60_000, player().getCurrentPosition());
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0);
        assertEquals(7104, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's actions are pause, next and stop in that order, and dismissing it
        // also sends STOP.
        assertEquals(AudioPlaybackService.PAUSE, action(notification.actions[0].actionIntent));
        assertEquals(AudioPlaybackService.NEXT, action(notification.actions[1].actionIntent));
        assertEquals(AudioPlaybackService.STOP, action(notification.actions[2].actionIntent));
        assertEquals(AudioPlaybackService.STOP, action(notification.deleteIntent));
        assertTrue(Session.last.active);
        assertEquals(PlaybackState.STATE_PLAYING, Session.last.state.getState());
        assertEquals(2f, Session.last.state.getPlaybackSpeed(), 0);
        assertEquals("T", Session.last.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("R", Session.last.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        // The 240_000 ms duration comes from the media info set in serve(), not from the intent.
        assertEquals(240_000, Session.last.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(A, AudioPlaybackService.snapshot().getString("url"));
        assertEquals("a", playing());
        assertTrue(AudioPlaybackService.snapshot().getBoolean("ready"));

        // With every seek now taking 1_000 ms, the player is still expected to be playing once
        // 3_000 ms have passed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setSeekDelay(1_000);
        });
        run(play(A).putExtra("position", 60_000L));
        idle(3_000);
        assertTrue(shadowOf(player()).isReallyPlaying());

        // An http source on another host is refused and the service stops itself.
        assertTrue(shadowOf(run(play("http://cdn.other/a.mp3"))).isStoppedBySelf());
        service = Robolectric.buildService(AudioPlaybackService.class).create().get();
        // A null intent also ends the service.
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void prepareBuffersAStandbyThatPlayReusesAndPrimeMoves() {
        // A standby prepared for B and then discarded leaves the service with nothing to do, so it
        // stops itself.
        AudioPlaybackService dropped = run(new Intent(AudioPlaybackService.PREPARE).putExtra("url", B));
        AudioPlaybackService.discardStandby();
        assertTrue(shadowOf(dropped).isStoppedBySelf());

        AudioPlaybackService service = run(new Intent(AudioPlaybackService.PREPARE).putExtra("url", A));
        MediaPlayer buffered = player();
        // Preparing alone publishes no snapshot, keeps the session inactive and does not play;
        // warm is true only for the url that was buffered.
        assertNull(AudioPlaybackService.snapshot());
        assertTrue(AudioPlaybackService.warm(A));
        assertFalse(AudioPlaybackService.warm(B));
        assertFalse(Session.last.active);
        assertFalse(shadowOf(buffered).isReallyPlaying());
        // prime moves the buffered standby to 30_000 ms without starting it, once idle(0) has run.
        AudioPlaybackService.prime(A, 30_000, 1.5f);
        idle(0);
        assertEquals(30_000, buffered.getCurrentPosition());

        // A PLAY for the same url reuses the buffered player instead of creating one, seeks it on
        // to 31_000 ms and activates the session.
        command(service, play(A).putExtra("position", 31_000L));
        assertEquals(buffered, player());
        assertTrue(shadowOf(buffered).isReallyPlaying());
        assertEquals(31_000, buffered.getCurrentPosition());
        assertTrue(Session.last.active);

        // While A plays, preparing and then discarding a standby for B leaves the playing player,
        // the snapshot and the service as they were.
        command(service, new Intent(AudioPlaybackService.PREPARE).putExtra("url", B));
        AudioPlaybackService.discardStandby();
        assertEquals(buffered, player());
        assertEquals(A, AudioPlaybackService.snapshot().getString("url"));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test public void commandsAndTransportControls() {
        // The queue's urls are relative paths; the steps below use a PAUSE/PLAY pair and then the
        // session's transport callback.
        AudioPlaybackService service = run(play(A).putExtra("id", "a")
                .putExtra("queue", "[{\"id\":\"a\",\"url\":\"/a.mp3\"},{\"id\":\"b\",\"url\":\"/b.mp3\"}]"));
        command(service, new Intent(AudioPlaybackService.PAUSE));
        assertFalse(shadowOf(player()).isReallyPlaying());
        assertEquals(PlaybackState.STATE_PAUSED, Session.last.state.getState());
        assertEquals(0f, Session.last.state.getPlaybackSpeed(), 0);
        // The paused notification is read back from NotificationManager under the same id; it is
        // no longer ongoing and its first action has become PLAY.
        Notification paused = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(7104);
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(AudioPlaybackService.PLAY, action(paused.actions[0].actionIntent));
        command(service, new Intent(AudioPlaybackService.PLAY));
        assertTrue(shadowOf(player()).isReallyPlaying());

        MediaSession.Callback transport = Session.last.callback;
        transport.onSeekTo(100_000);
        idle(0);
        assertEquals(100_000, player().getCurrentPosition());
        // Fast forward and rewind each move 10_000 ms: 100_000 goes to 110_000 and back to
        // 100_000.
        transport.onFastForward();
        idle(0);
        assertEquals(110_000, player().getCurrentPosition());
        transport.onRewind();
        idle(0);
        assertEquals(100_000, player().getCurrentPosition());
        // At 100 s into a, skip-to-previous restarts the same item at 0, as the id check below
        // confirms.
        transport.onSkipToPrevious();
        idle(0);
        assertEquals(0, player().getCurrentPosition());
        transport.onSeekTo(5_000);
        idle(0);
        // Rewinding from 5_000 ms stops at 0 instead of going negative.
        transport.onRewind();
        idle(0);
        assertEquals(0, player().getCurrentPosition());
        assertEquals("a", playing());

        command(service, new Intent(AudioPlaybackService.NEXT));
        assertEquals("b", playing());
        // Right after NEXT has started b, skip-to-previous goes back to a, and skip-to-next
        // returns to b.
        transport.onSkipToPrevious();
        idle(0);
        assertEquals("a", playing());
        transport.onSkipToNext();
        idle(0);
        assertEquals("b", playing());
        command(service, new Intent(AudioPlaybackService.STOP));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void queueStepsOnCompletionWithRepeatAndShuffle() {
        // After a ends, c is the next item to play: the entry whose id has a space and b, an http
        // url on another host, are passed over, while d's http url on the app's host is kept.
        String queue = "[{\"id\":\"a\",\"url\":\"/a.mp3\"},{\"id\":\"bad id\",\"url\":\"/x.mp3\"},"
                + "{\"id\":\"b\",\"url\":\"http://cdn.other/b.mp3\"},{\"id\":\"c\",\"url\":\"https://cdn.other/c.mp3\"},"
                + "{\"id\":\"d\",\"url\":\"http://app.example/d.mp3\"}]";
        // Starting 200_000 ms into a 240_000 ms track, 40_000 ms of looper time reach its end, and
        // c then starts at 0.
        AudioPlaybackService service = run(play(A).putExtra("id", "a").putExtra("queue", queue)
                .putExtra("cookie", "sid=7").putExtra("position", 200_000L));
        idle(40_000);
        assertEquals("c", playing());
        assertEquals(0, player().getCurrentPosition());
        idle(240_000);
        assertEquals("d", playing());
        // The relative a and d, requested as https, carry the cookie; c, on another host, is
        // requested with none.
        assertEquals(List.of(A + " sid=7", "https://cdn.other/c.mp3 null", "https://app.example/d.mp3 sid=7"),
                Stream.requests);
        // With nothing after d, playback stops when it ends; the service stays up for 299_000 ms
        // more and stops itself once 300_000 ms have passed.
        idle(240_000);
        assertFalse(AudioPlaybackService.snapshot().getBoolean("playing"));
        idle(299_000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(1_000);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // With repeat all the queue wraps: previous from a goes to d, and next from d goes back to
        // a.
        service = run(play(A).putExtra("id", "a").putExtra("queue", queue).putExtra("repeat", "all"));
        MediaSession.Callback transport = Session.last.callback;
        transport.onSkipToPrevious();
        idle(0);
        assertEquals("d", playing());
        transport.onSkipToNext();
        idle(0);
        assertEquals("a", playing());

        // A repeat of one is handed to the player as looping.
        command(service, play(A).putExtra("id", "a").putExtra("queue", queue).putExtra("repeat", "one"));
        assertTrue(player().isLooping());
        command(service, play(A).putExtra("id", "a").putExtra("queue", queue).putExtra("shuffle", true));
        // With shuffle on, each of twenty NEXT commands is expected to land on an id other than
        // the one playing.
        for (int i = 0; i < 20; i++) {
            String before = playing();
            command(service, new Intent(AudioPlaybackService.NEXT));
            assertFalse(before.equals(playing()));
        }

        // Builds a list of 101 entries, q0 to q100, all on the same relative url.
        StringBuilder many = new StringBuilder("[");
        for (int i = 0; i <= 100; i++) many.append("{\"id\":\"q").append(i).append("\",\"url\":\"/q.mp3\"},");
        command(service, play(A).putExtra("id", "q99").putExtra("queue", many.append("]").toString()));
        // After NEXT from q99 in this list, q99 is still the item playing.
        command(service, new Intent(AudioPlaybackService.NEXT));
        assertEquals("q99", playing());
    }

    @Test public void audioFocusAndNoisyOutput() {
        // A gain of 0.5 lets the ducked and restored volumes be told apart from full volume.
        AudioPlaybackService service = run(play(A).putExtra("gain", 0.5f));
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(
                Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Ducking drops the volume to 0.1, within 1e-6, and regaining focus restores the 0.5 gain.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(player()).getLeftVolume(), 1e-6);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.5f, shadowOf(player()).getLeftVolume(), 0);
        // A transient loss pauses and a later gain resumes, but after a full loss a later gain
        // leaves playback paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(shadowOf(player()).isReallyPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(shadowOf(player()).isReallyPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(shadowOf(player()).isReallyPlaying());

        command(service, new Intent(AudioPlaybackService.PLAY));
        // The system's becoming-noisy broadcast pauses playback once the looper has run.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertFalse(shadowOf(player()).isReallyPlaying());
    }

    @Test public void errorsSlowPrepareRemovedTaskAndReclaimEndTheService() {
        AudioPlaybackService failed = run(play(A));
        // A player error ends the service.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(shadowOf(failed).isStoppedBySelf());

        AudioPlaybackService removed = run(play(A));
        // Removing the app's task ends the service too.
        removed.onTaskRemoved(new Intent());
        assertTrue(shadowOf(removed).isStoppedBySelf());

        AudioPlaybackService reclaimed = run(play(A).putExtra("id", "a"));
        // reclaim acts only on the session number the snapshot reports: one higher leaves playback
        // going, while the matching one stops the player, clears the snapshot and ends the
        // service.
        long session = AudioPlaybackService.snapshot().getLong("session");
        AudioPlaybackService.reclaim(session + 1);
        assertTrue(shadowOf(player()).isReallyPlaying());
        AudioPlaybackService.reclaim(session);
        assertFalse(shadowOf(player()).isReallyPlaying());
        assertNull(AudioPlaybackService.snapshot());
        assertTrue(shadowOf(reclaimed).isStoppedBySelf());

        // With a 31_000 ms preparation delay the service is still up at 29_999 ms and stops itself
        // at 30_000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(240_000, 31_000));
        AudioPlaybackService slow = run(play(A));
        idle(29_999);
        assertFalse(shadowOf(slow).isStoppedBySelf());
        idle(1);
        assertTrue(shadowOf(slow).isStoppedBySelf());
    }
}
