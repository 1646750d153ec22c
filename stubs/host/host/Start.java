// The start: does the host's part and launches the app's launcher activity on Robolectric.
// Starts the stand-in servers and RadioService, opens MainActivity, taps the station named by
// -Dplay (dubstep or chillstep; none: no tap), runs the app for some seconds of real time, then
// saves a screenshot to target/screen.png and prints what the screen shows.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pl.qualezo.pl.MainActivity;
import pl.qualezo.pl.R;

import servers.StubServers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StubServers.start();
        Host.service();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String play = System.getProperty("play", "");
        if (play.equals("dubstep")) activity.findViewById(R.id.station_dubstep).performClick();
        if (play.equals("chillstep")) activity.findViewById(R.id.station_chillstep).performClick();
        Host.until(() -> false, 6000);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Station:   " + activity.channel);
        System.out.println("Title:     " + text(activity, R.id.now_title));
        System.out.println("State:     " + text(activity, R.id.now_state));
        System.out.println("Votes:     " + text(activity, R.id.vote_status));
        System.out.println("Promotion: " + (activity.findViewById(R.id.promo_title) == null ? "none" : text(activity, R.id.promo_title)));
        System.out.println("Screenshot: target/screen.png");
        StubServers.stop();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
