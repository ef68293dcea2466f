package com.talnovik.maaking.mediastar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenShowsTopLevelCategoriesInViewOrder() throws Exception {
        MainActivity main = Harness.updatedMain();

        GridView grid = main.findViewById(R.id.categoriesList);
        List<String> names = new ArrayList<String>();
        for (Category category : ((CategoriesListAdapter) grid.getAdapter()).categories)
            names.add(category.Name);
        assertEquals(Arrays.asList("Sports", "Movies", "News"), names);
        assertEquals(3, grid.getAdapter().getCount());

        ImageView bg = main.findViewById(R.id.activityBG);
        assertEquals(R.drawable.bg_s, shadowOf(bg.getDrawable()).getCreatedFromResId());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your account expires on : "));
    }
}
