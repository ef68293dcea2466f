/*
 * Runs the main screen. At creation it applies the saved language before inflating the layout,
 * sends clicks from five buttons to one handler, loads a background from the stored "bg" meta
 * value, and places a top-level CategoriesFragment whose item taps open ChannelsActivity. Buttons
 * and menu items start the channel, favorites or settings screens, or open confirmation dialogs
 * for exit and database refresh. A confirmed refresh shows a progress dialog that cannot be
 * cancelled and runs DBUpdater. Its callbacks end in showUpdateStatus, which dismisses the
 * progress dialog, refreshes the fragment on success and shows a result dialog kept in the dialog
 * field.
 */
package com.talnovik.maaking.mediastar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

    private ImageView activity_bg;
    private Button btnAllChannels, btnSettings,btnSettingss, btnRefresh, btn_exit;
    ProgressDialog progressDialog;
    /**
     * Holds the result dialog that SetErrorDialog builds and showUpdateStatus shows; the exit and
     * refresh confirmation dialogs use local variables instead.
     */
    private AlertDialog dialog;
    private CategoriesFragment categoriesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView so the inflated layout and its string resources use the
        // chosen locale.
        setLanguage();
        setContentView(R.layout.activity_main);
        activity_bg = (ImageView) findViewById(R.id.activityBG);
        String bg = MyApplication.sysDB.getMeta("bg");
        btnAllChannels = (Button) findViewById(R.id.btn_allChannels);
        btnAllChannels.setOnClickListener(this);
        btnSettings = (Button) findViewById(R.id.btn_settings);
        btnSettings.setOnClickListener(this);
        // This second settings button has no action of its own; its click is forwarded to
        // btnSettings in onClick.
        btnSettingss = (Button) findViewById(R.id.btn_settingss);
        btnSettingss.setOnClickListener(this);
        btnRefresh = (Button) findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(this);
        btn_exit = (Button) findViewById(R.id.btn_exit);
        btn_exit.setOnClickListener(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Updating System Database...");
        progressDialog.setCancelable(false);
        // The progress dialog takes the shared alert_title layout as its header, with the text set
        // to "Progress".
        View title = View.inflate(this, R.layout.alert_title, null);
        TextView txt_title = (TextView) title.findViewById(R.id.txtTitle);
        txt_title.setText("Progress");
        progressDialog.setCustomTitle(title);

        // A stored value whose trimmed length is exactly four characters means no custom image and
        // falls back to the default; any other value is parsed as a content URI, and a failed load
        // also falls back to the default.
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
        // Sets the application-wide static context to this activity.
        MyApplication.context = this;
        prepareCategoriesFragment();
        // Shows the expiry value held by the ActivationInfo singleton each time this activity is
        // created.
        Toast.makeText(this, "Your account expires on : " + ActivationInfo.getInstance().expire, Toast.LENGTH_LONG).show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The list position becomes the category extra: tapping the third item sends PARENT_CATEGORY 2
     * to ChannelsActivity.
     */
    AdapterView.OnItemClickListener mainCategoriesListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Intent channelsIntent = new Intent(getApplicationContext(), ChannelsActivity.class);
            channelsIntent.putExtra("PARENT_CATEGORY", i);
            startActivity(channelsIntent);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item reuses the button's click, so menu and button go through the same
        // onClick branch.
        if (id == R.id.action_settings) {
            btnSettings.performClick();
        } else if (id == R.id.action_exit) {
            ShowExitDialog();
        } else if (id == R.id.action_favorites) {
            Intent favIntent = new Intent(getApplicationContext(), AFChannelsActivity.class);
            // AFChannelsActivity receives REQUEST -2 here and -1 from the all-channels button.
            favIntent.putExtra("REQUEST", -2);
            startActivity(favIntent);
        }

        // Every item, handled or not, returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    private void ShowExitDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Exit").setMessage("are you sure you want to exit?").setCancelable(true);
        dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Exit();
            }
        });
        dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        View view = View.inflate(this, R.layout.alert_title, null);
        dialogBuilder.setCustomTitle(view);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void Exit() {
        // Sends the whole task to the background without finishing the activity, so a later return
        // resumes this same instance.
        moveTaskToBack(true);
    }

    private void prepareCategoriesFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        categoriesFragment = new CategoriesFragment();
        categoriesFragment.setContext(this);
        categoriesFragment.setOnItemClickListener(mainCategoriesListener);
        Bundle args = new Bundle();
        // Marks the fragment as the top level with parent id 0, as opposed to a child category
        // list.
        args.putBoolean("IS_CHILD", false);
        args.putInt("PARENT_ID", 0);
        categoriesFragment.setArguments(args);
        fragmentTransaction.replace(R.id.categories_holder, categoriesFragment);
        fragmentTransaction.commit();
    }

    /**
     * Back is ignored, so leaving the screen goes through the exit dialog, reached from the exit
     * button or menu item.
     */
    @Override
    public void onBackPressed() {
    }

    private void goSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and on each return from another screen, so a background
        // changed in settings appears without recreating the activity.
        String bg = MyApplication.sysDB.getMeta("bg");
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
    }

    @Override
    public void onClick(View view) {
        int viewID = view.getId();
        // Clicks are told apart by comparing view ids against the stored buttons.
        if (viewID == btnAllChannels.getId()) {
            Intent allChannelsIntent = new Intent(getApplicationContext(), AFChannelsActivity.class);
            allChannelsIntent.putExtra("REQUEST", -1);
            startActivity(allChannelsIntent);
        } else if (viewID == btnSettings.getId()) {
            Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(settingsIntent);
        } else if (viewID == btnSettingss.getId()) {
            btnSettings.performClick();
        } else if (viewID == btnRefresh.getId()) {
            ShowConfirmDialog();
        } else if (viewID == btn_exit.getId()) {
            ShowExitDialog();

        }
    }

    private void ShowConfirmDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.txt_update).setMessage(R.string.txt_database_update_confirm).setCancelable(true);
        dialogBuilder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The confirmation is dismissed before the progress dialog appears, and the
                // progress dialog stays up until a DBUpdater callback reaches showUpdateStatus.
                dialogInterface.dismiss();
                progressDialog.show();
                DBUpdater updater = new DBUpdater(getApplicationContext(), new DBUpdater.IUpdateListener() {
                    @Override
                    public void onSuccess() {
                        showUpdateStatus(true);
                    }

                    @Override
                    public void onFail() {
                        showUpdateStatus(false);
                    }
                });
                updater.execute("");
            }
        });
        dialogBuilder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        View title = View.inflate(this, R.layout.alert_title, null);
        TextView txt_title = (TextView) title.findViewById(R.id.txtTitle);
        txt_title.setText(R.string.txt_database_update);
        dialogBuilder.setCustomTitle(title);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Builds the dialog and stores it in the dialog field but does not show it; the caller must
     * call dialog.show() afterwards.
     */
    private void SetErrorDialog(String title, String msg) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title).setMessage(msg).setCancelable(true);
        dialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        View view = View.inflate(this, R.layout.alert_title, null);
        TextView txt_title = (TextView) view.findViewById(R.id.txtTitle);
        txt_title.setText(title);
        dialogBuilder.setCustomTitle(view);
        dialog = dialogBuilder.create();
    }

    private void setDefaultBG() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Wide screens get the large image: a width of 1920 uses bg, while exactly 1280 or less
        // uses bg_s.
        if (metrics.widthPixels > 1280) {
            activity_bg.setImageResource(R.drawable.bg);
        } else {
            activity_bg.setImageResource(R.drawable.bg_s);
        }
    }

    private void setLanguage() {
        SharedPreferences preferences = getSharedPreferences("MS", MODE_APPEND);
        int lang = preferences.getInt("LANGUAGE", 0);
        Log.i("language", lang + "");
        Locale loc = null;
        // Stored values 0, 1 and 2 select US English, Arabic and Persian; with nothing saved, 0
        // gives English.
        switch (lang) {
            case 0:
                loc = new Locale("en", "US");
                break;
            case 1:
                loc = new Locale("ar");
                break;
            case 2:
                loc = new Locale("fa");
                break;
        }
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The locale change is applied to the shared Resources configuration, so it affects
        // resources loaded after this call.
        conf.locale = loc;
        res.updateConfiguration(conf, dm);


    }

    /**
     * The progress dialog goes with the screen, for example when it turns during an update.
     */
    @Override
    protected void onDestroy() {
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Called from DBUpdater's callbacks; the progress dialog is dismissed before the result dialog
     * is shown. A screen already destroyed shows nothing.
     */
    private void showUpdateStatus(Boolean success) {
        if (isDestroyed())
            return;
        progressDialog.dismiss();
        if (success) {
            categoriesFragment.refreshAdapter();
            SetErrorDialog(MyApplication.getAppContext().getString(R.string.txt_database_update), MyApplication.getAppContext().getString(R.string.txt_database_updated_successfully));
        } else {
            SetErrorDialog(MyApplication.getAppContext().getString(R.string.txt_database_update), MyApplication.getAppContext().getString(R.string.txt_database_update_error));
        }
        dialog.show();
    }
}
