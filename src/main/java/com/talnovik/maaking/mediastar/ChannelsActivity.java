/*
 * Lists the sub-categories of one parent category beside a channels fragment that shows the
 * channels of the selected one, with a search box that filters those channels by name. The parent
 * ID comes from the PARENT_CATEGORY intent extra, or 0 when it is absent. Clicking a sub-category
 * records it in current_category and tells the fragment to switch, and that ID survives recreation
 * through the saved state. onResume reloads the stored background and re-selects the current
 * category. The UI locale comes from the LANGUAGE preference and is applied before the layout is
 * inflated.
 */
package com.talnovik.maaking.mediastar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ChannelsActivity extends FragmentActivity implements View.OnClickListener {
    private Button btn_categories, btn_name, btnFavorites;
    private EditText txtSearch;
    private ListView subCategoriesList;
    private ChannelsFragment channelsFragment;
    private List<Category> categoryList;
    private int parentCategory;
    private SubCategoriesAdapter adapter;

    private int current_category;
    private ImageView activity_bg;

    /**
     * Kept so current_category can be restored after the list is built; it is null on a first
     * launch.
     */
    Bundle sis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView so the layout inflates with the chosen locale's
        // resources.
        setLanguage();
        setContentView(R.layout.activity_channels);
        sis = savedInstanceState;

        activity_bg = (ImageView) findViewById(R.id.activityBG);

        parentCategory = getIntent().getIntExtra("PARENT_CATEGORY", 0);
        btn_categories = (Button) findViewById(R.id.btn_categories);
        btn_categories.setOnClickListener(this);
        btn_name = (Button) findViewById(R.id.btn_name);
        // When no category row matches, c is null: the name button keeps its layout text and no
        // parent entry heads the list.
        Category c = MyApplication.sysDB.getCategory(parentCategory);
        if (c != null)
            btn_name.setText(c.Name);

        btnFavorites = (Button) findViewById(R.id.btn_favorites) ;
        btnFavorites.setOnClickListener(this);

        txtSearch = (EditText)findViewById(R.id.txt_search);

        categoryList = MyApplication.sysDB.getCategoriesByParent(parentCategory);
        // The parent, when it has a row, goes first, so list position 0 shows its own channels.
        if (c != null)
            categoryList.add(0, c);
        // A saved CURRENT_CATEGORY wins over the parent, so recreation keeps the user's last pick.
        current_category = parentCategory;
        if (sis != null)
            current_category = sis.getInt("CURRENT_CATEGORY", current_category);
        Log.i("SubCategoriesCount", categoryList.size() + " ");
        subCategoriesList = (ListView) findViewById(R.id.list_subCatefories);
        subCategoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight onto categoryList, with the parent at position 0 when it
                // has a row. channelsFragment is set whenever the list has items, which is the
                // only time a row can be clicked.
                current_category = categoryList.get(position).ID;
                channelsFragment.setCategory(categoryList.get(position).ID);
            }
        });

        adapter = new SubCategoriesAdapter(this, R.layout.sub_category_list_item, categoryList);

        subCategoriesList.setAdapter(adapter);

        // first category on start...
        if (categoryList != null && categoryList.size() > 0){
            // The fragment is built for current_category, which may be a restored sub-category
            // rather than the first entry.
            prepareChannelsFragment(current_category);
        }

        try {
            txtSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // This uses the same size check that guards prepareChannelsFragment, so
                    // filtering only happens once a fragment exists.
                    if (channelsFragment != null && categoryList != null && categoryList.size() > 0) {
                        channelsFragment.filter(s);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }catch (Exception e){
            Log.i("Error", e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_channels, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed but does nothing.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call creates a new fragment and replaces whatever is in channels_holder. The category
     * is passed as the CID argument.
     */
    private void prepareChannelsFragment(int category) {
        channelsFragment = new ChannelsFragment();
        channelsFragment.setContext(getApplicationContext());
        Bundle args = new Bundle();
        args.putInt("CID", category);
        channelsFragment.setArguments(args);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.channels_holder, channelsFragment);
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Categories closes this activity and returns to whatever launched it.
        if (id == btn_categories.getId()) {
            finish();
        }else if (id == btnFavorites.getId()){
            // open new channels activity to show favorites list
            Intent intent = new Intent(getApplicationContext(), AFChannelsActivity.class);
            // -2 is the code ChannelsListAdapter uses to load favorite channels instead of a
            // category.
            intent.putExtra("REQUEST", -2);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String bg = MyApplication.sysDB.getMeta("bg");
        // A trimmed value of exactly four characters, such as the "null" stored by
        // ChangeBackgroundDialog, selects the default image. Any other value is parsed as a
        // content URI and decoded, and if it cannot be read the default is shown.
        if (bg.trim().length() != 4) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(bg));
                activity_bg.setImageBitmap(bitmap);
            } catch (IOException e) {
                setDefaultBG();
                e.printStackTrace();
            }
        } else {
            setDefaultBG();
        }
        // Reloads the selected category on every resume. channelsFragment is unset only when the
        // category has neither a row nor sub-categories.
        if (channelsFragment != null)
            channelsFragment.setCategory(current_category);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the recreated activity reopens the same category.
        outState.putInt("CURRENT_CATEGORY", current_category);
    }

    private void setLanguage() {
        Locale locale = null;
        SharedPreferences shared = getSharedPreferences("MS", Context.MODE_APPEND);
        // Codes 0, 1 and 2 match the choices saved by ChooseLanguageDialog. 0 is also the result
        // when nothing is saved.
        int language = shared.getInt("LANGUAGE", 0);
        Log.i("language", "" + language);
        switch (language) {
            case 0:
                locale = new Locale("en", "US");
                break;
            case 1:
                locale = new Locale("ar");
                break;
            case 2:
                locale = new Locale("fa");
                break;
            default:
                break;
        }
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

    private void setDefaultBG() {
        int width_screen = getResources().getDisplayMetrics().widthPixels;
        // Screens wider than 1280 px get the bg drawable and others get bg_s: 1920 px selects bg,
        // and 1280 px selects bg_s.
        if (width_screen > 1280) {
            activity_bg.setImageResource(R.drawable.bg);
        } else {
            activity_bg.setImageResource(R.drawable.bg_s);
        }
    }
}
