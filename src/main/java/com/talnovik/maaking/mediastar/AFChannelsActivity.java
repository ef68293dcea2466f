/*
 * Shows a channel list fragment for the category number passed in the REQUEST extra, and filters
 * it live as the user types in the search box. onCreate applies the stored language before
 * inflating the layout, then creates and attaches the fragment and keeps a reference to it so the
 * text watcher can call its filter. Each resume reloads the background from the "bg" metadata in
 * the shared database. When that value selects no image or cannot be read, it falls back to a
 * bundled drawable picked by screen width. The categories button just finishes the activity.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Locale;

public class AFChannelsActivity extends FragmentActivity implements View.OnClickListener
{
    private Button btn_categories;

    private EditText txtSearch;
    /**
     * Category ID from the launching intent, or -1 when the extra is absent; it is forwarded to
     * the fragment as its CID argument.
     */
    private int request;
    /**
     * Kept after attaching so that search text reaches the same fragment instance that is on
     * screen.
     */
    private ChannelsFragment channelsFragment;

    private ImageView activity_bg;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The locale must be set before setContentView, or the layout would be inflated with
        // strings from the previous configuration.
        setLanguage();

        setContentView(R.layout.activity_afchannels);

        activity_bg = (ImageView) findViewById(R.id.activityBG);

        btn_categories = (Button) findViewById(R.id.btn_categories);
        btn_categories.setOnClickListener(this);

        Intent intent = getIntent();
        request = intent.getIntExtra("REQUEST", -1);

        prepareChannelsFragment(request);

        txtSearch = (EditText) findViewById(R.id.txt_search);

        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole current text is passed on each change, not only the edited span, so
                // the filter works from the full query every time.
                if (channelsFragment != null)
                    channelsFragment.filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_afchannels, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void prepareChannelsFragment(int item)
    {
        channelsFragment = new ChannelsFragment();
        // The context is handed over before the transaction, so the fragment already has it when
        // it is attached.
        channelsFragment.setContext(this);

        Bundle bundle = new Bundle();
        bundle.putInt("CID", item);
        channelsFragment.setArguments(bundle);

        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // replace removes any fragment already in channels_holder, so only one list is shown;
        // commit is asynchronous and takes effect on a later main-thread pass.
        transaction.replace(R.id.channels_holder, channelsFragment);
        transaction.commit();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        String bg = MyApplication.sysDB.getMeta("bg");

        // Any value whose trimmed length is not exactly four is treated as an image URI; a
        // four-character value selects the default background.
        if (bg.trim().length() != 4)
        {
            try {
                // Loads the full-size bitmap on the main thread; a missing or unreadable URI
                // throws IOException and falls back to the default image.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(bg));

                activity_bg.setImageBitmap(bitmap);
            } catch (IOException e)
            {
                setDefaultBG();

                e.printStackTrace();
            }
        }
        else
        {
            setDefaultBG();
        }
    }

    @Override
    public void onClick(View v) {
        int item = v.getId();

        // Finishing returns to whichever activity launched this one.
        if (item == btn_categories.getId())
            finish();

    }

    private void setLanguage()
    {
        Locale locale = null;

        SharedPreferences preferences = getSharedPreferences("MS", Context.MODE_APPEND);
        int language = preferences.getInt("LANGUAGE", 0);

        Log.i("language", language + "");

        // LANGUAGE 0 gives US English, 1 Arabic and 2 Persian; any other value leaves locale null,
        // and that null is what gets assigned.
        switch (language)
        {
            case 0:
                locale = new Locale("en", "US");

                break;

            case 1:
                locale = new Locale("ar");

                break;

            case 2:
                locale = new Locale("fa");

                break;
        }

        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        // Changing the shared Resources configuration affects later lookups through these
        // resources, not views that are already inflated.
        conf.locale = locale;
        resources.updateConfiguration(conf, dm);
    }

    private void setDefaultBG()
    {
        // Compares raw pixels: a screen 1920 pixels wide gets bg, and one exactly 1280 wide gets
        // bg_s.
        if (getResources().getDisplayMetrics().widthPixels > 1280)
        {
            activity_bg.setImageResource(R.drawable.bg);
        }
        else
        {
            activity_bg.setImageResource(R.drawable.bg_s);
        }
    }

}
