/*
 * The main screen. Its buttons send start intents to RadioService, and it follows what plays
 * through a MediaBrowser and a MediaController. It also holds the visualizer, the equalizer panel,
 * the community vote buttons, the promotion row, the Home Assistant light panel and the language
 * dialog. The app.ui listeners, tickers and tasks read and change its public fields, and every
 * text it shows goes through localize.
 */
package pl.qualezo.pl;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.emoji2.text.HomeAssistantClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.BrightnessSeekListener;
import app.ui.CommunityApi;
import app.ui.CommunityState;
import app.ui.DialogDismissListener;
import app.ui.DialogShowListener;
import app.ui.DismissClickListener;
import app.ui.EqualizerSeekListener;
import app.ui.HomeAssistantClickListener;
import app.ui.HomeAssistantToggleListener;
import app.ui.LanguageClickListener;
import app.ui.MainActivityTicker;
import app.ui.MediaBrowserConnectionCallback;
import app.ui.PlaylistRunnable;
import app.ui.PromoTask;
import app.ui.SettingsClickListener;
import app.ui.StreamStartTask;
import app.ui.VisualizerView;

public class MainActivity extends Activity {
    /**
     * The English for each Polish phrase the screen can show. Sorted longest first below, so a
     * phrase inside a longer one never breaks the longer one.
     */
    private static final String[][] PHRASES = {
        {"Brak połączenia — naciśnij Odtwórz", "No connection — press Play"},
        {"Łączenie z odtwarzaczem…", "Connecting to the player…"},
        {"Odtwarzanie", "Playing"},
        {"Buforowanie…", "Buffering…"},
        {"Wstrzymano", "Paused"},
        {"Zatrzymano", "Stopped"},
        {"Błąd połączenia", "Connection error"},
        {"Odtwórz", "Play"},
        {"Pauza", "Pause"},
        {"Zakończ", "Stop"},
        {"Język", "Language"},
        {"Wybierz język", "Choose a language"},
        {"Zamknij", "Close"},
        {"Otwórz", "Open"},
        {"Ładuję playlisty…", "Loading playlists…"},
        {"Wysyłam reakcję…", "Sending the reaction…"},
        {"Nie można pobrać playlist:", "Could not fetch the playlists:"},
        {"Nie można pobrać stanu playlist.", "Could not fetch the playlist state."},
        {"AzuraCast nie potwierdził zmiany playlisty.", "AzuraCast did not confirm the playlist change."},
        {"Nie udało się zmienić playlisty", "Could not change the playlist"},
        {"AzuraCast potwierdził:", "AzuraCast confirmed:"},
        {", waga ", ", weight "},
        {"AzuraCast potwierdził: playlistę", "AzuraCast confirmed: the playlist"},
        {"Nieznany kanał.", "Unknown channel."},
        {"Playlisty są chwilowo niedostępne.", "Playlists are temporarily unavailable."},
        {"Reakcja zmienia playlistę utworu w radiu.", "A reaction changes the song's playlist on the radio."},
        {"Poczekaj na aktualne dane utworu i playlist.", "Wait for the current song and playlist data."},
        {"Odpowiedź serwera jest zbyt duża.", "The server response is too large."},
        {"Korektor graficzny", "Graphic equalizer"},
        {"włączony", "on"},
        {"wyłączony", "off"},
        {"Płaski", "Flat"},
        {"3,6 kHz", "3.6 kHz"},
        {"Oświetlenie", "Lighting"},
        {"OTWARTE", "OPEN"},
        {"Adres Home Assistant", "Home Assistant address"},
        {"Token dostępu", "Access token"},
        {"Połącz", "Connect"},
        {"Zapomnij", "Forget"},
        {"Wpisz adres i token Home Assistant, aby sterować światłem.", "Enter the Home Assistant address and token to control a light."},
        {"Sprawdzam połączenie z Home Assistant…", "Checking the connection to Home Assistant…"},
        {"Połączono. Pobieram listę świateł…", "Connected. Fetching the list of lights…"},
        {"Usunięto zaszyfrowane połączenie Home Assistant.", "Removed the encrypted Home Assistant connection."},
        {"Brak zapisanego połączenia Home Assistant.", "No saved Home Assistant connection."},
        {"Home Assistant odpowiedział kodem", "Home Assistant answered with code"},
        {"Znalezione światła:", "Lights found:"},
        {"Nie znaleziono świateł w Home Assistant.", "No lights found in Home Assistant."},
        {"Nie można pobrać listy świateł.", "Could not fetch the list of lights."},
        {"Jasność światła", "Light brightness"},
        {"Synchronizacja audio", "Audio sync"},
        {"WŁĄCZONA", "ON"},
        {"WYŁĄCZONA", "OFF"},
        {"Ustawiono kolor dla", "Set the colour for"},
    };
    private static final Pattern[] PATTERNS = new Pattern[PHRASES.length];

