/*
 * Robolectric tests of SysDB through the application's shared instance: meta values, replacing
 * rows by ID, reNew, and the lists filtered by parent, category and favorite flag and sorted by
 * view order. Each test writes rows and then reads them back through the same database.
 */
package com.talnovik.maaking.mediastar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SysDBTest {
    /**
     * The application's instance; a new SysDB on the same application reads and writes the same
     * data, as the first test shows.
     */
    private final SysDB db = MyApplication.sysDB;

    /**
     * Collects the ID of each Category or Channel row in list order; any other row type fails the
     * cast.
     */
    private static List<Integer> ids(List<?> rows) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Object row : rows)
            ids.add(row instanceof Category ? ((Category) row).ID : ((Channel) row).ID);
        return ids;
    }

    @Test
    public void metaNeverSetReadsNullAndIsSharedByEveryInstance() {
        // A key never written reads as the string "null", not Java null; writes from any instance
        // land in one store, so the last one, 2, wins.
        assertEquals("null", db.getMeta("first_time"));
        new SysDB(RuntimeEnvironment.getApplication()).updateMeta("first_time", "1");
        db.updateMeta("first_time", "2");
        assertEquals("2", new SysDB(RuntimeEnvironment.getApplication()).getMeta("first_time"));
    }

    @Test
    public void categoriesReplaceByIdAndReNewEmptiesThem() {
        // A second insert with ID 1 replaces the first, leaving one top-level category named New.
        db.insertCategory(new Category(1, "Old", "i", 1, 0));
        db.insertCategory(new Category(1, "New", "i", 1, 0));
        db.insertChannel(new Channel(7, "C", "i", 1, "s", 1, 0));
        assertEquals("New", db.getCategory(1).Name);
        assertEquals(1, db.getCategoriesByParent(0).size());

        // reNew clears the categories but not the channel inserted above.
        db.reNew();
        assertNull(db.getCategory(1));
        assertEquals(1, db.getChannels().size());
    }

    @Test
    public void listsFilterByParentCategoryAndFavoriteInViewOrder() {
        // Categories sort by their fourth constructor argument and channels by their sixth, both
        // ascending. So parent 0 gives 2 (1) before 1 (2), and the channels run 11 (1), 10 (2), 12
        // (3), where the second insert of 12 replaced its 0. Favorites are the channels whose last
        // argument is 1.
        db.insertCategory(new Category(1, "A", "i", 2, 0));
        db.insertCategory(new Category(2, "B", "i", 1, 0));
        db.insertCategory(new Category(3, "C", "i", 1, 2));
        db.insertChannel(new Channel(10, "X", "i", 3, "s", 2, 0));
        db.insertChannel(new Channel(11, "Y", "i", 3, "s", 1, 1));
        db.insertChannel(new Channel(12, "Z", "i", 4, "s", 0, 1));
        db.insertChannel(new Channel(12, "Z", "i", 4, "s", 3, 1));

        assertEquals(Arrays.asList(2, 1), ids(db.getCategoriesByParent(0)));
        assertEquals(Arrays.asList(3), ids(db.getCategoriesByParent(2)));
        assertEquals(Arrays.asList(11, 10), ids(db.getChannelsByCategory(3)));
        assertEquals(Arrays.asList(11, 10, 12), ids(db.getChannels()));
        assertEquals(Arrays.asList(11, 12), ids(db.getFavoriteChannels()));

        // setFavorite takes 11 out and puts 10 in, and the favorites keep view order: 10 (2)
        // before 12 (3).
        db.setFavorite(11, false);
        db.setFavorite(10, true);
        assertEquals(Arrays.asList(10, 12), ids(db.getFavoriteChannels()));
    }
}
