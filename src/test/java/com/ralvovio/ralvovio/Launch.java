package com.ralvovio.ralvovio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host and prints what the screen shows: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void launch() {
        // setup() runs the activity through resume, but the probe's result arrives as a posted
        // message, so the screen is only read after idling.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> shown(activity) != null);
        System.out.println(shown(activity));
    }

    // The connection message, or the URL that Cordova's WebView loaded when it is the content.
    static String shown(MainActivity activity) {
        TextView txt_connection = activity.findViewById(R.id.txt_connection);
        if (txt_connection != null) {
            return txt_connection.getText().toString();
        }
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Null means neither screen is up yet, which keeps idleUntil waiting.
        return content instanceof WebView ? shadowOf((WebView) content).getLastLoadedUrl() : null;
    }

    // Idles the main looper until the HEAD probe's posted result is handled, for ten seconds at most.
    static void idleUntil(BooleanSupplier done) {
        // Yielding gives the probe's own thread time to finish between idles.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.yield()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("no result from the HEAD probe");
    }
}