    static {
        Arrays.sort(PHRASES, (first, second) -> second[0].length() - first[0].length());
        for (int i = 0; i < PHRASES.length; i++) {
            // A phrase that starts or ends with a letter matches only as whole words, so "Połącz"
            // leaves "Połączono" alone.
            String polish = PHRASES[i][0];
            String before = Character.isLetter(polish.charAt(0)) ? "(?<!\\p{L})" : "";
            String after = Character.isLetter(polish.charAt(polish.length() - 1)) ? "(?!\\p{L})" : "";
            PATTERNS[i] = Pattern.compile(before + Pattern.quote(polish) + after);
        }
    }

    private static final int[] EQ_BAND_IDS = {R.id.eq_band_0, R.id.eq_band_1, R.id.eq_band_2, R.id.eq_band_3, R.id.eq_band_4};
    private static final int[] EQ_LABEL_IDS = {R.id.eq_label_0, R.id.eq_label_1, R.id.eq_label_2, R.id.eq_label_3, R.id.eq_label_4};
    private static final String[] EQ_BAND_NAMES = {"60 Hz", "230 Hz", "910 Hz", "3,6 kHz", "14 kHz"};

    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread for all network work. It ends when idle for 10 s, so nothing has to shut
     * it down and a task that comes in after onDestroy still runs.
     */
    public final ExecutorService networkExecutor = newWorker();
    // Light audio sync (ticker kind 3, the default branch).
    public final MainActivityTicker audioSyncTicker = new MainActivityTicker(this, 3);
    private final MainActivityTicker playlistTicker = new MainActivityTicker(this, 0);
    private final MainActivityTicker visualizerTicker = new MainActivityTicker(this, 2);

    public String channel = "dubstep";
    public boolean playing;
    public boolean visualizerEnabled = true;
    public VisualizerView visualizerView;
    // The last spectrum version the visualizer drew.
    public int lastSpectrumVersion;
    // Light audio sync is on.
    public boolean audioSync;
    public String lightEntityId = "";
    public final ArrayList<String> lightList = new ArrayList<>();
    // The last brightness audio sync sent, and when.
    public int lastBrightness;
    public long lastLightRequestMs;
    public boolean lightRequestRunning;
    public SeekBar brightnessSeekBar;
    public TextView brightnessLabel;
    public TextView haDescriptionView;
    public Button equalizerToggleButton;
    public final TextView[] eqBandLabels = new TextView[5];
    public boolean promoDismissed;
    public CommunityState currentTrack;
    public boolean playlistLoading;
    public boolean playlistSwitching;
    public MediaBrowser mediaBrowser;
    public MediaController mediaController;
    // The app has no cast code, so this stays null.
    public Object castSession;

    public final MediaController.Callback mediaCallback = new MediaController.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            updateNowPlaying();
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            updateNowPlaying();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        HomeAssistantClient homeAssistant = new HomeAssistantClient(this, 0);

        // Now playing, stations and transport.
        label(R.id.now_title, RadioService.getStationTitle(channel));
        label(R.id.now_state, "Łączenie z odtwarzaczem…");
        label(R.id.language_button, "Język · " + ("en".equals(loadLanguage()) ? "English" : "Polski"))
            .setOnClickListener(view -> showLanguageDialog());
        label(R.id.station_dubstep, "DropZone").setOnClickListener(view -> playStation("dubstep"));
        label(R.id.station_chillstep, "CalmFlow").setOnClickListener(view -> playStation("chillstep"));
        markStation();
        label(R.id.play_button, "Odtwórz").setOnClickListener(view -> sendToService(RadioService.ACTION_PLAY));
        label(R.id.pause_button, "Pauza").setOnClickListener(view -> sendToService(RadioService.ACTION_PAUSE));
        label(R.id.stop_button, "Zakończ").setOnClickListener(view -> sendToService(RadioService.ACTION_STOP));
        visualizerView = findViewById(R.id.visualizer);

