/*
 * Drives the activation form on StartActivity against StubServer under Robolectric. The tests
 * check what the screen and SysDB show for a refused code, a blank code, an unreachable server,
 * the remember-me box and the contact link. StubServer.requests records the form fields of each
 * request it receives, and it is cleared before every test. Harness.waitFor steps the main looper
 * while Volley answers on its own threads, so the assertions after it see the response.
 */
package com.talnovik.maaking.mediastar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Map;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * The tests compare this text verbatim with the message of the latest alert dialog.
     */
    private static final String REFUSAL = "This activation code is not valid";

    @Before
    public void setUp() throws Exception {
        Harness.startServer();
        // requests is static, so clearing it keeps one test's requests out of the next test's
        // get(0).
        StubServer.requests.clear();
    }

    private static Activity start() {
        return Robolectric.setupActivity(StartActivity.class);
    }

    private static void activate(Activity activity, String code) {
        ((EditText) activity.findViewById(R.id.txt_activation_code)).setText(code);
        activity.findViewById(R.id.btn_activate).performClick();
    }

    @Test
    public void refusedCodeShowsTheServerMessageAndTheButtonReturns() throws Exception {
        Activity activity = start();
        activate(activity, "12345");
        // The button hides right after the click, before any answer arrives; the checks after
        // waitFor expect it to be back.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_activate).getVisibility());

        Harness.waitFor(() -> REFUSAL.equals(Harness.message(Harness.dialog())));
        Map<String, String> request = StubServer.requests.get(0);
        assertEquals("12345", request.get("key"));
        // Besides the typed code, sent as key, the request carries sn, mac and ip, and ip must
        // have the dotted four-number form, for example 192.168.1.2.
        assertTrue(request.keySet().containsAll(Arrays.asList("sn", "mac", "ip")));
        assertTrue(request.get("ip").matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_activate).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pbar).getVisibility());
        // A refused code is not stored, so the meta entry still reads as the default "null".
        assertEquals("null", MyApplication.sysDB.getMeta("activation_code"));
    }

    @Test
    public void blankCodeSendsNothing() throws Exception {
        Activity activity = start();
        activate(activity, "   ");
        // A fixed sleep is used here instead of waitFor because nothing is expected to change; the
        // 300 ms give a request that was sent by mistake time to reach the server.
        Thread.sleep(300);
        assertTrue(StubServer.requests.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_activate).getVisibility());
        assertNull(Harness.dialog());
    }

    @Test
    public void noServerShowsTheConnectionError() throws Exception {
        Harness.stopServer();
        try {
            Activity activity = start();
            activate(activity, "12345");
            String error = activity.getString(R.string.txt_check_network_connection);
            Harness.waitFor(() -> error.equals(Harness.message(Harness.dialog())));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_activate).getVisibility());
        } finally {
            // Restarting in finally means a failed assertion still leaves a server for the tests
            // that follow.
            Harness.startServer();
        }
    }

    @Test
    public void rememberMeSendsTheStoredCodeAtTheNextStart() throws Exception {
        CheckBox remember = start().findViewById(R.id.remember);
        remember.setChecked(true);
        // Each change of the box writes remember_me at once, as "yes" or "no".
        assertEquals("yes", MyApplication.sysDB.getMeta("remember_me"));
        remember.setChecked(false);
        assertEquals("no", MyApplication.sysDB.getMeta("remember_me"));
        // The box is left checked, so the next start takes the remember-me path.
        remember.setChecked(true);

        // The form is hidden from the start; the check goes out at onStart.
        ActivityController<StartActivity> next = Robolectric.buildActivity(StartActivity.class).create();
        View form = next.get().getFragmentManager().findFragmentById(R.id.activation).getView();
        assertEquals(View.GONE, form.getVisibility());
        next.start().resume().visible();
        Harness.waitFor(() -> REFUSAL.equals(Harness.message(Harness.dialog())));
        // No code was ever accepted, so the stored one is the default that reads as "null".
        assertEquals("null", StubServer.requests.get(0).get("key"));
        // After the refusal the form shows again, so a code can be typed in.
        assertEquals(View.VISIBLE, form.getVisibility());
    }

    @Test
    public void contactUsOpensTheContactPage() {
        Activity activity = start();
        activity.findViewById(R.id.contact_us).performClick();
        Intent intent = Harness.nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The page address comes from R.string.contact_url, and it is opened with an ACTION_VIEW
        // intent.
        assertEquals(Uri.parse(activity.getString(R.string.contact_url)), intent.getData());
    }
}
