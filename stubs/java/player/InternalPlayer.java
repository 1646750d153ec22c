// Stand-in for the media-player library: the playback thread (messages 17 playlist, 29 prepare)
// and the loading thread that feeds the stream's PCM to the renderer.
package player;

import android.support.v4.media.session.b0_2;

import common.PlaybackException;
import common.PlayerListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import source.StreamSource;

import util.TimeUtil;

/**
 * Unlike the library's playback thread, this stub has no renderer clock, seeking or buffering
 * logic: one loader thread reads raw PCM and paces itself by wall time.
 */
public final class InternalPlayer {
    private static final int MSG_SET_PLAYLIST = 17;
    private static final int MSG_PREPARE = 29;
    private static final int MSG_RELEASE = 7;
    /** 44.1 kHz, 2 channels, 2 bytes per sample. */
    private static final int BYTES_PER_SECOND = 44100 * 4;
    private static final int FRAME_BYTES = 4;
    private static final AtomicInteger SESSION_IDS = new AtomicInteger();

    public final MessageQueue handler = new MessageQueue();

    private final AudioPlayer player;
    private final b0_2 renderer;
    private final BlockingQueue<Message> queue = new LinkedBlockingQueue<>();
    /** Guards playWhenReady, released and connection; the loading thread waits on it. */
    private final Object lock = new Object();
    private boolean playWhenReady;
    private boolean released;
    private HttpURLConnection connection;
    private PlaylistUpdate playlist;

    InternalPlayer(AudioPlayer player, b0_2 renderer) {
        this.player = player;
        this.renderer = renderer;
        startThread(this::runMessages, "AudioPlayer:Playback");
    }

    public final class MessageQueue {
        public Message message(int what, Object obj) {
            return new Message(what, obj);
        }

        public Message emptyMessage(int what) {
            return new Message(what, null);
        }
    }

    public final class Message {
        final int what;
        final Object obj;

        Message(int what, Object obj) {
            this.what = what;
            this.obj = obj;
        }

        public void send() {
            queue.add(this);
        }
    }

    void setPlayWhenReady(boolean value) {
        synchronized (lock) {
            playWhenReady = value;
            lock.notifyAll();
        }
    }

    void release() {
        synchronized (lock) {
            released = true;
            lock.notifyAll();
        }
        handler.emptyMessage(MSG_RELEASE).send();
    }

    private static void startThread(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void runMessages() {
        try {
            while (true) {
                Message message = queue.take();
                // Other message codes are taken off the queue and dropped, where the library acts
                // on each.
                if (message.what == MSG_SET_PLAYLIST) {
                    playlist = (PlaylistUpdate) message.obj;
                } else if (message.what == MSG_PREPARE) {
                    prepare();
                } else if (message.what == MSG_RELEASE) {
                    HttpURLConnection open;
                    synchronized (lock) {
                        open = connection;
                        connection = null;
                    }
                    // Unblocks a read in progress on the loading thread.
                    if (open != null) open.disconnect();
                    return;
                }
            }
        } catch (InterruptedException ignored) {
        }
    }

    private void prepare() {
        int sessionId = SESSION_IDS.incrementAndGet();
        player.post(() -> {
            for (PlayerListener listener : player.listeners) listener.onVolumeChanged(sessionId);
        });
        // Only the first playlist entry is ever loaded; the library moves on through the playlist,
        // this stub never does.
        if (playlist == null || playlist.holders.isEmpty()) return;
        StreamSource source = playlist.holders.get(0).maskingSource.source;
        startThread(() -> load(source), "AudioPlayer:Loader");
    }

    private void load(StreamSource source) {
        HttpURLConnection opened = null;
        try {
            opened = source.open();
            synchronized (lock) {
                if (released) return;
                connection = opened;
            }
            InputStream in = opened.getInputStream();
            byte[] buffer = new byte[8192];
            int pending = 0;
            boolean first = true;
            long startNanos = System.nanoTime();
            long renderedBytes = 0;
            while (true) {
                int read = in.read(buffer, pending, buffer.length - pending);
                if (read < 0) break;
                if (first && read > 0) {
                    first = false;
                    // The state goes from idle straight to ready on the first bytes; buffering (2)
                    // is never posted by this stub.
                    postState(3);
                }
                // Waits while paused; real-time pacing restarts after a pause.
                synchronized (lock) {
                    if (!playWhenReady && !released) {
                        while (!playWhenReady && !released) lock.wait();
                        startNanos = System.nanoTime();
                        renderedBytes = 0;
                    }
                    if (released) return;
                }
                int total = pending + read;
                int whole = total - total % FRAME_BYTES;
                if (whole > 0) renderer.render(buffer, whole);
                // A partial frame is kept for the next read so frames stay aligned.
                pending = total - whole;
                System.arraycopy(buffer, whole, buffer, 0, pending);
                renderedBytes += whole;
                long aheadMs = renderedBytes * 1000 / BYTES_PER_SECOND
                    - (System.nanoTime() - startNanos) / 1_000_000;
                if (aheadMs > 0) {
                    synchronized (lock) {
                        if (!released) lock.wait(aheadMs);
                    }
                }
            }
            postState(4);
        } catch (IOException e) {
            synchronized (lock) {
                if (released) return;
            }
            PlaybackException error = new PlaybackException("Stream failed: " + e.getMessage(), e);
            player.post(() -> player.fail(error));
        } catch (InterruptedException ignored) {
        } finally {
            if (opened != null) opened.disconnect();
        }
    }

    private void postState(int state) {
        player.post(() -> player.updatePlaybackInfo(
            AudioPlayer.withPlaybackState(player.playbackInfo, state), 0, false, 5, TimeUtil.TIME_UNSET, -1));
    }
}
