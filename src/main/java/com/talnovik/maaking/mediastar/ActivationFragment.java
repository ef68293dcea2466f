/*
 * Checks the user's activation code against a server and decides whether to move on to
 * MainActivity. onCreateView reads the remember flag and the stored code from SysDB and hides the
 * form when the code is remembered; onStart refills the code field and, if remembered, starts
 * verification at once. getResult sends the code with the device serial, MAC and IP through the
 * shared Volley queue. verifyUser receives the response, stores the returned credentials in
 * ActivationInfo and branches on the status field. Statuses 0 and 1 save the code and lead to
 * move, which on first run updates the local database before later dialogs call move again.
 */
package com.talnovik.maaking.mediastar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationFragment extends Fragment implements View.OnClickListener
{
    /**
     * Created in onStart and shown only by move while the first-run database update runs.
     */
    ProgressDialog progressDialog;
    private Button btn_activate;
    private EditText txtActivation;
    /**
     * Holds the dialog that SetErrorDialog built last; each call replaces it, so callers show it
     * right after building it.
     */
    private AlertDialog dialog;

    /**
     * Code sent by getResult: the stored code when verifying automatically, or the typed text
     * after a button press.
     */
    private String key;
    private View view;
    /**
     * True only after a status 0 or 1 response; dialog buttons check it to decide whether closing
     * them continues to move.
     */
    private Boolean verifyingResult = false;

    private SysDB db;
    private CheckBox cbxRemember;

    /**
     * Auto-verification flag, read once in onCreateView from the remember_me metadata.
     */
    private Boolean remember = false;

    private LinearLayout contact_us;

    private ProgressBar progressBar;

    /**
     * Set when the server reports force_update as true or yes; acceptance then shows the update
     * prompt in place of the usual dialog or move.
     */
    private boolean updateAvaliable = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();

        String dbCode = db.getMeta("activation_code");

        // A stored literal "null" string is shown as an empty field.
        if (dbCode.equals("null")) dbCode = "";

        txtActivation.setText(dbCode);

        // Runs before the progress dialog is built; the request is asynchronous, so its handlers
        // run after onStart has finished.
        if (remember) getResult();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(MyApplication.getAppContext().getString(R.string.txt_updating_system_database));

        final View alertView = View.inflate(getActivity(), R.layout.alert_title, null);
        TextView txt_title = (TextView) alertView.findViewById(R.id.txtTitle);
        txt_title.setText("Progress");

        progressDialog.setCustomTitle(alertView);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_activation, container, false);

        this.view = view;

        db = new SysDB(getActivity());

        // The checkbox writes "yes" or "no", so a trimmed length of 3 means "yes" and 2 means
        // "no"; any other length also counts as not remembered.
        if (db.getMeta("remember_me").trim().length() == 3)
            remember = true;
        else remember = false;

        // Preloaded so that an automatic verification from onStart has a key without a button
        // press.
        key = db.getMeta("activation_code");

        cbxRemember = (CheckBox) view.findViewById(R.id.remember);

        cbxRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes on each toggle, so the choice is stored even if the verification that
                // follows fails.
                if (isChecked)
                    db.updateMeta("remember_me", "yes");
                else
                    db.updateMeta("remember_me", "no");
            }
        });

        // Hides the whole form while an automatic check runs; only error responses make it visible
        // again.
        if (remember) view.setVisibility(View.GONE);

        progressBar = (ProgressBar) view.findViewById(R.id.pbar);

        contact_us = (LinearLayout) view.findViewById(R.id.contact_us);

        contact_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.contact_url)));
                startActivity(browserIntent);

            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Looked up here rather than in onCreateView, so onStart and onClick depend on this step
        // having run first.
        btn_activate = (Button) getView().findViewById(R.id.btn_activate);
        txtActivation = (EditText) getView().findViewById(R.id.txt_activation_code);

        btn_activate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        int item = v.getId();

        if (item == btn_activate.getId())
        {
            // Empty or whitespace-only input is ignored, but the key below keeps the text as
            // typed, so " ab " is sent with its spaces.
            if (txtActivation.getText().toString().trim().length() == 0) return;

            // The button is swapped for the progress bar until a response or an error puts it
            // back.
            btn_activate.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            key = txtActivation.getText().toString();

            getResult();
        }
    }

    private void SetErrorDialog(String title, String msg)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(title)
                .setMessage(msg)
                .setCancelable(true);

        // Closing with OK continues to move only when the last verification succeeded.
        dialogBuilder.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        if (verifyingResult) move();
                    }
                });

        final View alertView = View.inflate(getActivity(), R.layout.alert_title, null);
        TextView txt_title = (TextView) alertView.findViewById(R.id.txtTitle);
        txt_title.setText(title);

        dialogBuilder.setCustomTitle(alertView);

        dialog = dialogBuilder.create();
    }

    /**
     * Runs on any Volley failure, such as a timeout or an HTTP error status, and restores the
     * button so the user can retry.
     */
    private void checkConnection()
    {
        SetErrorDialog(MyApplication.getAppContext().getString(R.string.txt_connection_error),
                MyApplication.getAppContext().getString(R.string.txt_check_network_connection));

        dialog.show();
        progressBar.setVisibility(View.GONE);
        btn_activate.setVisibility(View.VISIBLE);
    }

    private void getResult()
    {
        String mac_address = MyApplication.getMacAddress();
        String device_sn = MyApplication.getDeviceSN();
        String ip_address = MyApplication.getIpAddress();

        VolleySingleton volleySingleton = VolleySingleton.getInstance();
        RequestQueue requestQueue = volleySingleton.getRequestQueue();

        // The query is plain concatenation of host, key, serial, MAC and IP; Volley delivers both
        // callbacks on the main thread, so they may touch views directly.
        StringRequest request = new StringRequest(Request.Method.GET, getString(R.string.host) + "?key=" + key + "&sn=" + device_sn + "&mac=" + mac_address + "&ip=" + ip_address,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        verifyUser(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        checkConnection();
                    }
                });

        requestQueue.add(request);
    }

    private void verifyUser(String result)
    {
        try
        {
            if (result != "")
            {
                JSONObject response = new JSONObject(result);

                int repStatus = response.getInt("status");
                String repMessage = response.getString("message");

                try
                {
                    // A missing force_update key throws inside this inner try and is ignored,
                    // leaving the flag as it was.
                    if (response.getString("force_update").equals("true") || response.getString("force_update").equals("yes")) {
                        updateAvaliable = true;
                    }
                }
                catch (Exception ec){}

                // These three keys are required: if any is missing, the JSONException skips the
                // status switch and is only printed, so no dialog appears and the button stays
                // hidden.
                ActivationInfo.getInstance().username = response.getString("username");
                ActivationInfo.getInstance().password = response.getString("password");
                ActivationInfo.getInstance().expire = response.getString("expire");
                // Credentials are persisted before the status is checked, so they are stored for
                // error statuses too.
                ActivationInfo.getInstance().storeActivationInfo();

                // Statuses 0 and 1 accept the code, 2 to 4 show the server's message, and any
                // other value shows a generic cannot-connect text.
                switch (repStatus) {
                    case 0:
                        progressBar.setVisibility(View.GONE);
                        btn_activate.setVisibility(View.VISIBLE);

                        // Saving the code lets the next launch prefill it and, with remember on,
                        // verify it automatically.
                        db.updateMeta("activation_code", key);
                        ActivationInfo.getInstance().key = key;
                        verifyingResult = true;

                        String txtExpire = MyApplication.getAppContext().getString(R.string.txt_your_account_expires);

                        // The text joins the server message, a period, a newline, the localized
                        // expiry prefix and the expiry, so "OK" becomes "OK." followed by a new
                        // line with prefix and expiry.
                        SetErrorDialog(MyApplication.getAppContext().getString(R.string.txt_congratulations),
                                repMessage+".\n"+txtExpire + ActivationInfo.getInstance().expire);

                        // With an update pending, the success dialog is built but not shown; the
                        // update prompt's cancel button continues to move.
                        if (updateAvaliable)
                            showUpdateDialog();
                        else dialog.show();

                        break;

                    case 1:

                        progressBar.setVisibility(View.GONE);
                        btn_activate.setVisibility(View.VISIBLE);

                        db.updateMeta("activation_code", key);
                        ActivationInfo.getInstance().key = key;
                        verifyingResult = true;

                        // Status 1 skips the congratulations dialog and goes straight on.
                        if (updateAvaliable)
                            showUpdateDialog();
                        else move();

                        break;

                    case 2:

                        progressBar.setVisibility(View.GONE);
                        btn_activate.setVisibility(View.VISIBLE);
                        // Reveals the form hidden by auto-verification so that the user can enter
                        // another code.
                        view.setVisibility(View.VISIBLE);

                        verifyingResult = false;

                        SetErrorDialog(MyApplication.getAppContext().getString(R.string.txt_error), repMessage);
                        dialog.show();

                        break;

                    case 3:

                        progressBar.setVisibility(View.GONE);
                        btn_activate.setVisibility(View.VISIBLE);
                        view.setVisibility(View.VISIBLE);

                        verifyingResult = false;

                        SetErrorDialog(MyApplication.getAppContext().getString(R.string.txt_error), repMessage);
                        dialog.show();

                        break;

                    case 4:

                        progressBar.setVisibility(View.GONE);
                        btn_activate.setVisibility(View.VISIBLE);
                        view.setVisibility(View.VISIBLE);

                        verifyingResult = false;

                        SetErrorDialog(MyApplication.getAppContext().getString(R.string.txt_error), repMessage);
                        dialog.show();

                        break;

                    default:

                        progressBar.setVisibility(View.GONE);
                        btn_activate.setVisibility(View.VISIBLE);
                        view.setVisibility(View.VISIBLE);

                        verifyingResult = false;

                        SetErrorDialog(MyApplication.getAppContext().getString(R.string.txt_error),
                                MyApplication.getAppContext().getString(R.string.txt_cant_connect_server));
                        dialog.show();
                }
            }

        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    private void addPreference(String item, Boolean s)
    {
        // Writes to the "ms_pref" file, not the one ActivationInfo uses; commit writes
        // synchronously.
        SharedPreferences settings = getActivity().getSharedPreferences("ms_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(item, s);
        editor.commit();
    }

    private void move()
    {
        // A four-character first_time value marks the first run. It is overwritten with "1"
        // (length 1), so the next move call, from the update result dialog, takes one of the other
        // branches.
        if (MyApplication.sysDB.getMeta("first_time").length() == 4)
        {
            // Relies on the progress dialog built in onStart; showUpdateStatus dismisses it.
            progressDialog.show();
            MyApplication.sysDB.updateMeta("first_time", "1");

            updateDatabase();
        }
        else if (remember)
        {
            // Remembered users are sent on after one second. The activity may be gone by then,
            // hence the null check, and starting from the application context needs
            // FLAG_ACTIVITY_NEW_TASK.
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Activity a = getActivity();

                    if (a != null)
                    {
                        Intent intent = new Intent(a.getApplicationContext(), MainActivity.class);

                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        a.getApplication().startActivity(intent);
                    }

                }
            }, 1000);
        }
        else
        {
            // Manual activation opens MainActivity from the hosting activity without finishing it.
            getActivity().startActivity(new Intent(getActivity().getApplicationContext(), MainActivity.class));
        }
    }

    private void updateDatabase()
    {
        // Completion is reported only through this listener, which sends both outcomes to
        // showUpdateStatus.
        DBUpdater dbUpdater = new DBUpdater(MyApplication.getAppContext(), new DBUpdater.IUpdateListener() {
            @Override
            public void onSuccess() {
                showUpdateStatus(true);
            }

            @Override
            public void onFail() {
                showUpdateStatus(false);
            }
        });

        dbUpdater.execute("");
    }

    private void showUpdateStatus(Boolean success)
    {
        progressDialog.dismiss();

        if (success)
            SetErrorDialog(MyApplication.getAppContext().getString(R.string.txt_database_update),
                    MyApplication.getAppContext().getString(R.string.txt_database_updated_successfully));
        else
            SetErrorDialog(MyApplication.getAppContext().getString(R.string.txt_database_update),
                    MyApplication.getAppContext().getString(R.string.txt_database_update_error));

        // This dialog's OK button calls move again, because verifyingResult is still true after a
        // successful check.
        dialog.show();
    }

    private void showUpdateDialog()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(MyApplication.getAppContext().getString(R.string.txt_update))
                .setMessage(R.string.txt_new_update_avaliable)
                .setCancelable(true);

        dialogBuilder.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // OK only opens the store link and does not continue; only cancel leads on
                        // to move.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_link)));
                        startActivity(browserIntent);
                    }
                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (verifyingResult) move();
            }
        });

        final View alertView = View.inflate(getActivity(), R.layout.alert_title, null);
        TextView txt_title = (TextView) alertView.findViewById(R.id.txtTitle);
        txt_title.setText(R.string.txt_update);

        dialogBuilder.setCustomTitle(alertView);

        AlertDialog d = dialogBuilder.create();
        d.show();
    }

}
