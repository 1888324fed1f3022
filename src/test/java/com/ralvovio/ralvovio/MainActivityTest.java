/*
 * Runs MainActivity under Robolectric against a local HTTP server on port 8080 and checks the text
 * or URL it ends up showing. Each test sets the shadowed network state and the status the server's
 * root answers with, then starts the activity and idles the main looper until something is shown.
 * Every started controller is kept so that stop can destroy it before the server shuts down.
 */
package com.ralvovio.ralvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    static final String URL = "http://localhost:8080/";
    HttpServer server;
    /**
     * Volatile because the handler runs on the server's threads while the test thread reads and
     * sets these; status applies only to the root path, and requests counts every request,
     * including redirect follow-ups.
     */
    volatile int status, requests;
    List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/", exchange -> {
            requests++;
            // A redirect leads to a page that is up, so only a probe that follows it gets 200.
            exchange.getResponseHeaders().add("Location", URL + "up");
            // A length of -1 sends headers with no body; with status 302 the Location points to
            // /up, which would answer 200.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? status : 200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Destroying cancels Cordova's load timeout, which would otherwise fire into a later test.
        started.forEach(ActivityController::destroy);
        server.stop(0);
    }

    /**
     * Wi-Fi and mobile are set per network type, while other becomes the active network as
     * Ethernet, so each flag can be tested on its own, as hasConnection does.
     */
    void network(boolean wifi, boolean mobile, boolean other) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile));
        shadowOf(cm).setActiveNetworkInfo(info(ConnectivityManager.TYPE_ETHERNET, other));
    }

    static NetworkInfo info(int type, boolean connected) {
        // The network is always marked available; only the state switches between CONNECTED and
        // DISCONNECTED.
        return ShadowNetworkInfo.newInstance(null, type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        // Returns once either the connection message or a WebView URL is on screen, and fails
        // after ten seconds.
        Launch.idleUntil(() -> Launch.shown(controller.get()) != null);
        return controller.get();
    }

    static void reload(MainActivity activity) {
        activity.findViewById(R.id.btn_reload).performClick();
        // Waits until the connection view has been removed, so later checks see the reloaded
        // content.
        Launch.idleUntil(() -> activity.findViewById(R.id.connectionView) == null);
    }

    @Test
    public void offlineStart() {
        network(false, false, false);
        assertEquals("YOU ARE OFFLINE", Launch.shown(start()));
        // No request reached the server, so no probe is made while all networks are down.
        assertEquals(0, requests);
    }

    @Test
    public void onlineStartWithSiteUp() {
        status = 200;
        assertEquals(URL, Launch.shown(start()));
    }

    @Test
    public void siteOffline() {
        status = 302;
        assertEquals("SITE IS OFFLINE", Launch.shown(start()));
        // With the server gone the probe cannot connect, and the activity still reports the site
        // as offline.
        server.stop(0);
        assertEquals("SITE IS OFFLINE", Launch.shown(start()));
    }

    @Test
    public void reloadButton() {
        network(false, false, false);
        MainActivity activity = start();
        network(true, false, false);
        status = 200;
        reload(activity);
        assertEquals(URL, Launch.shown(activity));
    }

    @Test
    public void webViewLoadErrorThenReload() {
        status = 200;
        MainActivity activity = start();
        WebView webView = (WebView) activity.findViewById(100);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        network(false, false, false);
        // Calls the client directly to simulate a failed load while offline; the offline message
        // should replace the WebView.
        client.onPageStarted(webView, URL, null);
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "offline", URL);
        assertEquals("YOU ARE OFFLINE", Launch.shown(activity));
        network(false, true, false);
        reload(activity);
        assertEquals(URL, Launch.shown(activity));
    }

    @Test
    public void hasConnection() {
        network(false, false, false);
        MainActivity activity = start();
        assertFalse(activity.hasConnection());
        network(true, false, false);
        assertTrue(activity.hasConnection());
        network(false, true, false);
        assertTrue(activity.hasConnection());
        network(false, false, true);
        assertTrue(activity.hasConnection());
    }
}
