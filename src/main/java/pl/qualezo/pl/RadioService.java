/*
 * Runs a media-browser service that plays one of two fixed radio streams through an AudioPlayer
 * and publishes state to a MediaSession and an ongoing notification. Start intents such as play,
 * pause, stop, equalizer and media button are routed to startPlayback, pausePlayback and
 * releasePlayer. startPlayback builds a fresh player, sets the stream URL as the only playlist
 * entry with masked playback info, then prepares and starts it. The static updatePlayerState
 * copies player state into isPlaying and isBuffering, the session and the notification, and arms
 * or cancels an idle-stop runnable on the main-thread handler.
 */
package pl.qualezo.pl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.audiofx.Equalizer;
import android.media.browse.MediaBrowser.MediaItem;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import android.support.v4.media.session.b0_2;
import android.support.v4.media.session.o_2;
import android.support.v4.media.session.RadioSessionCallback;
import android.util.Pair;

import androidx.activity.DelayedTask;
import androidx.mediarouter.app.NoisyAudioReceiver;

import checks.Checks;

import compat.ApiCompat;

import extract.StreamExtractors;

import http.HttpSourceFactory;

import immutable.ArrayFixedList;
import immutable.FixedList;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import media.AudioConfig;
import media.IllegalSeekException;
import media.MediaEntry;
import media.MediaTimeline;
import media.PeriodInfo;
import media.WindowInfo;

import util.LockManager;
import util.TimeUtil;

import app.ui.RadioServiceCallbacks;
import app.ui.CommunityApi;
import app.ui.VisualizerProcessor;

import player.AudioPlayer;
import player.HolderSnapshot;
import player.InternalPlayer;
import player.PlaybackInfo;
import player.PlayerBuilder;
import player.PlaylistTimeline;
import player.PlaylistUpdate;
import player.SourceHolder;

import selection.SelectionResult;

import source.FactorySupplier;
import source.PeriodId;
import source.ShuffleOrder;
import source.StreamSource;
import source.StreamSourceFactory;
import source.TrackGroups;

// Radio streaming service with an equalizer and a media session.
public class RadioService extends MediaBrowserService {

  /**
   * Volatile and static, so other threads see it. releasePlayer resets it to 0, and applyEqualizer
   * ignores ids of 0 or less, so no equalizer is attached until something stores a positive id.
   */
  public static volatile int audioSessionId = 0;
  /**
   * Reset to -1 by startPlayback before each new player is built.
   */
  public static volatile int lastStreamEvent = -1;
  /**
   * The stream's bitrate in kbps (icy-br), set by RadioServiceUpdateRunnable.
   */
  public static volatile int bitrate = 0;

  /**
   * Actions handled by onStartCommand; the notification buttons send PLAY, PAUSE and STOP back to
   * this service.
   */
  public static final String ACTION_PLAY = "pl.qualezo.pl.PLAY";
  public static final String ACTION_PAUSE = "pl.qualezo.pl.PAUSE";
  public static final String ACTION_STOP = "pl.qualezo.pl.STOP";
  public static final String ACTION_EQ = "pl.qualezo.pl.EQUALIZER";

  /**
   * Serves as both the foreground notification id and the notify id, so each update replaces the
   * same notification.
   */
  private static final int ID = 24;
  // Bumped whenever the player is released.
  public int sessionVersion = 0;

  /**
   * Null before the first startPlayback and after releasePlayer; every method that uses it either
   * checks for null or runs after startPlayback has set it.
   */
  public AudioPlayer player;
  public Equalizer equalizer;
  public MediaSession mediaSession;

  /**
   * Starts on "dubstep"; startPlayback changes any unknown id to "dubstep", so this field only
   * ever holds one of the two station ids.
   */
  public String stationId = "dubstep";
  public String stationTitle = "DropZone";
  public boolean isPlaying = false;
  public boolean isBuffering = false;

  /**
   * Main-looper handler for the idle-stop runnable; onDestroy removes all its pending callbacks
   * and messages.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * 20000 ms, i.e. a 20-second delay used by rescheduleIdleStop.
   */
  private static final long IDLE_TIMEOUT = 20000L;
  /**
   * Posted by rescheduleIdleStop and removed by pause, release, non-playing updates and onDestroy.
   */
  public final DelayedTask idleStopRunnable = new DelayedTask(17, this);

