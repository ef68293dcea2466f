/*
 * Lets the user pick English, Arabic or Persian and saves the choice as LANGUAGE code 0, 1 or 2 in
 * the "MS" preferences. The saved code pre-selects its radio button. OK writes the new code and
 * relaunches the host activity with its own intent so the locale can be reapplied, while Cancel
 * only closes.
 */
package com.talnovik.maaking.mediastar;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

public class ChooseLanguageDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.fragment_choose_language_dialog, null);
        final RadioGroup rgroup_language = (RadioGroup) content.findViewById(R.id.rgroup_language);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MS", Context.MODE_APPEND);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        // With no saved value this reads 0, so English is pre-checked. A code outside 0 to 2
        // leaves no button checked.
        int language = sharedPreferences.getInt("LANGUAGE", 0);
        switch (language) {
            case 0:
                rgroup_language.check(R.id.rbtn_english);
                break;
            case 1:
                rgroup_language.check(R.id.rbtn_arabic);
                break;
            case 2:
                rgroup_language.check(R.id.rbtn_persian);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.txt_choose_language)
                .setView(content)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If no button is checked the id is -1: nothing is written, and the
                        // activity is still relaunched with the old language.
                        switch (rgroup_language.getCheckedRadioButtonId()) {
                            case R.id.rbtn_english:
                                editor.putInt("LANGUAGE", 0);
                                // apply writes to disk asynchronously, but the in-memory
                                // preferences update at once, so the relaunched activity reads the
                                // new code.
                                editor.apply();
                                break;
                            case R.id.rbtn_arabic:
                                editor.putInt("LANGUAGE", 1);
                                editor.apply();
                                break;
                            case R.id.rbtn_persian:
                                editor.putInt("LANGUAGE", 2);
                                editor.apply();
                                break;
                        }
                        dialog.dismiss();
                        // Finishing and starting the same intent rebuilds the activity, so one
                        // that applies the locale in onCreate, as ChannelsActivity does, shows the
                        // new language.
                        getActivity().finish();
                        startActivity(getActivity().getIntent());
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    private void restartApplication() {
        Intent mStartActivity = new Intent(getActivity(), StartActivity.class);
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }
}
