/*
 * Feeds ChannelsActivity's side list with one row per Category, using ArrayAdapter's row creation
 * and reuse and writing each category's Name into the row.
 */
package com.talnovik.maaking.mediastar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * ChannelsActivity's side list: each row is a TextView showing the category's Name.
 */
public class SubCategoriesAdapter extends ArrayAdapter<Category> {

    public SubCategoriesAdapter(Context context, int resource, List<Category> categories) {
        super(context, resource, categories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds only when the layout passed to the constructor is a plain TextView; the
        // superclass reuses convertView when it is given one.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).Name);
        return view;
    }
}
