/*
 * Runs a foreground music service that streams one HTTPS track at a time through MediaPlayer,
 * mirrors its state into a MediaSession and a media-style notification, and steps through a queue
 * supplied with the start intent. A start intent carries the track, queue, position, rate and
 * gain; onStartCommand rebuilds the player, prepareAsync leads to alignAndPlay, and that seeks to
 * the handed-over position before play() takes audio focus and starts. A PREPARE intent buffers a
 * track in standby with sessionId 0, and static helpers reached through the current instance
 * check, prime, discard or reclaim that standby or active session. Every state change ends in
 * update(), which republishes metadata, playback state and notification 7104.
 */
package ir.drarero.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import ir.drarero.shell.UrlPolicy;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AudioPlaybackService extends Service {
  /**
   * Actions sent both by callers and by the notification buttons built in command().
   */
  static final String PLAY = "ir.drarero.app.AUDIO_PLAY", PAUSE = "ir.drarero.app.AUDIO_PAUSE",
      STOP = "ir.drarero.app.AUDIO_STOP", NEXT = "ir.drarero.app.AUDIO_NEXT",
      PREPARE = "ir.drarero.app.AUDIO_PREPARE";
  private MediaPlayer player;
  private MediaSession session;
  private AudioManager audio;
  private AudioFocusRequest focus;
  /**
   * wantsPlay is the desired state and can be true before the player is ready; seeking marks an
   * outstanding seekTo; standby marks a buffered track not yet owned by a session; aligning marks
   * a seek issued by alignAndPlay that may still be repeated once.
   */
  private boolean prepared, wantsPlay, seeking, explicitPause,
      resumeAfterFocus, shuffle, standby, aligning;
  private float rate = 1, gain = 1;
  private String title = "سرونما", artist = "", url = "", currentId = "";
  private String repeatMode = "off", sessionCookie = "";
  private final ArrayList<JSONObject> queue = new ArrayList<>();
  /**
   * sessionId 0 means no active session; sequence is static, so ids keep rising across service
   * instances in the same process.
   */
  private long initialPosition, sessionId, positionCapturedAt;
  private static long sequence;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Posted 300000 ms after a pause or the end of the queue, so an idle service stops after five
   * minutes unless play() cancels it.
   */
  private final Runnable expire = () -> {
    if (!wantsPlay)
      stopSelf();
  };
  /**
   * Posted 30000 ms after prepareAsync; a track that is still not prepared by then ends the
   * service.
   */
  private final Runnable prepareTimeout = () -> {
    if (!prepared)
      stopSelf();
  };
  private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
    if (change == AudioManager.AUDIOFOCUS_GAIN) {
      if (player != null && prepared)
        player.setVolume(gain, gain);
      if (resumeAfterFocus) {
        resumeAfterFocus = false;
        play();
      }
    } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
      if (player != null && prepared)
        player.setVolume(gain * .2f, gain * .2f);
    } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
      // Only a playing track is marked for auto-resume, so a deliberate pause stays paused;
      // pause(false) keeps the focus request, and resumeAfterFocus is set after it because pause
      // clears the flag.
      if (wantsPlay) {
        pause(false);
        resumeAfterFocus = true;
      }
    } else if (change == AudioManager.AUDIOFOCUS_LOSS)
      pause();
  };
  /**
   * Fires when audio output becomes noisy, such as headphones being unplugged, and pauses with
   * focus abandoned.
   */
  private final BroadcastReceiver noisy = new BroadcastReceiver() {
    public void onReceive(Context c, Intent i) {
      pause();
    }
  };

  public void onCreate() {
    super.onCreate();
    // Static helpers read this instance; onDestroy clears it.
    current = this;
    audio = (AudioManager) getSystemService(AUDIO_SERVICE);
    AudioAttributes a = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(a)
        .setOnAudioFocusChangeListener(focusListener).build();
    session = new MediaSession(this, "DrareRo Music");
    session.setSessionActivity(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    session.setCallback(new MediaSession.Callback() {
      public void onPlay() {
        play();
      }
      public void onPause() {
        pause();
      }
      public void onStop() {
        stopSelf();
      }
      public void onSeekTo(long p) {
        seek(p);
      }
      public void onFastForward() {
        seek(position() + 10000);
      }
      public void onRewind() {
        seek(position() - 10000);
      }
      public void onSkipToNext() {
        advance(1);
      }
      public void onSkipToPrevious() {
        // Restart the current track unless it has only just begun
        if (position() > 4000)
          seek(0);
        else
          advance(-1);
      }
    });
    // Stays inactive until a real playback request, so a PREPARE buffer does not show up as an
    // active session.
    session.setActive(false);
    session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    n.createNotificationChannel(new NotificationChannel("music-playback", "پخش موسیقی",
        NotificationManager.IMPORTANCE_LOW));
    // From API 33 the receiver is registered as not exported, so other apps cannot send it while
    // the system broadcast still arrives.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
          Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent ends the service; every path returns START_NOT_STICKY so it is not recreated.
    if (intent == null) {
      stopSelf(); return START_NOT_STICKY;
    }
    String action = intent.getAction();
    if (STOP.equals(action)) {
      stopSelf(); return START_NOT_STICKY;
    }
    if (PAUSE.equals(action)) {
      pause(); return START_NOT_STICKY;
    }
    if (NEXT.equals(action)) {
      advance(1); return START_NOT_STICKY;
    }
    // A request without a url resumes the current track.
    if (!intent.hasExtra("url")) {
      play(); return START_NOT_STICKY;
    }
    String nextUrl = UrlPolicy.appUrl(intent.getStringExtra("url"));
    if (!UrlPolicy.https(nextUrl)) {
      stopSelf(); return START_NOT_STICKY;
    }
    // A PREPARE request buffers the track in standby without starting a playback session
    boolean warm = PREPARE.equals(action);
    // A warm request is ignored while a real session owns the player, so prefetching never
    // replaces what is playing.
    if (warm && !standby && sessionId != 0) return START_NOT_STICKY;
    // The same url already buffered in standby lets a repeated PREPARE do nothing and lets a PLAY
    // reuse the buffered player.
    boolean sameReadyTrack = player != null && nextUrl.equals(url) && standby;
    if (warm && sameReadyTrack) return START_NOT_STICKY;
    title = intent.getStringExtra("title");
    artist = intent.getStringExtra("artist");
    url = nextUrl;
    currentId = intent.getStringExtra("id");
    standby = warm;
    // A warm track gets session 0; play() assigns a fresh id when it is promoted.
    sessionId = warm ? 0 : ++sequence;
    wantsPlay = !warm;
    explicitPause = false;
    session.setActive(!warm);
    // Pending timers belong to the previous track and are dropped before the new one starts.
    handler.removeCallbacks(prepareTimeout);
    handler.removeCallbacks(expire);
    resumeAfterFocus = false;
    // The queue is only replaced when the extra is present; advance() sends intents without it, so
    // queue, repeat, shuffle and cookie survive track changes.
    if (intent.hasExtra("queue")) {
      queue.clear();
      String json = intent.getStringExtra("queue");
      // A string of 131072 chars or more is skipped, leaving the queue empty.
      if (json != null && json.length() < 131072)
        try {
          JSONArray a = new JSONArray(json);
          URI base = new URI("https://app.example");
          // At most 100 entries are read; each url is resolved against the base, and entries whose
          // id breaks the pattern, whose url exceeds 4000 chars or fails UrlPolicy.https are
          // dropped, while any exception clears the whole queue.
          for (int i = 0; i < Math.min(100, a.length()); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null)
              continue;
            String resolved = UrlPolicy.appUrl(base.resolve(o.optString("url")).toString());
            String id = o.optString("id");
            if (id.matches("[a-zA-Z0-9_-]{1,100}") && resolved.length() <= 4000 && UrlPolicy
                .https(resolved)) {
              // The resolved url is stored back so advance() can pass it on unchanged.
              o.put("url", resolved);
              queue.add(o);
            }
          }
        } catch (Exception ignored) {
          queue.clear();
        }
      repeatMode = intent.getStringExtra("repeat");
      shuffle = intent.getBooleanExtra("shuffle", false);
      sessionCookie = intent.getStringExtra("cookie");
    }
    // Negative positions become 0; the capture time lets handoffPosition extrapolate while
    // buffering.
    initialPosition = Math.max(0, intent.getLongExtra("position", 0));
    positionCapturedAt = SystemClock.elapsedRealtime();
    // Rate is kept in 0.5..2 and gain in 0..1, e.g. a rate of 3 becomes 2.
    rate = Math.max(.5f, Math.min(2f, intent.getFloatExtra("rate", 1)));
    gain = Math.max(0f, Math.min(1f, intent.getFloatExtra("gain", 1)));
    // Foreground starts before buffering so the service is foreground for the whole prepare.
    startForeground(7104, notification());
    // The buffered player is kept; if already prepared it is aligned to the new position now,
    // otherwise the pending onPrepared listener does it.
    if (sameReadyTrack) {
      if (prepared)
        alignAndPlay();
      update();
      return START_NOT_STICKY;
    }
    try {
      // Flags are reset with the new player so position() and callbacks do not treat it as
      // prepared.
      if (player != null)
        player.release();
      prepared = seeking = aligning = false;
      player = new MediaPlayer();
      player.setVolume(gain, gain);
      player.setLooping("one".equals(repeatMode));
      player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
      player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
      HashMap<String, String> headers = new HashMap<>();
      // A Cookie header is only sent when UrlPolicy.trusted accepts the url and the intent carries
      // one.
      if (UrlPolicy.trusted(nextUrl) && intent.hasExtra("cookie"))
        headers.put("Cookie", intent.getStringExtra("cookie"));
      player.setDataSource(this, Uri.parse(nextUrl), headers);
      player.setOnPreparedListener(m -> {
        // Ignores callbacks from a player that has since been replaced.
        if (m != player)
          return;
        handler.removeCallbacks(prepareTimeout);
        prepared = true;
        alignAndPlay();
      });
      player.setOnSeekCompleteListener(m -> {
        if (m != player)
          return;
        seeking = false;
        // After an alignment seek the expected position has moved on; e.g. target 60000 and a seek
        // taking 1000 ms at rate 1 expect 61000, and a player at 60000 is 1000 off, above 600, so
        // it seeks once more, and that seek's completion plays, so a slow stream still starts.
        if (aligning && wantsPlay && Math.abs(position() - handoffPosition()) > 600) {
          alignAndPlay();
          aligning = false;
          return;
        }
        aligning = false;
        if (wantsPlay)
          play();
        else
          update();
      });
      // With repeat "one" the player loops and completion is not signalled; otherwise a failed
      // advance marks playback stopped and schedules expiry.
      player.setOnCompletionListener(m -> {
        if (!advance(1)) {
          wantsPlay = false;
          update();
          handler.postDelayed(expire, 300000);
        }
      });
      // Any player error ends the service; returning true marks the error handled.
      player.setOnErrorListener((m, w, e) -> {
        wantsPlay = false;
        prepared = false;
        stopSelf();
        return true;
      });
      player.prepareAsync();
      handler.postDelayed(prepareTimeout, 30000);
      update();
    } catch (Exception e) {
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  /**
   * The wish to play is recorded first, so a call before preparation or during a seek is carried
   * out later by the prepared or seek-complete listener.
   */
  private void play() {
    wantsPlay = true;
    explicitPause = false;
    handler.removeCallbacks(expire);
    if (!prepared || player == null || seeking) return;
    standby = false;
    // A standby track promoted to playback gets its session id here.
    if (sessionId == 0)
      sessionId = ++sequence;
    session.setActive(true);
    startForeground(7104, notification());
    // If focus is denied, playback stays paused.
    if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      wantsPlay = false;
      update();
      return;
    }
    try {
      // Speed is reapplied on every start, since rate may have changed through prime() or a new
      // intent.
      player.setPlaybackParams(new PlaybackParams().setSpeed(rate));
      player.start();
    } catch (RuntimeException e) {
      wantsPlay = false;
    }
    update();
  }

  private void pause() {
    pause(true);
  }

  /**
   * abandon is false for transient focus loss so the focus listener can still receive the regain.
   */
  private void pause(boolean abandon) {
    wantsPlay = false;
    explicitPause = true;
    resumeAfterFocus = false;
    try {
      if (prepared && player != null && player.isPlaying())
        player.pause();
    } catch (RuntimeException ignored) {}
    if (abandon)
      audio.abandonAudioFocusRequest(focus);
    update();
    handler.removeCallbacks(expire);
    handler.postDelayed(expire, 300000);
  }

  /**
   * Before preparation, the handed-over initialPosition is reported instead.
   */
  private long position() {
    try {
      return prepared && player != null ? player.getCurrentPosition() : initialPosition;
    } catch (RuntimeException e) {
      return initialPosition;
    }
  }

  // Expected position of the handed-over track, advanced by the time elapsed at the current rate
  private long handoffPosition() {
    // E.g. rate 1.5 and 2000 ms elapsed give 2000 * 1500 / 1000 = 3000 ms added; while not playing
    // nothing is added.
    long elapsed = wantsPlay ? Math.max(0, SystemClock.elapsedRealtime() - positionCapturedAt)
        * (long) (rate * 1000f) / 1000 : 0;
    return initialPosition + elapsed;
  }

  /**
   * Brings the prepared player to the handed-over position, then plays or only republishes state
   * depending on wantsPlay.
   */
  private void alignAndPlay() {
    if (!prepared || player == null)
      return;
    try {
      // The target is kept inside the track, e.g. 250000 on a 240000 ms track becomes 239999.
      long target = Math.max(0, Math.min(handoffPosition(), Math.max(0, player.getDuration() - 1)));
      player.setVolume(gain, gain);
      player.setLooping("one".equals(repeatMode));
      // Within 100 ms it starts at once; otherwise play waits for the seek-complete listener.
      if (Math.abs(position() - target) > 100) {
        seeking = true;
        aligning = true;
        player.seekTo(target, MediaPlayer.SEEK_CLOSEST);
      } else if (wantsPlay) {
        play();
      } else
        update();
    } catch (RuntimeException e) {
      stopSelf();
    }
  }

  private void seek(long p) {
    if (!prepared || player == null)
      return;
    // E.g. rewinding at 5000 asks for -5000 and lands on 0; seeking is not set, so playback
    // continues during the seek.
    player.seekTo(Math.max(0, Math.min(p, player.getDuration())), MediaPlayer.SEEK_CLOSEST);
  }

  /**
   * Returns false when the current id is not in the queue or the end is reached without repeat
   * "all"; otherwise loads the neighbour and returns true.
   */
  private boolean advance(int direction) {
    int i = -1;
    for (int j = 0; j < queue.size(); j++)
      if (queue.get(j).optString("id").equals(currentId)) {
        i = j; break;
      }
    if (i < 0) return false;
    int r = i + direction;
    // Shuffle applies only to forward steps with more than one entry and never picks the current
    // index; backward steps stay sequential.
    if (shuffle && queue.size() > 1 && direction > 0)
      do {
        r = (int) (Math.random() * queue.size());
      } while (r == i);
    // Out-of-range steps wrap only under repeat "all": size 5, index 4, +1 gives 5 and wraps to 0,
    // and index 0, -1 gives 4.
    if (r < 0 || r >= queue.size()) {
      if (!"all".equals(repeatMode))
        return false;
      r = (r + queue.size()) % queue.size();
    }
    JSONObject next = queue.get(r);
    // The next track goes through onStartCommand directly, so the player is rebuilt by the same
    // path; with no position extra it starts at 0.
    Intent intent = new Intent(this, AudioPlaybackService.class).setAction(PLAY)
        .putExtra("url", next.optString("url")).putExtra("id", next.optString("id"))
        .putExtra("title", next.optString("title", "سرونما"))
        .putExtra("artist", next.optString("artist", "")).putExtra("rate", rate).putExtra("gain", gain);
    if (UrlPolicy.trusted(next.optString("url")) && sessionCookie != null)
      intent.putExtra("cookie", sessionCookie);
    onStartCommand(intent, 0, 0);
    return true;
  }

  /**
   * The request code separates the PendingIntents; STOP uses code 2 for both the button and the
   * delete intent.
   */
  private PendingIntent command(String action, int code) {
    return PendingIntent.getService(this, code, new Intent(this, AudioPlaybackService.class)
        .setAction(action), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * The notification is ongoing only while playing, so a paused one can be swiped away, which
   * sends STOP.
   */
  private Notification notification() {
    boolean p = wantsPlay;
    return new Notification.Builder(this, "music-playback").setSmallIcon(R.drawable.app_icon)
        .setContentTitle(title == null ? "سرونما" : title).setContentText(artist == null ? "" : artist)
        .setContentIntent(session.getController().getSessionActivity()).setVisibility(Notification.VISIBILITY_PUBLIC)
        .setOnlyAlertOnce(true).setOngoing(p).setCategory(Notification.CATEGORY_TRANSPORT)
        .addAction(new Notification.Action.Builder(p ? android.R.drawable.ic_media_pause
            : android.R.drawable.ic_media_play, p ? "مکث" : "پخش", command(p ? PAUSE : PLAY, 1)).build())
        .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "بعدی",
            command(NEXT, 3)).build())
        .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "توقف",
            command(STOP, 2)).build())
        .setDeleteIntent(command(STOP, 2))
        .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())
            .setShowActionsInCompactView(0, 1, 2))
        .build();
  }

  private void update() {
    long duration = 0;
    try {
      if (prepared && player != null)
        duration = player.getDuration();
    } catch (RuntimeException ignored) {}
    session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
        .putLong(MediaMetadata.METADATA_KEY_DURATION, duration).build());
    // State is BUFFERING until prepared, and the reported speed is 0 while paused so controllers
    // do not extrapolate.
    session.setPlaybackState(new PlaybackState.Builder()
        .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
            | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_FAST_FORWARD
            | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
        .setState(!prepared ? PlaybackState.STATE_BUFFERING : wantsPlay ? PlaybackState.STATE_PLAYING
            : PlaybackState.STATE_PAUSED, position(), wantsPlay ? rate : 0)
        .build());
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(7104, notification());
  }

  static AudioPlaybackService current;

  /**
   * Returns null without an active session; "ready" is true only while audio is actually playing
   * with no seek pending.
   */
  static Bundle snapshot() {
    AudioPlaybackService s = current;
    if (s == null || s.sessionId == 0)
      return null;
    Bundle b = new Bundle();
    b.putString("url", s.url);
    b.putLong("position", s.position());
    b.putBoolean("playing", s.wantsPlay);
    b.putString("id", s.currentId);
    b.putLong("session", s.sessionId);
    b.putBoolean("paused", s.explicitPause);
    try {
      b.putBoolean("ready", s.prepared && !s.seeking && s.player != null && s.player.isPlaying());
    } catch (RuntimeException e) {
      b.putBoolean("ready", false);
    }
    return b;
  }

  /**
   * Compares after UrlPolicy.appUrl so the caller's url form matches the stored one.
   */
  static boolean warm(String url) {
    AudioPlaybackService s = current;
    return s != null && s.standby && s.url.equals(UrlPolicy.appUrl(url));
  }

  /**
   * Updates the target and rate of a standby track; since wantsPlay is false in standby,
   * alignAndPlay only seeks there without starting audio, and an unprepared track is aligned later
   * by onPrepared.
   */
  static void prime(String url, long position, float newRate) {
    AudioPlaybackService s = current;
    if (s == null || !s.standby || !s.url.equals(UrlPolicy.appUrl(url)))
      return;
    s.initialPosition = Math.max(0, position);
    s.positionCapturedAt = SystemClock.elapsedRealtime();
    s.rate = Math.max(.5f, Math.min(2f, newRate));
    if (s.prepared)
      s.alignAndPlay();
  }

  static void discardStandby() {
    AudioPlaybackService s = current;
    if (s != null && s.standby)
      s.stopSelf();
  }

  /**
   * Acts only for a matching id; clearing sessionId first makes snapshot() return null from then
   * on.
   */
  static void reclaim(long id) {
    AudioPlaybackService s = current;
    if (s == null || s.sessionId != id)
      return;
    s.sessionId = 0;
    s.pause();
    s.stopSelf();
  }

  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Removing the app's task ends playback.
   */
  public void onTaskRemoved(Intent rootIntent) {
    stopSelf();
  }

  /**
   * Clearing current first keeps the static helpers from reaching a dying instance, and removing
   * all callbacks keeps the expiry and timeout from firing afterwards.
   */
  public void onDestroy() {
    current = null;
    handler.removeCallbacksAndMessages(null);
    audio.abandonAudioFocusRequest(focus);
    if (player != null) {
      player.release(); player = null;
    }
    session.release();
    unregisterReceiver(noisy);
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
