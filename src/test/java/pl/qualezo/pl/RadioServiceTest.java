/*
 * Drives RadioService through intents, a MediaController on its session, a MediaBrowser and direct
 * calls, with StubServers serving the streams and Host.until polling for states that are reached
 * on other threads. Each test starts the servers and takes the service from Host.service().
 * Afterwards the player is released and StubServers.start() runs again, because one test stops the
 * servers. The tests cover play, pause, stop and skip, the notification actions, the station list,
 * noisy audio, a lost connection with idle stop, the equalizer, the visualizer spectrum, the first
 * buffering state, stale stream updates and TimedFlag equality.
 */
package pl.qualezo.pl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.view.KeyEvent;

import app.timed.TimedFlag;
import app.ui.CommunityApi;
import app.ui.RadioServiceUpdateRunnable;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import player.AudioPlayer;

import servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    RadioService service;
    MediaController controller;

    @Before
    public void start() {
        StubServers.start();
        service = Host.service();
        // A controller on the service's own session token lets the tests read the playback state
        // and metadata that the service publishes.
        controller = new MediaController(app, service.mediaSession.getSessionToken());
    }

    @After
    public void release() {
        service.releasePlayer();
        StubServers.start();
    }

    void send(String action, String channel) {
        app.startService(new Intent(app, RadioService.class).setAction(action).putExtra("channel", channel));
        Host.idle();
    }

    int state() {
        PlaybackState state = controller.getPlaybackState();
        // -1 marks a session that has not published any playback state yet, and no PlaybackState
        // constant equals it.
        return state == null ? -1 : state.getState();
    }

    String title() {
        return controller.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE);
    }

    void awaitState(int expected) {
        // The message is built before the wait starts, so on a timeout it shows the state at the
        // start of the wait, not the last one seen.
        assertTrue("state " + state(), Host.until(() -> state() == expected, 15000));
    }

    Notification notification() {
        // Reads the notification posted under id 24.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(24);
    }

    @Test
    public void playStreamsTheStationThenShowsItsStreamTitle() {
        List<Integer> states = new ArrayList<>();
        // The callback records every state change, so the test can check that BUFFERING was
        // reported before PLAYING.
        controller.registerCallback(new MediaController.Callback() {
            @Override public void onPlaybackStateChanged(PlaybackState state) { states.add(state.getState()); }
        });
        send(RadioService.ACTION_PLAY, "chillstep");
        assertEquals("CalmFlow", title());
        awaitState(PlaybackState.STATE_PLAYING);
        assertTrue(states.indexOf(PlaybackState.STATE_BUFFERING) < states.indexOf(PlaybackState.STATE_PLAYING));
        Notification notification = notification();
        // While playing, the notification is ongoing and its actions are Pauza and then Zakończ.
        // ServiceRunnable then reads icy-br and the first StreamTitle block, so the title becomes
        // CalmFlow — Track n and the static bitrate becomes 1411.
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("Pauza", notification.actions[0].title);
        assertEquals("Zakończ", notification.actions[1].title);
        // The metadata thread reads the stream's StreamTitle and bitrate.
        assertTrue(Host.until(() -> !"CalmFlow".equals(title()), 15000));
        assertTrue(title().matches("CalmFlow — Track \\d"));
        assertEquals(1411, RadioService.bitrate);
    }

    @Test
    public void notificationPausesAndPlayResumesTheSamePlayer() throws Exception {
        send(RadioService.ACTION_PLAY, "dubstep");
        awaitState(PlaybackState.STATE_PLAYING);
        AudioPlayer player = service.player;
        // The first action pauses playback. The notification then loses its ongoing flag and the
        // action becomes Odtwórz, and playing the same station again reuses the same player
        // object.
        notification().actions[0].actionIntent.send();
        Host.idle();
        awaitState(PlaybackState.STATE_PAUSED);
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("Odtwórz", notification().actions[0].title);
        send(RadioService.ACTION_PLAY, "dubstep");
        awaitState(PlaybackState.STATE_PLAYING);
        assertSame(player, service.player);
    }

    @Test
    public void notificationStopReleasesAndStopsTheService() throws Exception {
        send(RadioService.ACTION_PLAY, "dubstep");
        awaitState(PlaybackState.STATE_PLAYING);
        // The second action releases the player, stops the service itself and removes its
        // notification.
        notification().actions[1].actionIntent.send();
        Host.idle();
        assertEquals(PlaybackState.STATE_STOPPED, state());
        assertNull(service.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void otherStationRebuildsThePlayer() {
        send(RadioService.ACTION_PLAY, "dubstep");
        awaitState(PlaybackState.STATE_PLAYING);
        AudioPlayer player = service.player;
        // A different station replaces the player, and the title switches to CalmFlow at once,
        // before playback is reported again.
        send(RadioService.ACTION_PLAY, "chillstep");
        assertNotSame(player, service.player);
        assertEquals("CalmFlow", title());
        awaitState(PlaybackState.STATE_PLAYING);
        assertEquals("chillstep", service.stationId);
    }

    @Test
    public void sessionControlsAndMediaButtonsDrivePlayback() {
        MediaController.TransportControls controls = controller.getTransportControls();
        controls.playFromMediaId("chillstep", null);
        awaitState(PlaybackState.STATE_PLAYING);
        assertEquals("chillstep", service.stationId);
        // Skipping forward and back alternates between the two stations, and each change waits for
        // PLAYING before the station id is checked.
        controls.skipToNext();
        awaitState(PlaybackState.STATE_PLAYING);
        assertEquals("dubstep", service.stationId);
        controls.skipToPrevious();
        awaitState(PlaybackState.STATE_PLAYING);
        assertEquals("chillstep", service.stationId);
        controls.pause();
        awaitState(PlaybackState.STATE_PAUSED);
        controls.play();
        awaitState(PlaybackState.STATE_PLAYING);
        // A media button intent reaches the service through startService, not through the session,
        // and a pause key event pauses playback.
        app.startService(new Intent(app, RadioService.class).setAction(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        awaitState(PlaybackState.STATE_PAUSED);
        controls.stop();
        awaitState(PlaybackState.STATE_STOPPED);
        assertNull(service.player);
    }

    @Test
    public void browserListsTheTwoStations() {
        List<MediaBrowser.MediaItem> items = new ArrayList<>();
        MediaBrowser[] browser = new MediaBrowser[1];
        // The browser sits in a one-element array so that the anonymous connection callback, which
        // is created before the assignment ends, can reach it. On connect it subscribes to the
        // root and collects the children.
        browser[0] = new MediaBrowser(app, new ComponentName(app, RadioService.class), new MediaBrowser.ConnectionCallback() {
            @Override public void onConnected() {
                browser[0].subscribe(browser[0].getRoot(), new MediaBrowser.SubscriptionCallback() {
                    @Override public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) { items.addAll(children); }
                });
            }
        }, null);
        browser[0].connect();
        assertTrue(Host.until(() -> items.size() == 2, 5000));
        // The root id is 24dubstep, with dubstep first and a playable CalmFlow second.
        assertEquals("24dubstep", browser[0].getRoot());
        assertEquals("dubstep", items.get(0).getMediaId());
        assertEquals("CalmFlow", items.get(1).getDescription().getTitle().toString());
        assertTrue(items.get(1).isPlayable());
    }

    @Test
    public void unpluggedHeadphonesPause() {
        send(RadioService.ACTION_PLAY, "dubstep");
        awaitState(PlaybackState.STATE_PLAYING);
        // The platform's becoming-noisy broadcast must pause playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        awaitState(PlaybackState.STATE_PAUSED);
    }

    @Test
    public void lostConnectionShowsTheErrorAndIdleStopEndsTheService() {
        send(RadioService.ACTION_PLAY, "dubstep");
        awaitState(PlaybackState.STATE_PLAYING);
        // Stopping the servers during playback drives the state to ERROR, with a retry hint as the
        // title. Running idleStopRunnable then stops the service, unlike its run while playing in
        // a later test.
        StubServers.stop();
        awaitState(PlaybackState.STATE_ERROR);
        assertEquals("Brak połączenia — naciśnij Odtwórz", title());
        service.idleStopRunnable.run();
        assertEquals(PlaybackState.STATE_STOPPED, state());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void equalizerActionAppliesStoredLevelsOnThePlayersSession() {
        send(RadioService.ACTION_PLAY, "dubstep");
        awaitState(PlaybackState.STATE_PLAYING);
        // The equalizer stays null until ACTION_EQ arrives. The stored eq-0 of 6 then comes back
        // as a band level of 600, and eq-1 of -20 comes back as -1500.
        assertNull(service.equalizer);
        app.getSharedPreferences("radio-player", Context.MODE_PRIVATE).edit()
            .putBoolean("eq-on", true).putInt("eq-0", 6).putInt("eq-1", -20).apply();
        send(RadioService.ACTION_EQ, null);
        assertTrue(service.equalizer.getEnabled());
        assertTrue(RadioService.audioSessionId > 0);
        assertEquals(600, service.equalizer.getBandLevel((short) 0));
        // Clamped to the device range.
        assertEquals(-1500, service.equalizer.getBandLevel((short) 1));
    }

    @Test
    public void visualizerSpectrumPeaksAtTheTonesBand() {
        send(RadioService.ACTION_PLAY, "chillstep");
        awaitState(PlaybackState.STATE_PLAYING);
        // Waiting for spectrumVersion to pass 3 makes sure several frames have been processed
        // before the peak is searched.
        assertTrue(Host.until(() -> CommunityApi.spectrumVersion > 3, 10000));
        float[] spectrum = CommunityApi.spectrum;
        int peak = 0;
        // peak is the index of the tallest bar, and on ties the first one is kept.
        for (int i = 1; i < spectrum.length; i++) if (spectrum[i] > spectrum[peak]) peak = i;
        // The tone's FFT bin falls in the peak bar's logarithmic bin range.
        int bin = Math.round(StubServers.CHILLSTEP_HZ * 512f / 44100f);
        assertTrue(bin >= (int) Math.pow(256, peak / 64.0) + 1 && bin <= (int) Math.pow(256, (peak + 1) / 64.0) + 1);
    }

    @Test
    public void playMasksTheNewPlaylistAsBufferingBeforeTheStreamAnswers() {
        // An unknown id plays the default station.
        service.startPlayback("rock");
        assertEquals("DropZone", title());
        // Right after startPlayback, before the stream answers, the session reports BUFFERING. The
        // player reports state 2 and one timeline window whose period is its first media source,
        // with the buffered position equal to the position.
        assertEquals(PlaybackState.STATE_BUFFERING, state());
        AudioPlayer player = service.player;
        assertEquals(2, player.getPlaybackState());
        assertEquals(1, player.playbackInfo.timeline.windowCount);
        assertEquals(player.mediaSourceHolders.get(0).uid, player.playbackInfo.periodId.periodUid);
        assertEquals(player.playbackInfo.positionUs, player.playbackInfo.bufferedPositionUs);
    }

    @Test
    public void staleStreamUpdatesAndIdleStopWhilePlayingAreIgnored() {
        send(RadioService.ACTION_PLAY, "dubstep");
        awaitState(PlaybackState.STATE_PLAYING);
        String title = title();
        // An update with an older sessionVersion, or with a station other than the one playing,
        // must not touch the title. One for the current session and station with an empty title
        // keeps the title but still stores bitrate 320.
        new RadioServiceUpdateRunnable(service, service.sessionVersion - 1, "dubstep", 64, "Old").run();
        new RadioServiceUpdateRunnable(service, service.sessionVersion, "chillstep", 64, "Other").run();
        assertEquals(title, title());
        new RadioServiceUpdateRunnable(service, service.sessionVersion, "dubstep", 320, "").run();
        assertEquals(title, title());
        assertEquals(320, RadioService.bitrate);
        // idleStopRunnable must do nothing while the service is playing.
        service.idleStopRunnable.run();
        assertEquals(PlaybackState.STATE_PLAYING, state());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void timedFlagsWithTheSamePairAreEqual() {
        // Equality and hashCode follow both constructor values, and a flag never equals null.
        assertEquals(new TimedFlag(5, true), new TimedFlag(5, true));
        assertEquals(new TimedFlag(5, true).hashCode(), new TimedFlag(5, true).hashCode());
        assertNotEquals(new TimedFlag(5, true), new TimedFlag(5, false));
        assertNotEquals(new TimedFlag(5, true), null);
    }
}