  /**
   * Because equals is called on the literal, a null or unknown id gets the default title instead
   * of throwing.
   */
  public static String getStationTitle(String id) {
    return "chillstep".equals(id) ? "CalmFlow" : "DropZone";
  }

  // Sent with every stream request, the player's and the metadata thread's.
  public static final String USER_AGENT = "Official Nightwave Player Android App";

  public static String streamUrl(String id) {
    return "https://stream.nightwave.example/listen/" + id + "/mp3_best";
  }

  /**
   * Creates the notification channel first, because buildNotification can be called before any
   * stream starts. It then sets up the session, the noisy-audio receiver and an initial paused
   * state with metadata.
   */
  @Override public void onCreate() {
    super.onCreate();
    createChannel();

    mediaSession = new MediaSession(this, "Nightwave");
    mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
      | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    mediaSession.setCallback(new RadioSessionCallback(1, this));

    IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    if (Build.VERSION.SDK_INT >= 33) {
      ApiCompat.registerReceiver(this, noisyReceiver, filter);
    } else {
      registerReceiver(noisyReceiver, filter);
    }
    // Set only after registration succeeds, so onDestroy unregisters only a receiver that was
    // actually registered.
    receiverRegistered = true;

    // Hands the session token to MediaBrowserService so browser clients can connect. The session
    // is activated and marked PAUSED so controllers see a playable session before any stream
    // exists.
    setSessionToken(mediaSession.getSessionToken());
    mediaSession.setActive(true);
    setPlaybackState(PlaybackState.STATE_PAUSED);
    updateMetadata();
  }

