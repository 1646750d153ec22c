/*
 * Applies the outcome of background playlist and light-controller work to the UI, or forwards a
 * changed item collection to a PlaylistManager. The integer kind picks the branch in run, and the
 * four untyped fields hold different values for each kind. Each constructor sets that mapping, and
 * run casts the fields back the same way. Kinds 0 to 2 read and write state on MainActivity, so
 * they need to run on its UI thread.
 */
package app.ui;

import android.widget.Button;

import java.util.ArrayList;
import java.util.Collection;

import pl.qualezo.pl.MainActivity;

import playlist.Host;
import playlist.PlaylistManager;
import playlist.PlaylistState;
import tasks.KindRunnable;

public final class PlaylistRunnable implements Runnable {
    /**
     * Selects the branch in run: 0 is a playlist fetch result, 1 a playlist switch result, 2 a
     * light connection result, and any other value comes from the fourth constructor.
     */
    public final int kind;
    public final Object activity;
    public final Object button;
    public final Object text;
    public final Object extra;

    /**
     * Kind 0: the error string is kept in button and the CommunityState snapshot, which may be
     * null, in extra.
     */
    public PlaylistRunnable(MainActivity activity, String channel, CommunityState state, String error) {
        this.kind = 0;
        this.activity = activity;
        this.text = channel;
        this.extra = state;
        this.button = error;
    }

    /**
     * Kind 1: the channel the request was made for is read from previous.channel, and text holds
     * an error detail used only when result is null.
     */
    public PlaylistRunnable(MainActivity activity, CommunityState previous, CommunityState result, String channel) {
        this.kind = 1;
        this.activity = activity;
        this.extra = previous;
        this.button = result;
        this.text = channel;
    }

    public PlaylistRunnable(MainActivity activity, Button button, String message, androidx.emoji2.text.HomeAssistantClient callback) {
        this.kind = 2;
        this.activity = activity;
        this.button = button;
        this.text = message;
        this.extra = callback;
    }

    /**
     * The caller chooses kind, and it must not be 0, 1 or 2, because run would then cast
     * these objects to MainActivity and throw ClassCastException.
     */
    public PlaylistRunnable(Host host, PlaylistManager manager, PlaylistState state, Collection items, int kind) {
        this.kind = kind;
        this.activity = host;
        this.text = manager;
        this.button = state;
        this.extra = items;
    }

    @Override
    public void run() {
        Object activity = this.activity;
        Object button = this.button;
        Object text = this.text;
        Object extra = this.extra;
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) activity;
                String channel = (String) text;
                CommunityState resultSnapshot = (CommunityState) extra;
                String error = (String) button;
                // The loading flag is cleared before the lifecycle check, so a new fetch can start
                // even when the result is thrown away.
                mainActivity.playlistLoading = false;
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                // The user switched channel while the request ran, so this result is for the old
                // channel; it is dropped and a fetch starts for the current one.
                if (!channel.equals(mainActivity.channel)) {
                    mainActivity.fetchPlaylists();
                    return;
                }
                // This is set even when the snapshot is null. A successful fetch passes a null
                // status, and a failed one passes a message that includes the error only when it
                // has non-whitespace text.
                mainActivity.currentTrack = resultSnapshot;
                String status = null;
                if (resultSnapshot == null) {
                    status = error != null && hasText(error) ? "Nie można pobrać playlist: " + error : "Nie można pobrać stanu playlist.";
                }
                mainActivity.updateReactionButtons(status);
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) activity;
                CommunityState previous = (CommunityState) extra;
                CommunityState result = (CommunityState) button;
                String channel = (String) text;
                // The flag is cleared before the checks below, so it is reset even when the result
                // is ignored.
                mainActivity.playlistSwitching = false;
                if (mainActivity.isFinishing() || mainActivity.isDestroyed() || !previous.channel.equals(mainActivity.channel)) {
                    return;
                }
                String message;
                // A non-empty confirmation is shown as the message. Otherwise the message is
                // shown, or a fixed notice when it is empty. A null result keeps the current track and
                // shows a failure text, with the detail from text appended when it is not blank.
                if (result != null && !result.confirmation.isEmpty()) {
                    message = result.confirmation;
                    mainActivity.currentTrack = result;
                    mainActivity.updateReactionButtons(message);
                } else if (result != null) {
                    message = result.message;
                    if (message.isEmpty()) {
                        message = "AzuraCast nie potwierdził zmiany playlisty.";
                    }
                    mainActivity.currentTrack = result;
                    mainActivity.updateReactionButtons(message);
                } else {
                    message = channel != null && hasText(channel) ? "Nie udało się zmienić playlisty: " + channel : "Nie udało się zmienić playlisty.";
                    mainActivity.updateReactionButtons(message);
                }
                // This follow-up is scheduled 1200 ms later for both success and failure, but not
                // when the activity has finished or changed channel.
                mainActivity.uiHandler.postDelayed(new androidx.activity.DelayedTask(16, mainActivity), 1200);
                return;
            }
            case 2: {
                MainActivity mainActivity = (MainActivity) activity;
                Button lightButton = (Button) button;
                String message = (String) text;
                androidx.emoji2.text.HomeAssistantClient callback = (androidx.emoji2.text.HomeAssistantClient) extra;
                // The button is re-enabled on both paths. A non-null message is shown through
                // localize, and only the null case goes on to request the list on networkExecutor.
                lightButton.setEnabled(true);
                if (message != null) {
                    mainActivity.haDescriptionView.setText(mainActivity.localize(message));
                } else {
                    mainActivity.haDescriptionView.setText(mainActivity.localize("Połączono. Pobieram listę świateł…"));
                    mainActivity.networkExecutor.execute(new KindRunnable(mainActivity, 20, callback));
                }
                return;
            }
            case 3: {
                Host host = (Host) activity;
                ((PlaylistManager) text).onItemsChanged(host, (PlaylistState) button, (ArrayList) extra);
                return;
            }
            // This branch does the same as case 3 but accepts any Collection, where case 3
            // requires an ArrayList.
            default: {
                Host host = (Host) activity;
                PlaylistManager manager = (PlaylistManager) text;
                PlaylistState state = (PlaylistState) button;
                Collection items = (Collection) extra;
                manager.onItemsChanged(host, state, items);
            }
        }
    }

    // True when the value holds at least one non-whitespace code point.
    private static boolean hasText(String value) {
        int length = value.length();
        int codePoint;
        // The loop steps by Character.charCount, so a surrogate pair is tested as one code point.
        // An empty string skips the loop and returns false, and for "  x" it returns true at index
        // 2.
        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = value.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                return true;
            }
        }
        return false;
    }
}
