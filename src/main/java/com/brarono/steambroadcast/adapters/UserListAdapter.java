/*
 * Feeds an Android list view with one flat list that mixes section headers and SteamUser rows.
 * setItems sorts users into three groups (watchable online, online but not watchable, offline),
 * sorts each group by name and puts a Header before each group that has users. getItemViewType
 * classifies each position by running the same isOnline/isWatchable checks again, and getView
 * inflates and binds the layout for that type. Tapping a user row either opens VideoViewActivity
 * for that user or shows a dialog saying why the stream can't be watched, and each tap is logged
 * to the analytics tracker. isFriendsList is passed into every status check and picks "friend" or
 * "follower" in event names.
 */
package com.brarono.steambroadcast.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarono.steambroadcast.R;
import com.brarono.steambroadcast.SteamBroadcast;
import com.brarono.steambroadcast.activities.VideoViewActivity;
import com.brarono.steambroadcast.model.SteamUser;
import com.brarono.steambroadcast.utils.Header;
import com.brarono.steambroadcast.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UserListAdapter extends BaseAdapter {

    /**
     * View type codes returned by getItemViewType; both switches in getView and the click listener
     * branch on them.
     */
    private static final int CELL_HEADER = -1;
    private static final int CELL_ONLINE = 0;
    private static final int CELL_OFFLINE = 1;
    private static final int CELL_ONLINE_DISABLED = 2;

    private Activity activity;
    /**
     * Holds Header and SteamUser objects side by side; each position's runtime class decides how
     * it is drawn.
     */
    private ArrayList<Object> items;
    private boolean isFriendsList;

    /**
     * The list passed in is stored and shown as it is; it is only grouped under headers once
     * setItems is called.
     */
    public UserListAdapter(Activity activity, ArrayList<Object> items, boolean isFriendsList) {
        super();
        this.activity = activity;
        this.items = items;
        this.isFriendsList = isFriendsList;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);

    }

    @Override
    public int getItemViewType(int position) {
        // Compares the exact class, so anything that is not exactly a SteamUser is treated as a
        // header and cast to Header in getView.
        if(getItem(position).getClass().equals(SteamUser.class)) {
            SteamUser user = (SteamUser) getItem(position);
            // Status is read from the user's current state on every call, using the same checks
            // setItems used to place the user in its section.
            if(user.isOnline(isFriendsList))
                return user.isWatchable(isFriendsList) ? CELL_ONLINE : CELL_ONLINE_DISABLED;
            else
                return CELL_OFFLINE;
        }
        return CELL_HEADER;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Every value getItemViewType returns has a case below, so cellLayout is always replaced
        // by a freshly inflated view.
        View cellLayout = convertView;

        // create layout
        switch (getItemViewType(position)) {
            case CELL_OFFLINE:
                cellLayout = activity.getLayoutInflater().inflate(R.layout.list_item_friend_offline, parent, false);
                break;
            case CELL_ONLINE:
            case CELL_ONLINE_DISABLED:
                // Online and stream-disabled users share one layout and one binding; they differ
                // only in what a tap does.
                cellLayout = activity.getLayoutInflater().inflate(R.layout.list_item_friend, parent, false);
                break;
            case CELL_HEADER:
                cellLayout = activity.getLayoutInflater().inflate(R.layout.list_item_header, parent, false);
                break;
        }

        // bind data
        switch (getItemViewType(position)) {
            case CELL_ONLINE:
            case CELL_OFFLINE:
            case CELL_ONLINE_DISABLED:
                //
                // standard friend cell
                //
                final SteamUser friendItem = (SteamUser) getItem(position);
                // Each lookup is null-checked before use, so the binding still works for a layout
                // that lacks one of these views.
                ImageView avatarIV = (ImageView) cellLayout.findViewById(R.id.avatar_iv);
                TextView nameTV = (TextView) cellLayout.findViewById(R.id.name_tv);
                TextView inGameTV = (TextView) cellLayout.findViewById(R.id.online_game_tv);

                // Picasso loads the medium avatar, scaled to the ImageView and centre-cropped;
                // with no URL the ImageView is left as inflated.
                if(avatarIV != null && friendItem.getAvatarMedURL() != null)
                    Picasso.with(activity).load(friendItem.getAvatarMedURL()).fit().centerCrop().into(avatarIV);
                if(nameTV != null) nameTV.setText(friendItem.getUserName());
                if(inGameTV != null) inGameTV.setText(friendItem.getGameExtraInfo());

                // The listener captures position and calls getItemViewType again when tapped, so
                // the branch follows the item at that position at tap time, while friendItem stays
                // the user bound here.
                cellLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tracker t = ((SteamBroadcast) activity.getApplication()).getDefaultTracker();
                        // On a friends list the event actions become "view_friend",
                        // "view_friend_offline" and "view_friend_online_disabled"; otherwise
                        // "follower" replaces "friend".
                        String tag =  isFriendsList ? "friend" : "follower";
                        switch (getItemViewType(position)) {
                            case CELL_ONLINE:
                                //
                                // view steam user stream
                                //
                                t.send(new HitBuilders.EventBuilder().setCategory("BTN").setAction("view_" + tag).setLabel(friendItem.getSteamID()).build());
                                // The player activity gets the user's Steam ID, display name, the
                                // game text shown in the row and the stored login cookies as
                                // string extras.
                                Intent intent = new Intent(activity, VideoViewActivity.class);
                                intent.putExtra("userId", friendItem.getSteamID());
                                intent.putExtra("userName", friendItem.getUserName());
                                // Cookies are read at tap time, not when the row is bound.
                                intent.putExtra("cookies", Utils.getSteamLoginCookies(activity));
                                intent.putExtra("streamGame", friendItem.getGameExtraInfo());
                                activity.startActivity(intent);
                                break;
                            case CELL_OFFLINE:
                                //
                                // user is offline
                                //
                                t.send(new HitBuilders.EventBuilder().setCategory("BTN").setAction("view_" + tag + "_offline").setLabel(friendItem.getSteamID()).build());
                                AlertDialog.Builder builderOffline = new AlertDialog.Builder(activity);
                                builderOffline.setTitle("User offline");
                                // The offline message joins both reason strings, while the
                                // disabled dialog below shows only the disabled reasons.
                                builderOffline.setMessage("This user is offline. This can be because:\n\n"
                                        + activity.getString(R.string.reasons_offline) + "\n" + activity.getString(R.string.reasons_disabled));
                                // A null listener means OK just closes the dialog.
                                builderOffline.setPositiveButton("OK", null);
                                builderOffline.create().show();
                                break;
                            case CELL_ONLINE_DISABLED:
                                //
                                // user is online but their broadcast settings do not allow you to watch
                                //
                                t.send(new HitBuilders.EventBuilder().setCategory("BTN").setAction("view_" + tag + "_online_disabled").setLabel(friendItem.getSteamID()).build());
                                AlertDialog.Builder builderDisabled = new AlertDialog.Builder(activity);
                                builderDisabled.setTitle("Stream disabled");
                                builderDisabled.setMessage("This user is online but their broadcast settings do not allow you to watch. This can be because:\n\n"
                                        + activity.getString(R.string.reasons_disabled));
                                builderDisabled.setPositiveButton("OK", null);
                                builderDisabled.create().show();
                                break;
                        }
                    }
                });
                break;
            case CELL_HEADER:
                //
                // header cell
                //
                final Header friendItemHeader = (Header) getItem(position);
                TextView titleTV = (TextView) cellLayout.findViewById(R.id.title);
                titleTV.setText(friendItemHeader.getTitle());
                break;
        }

        return cellLayout;
    }

    /**
     * Rebuilds the list from scratch: a new ArrayList is assigned and the old one is left
     * untouched. No change notification is sent, so the caller must call notifyDataSetChanged for
     * the list to redraw. Example: alice (online, watchable), Bob (online, not watchable) and carl
     * (offline) become [ONLINE, alice, ONLINE - stream disabled, Bob, OFFLINE, carl]. An empty
     * input gives an empty list with no headers.
     */
    public void setItems(ArrayList<SteamUser> items) {
        this.items = new ArrayList<>(); // Object is ideal for this ArrayList which holds both headers and SteamUsers

        // build the 3 user lists
        ArrayList<SteamUser> online = new ArrayList<>();
        ArrayList<SteamUser> onlineNoBroadcast = new ArrayList<>();
        ArrayList<SteamUser> offline = new ArrayList<>();
        // Each user goes into exactly one bucket, using the same tests as getItemViewType.
        for(SteamUser user : items) {
            if(user.isOnline(isFriendsList)) {
                if(user.isWatchable(isFriendsList))
                    online.add(user);
                else
                    onlineNoBroadcast.add(user);
            }
            else
                offline.add(user);
        }

        // fill our ArrayList, adding header for each user section
        if(online.size() > 0) {
            // Case-insensitive order puts "alice" before "Bob"; a null user name would throw here.
            Collections.sort(online, new Comparator<SteamUser>() {
                @Override
                public int compare(SteamUser steamUser, SteamUser t1) {
                    return steamUser.getUserName().compareToIgnoreCase(t1.getUserName());
                }
            });
            // Headers are added only for groups that have users, so an empty section never shows a
            // bare header.
            this.items.add(new Header("ONLINE"));
            this.items.addAll(online);
        }

        if(onlineNoBroadcast.size() > 0) {
            Collections.sort(onlineNoBroadcast, new Comparator<SteamUser>() {
                @Override
                public int compare(SteamUser steamUser, SteamUser t1) {
                    return steamUser.getUserName().compareToIgnoreCase(t1.getUserName());
                }
            });
            this.items.add(new Header("ONLINE - stream disabled"));
            this.items.addAll(onlineNoBroadcast);
        }

        if(offline.size() > 0) {
            Collections.sort(offline, new Comparator<SteamUser>() {
                @Override
                public int compare(SteamUser steamUser, SteamUser t1) {
                    return steamUser.getUserName().compareToIgnoreCase(t1.getUserName());
                }
            });
            this.items.add(new Header("OFFLINE"));
            this.items.addAll(offline);
        }
    }
}