  /**
   * A null intent gives a null action, which matches no branch. START_NOT_STICKY means the system
   * does not recreate the service with a null intent after killing it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    if (ACTION_PLAY.equals(action)) {
      String id = intent.getStringExtra("channel");
      // If the intent has no "channel" extra, the current station is replayed.
      if (id == null) id = stationId;
      startPlayback(id);
    } else if (ACTION_PAUSE.equals(action)) {
      pausePlayback();
    } else if (ACTION_STOP.equals(action)) {
      stopPlayback();
    } else if (ACTION_EQ.equals(action) && player != null) {
      applyEqualizer(audioSessionId);
    } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
      // Passes the key event to the session controller, which delivers it to the callback
      // installed in onCreate.
      mediaSession.getController()
        .dispatchMediaButtonEvent(intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
    }
    return START_NOT_STICKY;
  }

  /**
   * Either resumes the already loaded station or tears down and rebuilds the whole player. Both
   * paths call startForeground before any setup work.
   */
  public final void startPlayback(String id) {
    // Only the built-in radio stations are playable.
    if (!"dubstep".equals(id) && !"chillstep".equals(id)) id = "dubstep";

    // This station is already loaded - resume it instead of rebuilding the stream.
    if (player != null && id.equals(stationId)
      && player.getPlaybackState() != 1 && player.getPlaybackState() != 4) {
      startForeground(ID, buildNotification());
      CommunityApi.visualizerEnabled = true;
      player.checkThread();
      // Only turns on play-when-ready; the existing stream and buffers are kept.
      player.updatePlayWhenReady(1, true);
      return;
    }

    startForeground(ID, buildNotification());
    // Releases the player before stationId changes, which drops the old player and equalizer and
    // bumps sessionVersion.
    releasePlayer();
    stationId = id;
    stationTitle = getStationTitle(id);
    lastStreamEvent = -1;
    // Publishes the new station's metadata, buffering state and notification before any stream
    // data loads.
    updateMetadata();
    isBuffering = true;
    isPlaying = false;
    CommunityApi.visualizerEnabled = true;
    setPlaybackState(PlaybackState.STATE_BUFFERING);
    updateNotification();

    // Each rebuild creates a new processor, renderer set, HTTP factory and extractor set; nothing
    // is reused from the previous player.
    VisualizerProcessor processor = new VisualizerProcessor();
    b0_2 renderers = new b0_2(this, processor);
    AudioConfig audioConfig = new AudioConfig(2);
    PlayerBuilder builder = new PlayerBuilder(this, renderers);
    HttpSourceFactory httpFactory = new HttpSourceFactory(3, false);
    // Set before the HTTP factory is wrapped, so every stream request uses this user agent.
    httpFactory.userAgent = USER_AGENT;
    o_2 dataFactory = new o_2(this, httpFactory);
    StreamExtractors extractors = new StreamExtractors();
    StreamSourceFactory sourceFactory = new StreamSourceFactory(dataFactory, extractors);
    // Each setter is guarded by !builder.built. built becomes true just before the player is
    // constructed, so all builder configuration must come before that point or these checks throw.
    Checks.checkState(!builder.built);
    builder.sourceFactory = new FactorySupplier(2, sourceFactory);
    Checks.checkState(!builder.built);
    builder.audioConfig = audioConfig;
    builder.manageAudioFocus = true;
    Checks.checkState(!builder.built);
    builder.built = true;
    AudioPlayer created = new AudioPlayer(builder);
    player = created;
    LockManager wifiLock = created.wifiLockManager;
    LockManager wakeLock = created.wakeLockManager;
    // Enables the wake lock and disables the wifi lock. Each update runs only when the enabled
    // flag actually changes, and it passes on the lock's current stayAwake value.
    created.checkThread();
    if (!wakeLock.enabled) {
      wakeLock.enabled = true;
      wakeLock.updateWakeLock(true, wakeLock.stayAwake);
    }
    if (wifiLock.enabled) {
      wifiLock.enabled = false;
      wifiLock.updateWifiLock(false, wifiLock.stayAwake);
    }
    // Registered before the playlist is installed, so this listener receives every state change
    // from preparation onward.
    player.listeners.add(new RadioServiceCallbacks(this));

    // Make the stream the only playlist entry, then prepare and start it.
    String url = streamUrl(stationId);
    // Replaces the playlist: the single URL entry is turned into a stream source through the
    // player's source factory.
    AudioPlayer target = player;
    MediaEntry entry = MediaEntry.fromUrl(url);
    ArrayFixedList entries = FixedList.of(entry);
    target.checkThread();
    ArrayList sources = new ArrayList<>();
    for (int i = 0; i < entries.count; i++) {
      sources.add(target.mediaSourceFactory.createMediaSource((MediaEntry) entries.get(i)));
    }
    target.checkThread();
    target.currentWindowIndex(target.playbackInfo);
    target.getCurrentPosition();
    // Counts the internal-player operation sent below with message 17.
    target.pendingOperations++;
    ArrayList snapshots = target.mediaSourceHolders;
    // The snapshot list is rebuilt in step with the new holders. Each holder's uid and masking
    // source go to the same index, so the list matches the playlist given to the internal player.
    snapshots.clear();
    ArrayList holders = new ArrayList<>();
    for (int i = 0; i < sources.size(); i++) {
      StreamSource source = (StreamSource) sources.get(i);
      SourceHolder holder = new SourceHolder(source, target.lazyPreparation);
      holders.add(holder);
      snapshots.add(i, new HolderSnapshot(holder.uid, holder.maskingSource));
    }
    // The new shuffle order is seeded from the old order's random generator, and its length equals
    // the holder count (1 here).
    ShuffleOrder oldOrder = target.shuffleOrder;
    target.shuffleOrder = new ShuffleOrder(new Random(oldOrder.random.nextLong())).withLength(holders.size());
    // This timeline describes the new playlist before the internal player has processed it; it is
    // used to mask the visible state.
    PlaylistTimeline timeline = new PlaylistTimeline(target.mediaSourceHolders, target.shuffleOrder);
    if (!timeline.isEmpty() && -1 >= timeline.windowCount) {
      throw new IllegalSeekException();
    }
    // Serves as the start window for both the masked state and the PlaylistUpdate message.
    int firstWindow = timeline.firstWindowIndex(false);
    PlaybackInfo oldInfo = target.playbackInfo;
    Pair pair;
    // For an empty timeline, only the masking window and position are recorded and there is no
    // period position. Otherwise, a valid start window keeps the sentinel Long.MIN_VALUE + 1; if
    // not, the first window's default position is read and converted from microseconds to
    // milliseconds.
    if (timeline.isEmpty()) {
      target.maskingWindowIndex = firstWindow;
      target.maskingPositionMs = 0L;
      pair = null;
    } else {
      int windowIndex;
      long positionMs;
      if (firstWindow != -1 && firstWindow < timeline.windowCount) {
        windowIndex = firstWindow;
        positionMs = TimeUtil.TIME_UNSET;
      } else {
        windowIndex = timeline.firstWindowIndex(false);
        WindowInfo window = target.window;
        timeline.window(windowIndex, window, 0L);
        positionMs = TimeUtil.usToMs(window.defaultPositionUs);
      }
      // pair.first is a period uid and pair.second is a Long microsecond position; both are used
      // below.
      pair = timeline.periodPosition(target.window, target.period, windowIndex, TimeUtil.msToUs(positionMs));
    }
    // A non-empty timeline must have produced a pair, because the branch below dereferences it.
    Checks.checkArgument(timeline.isEmpty() || pair != null);
    MediaTimeline oldTimeline = oldInfo.timeline;
    // Read from the old info before it is replaced with the new timeline.
    long contentPositionMs = target.contentPosition(oldInfo);
    PlaybackInfo info = oldInfo.withTimeline(timeline);
    // The labeled block lets the unchanged-position case exit early and keep info with only the
    // timeline swapped.
    resolvePosition: {
      // Empty playlist: a placeholder period at the masking position, with empty tracks, selection
      // and metadata, zero buffered duration, and buffered position equal to the position.
      if (timeline.isEmpty()) {
        PeriodId placeholder = PlaybackInfo.PLACEHOLDER_ID;
        long positionUs = TimeUtil.msToUs(target.maskingPositionMs);
        info = info.withPosition(placeholder, positionUs, positionUs, positionUs, 0L, TrackGroups.EMPTY,
          target.emptySelection, ArrayFixedList.EMPTY).withLoadingPeriod(placeholder);
        info.bufferedPositionUs = info.positionUs;
      } else {
        Object oldPeriodUid = info.periodId.periodUid;
        // samePeriod decides whether the current tracks, selection and metadata survive the
        // playlist change.
        boolean samePeriod = oldPeriodUid.equals(pair.first);
        PeriodId periodId;
        if (!samePeriod) {
          periodId = new PeriodId(pair.first);
        } else {
          periodId = info.periodId;
        }
        long newPositionUs = (Long) pair.second;
        // Converts the old content position to microseconds, then makes it relative to its period
        // by subtracting the period's offset in its window.
        long oldPositionUs = TimeUtil.msToUs(contentPositionMs);
        if (!oldTimeline.isEmpty()) {
          oldPositionUs -= oldTimeline.periodByUid(oldPeriodUid, target.period).positionInWindowUs;
          // Off-by-one fix at the period end: with duration 10000000, old 10000000 and new
          // 9999999, old becomes 9999999, so the equal-position branch is taken.
          if (samePeriod && oldPositionUs - newPositionUs == 1L
            && oldPositionUs == oldTimeline.periodByUid(oldPeriodUid, target.period).durationUs) {
            oldPositionUs -= 1L;
          }
        }
        // There are three cases. Same period at the same position keeps the position. Same period
        // moved forward uses up buffered time. A different period or a backward move restarts at
        // the new position with nothing buffered.
        if (samePeriod && newPositionUs >= oldPositionUs) {
          if (newPositionUs == oldPositionUs) {
            // If the loading period is in the same window as the playing period, nothing needs to
            // change.
            int loadingIndex = timeline.indexOfPeriod(info.loadingPeriodId.periodUid);
            if (loadingIndex != -1) {
              PeriodInfo loadingPeriod = target.period;
              timeline.period(loadingIndex, loadingPeriod, false);
              int loadingWindow = loadingPeriod.windowIndex;
              Object periodUid = periodId.periodUid;
              PeriodInfo currentPeriod = target.period;
              timeline.periodByUid(periodUid, currentPeriod);
              if (loadingWindow == currentPeriod.windowIndex) {
                break resolvePosition;
              }
            }
            // Otherwise loading moves to the playing period: buffered duration is the period (or
            // ad) duration minus the position, and buffered position is the full duration.
            timeline.periodByUid(periodId.periodUid, target.period);
            long durationUs;
            if (periodId.isAd()) {
              durationUs = target.period.adDurationUs(periodId.adGroupIndex, periodId.adIndexInGroup);
            } else {
              durationUs = target.period.durationUs;
            }
            info = info.withPosition(periodId, info.positionUs, info.positionUs, info.requestedContentPositionUs,
              durationUs - info.positionUs, info.trackGroups, info.trackSelection, info.metadata).withLoadingPeriod(periodId);
            info.bufferedPositionUs = durationUs;
          } else {
            Checks.checkState(!periodId.isAd());
            // A forward move uses up that much buffer, never going below 0. Example: 5000000
            // buffered, moving from 2000000 to 3500000 leaves 3500000; if loading and playing
            // periods match, buffered position becomes 7000000.
            long bufferedDurationUs = Math.max(0L, info.totalBufferedDurationUs - (newPositionUs - oldPositionUs));
            long newBufferedPositionUs = info.loadingPeriodId.equals(info.periodId)
              ? newPositionUs + bufferedDurationUs : info.bufferedPositionUs;
            info = info.withPosition(periodId, newPositionUs, newPositionUs, newPositionUs, bufferedDurationUs,
              info.trackGroups, info.trackSelection, info.metadata);
            info.bufferedPositionUs = newBufferedPositionUs;
          }
        } else {
          Checks.checkState(!periodId.isAd());
          // A different period drops tracks, selection and metadata, and the buffered position
          // restarts at the new position.
          TrackGroups trackGroups = !samePeriod ? TrackGroups.EMPTY : info.trackGroups;
          SelectionResult selection = !samePeriod ? target.emptySelection : info.trackSelection;
          List metadata;
          if (!samePeriod) {
            metadata = ArrayFixedList.EMPTY;
          } else {
            metadata = info.metadata;
          }
          info = info.withPosition(periodId, newPositionUs, newPositionUs, newPositionUs, 0L, trackGroups, selection,
            metadata).withLoadingPeriod(periodId);
          info.bufferedPositionUs = newPositionUs;
        }
      }
    }
    // Masked state: idle (1) stays idle; a valid start window gives buffering (2); a window index
    // past the end gives ended (4); -1 keeps the current state; an empty timeline gives ended (4).
    int newState;
    if (info.playbackState == 1) {
      newState = 1;
    } else if (!timeline.isEmpty()) {
      if (firstWindow == -1) {
        newState = info.playbackState;
      } else if (firstWindow < timeline.windowCount) {
        newState = 2;
      } else {
        newState = 4;
      }
    } else {
      newState = 4;
    }
    PlaybackInfo maskedInfo = AudioPlayer.withPlaybackState(info, newState);
    InternalPlayer internalPlayer = target.internalPlayer;
    long startPositionUs = TimeUtil.msToUs(TimeUtil.TIME_UNSET);
    ShuffleOrder newOrder = target.shuffleOrder;
    // Sends the playlist to the internal player as message 17, then publishes the masked info at
    // once. The third argument is true only when the period uid changed and the old timeline was
    // not empty.
    internalPlayer.handler.message(17, new PlaylistUpdate(holders, newOrder, firstWindow, startPositionUs)).send();
    target.updatePlaybackInfo(maskedInfo, 0,
      !target.playbackInfo.periodId.periodUid.equals(maskedInfo.periodId.periodUid) && !target.playbackInfo.timeline.isEmpty(),
      4, target.positionUs(maskedInfo), -1);

    // Prepare step, only for an idle player: clears any error, masks the state to buffering (2) or
    // ended (4) if the timeline is empty, and sends message 29 with a matching pending-operation
    // count.
    player.checkThread();
    PlaybackInfo currentInfo = player.playbackInfo;
    if (currentInfo.playbackState == 1) {
      PlaybackInfo clearedInfo = currentInfo.withError(null);
      PlaybackInfo preparingInfo = AudioPlayer.withPlaybackState(clearedInfo, clearedInfo.timeline.isEmpty() ? 4 : 2);
      player.pendingOperations++;
      player.internalPlayer.handler.emptyMessage(29).send();
      player.updatePlaybackInfo(preparingInfo, 1, false, 5, TimeUtil.TIME_UNSET, -1);
    }
    // Setting play-when-ready last means playback begins as soon as the prepared player is ready.
    player.checkThread();
    player.updatePlayWhenReady(1, true);
  }

