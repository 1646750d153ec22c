// Stand-in for part of Android: the system's media-session service, which Robolectric lacks.
// State and metadata that a session publishes reach every controller made from its token, and
// controllers' transport controls and media buttons reach the session's callback, on its handler.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class MediaSessionJoin {
    static final List<MediaSession> sessions = new ArrayList<>();
    static final List<MediaController> controllers = new ArrayList<>();

    static MediaSession sessionOf(MediaSession.Token token) {
        for (MediaSession session : sessions) {
            if (session.getSessionToken().equals(token)) return session;
        }
        return null;
    }

    // Calls one of the session's own dispatch methods, as the system does for a controller.
    static void dispatch(MediaSession.Token token, String method, ClassParameter<?>... args) {
        MediaSession session = sessionOf(token);
        if (session == null) return;
        ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
        // The caller is always given as package "host" with this process's pid and uid. The system
        // would give the package of the app that owns the controller.
        all[0] = ClassParameter.from(RemoteUserInfo.class,
            new RemoteUserInfo("host", Process.myPid(), Process.myUid()));
        System.arraycopy(args, 0, all, 1, args.length);
        ReflectionHelpers.callInstanceMethod(session, method, all);
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct void setPlaybackState(PlaybackState state);
        @Direct void setMetadata(MediaMetadata metadata);
        @Direct void release();
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject MediaSession real;
        PlaybackState state;
        MediaMetadata metadata;

        @Override
        protected void __constructor__(android.content.Context context, String tag) {
            super.__constructor__(context, tag);
            sessions.add(real);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            reflector(SessionReflector.class, real).setPlaybackState(state);
            this.state = state;
            toControllers(controller -> controller.executeOnPlaybackStateChanged(state));
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            reflector(SessionReflector.class, real).setMetadata(metadata);
            this.metadata = metadata;
            toControllers(controller -> controller.executeOnMetadataChanged(metadata));
        }

        // Each controller made from this session's token; the update posts to its callbacks.
        void toControllers(Consumer<ShadowMediaController> update) {
            for (MediaController controller : controllers) {
                if (controller.getSessionToken().equals(real.getSessionToken())) update.accept(Shadow.extract(controller));
            }
        }

        @Resetter
        public static void reset() {
            ShadowMediaSession.reset();
            sessions.clear();
            controllers.clear();
        }

        @Implementation
        protected void release() {
            // Controllers are not told when a session is released; the session is only dropped
            // from the dispatch lookup. On a device, each controller's callback gets
            // onSessionDestroyed.
            sessions.remove(real);
            reflector(SessionReflector.class, real).release();
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject MediaController real;

        @Override
        protected void __constructor__(android.content.Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            controllers.add(real);
            MediaSession session = sessionOf(token);
            if (session != null) {
                Session shadow = Shadow.extract(session);
                setPlaybackState(shadow.state);
                setMetadata(shadow.metadata);
            }
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            dispatch(real.getSessionToken(), "dispatchMediaButton", ClassParameter.from(Intent.class,
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)));
            // Returns true for any event, including a null one, and even when no session matches
            // the token. The platform's MediaController throws for a null event and returns false
            // for a key that is not a media key.
            return true;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject MediaController.TransportControls real;

        MediaSession.Token token() {
            MediaController controller = ReflectionHelpers.getField(real, "this$0");
            return controller.getSessionToken();
        }

        @Implementation protected void play() { dispatch(token(), "dispatchPlay"); }

        @Implementation protected void pause() { dispatch(token(), "dispatchPause"); }

        @Implementation protected void stop() { dispatch(token(), "dispatchStop"); }

        @Implementation protected void skipToNext() { dispatch(token(), "dispatchNext"); }

        @Implementation protected void skipToPrevious() { dispatch(token(), "dispatchPrevious"); }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            dispatch(token(), "dispatchPlayFromMediaId", ClassParameter.from(String.class, mediaId),
                ClassParameter.from(Bundle.class, extras));
        }
    }
}
