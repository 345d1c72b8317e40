/*
 * Loads the signed-in user's friends in two chained requests. configView first checks for a stored
 * OpenID; without one it empties the list and shows a sign-in button that opens
 * SteamLogInActivity. With an OpenID it asks for the friend list, joins the returned steamids and
 * asks for their player summaries, which replace the adapter's items. Each successful friend-list
 * response can schedule one delayed repeat. The friendsListTimer field is shared by that callback,
 * the timer task and onPause. Request failures are silent.
 */
package com.brarono.steambroadcast.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarono.steambroadcast.R;
import com.brarono.steambroadcast.SteamBroadcast;
import com.brarono.steambroadcast.activities.SteamLogInActivity;
import com.brarono.steambroadcast.adapters.UserListAdapter;
import com.brarono.steambroadcast.api.SteamWebAPI;
import com.brarono.steambroadcast.model.SteamUser;
import com.brarono.steambroadcast.utils.Constants;
import com.brarono.steambroadcast.utils.Utils;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the logged-in user's Steam friends. The friend list is polled every 2.5 s while the
 * fragment stays visible and resumed.
 */
public class FriendFragment extends Fragment {

    private ListView friendListView;
    private LinearLayout mEmptyView;
    private TextView mEmptyViewTV;
    private ImageButton mEmptyViewBTN;
    private UserListAdapter mAdapter;
    private Tracker t;
    /**
     * Non-null only while one delayed refetch is pending. The null check before scheduling keeps
     * at most one polling chain alive, and onPause clears it.
     */
    private Timer friendsListTimer;

    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        final View root = inflater.inflate(R.layout.fragment_friends, container, false);

        //initiate google analytics
        t = ((SteamBroadcast)getActivity().getApplication()).getDefaultTracker();

        friendListView = (ListView) root.findViewById(R.id.follower_list);

        // This layout serves as the ListView's empty view and holds both the message and the
        // sign-in button.
        mEmptyView = (LinearLayout) root.findViewById(R.id.friend_blocker_ll);
        mEmptyViewTV = (TextView) root.findViewById(R.id.empty_friends_text);
        mEmptyViewBTN = (ImageButton) root.findViewById(R.id.friends_log_in_btn);

        mAdapter = new UserListAdapter(getActivity(), new ArrayList<>(), true);
        friendListView.setEmptyView(mEmptyView);
        friendListView.setAdapter(mAdapter);

        // After sign-in, returning to this fragment triggers onResume, whose configView call finds
        // the stored OpenID and loads friends.
        mEmptyViewBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SteamLogInActivity.class);
                startActivity(intent);
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        configView();
    }

    /**
     * Stops the friend list polling; onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The timer is cleared to null so the next successful fetch after resume can schedule a
        // new one.
        if (friendsListTimer != null) {
            friendsListTimer.cancel();
            friendsListTimer = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        configView();
    }

    /**
     * The same text view and button are reused for both states, so each branch sets both the
     * message and the button visibility.
     */
    public void configView() {
        if (isAdded()) {
            //first step, check if user is logged in through steam
            if (Utils.getSteamOpenID(getActivity()) == null) {
                mEmptyViewTV.setText("Must be logged in to access Steam friends. Please sign in through steam.");
                mEmptyViewBTN.setVisibility(View.VISIBLE);
                // Replaces the adapter's items with an empty list, leaving no friends from a
                // previous session in it.
                mAdapter.setItems(new ArrayList<SteamUser>());
            } else {
                //user is logged in, load up steam friend list
                mEmptyViewTV.setText("No friends currently broadcasting. Check back later!");
                mEmptyViewBTN.setVisibility(View.GONE);
                getSteamFriendsList();
            }
        }
    }

    public void getSteamFriendsList() {

        if (isAdded()) {
            SteamWebAPI retrofit = SteamWebAPI.retrofit.create(SteamWebAPI.class);
            //set up call
            Call<ResponseBody> call = retrofit.getFriendList(Constants.apiKey, Utils.getSteamOpenID(getActivity()), "friend");

            //place call into queue
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        //handle getting back steam data
                        String responseString = response.body().string();
                        JSONObject object = new JSONObject(responseString);
                        JSONObject friendsListObj = object.getJSONObject("friendslist");
                        // Only each friend's "steamid" is used; the player details come from the
                        // second request.
                        JSONArray friendsArray = friendsListObj.getJSONArray("friends");

                        String steamIDsList = "";
                        int friendsArraySize = friendsArray.length();
                        for (int i = 0; i < friendsArraySize; i++) {
                            JSONObject friendObj = friendsArray.getJSONObject(i);
                            // Builds the same comma-separated form as in FollowerFragment; for
                            // example, "5,6," is trimmed below to "5,6".
                            steamIDsList += friendObj.getString("steamid") + ",";
                        }
                        if (steamIDsList.length() > 0)
                            steamIDsList = steamIDsList.substring(0, steamIDsList.length() - 1);

                        // Chained request: the adapter is filled by its callback, not by this one.
                        getSteamFriendsAdvancedDataAndUpdateAdapter(steamIDsList);

                        //repeat call every few seconds
                        if (friendsListTimer == null && getUserVisibleHint() && isResumed()) {
                            friendsListTimer = new Timer();
                            // A one-shot task 2500 ms later; repetition comes from each later
                            // successful response scheduling the next task.
                            friendsListTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    //stop loop from repeating itself
                                    friendsListTimer.cancel();
                                    friendsListTimer = null;

                                    //fetch the friend list again
                                    getSteamFriendsList();
                                }
                            }, 2500);
                        }



                    } catch (Exception e) {
                        // Any error here happens before scheduling, so no timer is created;
                        // polling restarts only on a later configView call.
                        e.printStackTrace();
                    }
                }

                // Left empty: the list keeps its contents and no repeat is scheduled, which ends
                // the polling chain.
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Same parsing as in FollowerFragment, but errors are only logged and no toast is shown.
     */
    public void getSteamFriendsAdvancedDataAndUpdateAdapter(String steamIDsList) {

        SteamWebAPI retrofit = SteamWebAPI.retrofit.create(SteamWebAPI.class);
        //set up call
        Call<ResponseBody> call = retrofit.getPlayerSummaries(Constants.apiKey, steamIDsList);

        //place call into queue
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                try {
                    //handle getting back steam data
                    ArrayList<SteamUser> allUsers = new ArrayList<>();

                    String responseString = response.body().string();
                    JSONObject object = new JSONObject(responseString);
                    JSONObject responseObject = object.getJSONObject("response");
                    JSONArray playersArray = responseObject.getJSONArray("players");
                    int playersArraySz = playersArray.length();
                    for (int i = 0; i < playersArraySz; i++) {
                        JSONObject userObj = playersArray.getJSONObject(i);
                        SteamUser user = new SteamUser(userObj);
                        allUsers.add(user);
                    }

                    //set items in user list adapter
                    mAdapter.setItems(allUsers);
                    mAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }
}
