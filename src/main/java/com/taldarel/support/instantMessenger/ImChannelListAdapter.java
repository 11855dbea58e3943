package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.taldarel.R;

import java.util.List;

/**
 * Shows each channel's name and its number of unseen messages.
 */
public class ImChannelListAdapter extends ArrayAdapter<ImChannel> {

    int resource;

    public ImChannelListAdapter(Context context, int resource, List<ImChannel> channels) {
        super(context, resource, channels);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        ImChannel channel = getItem(position);
        TextView name = convertView.findViewById(R.id.channel_name);
        TextView unseenCount = convertView.findViewById(R.id.channel_unseen_count);
        name.setText(channel.getName());
        unseenCount.setText(Integer.toString(channel.getUnseenMessageCount()));
        return convertView;
    }
}
