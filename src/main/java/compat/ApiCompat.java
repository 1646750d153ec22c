/*
 * Calls that exist only on newer Android releases, kept apart so callers check the version first.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class ApiCompat {
    public static final String CHANNEL_ID = "radio-playback";

    // API 33: the receiver only hears system broadcasts, never other apps.
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    // API 26: the one channel for the playback notification; low importance, so it makes no sound.
    public static NotificationChannel newNotificationChannel() {
        return new NotificationChannel(CHANNEL_ID, "Odtwarzanie", NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder newNotificationBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
