/*
 * Robolectric tests that drive the app's screens the way a user would, by clicks, menu items and
 * dialog buttons. They then check the category grid, the background drawable, the SysDB contents,
 * the stored language and the task state. The update tests call Harness.startServer first, because
 * the refresh talks to StubServer. They poll the dialog message, because the update result arrives
 * later than the click. MyApplication.sysDB and StubServer.requests are static, so what one step
 * writes is what the next step reads.
 */
package com.talnovik.maaking.mediastar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Reads the names from the grid adapter's categories list, in adapter order; any adapter other
     * than CategoriesListAdapter fails the cast.
     */
    private static List<String> gridNames(MainActivity main) {
        List<String> names = new ArrayList<String>();
        for (Category category : ((CategoriesListAdapter) ((GridView) main.findViewById(R.id.categoriesList)).getAdapter()).categories)
            names.add(category.Name);
        return names;
    }

    /**
     * Gives the resource id Robolectric records for the background ImageView's drawable, or -1
     * when the drawable was made without one.
     */
    private static int shownResource(android.app.Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.activityBG)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainScreenShowsTopLevelCategoriesInViewOrder() throws Exception {
        // Only the fixed prefix of the expiry toast is checked, so the date after it may be
        // anything.
        MainActivity main = Harness.updatedMain();
        assertEquals(Arrays.asList("Sports", "Movies", "News"), gridNames(main));
        assertEquals(3, ((GridView) main.findViewById(R.id.categoriesList)).getAdapter().getCount());
        assertEquals(R.drawable.bg_s, shownResource(main));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your account expires on : "));

        // A resume shows what the database holds then, even when that is nothing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // reNew empties the categories (SysDBTest shows channels stay) after setup has already
        // filled the grid, so only the resume can bring the count to 0.
        MyApplication.sysDB.reNew();
        controller.pause().resume();
        assertEquals(0, ((GridView) controller.get().findViewById(R.id.categoriesList)).getAdapter().getCount());
    }

    @Test
    public void updateFillsTheDatabaseAndTheGrid() throws Exception {
        Harness.startServer();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(0, ((GridView) main.findViewById(R.id.categoriesList)).getAdapter().getCount());

        main.findViewById(R.id.btn_refresh).performClick();
        // The refresh asks for confirmation first; only the positive button starts the update,
        // which shows progressDialog at once.
        Harness.press(Harness.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.progressDialog.isShowing());
        String success = main.getString(R.string.txt_database_updated_successfully);
        // Polls until the latest dialog carries the success text; the progress dialog must be gone
        // by then.
        Harness.waitFor(() -> success.equals(Harness.message(Harness.dialog())));

        assertFalse(main.progressDialog.isShowing());
        // The counts and names come from the server's data: eight channels, and two children under
        // category 2 in view order.
        assertEquals(8, MyApplication.sysDB.getChannels().size());
        assertEquals(Arrays.asList("Tennis", "Football"), Arrays.asList(
                MyApplication.sysDB.getCategoriesByParent(2).get(0).Name, MyApplication.sysDB.getCategoriesByParent(2).get(1).Name));
        assertEquals(Arrays.asList("Sports", "Movies", "News"), gridNames(main));

        // Turned while an update runs: the old screen's progress goes, and it shows no result.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity turned = controller.get();
        // Baseline taken before the click, since StubServer.requests keeps every query from the
        // earlier steps.
        int requests = StubServer.requests.size();
        turned.findViewById(R.id.btn_refresh).performClick();
        Harness.press(Harness.dialog(), DialogInterface.BUTTON_POSITIVE);
        // Recreating right after the confirmation destroys the screen that started the update
        // while its requests may still be in flight.
        controller.recreate();
        assertFalse(turned.progressDialog.isShowing());
        // StubServer logs every request except icon downloads, so two more entries mean the
        // update's requests have reached it.
        Harness.waitFor(() -> StubServer.requests.size() >= requests + 2);
        // The sleep lets the work after the last response finish, and idleFor runs the main looper
        // five seconds ahead so any posted or delayed result is delivered before the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotEquals(success, Harness.message(Harness.dialog()));
    }

    @Test
    public void updateWithNoServerShowsTheFailure() throws Exception {
        Harness.startServer();
        // Starting then stopping leaves nothing listening at the host, so the update fails; the
        // finally block starts the server again so later tests find it up even when an assertion
        // here fails.
        Harness.stopServer();
        try {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            main.findViewById(R.id.btn_refresh).performClick();
            Harness.press(Harness.dialog(), DialogInterface.BUTTON_POSITIVE);
            String failure = main.getString(R.string.txt_database_update_error);
            Harness.waitFor(() -> failure.equals(Harness.message(Harness.dialog())));
            assertFalse(main.progressDialog.isShowing());
        } finally {
            Harness.startServer();
        }
    }

    @Test
    public void pickedImageBecomesTheBackgroundAndDefaultRestoresIt() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Both settings buttons and the menu item must each start SettingsActivity; the menu's
        // intent is the one used to build it below.
        for (int button : new int[]{R.id.btn_settings, R.id.btn_settingss}) {
            main.findViewById(button).performClick();
            assertEquals(SettingsActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
        }
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, Harness.nextStarted()).setup().get();

        settings.findViewById(R.id.btn_background).performClick();
        // Idling runs the click's posted work so the background dialog exists before
        // Harness.dialog() is asked for it.
        shadowOf(Looper.getMainLooper()).idle();
        Harness.dialog().findViewById(R.id.btn_browse).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // The picked image is a real PNG copied from the bg drawable into the cache, so the screen
        // has a file to load from the returned Uri.
        File image = new File(settings.getCacheDir(), "picked.png");
        try (InputStream in = settings.getResources().openRawResource(R.drawable.bg)) {
            Files.copy(in, image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Uri uri = Uri.fromFile(image);
        // Delivering RESULT_OK with the Uri stores its string under meta key bg, and both the
        // settings screen and a freshly built MainActivity then show it.
        shadowOf(settings).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(uri.toString(), MyApplication.sysDB.getMeta("bg"));
        // A picked image is a bitmap of its own, from no resource.
        assertEquals(-1, shownResource(settings));
        assertEquals(-1, shownResource(Robolectric.setupActivity(MainActivity.class)));

        settings.findViewById(R.id.btn_background).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Harness.dialog().findViewById(R.id.btn_default).performClick();
        // Default writes the string "null", the same value an unset meta key reads as in
        // SysDBTest, and each screen falls back to its own drawable: bg for settings, bg_s for the
        // channel list.
        assertEquals("null", MyApplication.sysDB.getMeta("bg"));
        assertEquals(R.drawable.bg, shownResource(settings));
        assertEquals(R.drawable.bg_s, shownResource(Robolectric.setupActivity(AFChannelsActivity.class)));
    }

    @Test
    public void chosenLanguageIsStoredAndTheScreenRestartsInIt() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(R.id.btn_language).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = Harness.dialog();
        ((RadioGroup) dialog.findViewById(R.id.rgroup_language)).check(R.id.rbtn_persian);
        Harness.press(dialog, DialogInterface.BUTTON_POSITIVE);

        // Persian is stored as 2 under LANGUAGE in the MS preferences; the 0 here is only the
        // fallback of this read.
        assertEquals(2, settings.getSharedPreferences("MS", Context.MODE_PRIVATE).getInt("LANGUAGE", 0));
        // The screen finishes and starts itself again; the restarted copy, built from that intent,
        // shows its labels in Persian.
        assertTrue(settings.isFinishing());
        SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class, Harness.nextStarted()).setup().get();
        assertEquals("پس‌زمینه", ((Button) restarted.findViewById(R.id.btn_background)).getText().toString());
    }

    @Test
    public void exitAsksThenMovesTheTaskToTheBack() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Back alone must not finish the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());

        main.findViewById(R.id.btn_exit).performClick();
        AlertDialog dialog = Harness.dialog();
        // The exit dialog offers a negative button too; the positive one moves the task to the
        // back instead of finishing it.
        assertNotNull(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        Harness.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(main).isTaskMovedToBack());

        shadowOf(main).clickMenuItem(R.id.action_exit);
        // The exit menu item opens a new dialog rather than reusing the one already answered.
        assertNotEquals(dialog, Harness.dialog());
    }
}
