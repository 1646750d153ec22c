// Stand-in for part of Android: the host's service start and bind delivery, for the tests and the
// start. Start intents that the app sends (and notification actions) go to one RadioService,
// created on the first one; its binder answers MediaBrowser's bind; a service that stops itself
// while nothing is bound to it is destroyed.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.service.media.MediaBrowserService;

import java.security.Security;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import pl.qualezo.pl.RadioService;

public final class Host {
    static ServiceController<RadioService> controller;
    static int startId;

    /** The running service, created if there is none. */
    public static RadioService service() {
        if (controller != null && controller.get().getApplication() != RuntimeEnvironment.getApplication()) {
            // Left from an earlier test's application.
            controller.get().releasePlayer();
            controller = null;
        }
        if (controller == null) {
            Application app = RuntimeEnvironment.getApplication();
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
            controller = Robolectric.buildService(RadioService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class),
                controller.get().onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        }
        return controller.get();
    }

    /** Delivers pending start intents and runs what is due on the main looper, until both are done. */
    public static void idle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        do {
            while ((intent = app.getNextStartedService()) != null) {
                service().onStartCommand(intent, 0, ++startId);
                if (shadowOf(controller.get()).isStoppedBySelf() && app.getBoundServiceConnections().isEmpty()) {
                    controller.destroy();
                    controller = null;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (app.peekNextStartedService() != null);
    }

    /** Lets the app run in real time, the main looper's clock kept in step, until done() or timeoutMs. */
    public static boolean until(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
