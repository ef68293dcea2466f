package com.talnovik.maaking.mediastar;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Lists the channels for the "CID" argument: -1 all, -2 favorites, else a category id. A click
 * marks the channel as a favorite or unmarks it.
 */
public class ChannelsFragment extends Fragment {

    private Context context;
    private ChannelsListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channels, container, false);

        // context comes from setContext, which the host calls before adding this fragment; one that
        // the system restores, as after a turn, takes its activity's.
        if (context == null)
            context = getActivity().getApplicationContext();
        adapter = new ChannelsListAdapter(context, R.layout.channels_list_item, getArguments().getInt("CID"));

        ListView channelsList = (ListView) view.findViewById(R.id.channelsList);
        channelsList.setAdapter(adapter);
        channelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The filtered list is the one shown, so the position indexes it after a search too.
                Channel channel = adapter.getFilteredList().get(position);
                boolean favorite = channel.Active != 1;
                MyApplication.sysDB.setFavorite(channel.ID, favorite);
                channel.Active = favorite ? 1 : 0;
                Toast.makeText(context, favorite ? R.string.txt_added_to_favorites : R.string.txt_removed_from_favorites, Toast.LENGTH_SHORT).show();

                // The favorites list drops an unmarked channel at once.
                if (adapter.category == -2)
                    adapter.setCategory(-2);
            }
        });

        return view;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCategory(int category) {
        adapter.setCategory(category);
    }

    public void filter(CharSequence text) {
        adapter.getFilter().filter(text);
    }
}
