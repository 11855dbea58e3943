package com.taldarel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.taldarel.support.TimeHelper;
import com.taldarel.support.instantMessenger.ImChannel;
import com.taldarel.support.instantMessenger.ImChannelListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Shows the user's message channels in a list, newest activity first, and keeps their unseen
 * counts and the app badge in step with the database.
 */
public class ImChannels extends Fragment {

    Context mContext;
    View fragmentView;
    PTDUser user;
    ArrayList<ImChannel> channels;
    ImChannelListAdapter adapter;
    private DatabaseReference mDatabase;
    TimeHelper timeHelper = new TimeHelper();
    /**
     * Set from the single-value callback in observeChannels; true only once every channel has
     * finished its first load.
     */
    final Boolean[] allChannelsDataInitiallyLoaded = new Boolean[]{false};

    ListView channelList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept in a field because onViewCreated looks up the list through it.
        fragmentView = inflater.inflate(R.layout.im_channels, container, false);
        return fragmentView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize variables ------------------------------------------------------------------
        user = new PTDUser(mContext);
        channelList = fragmentView.findViewById(R.id.im_channel_list);

        if (channelList != null) {
            setUpChannelListAdapter();
        }

        // Database init--------------------------------------------------------------
        try {  //use the "loaded" Firebase app if there is one, otherwise fall back to the default app
            // FirebaseApp.getInstance throws when no app named "loaded" exists, so the catch below
            // falls back to the default app.
            mDatabase = FirebaseDatabase.getInstance(FirebaseApp.getInstance("loaded")).getReference();
        } catch (Exception e) {
            mDatabase = FirebaseDatabase.getInstance().getReference();
        }

