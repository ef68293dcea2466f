/*
 * Exercises the channel screens end to end under Robolectric. Each test starts from MainActivity
 * after Harness.updatedMain has filled the database from StubServer, then opens ChannelsActivity
 * or AFChannelsActivity with the intent the click started. The tests cover category navigation,
 * the search filter, the all and favorites lists, and the row icons, which come either from URLs
 * or from Base64 data. Harness.shown reads the adapter's filtered list, so the names compared are
 * the ones the list shows after any search. The expected names and counts match the data the
 * server returns.
 */
package com.talnovik.maaking.mediastar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checking the intent's target first makes a click that opened the wrong screen fail here
        // rather than at a later lookup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the lists are filled before the test
        // reads them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void search(Activity activity, String text) throws Exception {
        ListView list = activity.findViewById(R.id.channelsList);
        // The list is taken before the search, so waitFor can tell when the filter, which Android
        // runs off the main thread, has published its result.
        List<String> before = Harness.shown(list);
        ((EditText) activity.findViewById(R.id.txt_search)).setText(text);
        // This waits for a change, so a search whose result equals the previous list would time
        // out.
        Harness.waitFor(() -> !Harness.shown(list).equals(before));
    }

    @Test
    public void gridItemOpensItsCategoryWithSubCategoriesAndChannels() throws Exception {
        MainActivity main = Harness.updatedMain();
        GridView grid = main.findViewById(R.id.categoriesList);
        // Position 0 of the grid is Sports, whose id 2 comes back as PARENT_CATEGORY.
        grid.performItemClick(null, 0, 0);
        Intent intent = Harness.nextStarted();
        assertEquals(2, intent.getIntExtra("PARENT_CATEGORY", 0));

        ChannelsActivity channels = open(ChannelsActivity.class, intent);
        assertEquals("Sports", ((Button) channels.findViewById(R.id.btn_name)).getText().toString());
        ListView side = channels.findViewById(R.id.list_subCatefories);
        List<String> sideNames = new ArrayList<String>();
        for (int i = 0; i < side.getAdapter().getCount(); i++)
            sideNames.add(((TextView) side.getAdapter().getView(i, null, side)).getText().toString());
        // The parent comes first in the side list, followed by its sub-categories.
        assertEquals(Arrays.asList("Sports", "Tennis", "Football"), sideNames);
        ListView list = channels.findViewById(R.id.channelsList);
        assertEquals(Arrays.asList("Sport Extra", "Sports One"), Harness.shown(list));

        // Position 2 is Football, so the list switches to that category's single channel.
        side.performItemClick(null, 2, 0);
        assertEquals(Arrays.asList("Football Live"), Harness.shown(list));

        channels.findViewById(R.id.btn_categories).performClick();
        // The categories button finishes this screen, which goes back to MainActivity's grid.
        assertTrue(channels.isFinishing());

        // A turn brings the screen up again, with the channel list that the system restores.
        ActivityController<ChannelsActivity> turned = Robolectric.buildActivity(ChannelsActivity.class, intent).setup();
        // recreate destroys the activity and builds it again, as a rotation does; the title must
        // come back from the same intent.
        turned.recreate();
        assertEquals("Sports", ((Button) turned.get().findViewById(R.id.btn_name)).getText().toString());

        // With no category given, it opens on parent 0: the top-level categories in the side list.
        ListView none = Robolectric.setupActivity(ChannelsActivity.class).findViewById(R.id.list_subCatefories);
        // The three top-level categories are Sports, Movies and News.
        assertEquals(3, none.getAdapter().getCount());
    }

    @Test
    public void searchKeepsChannelsWhoseNameContainsTheTextInAnyCase() throws Exception {
        MainActivity main = Harness.updatedMain();
        main.findViewById(R.id.btn_allChannels).performClick();
        AFChannelsActivity all = open(AFChannelsActivity.class, Harness.nextStarted());
        // The upper-case "NEWS" still matches "World News" and "Business News".
        search(all, "NEWS");
        assertEquals(Arrays.asList("World News", "Business News"), Harness.shown(all.findViewById(R.id.channelsList)));
        // Each search starts again from the whole list, not from the last result.
        search(all, "sport");
        assertEquals(Arrays.asList("Sport Extra", "Sports One"), Harness.shown(all.findViewById(R.id.channelsList)));
        search(all, "");
        // The empty text brings back all 8 channels.
        assertEquals(8, Harness.shown(all.findViewById(R.id.channelsList)).size());

        ((GridView) main.findViewById(R.id.categoriesList)).performItemClick(null, 1, 0);
        ChannelsActivity movies = open(ChannelsActivity.class, Harness.nextStarted());
        search(movies, "hd");
        // On the Movies screen, "hd" leaves a single channel.
        assertEquals(Arrays.asList("Action Movies HD"), Harness.shown(movies.findViewById(R.id.channelsList)));
    }

    @Test
    public void allChannelsListsEveryChannel() throws Exception {
        Harness.updatedMain().findViewById(R.id.btn_allChannels).performClick();
        Intent intent = Harness.nextStarted();
        // -1 is the all-channels request, the same value that ChannelsFragment's CID uses for all.
        assertEquals(-1, intent.getIntExtra("REQUEST", 0));
        ListView list = open(AFChannelsActivity.class, intent).findViewById(R.id.channelsList);
        assertEquals(8, Harness.shown(list).size());
    }

    @Test
    public void aClickedChannelIsMarkedAsFavoriteAndUnmarkedAgain() throws Exception {
        MainActivity main = Harness.updatedMain();
        main.findViewById(R.id.btn_allChannels).performClick();
        ListView all = open(AFChannelsActivity.class, Harness.nextStarted()).findViewById(R.id.channelsList);
        String first = Harness.shown(all).get(0);
        // The first channel is not yet a favorite after the update, so this click marks it and
        // shows the "added" toast.
        all.performItemClick(null, 0, 0);
        assertEquals(main.getString(R.string.txt_added_to_favorites), ShadowToast.getTextOfLatestToast());

        // The options menu's favorites item starts the same screen with REQUEST -2.
        shadowOf(main).clickMenuItem(R.id.action_favorites);
        Intent intent = Harness.nextStarted();
        assertEquals(-2, intent.getIntExtra("REQUEST", 0));
        ListView favorites = open(AFChannelsActivity.class, intent).findViewById(R.id.channelsList);
        // Only the channel just marked is listed as a favorite.
        assertEquals(Arrays.asList(first), Harness.shown(favorites));

        favorites.performItemClick(null, 0, 0);
        assertEquals(main.getString(R.string.txt_removed_from_favorites), ShadowToast.getTextOfLatestToast());
        // The second click unmarks the channel, and the favorites list reloads, so it is empty
        // without reopening the screen.
        assertTrue(Harness.shown(favorites).isEmpty());

        ((GridView) main.findViewById(R.id.categoriesList)).performItemClick(null, 0, 0);
        // The favorites button on a category screen asks for the same -2 list.
        open(ChannelsActivity.class, Harness.nextStarted()).findViewById(R.id.btn_favorites).performClick();
        assertEquals(-2, Harness.nextStarted().getIntExtra("REQUEST", 0));
    }

    /**
     * Builds a row for every item, then waits until each row's ImageView holds a BitmapDrawable
     * with a bitmap, whether that bitmap was decoded from Base64 or loaded from a URL.
     */
    private static void assertIconsShow(Adapter adapter, ListView parent) throws Exception {
        List<ImageView> images = new ArrayList<ImageView>();
        for (int i = 0; i < adapter.getCount(); i++)
            images.add((ImageView) adapter.getView(i, null, parent).findViewById(R.id.image));
        Harness.waitFor(() -> {
            for (ImageView image : images)
                if (image.getDrawable() == null || ((BitmapDrawable) image.getDrawable()).getBitmap() == null)
                    return false;
            return true;
        });
    }

    private static Bitmap bitmap(View row) {
        Drawable drawable = ((ImageView) row.findViewById(R.id.image)).getDrawable();
        // The result is null while a row has no drawable, such as before a URL load has finished.
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    /** A row reused for a Base64 icon while its URL icon still loads keeps the Base64 one. */
    private static void assertReusedRowKeepsItsIcon(Adapter adapter, List<String> icons) throws Exception {
        // These loops find the first URL icon and the first icon that is not a URL; the list must
        // hold at least one of each, or the index runs past its end.
        int url = 0, data = 0;
        while (!icons.get(url).startsWith("http")) url++;
        while (icons.get(data).startsWith("http")) data++;
        // Binding a fresh row to the URL item starts the load for that URL.
        View reused = adapter.getView(url, null, null);
        // Rebinding the same view to the Base64 item sets its decoded bitmap straight away.
        adapter.getView(data, reused, null);
        Bitmap own = bitmap(reused);
        // A second, fresh row for the URL item; when its bitmap arrives, the URL request has
        // answered.
        View loaded = adapter.getView(url, null, null);
        Harness.waitFor(() -> bitmap(loaded) != null);
        // By then the first row's URL load has answered as well, and the reused row must still
        // hold the same Base64 bitmap object, not the loaded one.
        assertSame(own, bitmap(reused));
    }

    @Test
    public void iconsLoadFromUrlsAndDecodeFromBase64() throws Exception {
        MainActivity main = Harness.updatedMain();
        // A new image cache, so that the URL icons load while the rows are reused.
        Harness.startServer();
        List<String> icons = new ArrayList<String>();
        // Parent 0 gives the top-level categories, the same ones that MainActivity's grid shows.
        List<Category> categories = MyApplication.sysDB.getCategoriesByParent(0);
        for (Category category : categories)
            icons.add(category.Image);
        assertReusedRowKeepsItsIcon(new CategoriesListAdapter(main, R.layout.categories_list_item, categories), icons);
        // CID -1 builds the adapter over every channel.
        ChannelsListAdapter channels = new ChannelsListAdapter(main, R.layout.channels_list_item, -1);
        icons.clear();
        for (Channel channel : channels.getFilteredList())
            icons.add(channel.Image);
        assertReusedRowKeepsItsIcon(channels, icons);

        // Sports' icon is Base64 data, Movies' and News' are URLs; the channels have both kinds too.
        assertIconsShow(((GridView) main.findViewById(R.id.categoriesList)).getAdapter(), null);
        main.findViewById(R.id.btn_allChannels).performClick();
        ListView all = open(AFChannelsActivity.class, Harness.nextStarted()).findViewById(R.id.channelsList);
        assertIconsShow(all.getAdapter(), all);
    }
}
