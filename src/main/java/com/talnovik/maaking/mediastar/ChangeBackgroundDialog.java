/*
 * Shows a dialog for choosing the screen background: Browse hands off to the system content
 * picker, Default resets to the bundled image, and Cancel only closes. The choice is kept under
 * the "bg" meta key, which ChannelsActivity reads in onResume.
 */
package com.talnovik.maaking.mediastar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ChangeBackgroundDialog extends DialogFragment {
    private Button btn_browse;
    private Button btn_default;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialog_view = inflater.inflate(R.layout.dialog_choose_background, null);
        View title_view = inflater.inflate(R.layout.alert_title, null);

        TextView textView = (TextView) title_view.findViewById(R.id.txtTitle);
        textView.setText(R.string.txt_background);

        btn_browse = (Button) dialog_view.findViewById(R.id.btn_browse);
        btn_browse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                photoPickerIntent.setType("image/*");
                // The request is started from the hosting activity, not the fragment, so the
                // picked image's URI arrives in that activity's onActivityResult with request code
                // 1. The dialog closes at once rather than waiting for the pick.
                getActivity().startActivityForResult(photoPickerIntent, 1);
                dismiss();
            }
        });

        btn_default = (Button) dialog_view.findViewById(R.id.btn_default);
        btn_default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the literal four-character string "null", which ChannelsActivity.onResume
                // treats as the default marker because its trimmed length is four. The image is
                // also set here so the change shows without waiting for a resume.
                MyApplication.sysDB.updateMeta("bg", "null");
                ImageView activity_bg = (ImageView) getActivity().findViewById(R.id.activityBG);
                activity_bg.setImageResource(R.drawable.bg);
                dismiss();
            }
        });

        // The custom title view replaces the builder's own title. The two custom buttons live
        // inside the inflated content, so Cancel is the only real dialog button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(title_view);
        builder.setView(dialog_view)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ChangeBackgroundDialog.this.dismiss();
                    }
                });
        return builder.create();
    }
}