        // Community votes; the playlist ticker fetches now and every 30 s.
        label(R.id.vote_up, "+1").setOnClickListener(view -> vote(1));
        label(R.id.vote_down, "−1").setOnClickListener(view -> vote(-1));
        updateReactionButtons(null);

        // Equalizer.
        SharedPreferences settings = getSharedPreferences("radio-player", MODE_PRIVATE);
        boolean equalizerOn = settings.getBoolean("eq-on", false);
        LinearLayout equalizerPanel = findViewById(R.id.equalizer_panel);
        equalizerPanel.setVisibility(equalizerOn ? View.VISIBLE : View.GONE);
        equalizerToggleButton = label(R.id.equalizer_toggle, "Korektor graficzny  ·  " + (equalizerOn ? "włączony" : "wyłączony"));
        equalizerToggleButton.setOnClickListener(new SettingsClickListener(this, equalizerPanel, 2));
        label(R.id.preset_bass, "Bass").setOnClickListener(new SettingsClickListener(this, "Bass", 1));
        label(R.id.preset_dubstep, "Dubstep").setOnClickListener(new SettingsClickListener(this, "Dubstep", 1));
        label(R.id.preset_chill, "Chill").setOnClickListener(new SettingsClickListener(this, "Chill", 1));
        label(R.id.preset_flat, "Płaski").setOnClickListener(new SettingsClickListener(this, "Płaski", 1));
        for (int i = 0; i < EQ_BAND_IDS.length; i++) {
            eqBandLabels[i] = findViewById(EQ_LABEL_IDS[i]);
            ((SeekBar) findViewById(EQ_BAND_IDS[i])).setOnSeekBarChangeListener(new EqualizerSeekListener(this, i));
        }
        showEqualizerBands();

        // Home Assistant lights.
        LinearLayout lightPanel = findViewById(R.id.ha_panel);
        Button lightToggle = label(R.id.ha_toggle, "Oświetlenie · HOME ASSISTANT");
        lightToggle.setOnClickListener(new HomeAssistantToggleListener(this, lightPanel, lightToggle, homeAssistant));
        EditText urlField = findViewById(R.id.ha_url);
        urlField.setHint(localize("Adres Home Assistant") + " (https://…)");
        EditText tokenField = findViewById(R.id.ha_token);
        tokenField.setHint(localize("Token dostępu"));
        haDescriptionView = label(R.id.ha_description, "Wpisz adres i token Home Assistant, aby sterować światłem.");
        Button syncButton = label(R.id.audio_sync, "Synchronizacja audio · WYŁĄCZONA");
        syncButton.setOnClickListener(new SettingsClickListener(this, syncButton, 3));
        Button connectButton = label(R.id.ha_connect, "Połącz");
        connectButton.setOnClickListener(new HomeAssistantClickListener(this, connectButton, urlField, tokenField, homeAssistant));
        label(R.id.ha_forget, "Zapomnij")
            .setOnClickListener(new HomeAssistantClickListener(this, homeAssistant, urlField, tokenField, syncButton));
        ((Spinner) findViewById(R.id.light_spinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position < lightList.size()) {
                    lightEntityId = lightList.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        refreshLightSpinner();
        brightnessLabel = findViewById(R.id.brightness_label);
        brightnessSeekBar = findViewById(R.id.brightness_seek);
        brightnessSeekBar.setOnSeekBarChangeListener(new BrightnessSeekListener(this));
        // Moving from 0 makes the listener write the label: "Jasność światła · 60%".
        brightnessSeekBar.setProgress(59);

        // Start: the promotion for the current language, the votes and the service connection.
        networkExecutor.execute(new PromoTask(this, loadLanguage(), 0));
        uiHandler.post(playlistTicker);
        mediaBrowser = new MediaBrowser(this, new ComponentName(this, RadioService.class),
            new MediaBrowserConnectionCallback(this), null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mediaBrowser.connect();
    }

    @Override
    protected void onStop() {
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaCallback);
            mediaController = null;
        }
        mediaBrowser.disconnect();
        uiHandler.removeCallbacks(visualizerTicker);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // Starts a fetch of the vote state for the current channel unless one is running.
    public void fetchPlaylists() {
        if (playlistLoading) {
            return;
        }
        playlistLoading = true;
        networkExecutor.execute(new PromoTask(this, channel, 1));
    }

    // Shows the session's title and state, and restarts the visualizer when playing starts.
    public void updateNowPlaying() {
        MediaController controller = mediaController;
        if (controller == null) {
            return;
        }
        MediaMetadata metadata = controller.getMetadata();
        PlaybackState state = controller.getPlaybackState();
        int code = state == null ? PlaybackState.STATE_NONE : state.getState();
        boolean wasPlaying = playing;
        playing = code == PlaybackState.STATE_PLAYING;
        String title = metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        // The service may play another station than the screen chose (a skip, a media browser).
        String station = metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID);
        if (station != null) {
            selectStation(station);
        }
        label(R.id.now_title, title != null ? title : RadioService.getStationTitle(channel));
        String status;
        switch (code) {
            case PlaybackState.STATE_PLAYING:
                status = "Odtwarzanie";
                break;
            case PlaybackState.STATE_BUFFERING:
                status = "Buforowanie…";
                break;
            case PlaybackState.STATE_PAUSED:
                status = "Wstrzymano";
                break;
            case PlaybackState.STATE_ERROR:
                status = "Błąd połączenia";
                break;
            default:
                status = "Zatrzymano";
        }
        label(R.id.now_state, status);
        if (playing && !wasPlaying && visualizerEnabled) {
            showVisualizer();
        }
    }