  /**
   * Clears the flags before updateNotification, so the rebuilt notification is not ongoing and
   * shows a play button. stopForeground(false) keeps that notification visible.
   */
  public final void pausePlayback() {
    isBuffering = false;
    CommunityApi.visualizerEnabled = false;
    // Also works with no player, for example after stop; the paused state is still published.
    if (player != null) {
      player.checkThread();
      player.updatePlayWhenReady(1, false);
    }
    isPlaying = false;
    handler.removeCallbacks(idleStopRunnable);
    setPlaybackState(PlaybackState.STATE_PAUSED);
    updateNotification();
    stopForeground(false);
  }

  /**
   * Stop order: release the player and equalizer, publish STOPPED, remove the notification with
   * stopForeground(true), then stop the service.
   */
  public final void stopPlayback() {
    releasePlayer();
    setPlaybackState(PlaybackState.STATE_STOPPED);
    stopForeground(true);
    stopSelf();
  }

  /**
   * Safe to call repeatedly. Exceptions from release are swallowed so the reset always finishes.
   * The shared visualizer buffers are replaced with new zeroed arrays of 64 floats and 128 bytes,
   * and their version is reset to 0.
   */
  public final void releasePlayer() {
    handler.removeCallbacks(idleStopRunnable);
    CommunityApi.visualizerEnabled = false;
    if (equalizer != null) {
      try { equalizer.release(); } catch (Exception ignored) { }
      equalizer = null;
    }
    if (player != null) {
      try { player.release(); } catch (Exception ignored) { }
      player = null;
    }
    audioSessionId = 0;
    isPlaying = false;
    isBuffering = false;
    sessionVersion++;
    CommunityApi.spectrum = new float[64];
    CommunityApi.waveform = new byte[128];
    CommunityApi.spectrumVersion = 0;
  }

