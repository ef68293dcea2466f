/*
 * Holds the activation credentials as a lazily created singleton backed by the "ActivationInfo"
 * preference file. getInstance loads all four fields once; callers change the public fields and
 * then call storeActivationInfo to persist them.
 */
package com.talnovik.maaking.mediastar;

import android.content.Context;
import android.content.SharedPreferences;

public class ActivationInfo
{
    /**
     * getInstance overwrites this initial value with the stored key, or with null if none was
     * saved.
     */
    public String key = "123456";
    public String expire;

    public String username;
    public String password;

    private static ActivationInfo instance;

    public static ActivationInfo getInstance()
    {
        if (instance == null)
        {
            SharedPreferences sharedPref = MyApplication.getInstance().getSharedPreferences("ActivationInfo", Context.MODE_PRIVATE);

            instance = new ActivationInfo();

            instance.key = sharedPref.getString("key", null);
            instance.expire = sharedPref.getString("expire", null);
            instance.username = sharedPref.getString("username", null);
            instance.password = sharedPref.getString("password", null);
        }

        return instance;
    }

    public void storeActivationInfo()
    {
        SharedPreferences sharedPref = MyApplication.getInstance().getSharedPreferences("ActivationInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("key", key);
        editor.putString("expire", expire);
        editor.putString("username", username);
        editor.putString("password", password);

        // commit writes all four values synchronously on the calling thread.
        editor.commit();
    }
}
