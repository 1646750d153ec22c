/*
 * Three small jobs of the main screen, chosen by kind: 18 focuses a dialog's button, 19 shows the
 * promotion row, and 20 lists the Home Assistant lights off the UI thread and shows them on it.
 */
package tasks;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.emoji2.text.HomeAssistantClient;
import androidx.emoji2.text.Promotion;

import java.util.ArrayList;

import app.ui.RemoveViewClickListener;
import app.ui.SettingsClickListener;

import pl.qualezo.pl.MainActivity;
import pl.qualezo.pl.R;

public final class KindRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final Object arg;

    public KindRunnable(Object target, int kind, Object arg) {
        this.target = target;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        if (kind == 18) {
            // target is the dialog, arg its button.
            ((View) arg).requestFocus();
        } else if (kind == 19) {
            showPromotion((MainActivity) target, (Promotion) arg);
        } else if (kind == 20) {
            listLights((MainActivity) target, (HomeAssistantClient) arg);
        }
    }

    // On the UI thread; nothing for a null promotion or once the user closed the row.
    private static void showPromotion(MainActivity activity, Promotion promotion) {
        if (promotion == null || activity.promoDismissed || activity.isDestroyed()) {
            return;
        }
        LinearLayout container = activity.findViewById(R.id.promo_container);
        LinearLayout row = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.promo_row, container, false);
        ((TextView) row.findViewById(R.id.promo_title)).setText(activity.localize(promotion.title));
        ((TextView) row.findViewById(R.id.promo_copy)).setText(activity.localize(promotion.copy));
        TextView open = row.findViewById(R.id.promo_open);
        open.setText(activity.localize("Otwórz"));
        open.setOnClickListener(new SettingsClickListener(activity, promotion, 0));
        TextView close = row.findViewById(R.id.promo_close);
        close.setText(activity.localize("Zamknij"));
        close.setOnClickListener(new RemoveViewClickListener(activity, container, row));
        container.removeAllViews();
        container.addView(row);
    }

    // On networkExecutor; the lights or the error reach the screen on the UI thread.
    private static void listLights(MainActivity activity, HomeAssistantClient client) {
        try {
            ArrayList<String> lights = client.listLights();
            activity.runOnUiThread(() -> {
                activity.lightList.clear();
                activity.lightList.addAll(lights);
                activity.refreshLightSpinner();
                activity.haDescriptionView.setText(activity.localize(lights.isEmpty()
                    ? "Nie znaleziono świateł w Home Assistant."
                    : "Znalezione światła: " + lights.size()));
            });
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : "Nie można pobrać listy świateł.";
            activity.runOnUiThread(() -> activity.haDescriptionView.setText(activity.localize(message)));
        }
    }
}
