/*
 * Backs a channel list whose rows show a name and an icon, loading the channels for a category
 * code: -1 for all channels, -2 for favorites, and anything else as a category ID. setCategory
 * swaps in the full list for a new code and refreshes. The filter reloads that full list and
 * publishes only the channels whose names contain the search text. The adapter keeps its own list
 * instead of ArrayAdapter's storage, so getCount and getView read that list.
 */
package com.talnovik.maaking.mediastar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChannelsListAdapter extends ArrayAdapter<Channel>  implements Filterable{
    private int layoutId;
    private Context context;
    private List<Channel> channels;
    VolleySingleton volleySingleton ;
    ImageLoader imageLoader ;
    int category;

    public ChannelsListAdapter(Context context, int resource, int category) {
        // No items are handed to the superclass; the list is held in channels, which is why
        // getCount is overridden.
        super(context, resource);
        this.layoutId = resource;
        this.context = context;
        volleySingleton = VolleySingleton.getInstance();
        if (category == -1)
            this.channels = MyApplication.sysDB.getChannels();
        else if (category == -2)
            this.channels = MyApplication.sysDB.getFavoriteChannels();
        else
        this.channels = MyApplication.sysDB.getChannelsByCategory(category);
        this.category = category;
    }



    /**
     * Replaces any filtered list with the full one for the new code, so an active search is
     * dropped until the filter runs again.
     */
    public void setCategory(int category){
            if (category == -1)
                channels = MyApplication.sysDB.getChannels();
            else if (category == -2)
                channels = MyApplication.sysDB.getFavoriteChannels();
            else
                channels = MyApplication.sysDB.getChannelsByCategory(category);
        this.category = category;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Recycled rows are reused as they are. The title, tag and image are all reset below, so
        // the text, tag and icon shown are this position's.
        if (convertView != null){
            view = convertView;
        }else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutId, null);
        }

        TextView title = (TextView) view.findViewById(R.id.txtTitle);
        title.setText(channels.get(position).Name);

        final ImageView image = (ImageView) view.findViewById(R.id.image);

        String imgField = channels.get(position).Image;
        // A recycled row may get a late image for the channel it showed before, so the view is
        // tagged with the field it shows now and other fields' images are dropped.
        image.setTag(imgField);

        // Values starting with "http" are fetched and cached through the shared Volley image
        // loader. Any other value is treated as inline Base64 image data.
        if (imgField.startsWith("http")) {
            imageLoader = volleySingleton.getImageLoader();
            imageLoader.get(imgField, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                    // Volley may call this first with an immediate, possibly null bitmap when the
                    // image is not cached, which clears the row until the second call brings it.
                    if (imgField.equals(image.getTag()))
                        image.setImageBitmap(imageContainer.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
        }else {
            try {

                // If the bytes are not a valid image, decodeByteArray returns null and the icon is
                // cleared. A Base64 decode error is caught and does the same.
                byte[] decodedBytes = Base64.decode(imgField, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                image.setImageBitmap(bitmap);

            } catch (Exception e) {
                image.setImageBitmap(null);
            }
        }
        return view;
    }

    @Override
    public int getCount() {
        // When channels is null, this falls back to the superclass count, which is zero because no
        // items were given to it.
        return channels != null ? channels.size() : super.getCount();
    }

    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replacing the list here changes what getView and getCount read. The next
                // setCategory brings back the full list.
                channels = (List<Channel>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                ArrayList<Channel> filteredChannels = new ArrayList<Channel>();
                // This runs on a worker thread, so the full list is a local one and the adapter's
                // list changes only in publishResults.
                List<Channel> channels;

                // reload the full list, then keep channels whose name contains the constraint
                if (category == -1)
                    channels = MyApplication.sysDB.getChannels();
                else if (category == -2)
                    channels = MyApplication.sysDB.getFavoriteChannels();
                else
                    channels = MyApplication.sysDB.getChannelsByCategory(category);

                for (int i = 0; i < channels.size(); i++) {
                    Channel channel = channels.get(i);
                    // Matching is a case-insensitive substring test: "bc" keeps "ABC News", and an
                    // empty constraint keeps every channel.
                    if (channel.Name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteredChannels.add(channel);
                    }
                }

                results.count = filteredChannels.size();
                results.values = filteredChannels;
                Log.e("VALUES", results.values.toString());

                return results;
            }
        };

        return filter;
    }
    /**
     * Returns the list shown now, which is the filtered one after a search has been published.
     */
    public List<Channel> getFilteredList() {
        return channels;
    }

}