  /**
   * Always drops the current equalizer first, so turning "eq-on" off or passing an id of 0 or less
   * leaves none attached. Any failure while building leaves equalizer null.
   */
  public final void applyEqualizer(int sessionId) {
    if (equalizer != null) {
      try { equalizer.release(); } catch (Exception ignored) { }
      equalizer = null;
    }
    SharedPreferences prefs = getSharedPreferences("radio-player", MODE_PRIVATE);
    if (!prefs.getBoolean("eq-on", false) || sessionId <= 0) return;
    try {
      Equalizer eq = new Equalizer(0, sessionId);
      short bands = eq.getNumberOfBands();
      short[] range = eq.getBandLevelRange();
      // At most five bands are set. Each stored dB value is multiplied by 100 to get millibels and
      // clamped to the device range. Example: 20 dB gives 2000, clamped to 1500 for a range of
      // [-1500, 1500].
      for (short i = 0; i < Math.min(bands, 5); i++) {
        int db = prefs.getInt("eq-" + i, 0);
        int millibel = db * 100;
        eq.setBandLevel(i, (short) Math.max(range[0], Math.min(range[1], millibel)));
      }
      eq.setEnabled(true);
      equalizer = eq;
    } catch (Exception ignored) { }
  }

  /**
   * Unregisters the receiver only if it was registered, clears every handler message, then
   * releases the player before the session.
   */
  @Override public void onDestroy() {
    if (receiverRegistered) unregisterReceiver(noisyReceiver);
    handler.removeCallbacksAndMessages(null);
    releasePlayer();
    if (mediaSession != null) mediaSession.release();
    super.onDestroy();
  }

