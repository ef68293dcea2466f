package com.talnovik.maaking.mediastar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StubServer;

/** What the tests share: the stand-in server, the main looper, and the app's own update. */
final class Harness {
    static HttpServer server;

    /**
     * Starts the stand-in server, once, at the address that R.string.host names. Robolectric gives
     * each test a new application and main looper but keeps the statics, so the test also gets a
     * VolleySingleton of its own: the last one's ImageLoader may wait on a batch that the reset
     * looper dropped.
     */
    static void startServer() throws Exception {
        Field volley = VolleySingleton.class.getDeclaredField("instance");
        volley.setAccessible(true);
        volley.set(null, null);
        if (server == null)
            server = StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.host)).getPort());
    }

    static void stopServer() {
        server.stop(0);
        server = null;
    }

    /** Runs the main looper and its clock until the condition holds; Volley answers on its own threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity, behind the licence check, once its refresh button has run the update and it succeeded. */
    static MainActivity updatedMain() throws Exception {
        startServer();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btn_refresh).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        String success = main.getString(R.string.txt_database_updated_successfully);
        waitFor(() -> success.equals(message(dialog())));
        return main;
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The names the channel list shows, in its order. */
    static List<String> shown(ListView list) {
        List<String> names = new ArrayList<String>();
        for (Channel channel : ((ChannelsListAdapter) list.getAdapter()).getFilteredList())
            names.add(channel.Name);
        return names;
    }
}
