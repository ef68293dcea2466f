/*
 * Runs DBUpdater against an HttpServer context that answers with bodies chosen by each test, and
 * counts the listener's onSuccess and onFail calls. One test checks that incomplete JSON items are
 * skipped, that complete ones are stored, and that the old categories are cleared. The other
 * checks that a reply that is not valid JSON fails exactly once and stops the update. The server
 * is stopped after each test, so the next startServer brings up a new one.
 */
package com.talnovik.maaking.mediastar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DBUpdaterTest {
    /**
     * An array, so the anonymous listener can increment the counts and the lambdas passed to
     * waitFor can read them.
     */
    private final int[] results = new int[2]; // successes, failures

    /** Answers the two update requests with the given bodies, in place of the stand-in's data. */
    private static void serve(String categories, String channels) throws Exception {
        Harness.startServer();
        // The existing "/" context is removed first, because createContext rejects a path that is
        // already registered.
        Harness.server.removeContext("/");
        Harness.server.createContext("/", (HttpExchange exchange) -> {
            // A query containing req=categories gets the categories body; every other request gets
            // the channels body.
            byte[] body = (exchange.getRequestURI().getQuery().contains("req=categories") ? categories : channels)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private void update() {
        // execute("") starts the task, and the listener records whether it ended in success or
        // failure.
        new DBUpdater(RuntimeEnvironment.getApplication(), new DBUpdater.IUpdateListener() {
            @Override
            public void onFail() {
                results[1]++;
            }

            @Override
            public void onSuccess() {
                results[0]++;
            }
        }).execute("");
    }

    @After
    public void restoreServer() {
        // Stopping the server also sets Harness.server to null, so this test's custom context does
        // not carry over into later tests.
        Harness.stopServer();
    }

    @Test
    public void malformedItemsAreSkippedAndTheRestImported() throws Exception {
        // These rows exist before the update: category 9 should disappear because the categories
        // are cleared, and channel 5 should be overwritten by the server's item with id 5.
        MyApplication.sysDB.insertCategory(new Category(9, "Gone", "i", 1, 0));
        MyApplication.sysDB.insertChannel(new Channel(5, "Old", "i", 1, "s", 1, 1));
        // Category 2 has no icon, order or parent, and channel 6 has only an id, so both items are
        // incomplete.
        serve("[{\"id\":1,\"category_name\":\"A\",\"category_icon\":\"i\",\"view_order\":1,\"parent\":0},{\"id\":2,\"category_name\":\"B\"}]",
                "[{\"id\":5,\"stream_display_name\":\"C\",\"stream_icon\":\"i\",\"view_order\":1},{\"id\":6}]");
        update();
        Harness.waitFor(() -> results[0] == 1);

        assertNull(MyApplication.sysDB.getCategory(9));
        assertNull(MyApplication.sysDB.getCategory(2));
        assertEquals("A", MyApplication.sysDB.getCategory(1).Name);
        Channel channel = MyApplication.sysDB.getChannels().get(0);
        // Only one channel remains: the old channel 5 was replaced and item 6 was skipped.
        assertEquals(1, MyApplication.sysDB.getChannels().size());
        // The channel item carried no category or active field, and both are stored as 0.
        assertEquals(0, channel.Category);
        assertEquals(0, channel.Active);
    }

    @Test
    public void aResponseThatIsNotJsonFailsOnceAndEndsTheUpdate() throws Exception {
        // With "not json", the categories reply fails; with "[]", that reply parses and the
        // channels reply fails instead. Both cases must produce exactly one onFail.
        for (String categories : new String[]{"not json", "[]"}) {
            results[0] = results[1] = 0;
            serve(categories, "also not json");
            update();
            Harness.waitFor(() -> results[1] == 1);
            // Let the other response arrive, and the polling run, before counting again.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // There is exactly one failure, even in the first pass, where both replies are
            // invalid.
            assertEquals(1, results[1]);
            assertEquals(0, results[0]);
            // Nothing polls on after the failure.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        }
    }
}
