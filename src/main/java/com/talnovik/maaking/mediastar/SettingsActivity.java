/*
 * Shows the settings screen: a background image and two buttons that open the background and
 * language dialogs. onCreate applies the stored language before inflating the layout, so the
 * layout's strings resolve in that language. The background is always drawn from meta "bg" in
 * SysDB: onResume redraws it, and a picked image is first written to meta and then read back by
 * showBG, so the stored value is the one source of what is shown.
 */
package com.talnovik.maaking.mediastar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Locale;

/**
 * Hosts ChangeBackgroundDialog and ChooseLanguageDialog. The image picked in the background dialog
 * comes back here with request code 1 and is stored in meta "bg".
 */
public class SettingsActivity extends FragmentActivity implements View.OnClickListener {
    private ImageView activity_bg;
    private Button btnBackground, btnLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ChooseLanguageDialog restarts this activity, so the new language applies here.
        setLanguage();
        setContentView(R.layout.activity_settings);
        activity_bg = (ImageView) findViewById(R.id.activityBG);
        btnBackground = (Button) findViewById(R.id.btn_background);
        btnBackground.setOnClickListener(this);
        btnLanguage = (Button) findViewById(R.id.btn_language);
        btnLanguage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids are compared with the two buttons' own ids, so a click from any other view opens
        // nothing.
        if (id == btnBackground.getId())
            new ChangeBackgroundDialog().show(getSupportFragmentManager(), "background");
        else if (id == btnLanguage.getId())
            new ChooseLanguageDialog().show(getSupportFragmentManager(), "language");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick does not return RESULT_OK, so the stored background is left as it was.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // Only the URI's text is stored, not the image, so showBG has to load the image again
            // through the content resolver each time.
            MyApplication.sysDB.updateMeta("bg", data.getData().toString());
            showBG();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading meta on every resume picks up a "bg" value stored while this screen was not in
        // front.
        showBG();
    }

    /**
     * As on the other screens: a four-character "bg" means the bundled image, anything else is an
     * image URI, and one that can't be read falls back to the bundled image.
     */
    private void showBG() {
        String bg = MyApplication.sysDB.getMeta("bg");
        // The trim comes before the length check, and the "null" that getMeta returns for a value
        // never stored is four characters long, so a background never chosen also lands on the
        // bundled image.
        if (bg.trim().length() != 4) {
            try {
                activity_bg.setImageBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(bg)));
                return;
            } catch (IOException e) {
                // A URI that can't be read is only logged; control falls through to the bundled
                // image below.
                e.printStackTrace();
            }
        }
        // Screens wider than 1280 pixels get R.drawable.bg and others get R.drawable.bg_s; for
        // example, 1920 wide takes bg, while exactly 1280 takes bg_s.
        activity_bg.setImageResource(getResources().getDisplayMetrics().widthPixels > 1280 ? R.drawable.bg : R.drawable.bg_s);
    }

    private void setLanguage() {
        Locale locale = null;
        SharedPreferences preferences = getSharedPreferences("MS", Context.MODE_APPEND);
        // LANGUAGE 0, which is also the value when nothing is stored, gives US English; 1 gives
        // Arabic and 2 gives Persian.
        switch (preferences.getInt("LANGUAGE", 0)) {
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
        Configuration conf = resources.getConfiguration();
        conf.locale = locale;
        // The updated configuration is seen by resources read after this call, which is why it
        // runs before setContentView.
        resources.updateConfiguration(conf, resources.getDisplayMetrics());
    }
}