  /**
   * Restarts the 20-second countdown only while playing. Because each playing update calls this,
   * the runnable fires only if 20 seconds pass with no such update.
   */
  public final void rescheduleIdleStop() {
    handler.removeCallbacks(idleStopRunnable);
    if (isPlaying) handler.postDelayed(idleStopRunnable, IDLE_TIMEOUT);
  }

  /**
   * Maps player state to session state in order of precedence: playing, then buffering, then idle
   * (STATE_NONE), and otherwise paused. Foreground is held only while playing.
   * stopForeground(false) runs only when the player is ready but not playing.
   */
  public static void updatePlayerState(RadioService service) {
    AudioPlayer player = service.player;
    if (player == null) return;
    // Player states: 1 idle, 2 buffering, 3 ready, 4 ended.
    int state = player.getPlaybackState();
    service.isBuffering = state == 2;
    service.isPlaying = service.player.isPlaying();
    service.setPlaybackState(service.isPlaying ? PlaybackState.STATE_PLAYING
      : service.isBuffering ? PlaybackState.STATE_BUFFERING
      : state == 1 ? PlaybackState.STATE_NONE
      : PlaybackState.STATE_PAUSED);
    service.updateNotification();
    if (service.isPlaying) {
      service.startForeground(ID, service.buildNotification());
      service.rescheduleIdleStop();
    } else {
      service.handler.removeCallbacks(service.idleStopRunnable);
      if (state == 3) service.stopForeground(false);
    }
  }