        // Reads channels, so the host must assign it before this view is created.
        observeChannels();
    }

    /**
     * Sorts before the adapter is built so the first draw is already ordered.
     */
    public void setUpChannelListAdapter() {
        sortChannels();
        adapter = new ImChannelListAdapter(mContext, R.layout.channel_list_adapter_view, channels);
        channelList.setAdapter(adapter);
        // Tapping a channel switches the host to the messenger page; the host must be
        // InstantMessengerMain or the cast fails.
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
                ImChannel item = (ImChannel) channelList.getItemAtPosition(pos);
                ((InstantMessengerMain)getActivity()).setCurrentChannel(item.id);
            }
        });
    }

    /**
     * Orders by last message time, newest first. Equal times fall back to the name, ignoring case,
     * so "alpha" sorts before "Beta".
     */
    public void sortChannels() {
        if (channels != null && channels.size() > 1) {
            Collections.sort(channels, new Comparator<ImChannel>() {
                @Override
                public int compare(ImChannel c1, ImChannel c2) {
                    if (timeHelper.dateToTimeSince1970(c1.getLastMessageTime()) == timeHelper.dateToTimeSince1970(c2.getLastMessageTime())) {
                        return c1.getName().toUpperCase().compareTo(c2.getName().toUpperCase());
                    } else {
                        return c2.getLastMessageTime().compareTo(c1.getLastMessageTime());
                    }
                }
            });
        }
    }

    /**
     * Re-sorts first because a new message can move a channel up.
     */
    private void updateChannelListView() {
        sortChannels();
        adapter.notifyDataSetChanged();
    }

    /**
     * Detaches earlier listeners first so no message is counted twice when this runs again.
     */
    private void observeChannels() {
        removeAllObservers();

        for (ImChannel channel : channels) {
            // Unseen keys are rebuilt from what the listener delivers, not carried over from the
            // saved channel.
            channel.unseenMessageKeys.clear();
            channel.firebaseMessagesRef = mDatabase.child("channels/" + channel.id).child("messages");
            // Only the last 21 messages are watched, so one channel can add at most 21 to the
            // badge. With 50 unseen, it shows 21.
            Query messageRef = channel.firebaseMessagesRef.limitToLast(21);
            channel.firebaseMessageEventListener = new ChildEventListener() {
                public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
                    //here you can get any type of details of the message from the DataSnapshot

                    String id = snapshot.getKey();

                    // A missing flag for this user counts as unseen.
                    Boolean seen = (Boolean) snapshot.child("seenBy").child(Integer.toString(user.getUserId())).getValue();
                    if (seen == null || !seen) { //if user hasn't 'seen' the message yet

                        channel.unseenMessageKeys.add(id);
                    }

                    //time stuff
                    try {
                        // The date is stored as text holding seconds since 1970.
                        String timestamp = (String) snapshot.child("date").getValue();
                        if (timestamp != null) {
                            Long seconds;
                            try {
                                seconds = Long.parseLong(timestamp);
                            } catch (NumberFormatException e) {
                                // Unreadable dates become 0, which is never later than a saved
                                // time and so leaves the last message time unchanged.
                                seconds = new Long(0);
                            }
                            Date messageDate = timeHelper.timeSince1970ToDate(seconds);
                            if (messageDate.compareTo(channel.getLastMessageTime()) > 0) { //if message is more recent than last saved message
                                channel.setLastMessageTime(messageDate);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The channel is saved on every message, including the initial batch.
                    channel.saveToFile();
                    // During the initial batch the list is not redrawn per message; the value
                    // callback below redraws it once.
                    if(channel.initialDataLoaded) {
                        setBadgeNumber();
                        updateChannelListView();
                    }
                }

                public void onChildChanged(DataSnapshot snapshot, String previousChildKey) {
                    //A message has changed--update your badge number in case seenBy has changed
                    String id = snapshot.getKey();

                    Boolean seen = (Boolean) snapshot.child("seenBy").child(Integer.toString(user.getUserId())).getValue();
                    // Only removes keys. A message whose flag turns false again is not re-added
                    // here.
                    if (seen != null && seen) { //if the message has now been seen
                        channel.unseenMessageKeys.remove(id); //remove it from the set of unseen messages keys
                    }
                    channel.saveToFile();
                    setBadgeNumber();
                    updateChannelListView();
                }

                public void onChildRemoved(DataSnapshot dataSnapshot) {
                }

                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                }

                public void onCancelled(DatabaseError databaseError) {
                }
            };

            // Added before the single-value listener. Firebase delivers the initial child events
            // before the value event on the same query, so the value callback marks the end of the
            // initial batch.
            messageRef.addChildEventListener(channel.firebaseMessageEventListener);
            messageRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    //all initial messages have now been added with addChildEventListener.  This code runs once, after that.
                    channel.initialDataLoaded = true;
                    // Badge and list wait until every channel has loaded, so the badge never shows
                    // a partial total.
                    Boolean allLoaded = true;
                    for (ImChannel channel : channels) {
                        if(!channel.initialDataLoaded){
                            allLoaded = false;
                        }
                    }
                    allChannelsDataInitiallyLoaded[0] = allLoaded;
                    if(allChannelsDataInitiallyLoaded[0]){
                        setBadgeNumber();
                        updateChannelListView();
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }



    }

    /**
     * The list's listeners belong to its view, and onViewCreated attaches them again.
     */
    @Override
    public void onDestroyView() {
        removeAllObservers();
        super.onDestroyView();
    }

    /**
     * The single-value listeners fire once and remove themselves, so only the child listeners need
     * detaching.
     */
    private void removeAllObservers(){
        for (ImChannel channel : channels) {
            if(channel.firebaseMessagesRef != null && channel.firebaseMessageEventListener != null){
                channel.firebaseMessagesRef.removeEventListener(channel.firebaseMessageEventListener);
            }
        }
    }

    /**
     * Sums unseen counts over all channels; a total of 0 is passed on as well.
     */
    private void setBadgeNumber(){
        Integer unseenTotal = 0;
        for (ImChannel channel : channels) {
            unseenTotal += channel.getUnseenMessageCount();
        }
        ShortcutBadger.applyCount(mContext, unseenTotal);
    }
}
