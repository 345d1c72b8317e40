/*
 * Lists the users the app follows. configView reads the followers stored in DbHelper, joins their
 * Steam IDs into one comma-separated string and chooses the empty-list message.
 * getSteamFriendsAdvancedDataAndUpdateAdapter sends that string to the player summaries endpoint
 * through Retrofit. Each entry of response.players becomes a SteamUser, and the new list replaces
 * the adapter's items. configView runs on every resume and on every visibility hint change.
 */
package com.brarono.steambroadcast.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarono.steambroadcast.R;
import com.brarono.steambroadcast.SteamBroadcast;
import com.brarono.steambroadcast.adapters.UserListAdapter;
import com.brarono.steambroadcast.api.SteamWebAPI;
import com.brarono.steambroadcast.db.DbHelper;
import com.brarono.steambroadcast.model.SteamUser;
import com.brarono.steambroadcast.utils.Constants;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FollowerFragment extends Fragment {

    private ListView followerListView;
    private UserListAdapter mAdapter;
    private TextView emptyTextView;
    private Tracker t;

    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        final View root = inflater.inflate(R.layout.fragment_followers, container, false);

        //initiate google analytics
        t = ((SteamBroadcast)getActivity().getApplication()).getDefaultTracker();

        followerListView = (ListView) root.findViewById(R.id.follower_list);
        emptyTextView = (TextView) root.findViewById(R.id.empty_friends_text);

        mAdapter = new UserListAdapter(getActivity(), new ArrayList<>(), false);
        // The ListView shows emptyTextView whenever the adapter reports no items, so the text set
        // in configView is what the user sees then.
        followerListView.setEmptyView(emptyTextView);
        followerListView.setAdapter(mAdapter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        configView();
    }

    /**
     * The isAdded guard matters because setUserVisibleHint can be called before the fragment is
     * attached, when getActivity is not yet usable.
     */
    public void configView() {
        if (isAdded()) {
            //get list of followers from db
            String steamIDsList = "";
            ArrayList<SteamUser> users = DbHelper.getInstance(getActivity()).getFollowers();
            // Each ID is followed by a comma; for example, IDs 11 and 22 build "11,22,", which the
            // strip below turns into "11,22".
            for (int i = 0; i < users.size(); i++) {
                steamIDsList += users.get(i).getSteamID() + ",";
            }

            // The message depends only on whether anyone is followed locally, not on what the
            // server later returns.
            if (users.size() == 0)
                emptyTextView.setText("You are not currently following anyone.");
            else
                emptyTextView.setText("None of your followed broadcasts are currently online. Check back later!");

            //strip trailing comma and load player data
            if (steamIDsList.length() > 0)
                steamIDsList = steamIDsList.substring(0, steamIDsList.length() - 1);
            // This runs even when nobody is followed, sending an empty ID string.
            getSteamFriendsAdvancedDataAndUpdateAdapter(steamIDsList);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // configView runs again on each visibility change, so switching to this page reloads the
        // followers.
        configView();
    }

    /**
     * Asynchronous: it returns right after enqueueing, and the adapter changes only in onResponse.
     */
    public void getSteamFriendsAdvancedDataAndUpdateAdapter(String steamIDsList) {

        SteamWebAPI retrofit = SteamWebAPI.retrofit.create(SteamWebAPI.class);
        //set up call
        Call<ResponseBody> call = retrofit.getPlayerSummaries(Constants.apiKey, steamIDsList);

        //place call into queue
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // On any IO or JSON error the list keeps its previous contents and a toast says
                // so. Retrofit gives a null body for non-2xx responses, so those end here too.
                try {
                    //handle getting back steam data
                    ArrayList<SteamUser> allUsers = new ArrayList<>();
                    String responseString = response.body().string();
                    JSONObject object = new JSONObject(responseString);
                    JSONObject responseObject = object.getJSONObject("response");
                    // Each element of response.players becomes one SteamUser, in the order the
                    // server returns them.
                    JSONArray playersArray = responseObject.getJSONArray("players");
                    int playersArraySz = playersArray.length();
                    for (int i = 0; i < playersArraySz; i++) {
                        JSONObject userObj = playersArray.getJSONObject(i);
                        SteamUser user = new SteamUser(userObj);
                        allUsers.add(user);
                    }

                    //set items in user list to followers
                    mAdapter.setItems(allUsers);
                    mAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                    // The fragment may be detached by the time the callback runs, so the toast
                    // needs an attached activity.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "Failed to load followers", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network-level failures leave the list unchanged and only show the toast.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Failed to load followers", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
