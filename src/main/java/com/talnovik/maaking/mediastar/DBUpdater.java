/*
 * Refreshes the local category and channel tables from the server with two parallel HTTP requests
 * and reports the outcome through IUpdateListener. doInBackground only queues the two Volley GET
 * requests. Each response parses a JSON array, inserts one row per item and sets a finished flag.
 * onPostExecute polls every two seconds until both flags are set, then sets status to true and
 * calls onSuccess. A failed request and most parse failures go through stopForError, which calls
 * onFail once, stops the polling and cancels the task.
 */
package com.talnovik.maaking.mediastar;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBUpdater extends AsyncTask<String, Void, Void> {

    private Context context;
    private SysDB sysDB;
    private VolleySingleton volleySingleton;
    private RequestQueue requestQueue;
    private Handler handler;
    private IUpdateListener updateListener;

    public Boolean status = false;

    private Boolean categories_finish = false;
    private Boolean channels_finish = false;

    Boolean running = true;

    public DBUpdater(Context context, IUpdateListener listener) {

        // Lifts StrictMode checks for the thread that builds the updater, so disk and network work
        // on that thread draws no penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.context = context;
        this.updateListener = listener;
        this.sysDB = new SysDB(context);
        this.volleySingleton = VolleySingleton.getInstance();
        this.requestQueue = volleySingleton.getRequestQueue();
        // The Handler binds to the constructing thread's looper, so the polling runnables run
        // there.
        this.handler = new Handler();

    }

    /**
     * The requests are only enqueued here and Volley runs them on its own threads. This therefore
     * normally returns before any response, and onPostExecute has to wait for the flags.
     */
    @Override
    protected Void doInBackground(String... params) {

        try {
            updateCategories();

            updateChannels();
        } catch (Exception e) {
            status = false;
            stopForError();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Polls every 2000 ms until both response handlers have set their flag, or until a failure
        // has ended the update. onSuccess fires once, on the first pass that finds both set.
        if (channels_finish && categories_finish) {
            status = true;
            updateListener.onSuccess();
        } else if (running) {
            // poll again until both requests have been processed
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Calls itself directly, so polling continues after the task has finished.
                    // Clearing running in stopForError is what ends the loop early.
                    onPostExecute(null);
                }
            }, 2000);
        }
    }

    private void updateCategories() {
        // "all" asks for every category in one response. The query also carries the activation key
        // and the device's serial number, MAC and IP addresses.
        String parentId = "all";
        String url = context.getString(R.string.host) + "?req=categories"
                + "&id=" + parentId
                + "&key=" + ActivationInfo.getInstance().key
                + "&sn=" + MyApplication.getDeviceSN()
                + "&mac=" + MyApplication.getMacAddress()
                + "&ip=" + MyApplication.getIpAddress();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("response", response);
                        updateCategorisTable(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        stopForError();
                    }
                });

        requestQueue.add(stringRequest);
    }

    private void updateCategorisTable(String json) {
        try {

            sysDB.reNew();
            JSONArray categoriesitems = new JSONArray(json);
            for (int i = 0; i < categoriesitems.length(); i++) {
                try {
                    // An item that fails to parse, for example one missing "parent", is skipped
                    // and the loop moves on to the next item.
                    JSONObject item = categoriesitems.getJSONObject(i);
                    Category row = new Category();
                    row.ID = item.getInt("id");
                    row.Name = item.getString("category_name");
                    row.Image = item.getString("category_icon");
                    row.Order = item.getInt("view_order");
                    row.Parent = item.getInt("parent");
                    MyApplication.sysDB.insertCategory(row);

                } catch (Exception ec) {
                }
            }
            categories_finish = true;
        } catch (Exception e) {
            // Reached when the response is not a JSON array or the renewal throws;
            // categories_finish then stays false.
            stopForError();
        }
    }

    private void updateChannels() {
        String id = "all";
        String url = context.getString(R.string.host) + "?req=channels"
                + "&id=" + id
                + "&key=" + ActivationInfo.getInstance().key
                + "&sn=" + MyApplication.getDeviceSN()
                + "&mac=" + MyApplication.getMacAddress()
                + "&ip=" + MyApplication.getIpAddress();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("response", response);
                        updateChannelsTable(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        stopForError();
                    }
                });
        requestQueue.add(stringRequest);

    }

    private void updateChannelsTable(String json) {

        try {
            JSONArray channelsitems = new JSONArray(json);
            for (int i = 0; i < channelsitems.length(); i++) {
                try {
                    JSONObject item = channelsitems.getJSONObject(i);
                    Channel row = new Channel();
                    row.ID = item.getInt("id");
                    row.Name = item.getString("stream_display_name");
                    row.Image = item.getString("stream_icon");
                    row.Order = item.getInt("view_order");
                    // A channel without a usable category_id is kept with category 0 instead of
                    // being dropped.
                    try{
                        row.Category = item.getInt("category_id");
                    }catch (Exception e){
                        row.Category = 0;
                    }
                    // Every channel is stored with Active set to 0.
                    row.Active = 0;
                    MyApplication.sysDB.insertChannel(row);
                }catch (Exception ec){
                }
            }
            // Set only after the whole array has been walked, as categories_finish is.
            channels_finish = true;
        } catch (JSONException e) {
            e.printStackTrace();
            // Only JSON errors are caught here; the per-item catch above absorbs everything else
            // raised inside the loop.
            stopForError();
        }
    }

    public interface IUpdateListener {
        void onFail();

        void onSuccess();
    }

    private void stopForError() {
        // The running check makes onFail fire at most once, even when both requests fail, and it
        // also stops onPostExecute from rescheduling itself.
        if (running) {
            updateListener.onFail();
            running = false;
            cancel(true);
        }
    }

}