  /**
   * Does nothing before the session exists. It always advertises the same action set, with
   * position unknown and speed 1 only while playing.
   */
  public final void setPlaybackState(int state) {
    if (mediaSession == null) return;
    mediaSession.setPlaybackState(new PlaybackState.Builder()
      .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
        | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE
        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
        | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID)
      .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, state == PlaybackState.STATE_PLAYING ? 1f : 0f)
      .build());
  }

  /**
   * The title comes from the stationTitle field, while the artist line is recomputed from
   * stationId.
   */
  public final void updateMetadata() {
    if (mediaSession == null) return;
    mediaSession.setMetadata(new MediaMetadata.Builder()
      .putString(MediaMetadata.METADATA_KEY_TITLE, stationTitle)
      .putString(MediaMetadata.METADATA_KEY_ARTIST, "Nightwave Radio / " + getStationTitle(stationId))
      .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, stationId)
      .build());
  }

  /**
   * Uses the same id as startForeground, so this replaces the foreground notification rather than
   * adding a second one.
   */
  public final void updateNotification() {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    manager.notify(ID, buildNotification());
  }

  /**
   * The first button toggles between pause and play based on isPlaying, and its request code is
   * the action string's hash. The MediaStyle compact view shows both buttons, at indexes 0 and 1.
   */
  public final Notification buildNotification() {
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26
      ? ApiCompat.newNotificationBuilder(this)
      : new Notification.Builder(this);
    Intent open = new Intent(this, MainActivity.class);
    PendingIntent pending = PendingIntent.getActivity(this, 0, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    builder
      .setContentTitle(stationTitle)
      .setContentText("Nightwave / " + getStationTitle(stationId))
      .setSmallIcon(R.drawable.ic_stat)
      .setContentIntent(pending)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setOngoing(isPlaying || isBuffering)
      .addAction(new Notification.Action.Builder(
        isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
        isPlaying ? "Pauza" : "Odtw\u00f3rz",
        PendingIntent.getService(this, (isPlaying ? ACTION_PAUSE : ACTION_PLAY).hashCode(),
          new Intent(this, RadioService.class).setAction(isPlaying ? ACTION_PAUSE : ACTION_PLAY),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
      ).build())
      .addAction(new Notification.Action.Builder(
        android.R.drawable.ic_menu_close_clear_cancel,
        "Zako\u0144cz",
        PendingIntent.getService(this, 43924250,
          new Intent(this, RadioService.class).setAction(ACTION_STOP),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
      ).build())
      .setStyle(new Notification.MediaStyle()
        .setMediaSession(mediaSession.getSessionToken())
        .setShowActionsInCompactView(0, 1));
    return builder.build();
  }

  /**
   * Channels exist only from API 26, so older releases skip this.
   */
  private void createChannel() {
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationChannel channel = ApiCompat.newNotificationChannel();
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
      .createNotificationChannel(channel);
  }

  public boolean receiverRegistered = false;

  public final NoisyAudioReceiver noisyReceiver = new NoisyAudioReceiver(4, this);

  /**
   * Every client gets the same root, "24dubstep", with no extras and no check of the caller.
   */
  @Override public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
    return new BrowserRoot("24dubstep", null);
  }

  /**
   * Only the root id lists the two stations as playable items; any other parent gets an empty
   * list. The result is sent right away.
   */
  @Override public void onLoadChildren(String parentId, Result<List<MediaItem>> result) {
    List<MediaItem> items = new ArrayList<>();
    if ("24dubstep".equals(parentId)) {
      for (String id : new String[] { "dubstep", "chillstep" }) {
        items.add(new MediaItem(new MediaDescription.Builder()
          .setMediaId(id)
          .setTitle(getStationTitle(id))
          .setSubtitle("Nightwave Radio")
          .build(), MediaItem.FLAG_PLAYABLE));
      }
    }
    result.sendResult(items);
  }

}
