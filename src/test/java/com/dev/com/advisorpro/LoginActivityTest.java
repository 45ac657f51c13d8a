/*
 * Drives LoginActivity from AppTest's fresh setup and checks two things: what the user gets
 * (prefix, toasts, the next activity) and what reaches the server. The server side is read from
 * server.bodies, where the local server keeps each POST body.
 */
package com.dev.com.advisorpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dev.com.advisorpro.global.Global;
import com.google.gson.JsonObject;

import okhttp3.HttpUrl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LoginActivityTest extends AppTest {

    @Test
    public void startsFromTheLauncherWithThePrefix() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        TextView prefix = activity.findViewById(R.id.prefix);
        assertEquals(View.VISIBLE, prefix.getVisibility());
        assertEquals("FRC-", prefix.getText().toString());
    }

    @Test
    public void logsInWithTheDoneKeyAndOpensTheQuestions() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText field = activity.findViewById(R.id.input_field);
        field.setText("123");
        // Sends the keyboard's done action, the way to log in other than the button that logIn
        // clicks.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertNotNull(Global.token);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusesAnUnknownId() throws Exception {
        // 999 is expected to match no user, so the server's session handler answers 401, for which
        // the app must show errorLogin and start nothing.
        LoginActivity activity = logIn("999");
        assertEquals(activity.getString(R.string.errorLogin), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void remembersTheIdWithoutItsPrefix() throws Exception {
        logIn("123");
        // A new LoginActivity must show the last id typed, 123, without the FRC- prefix this
        // package shows.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("123", ((EditText) again.findViewById(R.id.input_field)).getText().toString());
    }

    @Test
    public void logOutClearsTheCookies() throws Exception {
        LoginActivity activity = logIn("123");
        HttpUrl url = HttpUrl.get(address);
        // AdvisorServer.session sets a cookie named session with Path=/, so after login the jar
        // must return it for the server's root.
        assertEquals("session", Global.cookieJarKidizz.loadForRequest(url).get(0).name());
        // A WebView cookie is added too, to show that Logout empties both the OkHttp jar and
        // CookieManager.
        CookieManager.getInstance().setCookie(address, "web=1");
        assertNotNull(CookieManager.getInstance().getCookie(address));
        Global.getInstance().Logout(activity);
        assertTrue(Global.cookieJarKidizz.loadForRequest(url).isEmpty());
        assertNull(CookieManager.getInstance().getCookie(address));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rejectsAShortIdAndSendsNothing() throws Exception {
        for (String id : new String[] {"", "1"}) {
            logIn(id);
            assertEquals("Please fill login field", ShadowToast.getTextOfLatestToast());
        }
        // No POST at all: both short ids must be refused inside the app.
        assertTrue(server.bodies.isEmpty());
    }

    @Test
    public void asksToTryAgainWithNoServer() throws Exception {
        // A closed port makes the session call fail to connect rather than get an HTTP error
        // status.
        pointAt(noServer());
        logIn("123");
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prefixAndGroupFollowThePackageName() throws Exception {
        // Each row holds a package name, the expected prefix and the expected group_id in the
        // body, or null where the body must have none. The last row's unknown package gets an
        // empty prefix.
        String[][] cases = {
                {"com.colise.advisorpro", "FRC-", "1"},
                {"com.staging.advisorpro", "FRC-", "48"},
                {"com.armonea.advisorpro", "BEA-", "76"},
                {"com.colise.armonea", "BEA-", "76"},
                {"com.other.advisorpro", "", null}};
        for (String[] flavour : cases) {
            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
            Context base = controller.get().getBaseContext();
            // Swapping mBase before setup() makes onCreate see the row's package name, while the
            // wrapper passes every other call, such as resources, to the real base.
            ReflectionHelpers.setField(ContextWrapper.class, controller.get(), "mBase", new ContextWrapper(base) {
                @Override
                public String getPackageName() {
                    return flavour[0];
                }
            });
            LoginActivity activity = controller.setup().get();
            assertEquals(flavour[1], ((TextView) activity.findViewById(R.id.prefix)).getText().toString());
            // A uid typed with its prefix and a space is sent once prefixed, without the space.
            ((EditText) activity.findViewById(R.id.input_field)).setText(flavour[1] + "12 3");
            activity.findViewById(R.id.button).performClick();
            settle();
            // The last body is this row's session POST, since each row settles before the next one
            // starts.
            JsonObject sent = server.bodies.get(server.bodies.size() - 1);
            assertEquals(flavour[1] + "123", sent.get("uid").getAsString());
            assertEquals(flavour[2], sent.has("group_id") ? sent.get("group_id").getAsString() : null);
        }
    }
}
