/*
 * Base for the Robolectric tests. Before each test it aims the app's HTTP client at a server and
 * clears the stored token: a local AdvisorServer on a port the OS picks, unless ADVISOR_SERVER
 * gives an address. After each test it stops the local server. Subclasses open activities through
 * logIn, openQuestions and openMain, which all end in settle. Assertions therefore run once the
 * app's calls are over and their callbacks have run on the main looper.
 */
package com.dev.com.advisorpro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.dev.com.advisorpro.global.Global;

import java.io.IOException;
import java.net.ServerSocket;

import okhttp3.Dispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.AdvisorServer;

/**
 * Runs the app under Robolectric against the stand-in server, started here on a free port, or
 * against the one that ADVISOR_SERVER names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AdvisorServer server;
    protected String address;

    @Before
    public void startServer() throws IOException {
        address = System.getenv("ADVISOR_SERVER");
        if (address == null) {
            server = new AdvisorServer(0, "stubs/server/data.json");
            address = "http://127.0.0.1:" + server.port() + "/";
        }
        // Cleared so each test starts logged out, whatever token an earlier test left in the
        // shared statics.
        Global.token = null;
        pointAt(address);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Builds the app's client anew for the address: Robolectric keeps Global's statics. */
    protected static void pointAt(String address) {
        System.setProperty("advisor.server", address);
        Global.getInstance().initRestclient(RuntimeEnvironment.getApplication());
    }

    /**
     * Gives an address where nothing listens: the socket takes a free port and is closed on
     * return, so connecting there is refused as long as nothing else takes the port.
     */
    protected static String noServer() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /** Waits for the app's HTTP calls to end and runs what they post to the main looper. */
    protected static void settle() throws InterruptedException {
        Dispatcher calls = Global.getInstance().getOkHttpClient().dispatcher();
        for (int i = 0; i < 1000; i++) {
            // Read before idle(): OkHttp counts an async call as running until its callback
            // returns, so at zero whatever the callbacks posted is already queued and this idle()
            // runs it. 1000 rounds of 10 ms give the 10 s in the message.
            boolean done = calls.runningCallsCount() == 0;
            shadowOf(Looper.getMainLooper()).idle();
            if (done) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer in 10 s");
    }

    protected static LoginActivity logIn(String id) throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_field)).setText(id);
        activity.findViewById(R.id.button).performClick();
        settle();
        return activity;
    }

    protected static MainActivity openQuestions(String id) throws InterruptedException {
        logIn(id);
        return openMain();
    }

    protected static MainActivity openMain() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }
}
