/*
 * Drives MainActivity under Robolectric against StubServers and the RadioService from
 * Host.service(), and polls with Host.until for work finished on other threads. Each test builds a
 * fresh activity and waits until it holds a media controller. Afterwards the service's player is
 * released, and the light server is stopped if a test started one. The tests cover playback and
 * station changes, voting, the promotion row, connecting to and forgetting the light server, audio
 * sync, the equalizer, the language switch, localize, playlist results and the audio-sync ticker.
 */
package pl.qualezo.pl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui.CommunityApi;
import app.ui.CommunityState;
import app.ui.MainActivityTicker;
import app.ui.PlaylistRunnable;

import host.Host;

import java.security.KeyStore;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import servers.HomeAssistantServer;
import servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    HomeAssistantServer homeAssistant;

    @Before
    public void launch() {
        StubServers.start();
        // The RadioService is brought up before the activity is built, and launch then waits up to
        // 5000 ms for activity.mediaController to be set.
        Host.service();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(Host.until(() -> activity.mediaController != null, 5000));
    }

    @After
    public void close() {
        Host.service().releasePlayer();
        // homeAssistant is only assigned inside connect, so tests that never connect skip the
        // stop.
        if (homeAssistant != null) homeAssistant.stop();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Each click is followed by Host.idle() before any assertion reads the views.
        Host.idle();
    }

    boolean until(java.util.function.BooleanSupplier done) {
        // Waits up to 15000 ms, and callers wrap the result in assertTrue so that a timeout fails
        // the test.
        return Host.until(done, 15000);
    }

    @Test
    public void startShowsTheScreenConnectedToTheService() {
        assertEquals("DropZone", text(R.id.now_title));
        assertEquals("Wstrzymano", text(R.id.now_state));
        assertEquals("CalmFlow", text(R.id.station_chillstep));
        assertEquals("Jasność światła · 60%", text(R.id.brightness_label));
    }

    @Test
    public void stationButtonPlaysAndTransportButtonsFollow() {
        click(R.id.station_chillstep);
        // Playback starts on another thread, so the state label is polled until it reads
        // Odtwarzanie instead of being checked right after the click.
        assertTrue(until(() -> text(R.id.now_state).equals("Odtwarzanie")));
        assertTrue(activity.playing);
        assertTrue(text(R.id.now_title).startsWith("CalmFlow"));
        // The visualizer ticker copies the processor's new frames into the view.
        assertTrue(until(() -> activity.visualizerView.spectrum[20] > 0));
        // A skip from outside the screen: the screen follows the station the service plays.
        assertTrue(until(() -> activity.currentTrack != null && activity.currentTrack.channel.equals("chillstep")));
        // This skip goes through the media session, not a screen button. The checks below
        // therefore show the activity following the service: dubstep becomes the channel and only
        // its station button stays selected.
        activity.mediaController.getTransportControls().skipToNext();
        assertTrue(until(() -> "dubstep".equals(activity.channel)));
        assertTrue(activity.findViewById(R.id.station_dubstep).isSelected());
        assertFalse(activity.findViewById(R.id.station_chillstep).isSelected());
        assertTrue(until(() -> activity.currentTrack != null && activity.currentTrack.channel.equals("dubstep")));
        // Pause and stop each leave their own state label, Wstrzymano and then Zatrzymano.
        click(R.id.pause_button);
        assertTrue(until(() -> text(R.id.now_state).equals("Wstrzymano")));
        click(R.id.stop_button);
        assertTrue(until(() -> text(R.id.now_state).equals("Zatrzymano")));
    }

    @Test
    public void voteChangesTheReactionAndTheTally() {
        // The test waits for vote_up to be enabled before it reads currentTrack.songId, which it
        // dereferences without a null check.
        assertTrue(until(() -> activity.findViewById(R.id.vote_up).isEnabled()));
        String song = activity.currentTrack.songId;
        int before = StubServers.tally("dubstep", song);
        // The up-vote must raise the server tally for that song by exactly one and leave vote_up
        // selected once the confirmation text shows.
        click(R.id.vote_up);
        assertTrue(until(() -> text(R.id.vote_status).startsWith("AzuraCast potwierdził: ")));
        assertTrue(activity.findViewById(R.id.vote_up).isSelected());
        assertEquals(before + 1, StubServers.tally("dubstep", song));
    }

    @Test
    public void promotionRowShowsAndCloses() {
        // showPromotion in KindRunnable inflates promo_row into promo_container, so promo_title is
        // polled until that row exists.
        assertTrue(until(() -> activity.findViewById(R.id.promo_title) != null));
        assertEquals("Nowa playlista CalmFlow", text(R.id.promo_title));
        // promo_open starts a VIEW intent for the promotion's page. promo_close removes the row,
        // so promo_title no longer resolves, and sets promoDismissed, which makes showPromotion
        // return without adding the row again.
        click(R.id.promo_open);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://radio.example/pl/calmflow", opened.getDataString());
        click(R.id.promo_close);
        assertNull(activity.findViewById(R.id.promo_title));
        assertTrue(activity.promoDismissed);
    }

    void connect(String token) {
        // The light server is started once per test and accepts right-token. Later connect calls
        // reuse it, and the token argument is only what the form sends.
        if (homeAssistant == null) homeAssistant = HomeAssistantServer.start("right-token");
        click(R.id.ha_toggle);
        ((EditText) activity.findViewById(R.id.ha_url)).setText(homeAssistant.url());
        ((EditText) activity.findViewById(R.id.ha_token)).setText(token);
        click(R.id.ha_connect);
    }

    @Test
    public void homeAssistantConnectListsLightsAndForgetClearsThem() throws Exception {
        // A wrong token leaves lightList empty and shows the server's error text, Invalid
        // authentication, once ha_connect is enabled again.
        connect("wrong-token");
        assertTrue(until(() -> activity.findViewById(R.id.ha_connect).isEnabled()));
        assertEquals("Invalid authentication", text(R.id.ha_description));
        assertTrue(activity.lightList.isEmpty());
        click(R.id.ha_toggle);
        connect("right-token");
        // With the right token the three lights arrive in server order, and the first one becomes
        // lightEntityId.
        assertTrue(until(() -> activity.lightList.size() == 3));
        assertEquals(List.of("light.salon", "light.sypialnia", "light.biurko"), activity.lightList);
        assertEquals("light.salon", activity.lightEntityId);
        // Forget must empty the list, remove the stored secret preference and delete the key under
        // the asserted alias in the Android keystore.
        click(R.id.ha_forget);
        assertTrue(activity.lightList.isEmpty());
        assertNull(app.getSharedPreferences("radio-player", Context.MODE_PRIVATE).getString("home-assistant-secret", null));
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        assertFalse(store.containsAlias("24dubstep-home-assistant-v1"));
    }

    @Test
    public void audioSyncSendsTheBrightnessToTheChosenLight() throws Exception {
        connect("right-token");
        assertTrue(until(() -> activity.lightList.size() == 3));
        // Index 2 selects light.biurko, the third light. Audio sync must then switch that light on
        // with brightness 153 and show the sync label as on.
        activity.<android.widget.Spinner>findViewById(R.id.light_spinner).setSelection(2);
        Host.idle();
        click(R.id.audio_sync);
        assertTrue(until(() -> text(R.id.ha_description).equals("Ustawiono kolor dla DropZone.")));
        assertEquals("on", homeAssistant.state("light.biurko").getString("state"));
        assertEquals(153, homeAssistant.state("light.biurko").getJSONObject("attributes").getInt("brightness"));
        assertEquals("Synchronizacja audio · WŁĄCZONA", text(R.id.audio_sync));
    }

    @Test
    public void equalizerSwitchAndPresetStoreTheirSettingsAndApplyThem() {
        View panel = activity.findViewById(R.id.equalizer_panel);
        assertEquals(View.GONE, panel.getVisibility());
        // Opening the panel turns the equalizer on and sends RadioService an ACTION_EQ intent.
        // Each getNextStartedService call takes the next started intent in order.
        activity.findViewById(R.id.equalizer_toggle).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Korektor graficzny  ·  włączony", text(R.id.equalizer_toggle));
        assertEquals(RadioService.ACTION_EQ, shadowOf(app).getNextStartedService().getAction());
        // The dubstep preset stores eq-on and five band levels, 9, 4, -1, 3 and 5, under eq-0 to
        // eq-4, and the first band label shows the +9 dB.
        activity.findViewById(R.id.preset_dubstep).performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(RadioService.ACTION_EQ, sent.getAction());
        android.content.SharedPreferences prefs = app.getSharedPreferences("radio-player", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("eq-on", false));
        int[] expected = {9, 4, -1, 3, 5};
        for (int i = 0; i < 5; i++) assertEquals(expected[i], prefs.getInt("eq-" + i, 0));
        assertEquals("60 Hz · +9 dB", activity.eqBandLabels[0].getText().toString());
    }

    @Test
    public void englishRecreatesTheScreenInEnglish() {
        // Choosing English in the language dialog recreates the activity, so the new instance is
        // read from the controller before the labels are checked.
        click(R.id.language_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.language_en).performClick();
        Host.idle();
        activity = controller.get();
        assertEquals("Play", text(R.id.play_button));
        assertEquals("Light brightness · 60%", text(R.id.brightness_label));
        assertEquals("Graphic equalizer  ·  off", text(R.id.equalizer_toggle));
    }

    @Test
    public void localizeTranslatesKnownPhrasesInsideLongerTexts() {
        // Before the locale is set, localize returns the Polish text unchanged. Once locale en is
        // written to the 24dubstep-player preferences, known phrases are translated even inside
        // longer text with numbers, and unknown text such as DropZone passes through.
        assertEquals("Połączono. Pobieram listę świateł…", activity.localize("Połączono. Pobieram listę świateł…"));
        app.getSharedPreferences("24dubstep-player", Context.MODE_PRIVATE).edit().putString("locale", "en").apply();
        assertEquals("Light brightness · 40%", activity.localize("Jasność światła · 40%"));
        assertEquals("Connected. Fetching the list of lights…", activity.localize("Połączono. Pobieram listę świateł…"));
        assertEquals("DropZone", activity.localize("DropZone"));
    }

    @Test
    public void playlistResultsForAnOldChannelOrWithAnErrorAreHandled() {
        assertTrue(until(() -> activity.currentTrack != null));
        CommunityState shown = activity.currentTrack;
        // A result for chillstep, which is not the shown channel, leaves the same currentTrack
        // object in place. A dubstep result with an error clears the track, shows the error in
        // vote_status and disables voting.
        new PlaylistRunnable(activity, "chillstep", null, "timeout").run();
        assertSame(shown, activity.currentTrack);
        new PlaylistRunnable(activity, "dubstep", null, "timeout").run();
        assertNull(activity.currentTrack);
        assertEquals("Nie można pobrać playlist: timeout", text(R.id.vote_status));
        assertFalse(activity.findViewById(R.id.vote_up).isEnabled());
        // A blank error message gets the fixed fallback text instead of the text with the message
        // after a colon.
        new PlaylistRunnable(activity, "dubstep", null, " ").run();
        assertEquals("Nie można pobrać stanu playlist.", text(R.id.vote_status));
    }

    @Test
    public void equalizerSlidersStoreOnlyUserChanges() {
        SeekBar band = activity.findViewById(R.id.eq_band_2);
        // setProgress from code stores nothing, so the -99 default comes back. Only a listener
        // call with fromUser true at progress 15 stores 3 in eq-2 and sends ACTION_EQ.
        band.setProgress(20);
        assertEquals(-99, app.getSharedPreferences("radio-player", Context.MODE_PRIVATE).getInt("eq-2", -99));
        shadowOf(band).getOnSeekBarChangeListener().onProgressChanged(band, 15, true);
        assertEquals(3, app.getSharedPreferences("radio-player", Context.MODE_PRIVATE).getInt("eq-2", 0));
        assertEquals(RadioService.ACTION_EQ, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void audioSyncTickerSendsOnlyWhenTheLevelMovesOrGoesStale() {
        // Sets up a playing state with sync on, with the first ten of 64 spectrum bins at 0.5, and
        // runs MainActivityTicker kind 3 directly.
        activity.playing = true;
        activity.audioSync = true;
        activity.lightEntityId = "light.salon";
        CommunityApi.spectrum = new float[64];
        java.util.Arrays.fill(CommunityApi.spectrum, 0, 10, 0.5f);
        MainActivityTicker ticker = new MainActivityTicker(activity, 3);
        // With the last request 1500 ms ago and lastBrightness 55, the ticker sends nothing. With
        // lastBrightness 50 it starts a request and records 59 as the new level.
        activity.lastLightRequestMs = System.currentTimeMillis() - 1500;
        activity.lastBrightness = 55;
        ticker.run();
        assertFalse(activity.lightRequestRunning);
        activity.lastBrightness = 50;
        ticker.run();
        assertTrue(activity.lightRequestRunning);
        assertEquals(59, activity.lastBrightness);
    }
}