    // Shows the visualizer and (re)starts its ticker, which stops itself when playing stops.
    public void showVisualizer() {
        visualizerView.setVisibility(View.VISIBLE);
        uiHandler.removeCallbacks(visualizerTicker);
        uiHandler.post(visualizerTicker);
    }

    // Enables the vote buttons when voting is possible, marks the active reaction and shows status,
    // or the state's message when status is null.
    public void updateReactionButtons(String status) {
        CommunityState state = currentTrack;
        boolean canVote = state != null && state.canVote && !playlistSwitching;
        View up = findViewById(R.id.vote_up);
        View down = findViewById(R.id.vote_down);
        up.setEnabled(canVote);
        down.setEnabled(canVote);
        up.setSelected(state != null && "up".equals(state.reaction));
        down.setSelected(state != null && "down".equals(state.reaction));
        label(R.id.vote_status, status != null ? status : state != null ? state.message : "Ładuję playlisty…");
    }

    // Brings the sliders and labels in line with the stored bands and has the service re-apply them.
    public void startEqualizer() {
        showEqualizerBands();
        sendToService(RadioService.ACTION_EQ);
    }

    public void requestLightState(int level, boolean notify) {
        if (lightEntityId.isEmpty()) {
            return;
        }
        lightRequestRunning = true;
        networkExecutor.execute(new StreamStartTask(this, lightEntityId, channel, level, notify));
    }

    // Fills the light Spinner from lightList and keeps lightEntityId one of its items (or empty).
    public void refreshLightSpinner() {
        Spinner spinner = findViewById(R.id.light_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>(lightList));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int index = lightList.indexOf(lightEntityId);
        if (index < 0) {
            index = 0;
            lightEntityId = lightList.isEmpty() ? "" : lightList.get(0);
        }
        if (!lightList.isEmpty()) {
            spinner.setSelection(index);
        }
    }

    // The text itself for Polish; for English each known Polish phrase in it is replaced.
    public String localize(String text) {
        if (text == null || !"en".equals(loadLanguage())) {
            return text;
        }
        for (int i = 0; i < PATTERNS.length; i++) {
            text = PATTERNS[i].matcher(text).replaceAll(Matcher.quoteReplacement(PHRASES[i][1]));
        }
        return text;
    }

    public String loadLanguage() {
        return getSharedPreferences("24dubstep-player", MODE_PRIVATE).getString("locale", "pl");
    }

    // Stores the language, closes the dialog and rebuilds the screen if the language changed.
    public void applyLocale(Dialog dialog, String locale) {
        boolean changed = !locale.equals(loadLanguage());
        getSharedPreferences("24dubstep-player", MODE_PRIVATE).edit().putString("locale", locale).apply();
        dialog.dismiss();
        if (changed) {
            recreate();
        }
    }

    private static ExecutorService newWorker() {
        ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        worker.allowCoreThreadTimeOut(true);
        return worker;
    }

