/*
 * Shows the categories under one parent as a grid, and opens ChannelsActivity with the chosen
 * category's ID. The parent comes from the PARENT_ID argument only when IS_CHILD is true;
 * otherwise it is 0. Every resume recomputes the column count from the screen width and reloads
 * the list from the shared database, so changes made while the fragment was paused appear. The
 * adapter is built with the context given through setContext.
 */
package com.talnovik.maaking.mediastar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.util.List;

public class CategoriesFragment extends Fragment {

    private GridView categoriesList;
    private CategoriesListAdapter adapter;

    AdapterView.OnItemClickListener itemClickListener;

    /**
     * Public and read by the click handler; it must stay the same list the adapter shows, so that
     * a position maps to the right category.
     */
    public List<Category> categories;

    /**
     * Stays 0 unless the arguments mark this as a child grid.
     */
    private int parentId = 0;
    private Boolean isChild = false;

    private Context context = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_categories, container, false);

        Bundle bundle = this.getArguments();

        if (bundle != null)
        {
            int pid = bundle.getInt("PARENT_ID");
            Boolean child = bundle.getBoolean("IS_CHILD");

            // PARENT_ID is ignored without IS_CHILD, so the fragment falls back to parent 0.
            if (child)
            {
                parentId = pid;
                isChild = child;
            }
        }

        categoriesList = (GridView) view.findViewById(R.id.categoriesList);
        categoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(getActivity().getApplicationContext(), ChannelsActivity.class);
                // position indexes categories directly, so this list and the grid's rows must stay
                // in step.
                intent.putExtra("PARENT_CATEGORY", categories.get(position).ID);

                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int dp = convertPxToDp(metrics.widthPixels);

        // dp / 130 is integer division, so Math.round has nothing to round: 1920 pixels at an xdpi
        // of 320 gives 960 dp and 7 columns, and widths under 130 dp give 0.
        int cols = Math.round(dp / 130);

        categoriesList.setNumColumns(cols);

        // Resets the layout parameters to full width and content height on every resume.
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        categoriesList.setLayoutParams(rlp);

        startPopulation();
    }

    private int convertPxToDp(int px)
    {
        // Uses the system display's horizontal dpi rather than its density bucket; DENSITY_DEFAULT
        // is 160, so an xdpi of 320 divides pixels by 2.
        return Math.round(px / (Resources.getSystem().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    private void startPopulation()
    {
        try
        {
            categories = MyApplication.sysDB.getCategoriesByParent(parentId);

            // The grid always gets the list just read, so an empty one clears it and clicks index
            // what is shown. Exceptions during loading are swallowed.
            populateGridView(categories);

        }catch (Exception e){}
    }

    private void populateGridView(List<Category> categories)
    {
        // A new adapter is created on each load rather than updating the old one.
        adapter = new CategoriesListAdapter(context, R.layout.categories_list_item, categories);
        categoriesList.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private void adjustGridSize(GridView grid)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float xpi = metrics.xdpi;
        float ypi = metrics.ydpi;

        // Worked example: an xdpi of 400 and a ydpi of 300 give 2 columns and 2 rows, so the grid
        // is 185 by 250 pixels and shows 1 column.
        int columns = (int) (xpi / 180);
        int rows = (int) (ypi / 125);

        float w = 185 * (columns - 1);
        float h = 125 * rows;

        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                (int) w,
                (int) h);

        // Centred within its FrameLayout parent.
        rlp.gravity = Gravity.CENTER;

        grid.setLayoutParams(rlp);

        grid.setNumColumns(columns - 1);
    }

    /**
     * Must be set before onResume, since populateGridView passes this context to the adapter for
     * inflating rows.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Shows what a database update brought. Every resume sets the adapter, so it is there; it
     * reloads, and the click listener reads the same list.
     */
    public void refreshAdapter()
    {
        adapter.updateDataset();
        categories = adapter.categories;
    }
}
