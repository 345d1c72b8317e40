/*
 * Shows trending community broadcasts in a one- or two-column grid. Each onResume requests a
 * community web page and parses its HTML with Jsoup, turning every ".Broadcast_Card" element into
 * a Broadcaster. The list is swapped into SteamAdapter and the grid is redrawn. configureColumns
 * runs once in onCreateView and again on each configuration change, rebuilding the layout manager
 * and spacing from the current display width. Tapping a cell sends an analytics event and opens
 * VideoViewActivity with the broadcaster's id, name and game.
 */
package com.brarono.steambroadcast.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brarono.steambroadcast.R;
import com.brarono.steambroadcast.SteamBroadcast;
import com.brarono.steambroadcast.activities.VideoViewActivity;
import com.brarono.steambroadcast.holders.BroadcastCellHolder;
import com.brarono.steambroadcast.model.Broadcaster;
import com.brarono.steambroadcast.utils.AsyncNetworkRequest;
import com.brarono.steambroadcast.utils.Constants;
import com.brarono.steambroadcast.utils.GridSpacingItemDecoration;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FeaturedFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private SteamAdapter mAdapter;
    /**
     * Declared as LinearLayoutManager, but configureColumns always stores a new GridLayoutManager
     * here, which is a LinearLayoutManager subclass.
     */
    private LinearLayoutManager mLayoutManager;
    /**
     * Analytics tracker taken from the application object; cell click listeners send their events
     * through it.
     */
    private Tracker t;

    //number of columns to display is calculated based on screen size
    //anything 1080 pixels wide or narrower will be 1
    private GridSpacingItemDecoration mItemDecoration;

    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        final View root = inflater.inflate(R.layout.fragment_featured, container, false);

        //initiate google analytics
        t = ((SteamBroadcast)getActivity().getApplication()).getDefaultTracker();

        //set up recycler view (featured broadcasts)
        mRecyclerView = (RecyclerView) root.findViewById(R.id.list_view);

        //start with an empty list, broadcasts are loaded in onResume
        mAdapter = new SteamAdapter(new ArrayList<Broadcaster>());
        // The adapter starts with an empty list, so the grid is blank until the first
        // loadCommunityBroadcasts success replaces its items.
        mRecyclerView.setAdapter(mAdapter);
        // Must run after mRecyclerView is assigned, because configureColumns adds the decoration
        // and layout manager to it.
        configureColumns();

        return root;
    }

    /**
     * The request runs on every resume, not just the first, so the grid is refreshed when the user
     * returns from a broadcast.
     */
    @Override
    public void onResume() {
        super.onResume();

        //refresh community broadcasts
        loadCommunityBroadcasts();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The display width can change here, for example on rotation, so the column count is
        // computed again.
        configureColumns();
    }

    /**
     * Picks the column count from the display width in pixels. For example, a width of 1080 gives
     * 1 column and a width of 1440 gives 2. Each call replaces both the layout manager and the
     * spacing decoration.
     */
    private void configureColumns() {
        //calculate number of column needed (2 for wider than 1080 px, 1 otherwise)
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int columns;
        if (size.x <= 1080) columns = 1;
        else columns = 2;

        mLayoutManager = new GridLayoutManager(getActivity(), columns);
        // The previous decoration is removed before a new one is added; otherwise every
        // configuration change would stack one more spacing decoration on the list.
        mRecyclerView.removeItemDecoration(mItemDecoration);
        // Rebuilt with the new column count so the spacing matches the grid it decorates.
        mItemDecoration = new GridSpacingItemDecoration(columns, 16, true);
        mRecyclerView.addItemDecoration(mItemDecoration);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Fire-and-forget: results arrive only through the callback below, and each call creates and
     * runs a fresh AsyncNetworkRequest.
     */
    public void loadCommunityBroadcasts() {

        //load up community broadcasts
        AsyncNetworkRequest request = new AsyncNetworkRequest();
        request.setFeedLoaderCallback(new AsyncNetworkRequest.AsyncNetworkRequestCallback() {
            @Override
            public void onProcess(String response) {
            }

            @Override
            public void onSuccess(String url, int statusCode, String response) {
                // A fresh list on every success, so the previous results are replaced wholesale,
                // never merged.
                ArrayList<Broadcaster> broadcasters = new ArrayList<>();

                Document doc = Jsoup.parse(response);
                // Cards keep their page order. A page with no matching elements yields an empty
                // list, which empties the grid.
                Elements eles = doc.select(".Broadcast_Card");
                for (Element ele : eles) {
                    Broadcaster b = new Broadcaster(ele);
                    broadcasters.add(b);
                }

                // setItems only swaps the list reference; notifyDataSetChanged is what makes the
                // RecyclerView rebind its cells.
                mAdapter.setItems(broadcasters);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String url, int statusCode, String response) {
                // The response can arrive after the fragment has left its activity, so the toast
                // is shown only while an activity is attached.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Failed to load broadcasters", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The query string asks for the English, trend-filtered listing of this community page.
        request.execute(Constants.communityUrl + "apps/allcontenthome?l=english&browsefilter=trend&appHubSubSection=13");
    }

    /**
     * Binds Broadcaster objects to BroadcastCellHolder cells; its list is owned by the adapter and
     * replaced through setItems.
     */
    public class SteamAdapter extends RecyclerView.Adapter<BroadcastCellHolder> {
        /**
         * Holds whatever list was passed in; setItems swaps the reference rather than copying the
         * contents.
         */
        public ArrayList<Broadcaster> mDataSet;

        public SteamAdapter(ArrayList<Broadcaster> featuredSites) {
            mDataSet = featuredSites;
        }

        @Override
        public BroadcastCellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_broadcast, parent, false);
            BroadcastCellHolder holder = new BroadcastCellHolder(convertView);
            return holder;
        }

        @Override
        public void onBindViewHolder(BroadcastCellHolder holder, int position) {

            final Broadcaster broadcaster = getItem(position);

            //hide the top bar and fullscreen button
            holder.topBar.setVisibility(View.GONE);
            // The cell layout is shared with other screens; here the top bar and fullscreen button
            // are always hidden.
            holder.fullscreenBTN.setVisibility(View.GONE);

            //now update cell info
            holder.steamGameTV.setText(Html.fromHtml(broadcaster.getSteamGame()));
            // With a non-empty title the cell reads "name - title"; with an empty one it shows the
            // name alone, so no dangling separator appears.
            if (!broadcaster.getStreamTitle().isEmpty())
                holder.steamNameTV.setText(Html.fromHtml(broadcaster.getSteamName() + " - " + broadcaster.getStreamTitle()));
            else holder.steamNameTV.setText(Html.fromHtml(broadcaster.getSteamName()));

            holder.streamViewerCountTV.setText(Html.fromHtml(broadcaster.getStreamViewerCount()));
            // A new listener is set on every bind, capturing this position's broadcaster, so a
            // recycled holder opens the broadcaster it now shows.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The broadcaster's user id is used as the event label, so clicks can be
                    // counted per broadcaster.
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("BTN")
                            .setAction("view_featured")
                            .setLabel(broadcaster.getUserId())
                            .build());

                    //launch video view activity
                    Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                    // The receiving activity must read the same extra keys: "userId", "userName"
                    // and "streamGame".
                    intent.putExtra("userId", broadcaster.getUserId());
                    intent.putExtra("userName", broadcaster.getSteamName());
                    intent.putExtra("streamGame", broadcaster.getSteamGame());
                    startActivity(intent);
                }
            });

            //update stream preview
            if (broadcaster.getStreamPreviewUrl() != null && !broadcaster.getStreamPreviewUrl().isEmpty()) {
                // RGB_565 stores two bytes per pixel instead of ARGB_8888's four. fit and
                // centerCrop scale the preview to the image view's bounds.
                Picasso.with(getActivity())
                        .load(broadcaster.getStreamPreviewUrl())
                        .placeholder(ContextCompat.getDrawable(getActivity(), R.drawable.placeholder))
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.previewIV);
            } else {
                // The placeholder is set explicitly so a recycled holder does not keep showing the
                // previous broadcaster's preview.
                holder.previewIV
                        .setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.placeholder));
            }

        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        @Override
        public int getItemViewType(int position) {
            //all cells share a single view type
            return 0;
        }

        public Broadcaster getItem(int position) {
            return mDataSet.get(position);
        }

        /**
         * Does not notify the RecyclerView; the caller must call notifyDataSetChanged, as
         * loadCommunityBroadcasts does.
         */
        public void setItems(ArrayList<Broadcaster> broadcasters) {
            mDataSet = broadcasters;
        }
    }


}