    // Sets a view's text through localize and returns the view.
    private <T extends TextView> T label(int id, String text) {
        T view = findViewById(id);
        view.setText(localize(text));
        return view;
    }

    private void sendToService(String action) {
        startService(new Intent(this, RadioService.class).setAction(action).putExtra("channel", channel));
    }

    private void playStation(String id) {
        selectStation(id);
        sendToService(RadioService.ACTION_PLAY);
    }

    // Takes id as the channel and marks its button; a changed station gets its own votes.
    private void selectStation(String id) {
        boolean changed = !id.equals(channel);
        channel = id;
        markStation();
        if (changed) {
            // The votes shown belong to the old station.
            currentTrack = null;
            updateReactionButtons(null);
            fetchPlaylists();
        }
    }

    private void markStation() {
        findViewById(R.id.station_dubstep).setSelected("dubstep".equals(channel));
        findViewById(R.id.station_chillstep).setSelected("chillstep".equals(channel));
    }

    // Sends a +1 or -1 for the current song off the UI thread; PlaylistRunnable kind 1 shows the
    // outcome.
    private void vote(int value) {
        CommunityState previous = currentTrack;
        if (previous == null || playlistSwitching) {
            return;
        }
        playlistSwitching = true;
        updateReactionButtons("Wysyłam reakcję…");
        networkExecutor.execute(() -> {
            CommunityState result = null;
            String error = null;
            try {
                result = CommunityApi.sendVote(previous, value);
            } catch (Exception e) {
                error = e.getMessage();
            }
            runOnUiThread(new PlaylistRunnable(this, previous, result, error));
        });
    }

    // Band sliders at the stored gain (progress = dB + 12) and labels such as "60 Hz · +3 dB".
    private void showEqualizerBands() {
        SharedPreferences settings = getSharedPreferences("radio-player", MODE_PRIVATE);
        for (int i = 0; i < EQ_BAND_IDS.length; i++) {
            int gain = settings.getInt("eq-" + i, 0);
            ((SeekBar) findViewById(EQ_BAND_IDS[i])).setProgress(gain + 12);
            eqBandLabels[i].setText(localize(EQ_BAND_NAMES[i] + " · " + (gain > 0 ? "+" : "") + gain + " dB"));
        }
    }

    // The language dialog: Polski, English and close, animated in on show.
    private void showLanguageDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_language);
        LinearLayout container = dialog.findViewById(R.id.language_container);
        ImageView icon = dialog.findViewById(R.id.language_icon);
        ((TextView) dialog.findViewById(R.id.language_title)).setText(localize("Wybierz język"));
        Button polish = dialog.findViewById(R.id.language_pl);
        polish.setText(localize("Polski"));
        polish.setOnClickListener(new LanguageClickListener(this, dialog, 0));
        Button english = dialog.findViewById(R.id.language_en);
        english.setText(localize("English"));
        english.setOnClickListener(new LanguageClickListener(this, dialog, 1));
        Button close = dialog.findViewById(R.id.language_close);
        close.setText(localize("Zamknij"));
        close.setOnClickListener(new DismissClickListener(dialog, 0));

        // Where DialogShowListener's animation starts from.
        float density = getResources().getDisplayMetrics().density;
        container.setAlpha(0f);
        container.setScaleX(0.9f);
        container.setScaleY(0.9f);
        container.setTranslationY(24f * density);
        icon.setAlpha(0f);
        icon.setScaleX(0.5f);
        icon.setScaleY(0.5f);
        icon.setRotation(-45f);
        // The icon bobs once it is in; started on show and cancelled on dismiss.
        ObjectAnimator bob = ObjectAnimator.ofFloat(icon, "translationY", 0f, -6f * density);
        bob.setStartDelay(830);
        bob.setDuration(900);
        bob.setRepeatCount(ObjectAnimator.INFINITE);
        bob.setRepeatMode(ObjectAnimator.REVERSE);
        ArrayList<ObjectAnimator> animators = new ArrayList<>();
        animators.add(bob);

        Button current = "en".equals(loadLanguage()) ? english : polish;
        dialog.setOnShowListener(new DialogShowListener(current, dialog, true, container, icon, animators));
        dialog.setOnDismissListener(new DialogDismissListener(animators));
        dialog.show();
    }
}
