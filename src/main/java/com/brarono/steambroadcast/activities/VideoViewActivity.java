/*
 * Plays a Steam broadcast and its chat. onCreate fills the cell views from the intent extras,
 * swaps the preview image for a VideoView and wires the buttons. loadBroadcast then fetches the
 * manifest, and from its broadcast id fetches the viewer count and chat details while the video
 * source loads. Once chat details exist and the screen is resumed, a Handler reads the chat again
 * every CHAT_REFRESH_MS until onPause. Sending a message posts it with the stored cookies and
 * reads the chat at once, and follow state lives in DbHelper and is read back after each toggle.
 */
package com.brarono.steambroadcast.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.brarono.steambroadcast.R;
import com.brarono.steambroadcast.api.SteamAPI;
import com.brarono.steambroadcast.api.SteamWebAPI;
import com.brarono.steambroadcast.db.DbHelper;
import com.brarono.steambroadcast.holders.BroadcastCellHolder;
import com.brarono.steambroadcast.model.ChatInfo;
import com.brarono.steambroadcast.model.ChatMessage;
import com.brarono.steambroadcast.model.MPD;
import com.brarono.steambroadcast.utils.AsyncNetworkRequest;
import com.brarono.steambroadcast.utils.Constants;
import com.brarono.steambroadcast.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.protyposis.android.mediaplayer.MediaSource;
import net.protyposis.android.mediaplayer.VideoView;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Plays one user's broadcast, with its chat. Started with the extras userId, userName, streamGame
 * and, for a signed-in user, cookies.
 */
public class VideoViewActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds between chat reads; 3000 gives about twenty reads a minute while the
     * screen is resumed.
     */
    private static final int CHAT_REFRESH_MS = 3000;

    private String userId;
    private String userName;
    private String cookies;
    private BroadcastCellHolder holder;
    private VideoView mVideoView;
    /**
     * True while the window is fullscreen and locked to landscape; flipped by the fullscreen
     * button.
     */
    private boolean mFullscreen;
    /**
     * Null until loadChatInfo parses a response; chat reads and sends need it, so startChatRefresh
     * and sendChatMessage check it first.
     */
    private ChatInfo mChatInfo;
    /**
     * Set between onResume and onPause so the chat refresh only starts while the screen is in the
     * foreground.
     */
    private boolean mShowing;
    /**
     * One random id per activity instance, sent unchanged with every chat message from this
     * screen.
     */
    private final String mInstanceId = UUID.randomUUID().toString();
    /**
     * Backing rows of mChatAdapter; each map holds the keys persona and message, which are bound
     * to the chat row views.
     */
    private final ArrayList<Map<String, String>> mChatLines = new ArrayList<>();
    private SimpleAdapter mChatAdapter;
    private EditText mChatInput;
    private final Handler mChatHandler = new Handler();
    /**
     * Reads the chat, then posts itself again, so one post starts a chain that repeats every
     * CHAT_REFRESH_MS until removeCallbacks breaks it.
     */
    private final Runnable mChatRefresh = new Runnable() {
        @Override
        public void run() {
            readChat();
            mChatHandler.postDelayed(this, CHAT_REFRESH_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);

        userId = getIntent().getStringExtra("userId");
        userName = getIntent().getStringExtra("userName");
        cookies = getIntent().getStringExtra("cookies");

        // The holder is built on the whole content view, so the activity layout must contain the
        // same view ids as a broadcast list cell.
        holder = new BroadcastCellHolder(findViewById(android.R.id.content));
        holder.steamNameTV.setText(userName);
        // The game text goes through Html.fromHtml, so markup and entities in it are rendered
        // rather than shown.
        holder.steamGameTV.setText(Html.fromHtml(getIntent().getStringExtra("streamGame")));

        //the video view takes the place of the preview image
        mVideoView = new VideoView(this);
        // The index and layout params are read before the preview image is removed, so the
        // VideoView lands in the same slot with the same size.
        ViewGroup card = (ViewGroup) holder.previewIV.getParent();
        card.addView(mVideoView, card.indexOfChild(holder.previewIV), holder.previewIV.getLayoutParams());
        card.removeView(holder.previewIV);

        holder.backBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        holder.favouriteBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DbHelper db = DbHelper.getInstance(VideoViewActivity.this);
                // Toggles the follow: a missing row means insert with the shown name, a present
                // row means delete; showFollowing then redraws the icon from the database.
                if (db.getFollower(userId) == null) db.insertFollower(userId, userName);
                else db.deleteFollower(userId);
                showFollowing();
            }
        });
        holder.shareBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, userName);
                // Shares a watch link built from the community URL, broadcast/watch/ and the
                // user's Steam ID.
                share.putExtra(Intent.EXTRA_TEXT, Constants.communityUrl + "broadcast/watch/" + userId);
                startActivity(Intent.createChooser(share, "Share broadcast"));
            }
        });
        holder.fullscreenBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFullscreen(!mFullscreen);
            }
        });

        mChatAdapter = new SimpleAdapter(this, mChatLines, R.layout.list_item_chat,
                new String[]{"persona", "message"}, new int[]{R.id.chat_persona, R.id.chat_message});
        ((ListView) findViewById(R.id.chat_list)).setAdapter(mChatAdapter);
        mChatInput = (EditText) findViewById(R.id.chat_input);
        findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a message of only spaces is dropped by sendChatMessage's empty
                // check.
                sendChatMessage(mChatInput.getText().toString().trim());
            }
        });

        // The icon is set before any network call so it shows the stored follow state at once.
        showFollowing();
        loadBroadcast();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also restarts chat reads after a pause, but startChatRefresh does nothing until chat
        // details have loaded.
        mShowing = true;
        startChatRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mShowing = false;
        // Removing the pending post ends the refresh chain; onResume starts a new one.
        mChatHandler.removeCallbacks(mChatRefresh);
    }

    private void showFollowing() {
        boolean following = DbHelper.getInstance(this).getFollower(userId) != null;
        holder.favouriteBTN.setImageResource(following ? R.drawable.btn_following : R.drawable.btn_follow);
    }

    private void setFullscreen(boolean fullscreen) {
        mFullscreen = fullscreen;
        // Fullscreen locks to either landscape direction by sensor; leaving it hands orientation
        // back to the system.
        setRequestedOrientation(fullscreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().hide();
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().show();
        }
    }

    /**
     * Asks for the broadcast's manifest; only a live broadcast has a manifest url to play.
     */
    private void loadBroadcast() {
        final SteamAPI api = SteamAPI.retrofit.create(SteamAPI.class);
        // The cookies come from the intent and are passed unchanged, null when the caller gave
        // none.
        api.getBroadcastMPD(cookies, userId, "0", "0").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A null body throws here, and like any parse error it ends in the catch below
                    // with the unavailable toast.
                    MPD mpd = Utils.parseMPD(response.body().string());
                    // An empty manifest URI means there is no live stream, so nothing else is
                    // requested.
                    if (mpd.getMpdUri().toString().isEmpty()) {
                        showUnavailable();
                        return;
                    }
                    // Viewer count, chat details and the media source are requested together; each
                    // completes on its own and none waits for another.
                    loadViewerCount(api, mpd.getBroadcastId());
                    loadChatInfo(api, mpd.getBroadcastId());
                    Utils.uriToMediaSourceAsync(VideoViewActivity.this, mpd.getMpdUri(), new Utils.MediaSourceAsyncCallbackHandler() {
                        @Override
                        public void onMediaSourceLoaded(MediaSource mediaSource) {
                            // Playback starts as soon as the source is ready, apart from the chat
                            // and viewer calls.
                            mVideoView.setVideoSource(mediaSource);
                            mVideoView.start();
                        }

                        @Override
                        public void onException(Exception e) {
                            e.printStackTrace();
                            showUnavailable();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    showUnavailable();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showUnavailable();
            }
        });
    }

    private void loadViewerCount(SteamAPI api, String broadcastId) {
        // Failures are ignored here, so the viewer count keeps whatever the layout shows.
        api.getBroadcastInfo(userId, broadcastId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject info = new JSONObject(response.body().string());
                    // viewer_count must be an integer in the JSON; anything else throws and is
                    // only logged.
                    holder.streamViewerCountTV.setText(String.valueOf(info.getInt("viewer_count")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    private void loadChatInfo(SteamAPI api, String broadcastId) {
        api.getChatInfo(cookies, userId, broadcastId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Stored before startChatRefresh so its null check passes; if the screen is
                    // paused now, onResume starts the reads instead.
                    mChatInfo = Utils.parseChatInfo(response.body().string());
                    startChatRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * The chat is read again every few seconds while the screen shows.
     */
    private void startChatRefresh() {
        // Both conditions are needed: before chat details exist there is no URL to read, and reads
        // while paused are not wanted; whichever of onResume and loadChatInfo comes last starts
        // the chain.
        if (mShowing && mChatInfo != null) {
            // Removing first keeps a single chain when both callers run; otherwise each call would
            // add another repeating read.
            mChatHandler.removeCallbacks(mChatRefresh);
            mChatHandler.post(mChatRefresh);
        }
    }

    private void readChat() {
        AsyncNetworkRequest request = new AsyncNetworkRequest();
        request.setFeedLoaderCallback(new AsyncNetworkRequest.AsyncNetworkRequestCallback() {
            @Override
            public void onProcess(String responseBody) {
            }

            @Override
            public void onSuccess(String url, int statusCode, String responseBody) {
                try {
                    // The list is cleared and refilled from this response alone, so rows from
                    // earlier reads don't stay.
                    JSONArray messages = new JSONObject(responseBody).getJSONArray("messages");
                    mChatLines.clear();
                    for (int i = 0; i < messages.length(); i++) {
                        ChatMessage message = Utils.parseChatMessage(messages.getJSONObject(i).toString());
                        Map<String, String> line = new HashMap<>();
                        line.put("persona", message.getPersona());
                        line.put("message", message.getMessage());
                        mChatLines.add(line);
                    }
                    mChatAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String url, int statusCode, String responseBody) {
            }
        });
        // Reached only after mChatInfo is set, through the refresh chain or a successful send.
        request.execute(mChatInfo.getViewUrl().toString());
    }

    private void sendChatMessage(String text) {
        // An empty trimmed message or missing chat details sends nothing and shows no toast.
        if (text.isEmpty() || mChatInfo == null) {
            return;
        }
        SteamWebAPI api = SteamWebAPI.retrofit.create(SteamWebAPI.class);
        api.submitChatMessage(cookies, null, mChatInfo.getChatId(), text, mInstanceId, mChatInfo.getToken(),
                String.valueOf(System.currentTimeMillis())).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A reply outside 2xx is taken to mean the user is signed out; on success the
                // input clears and the chat is read at once instead of on the next tick.
                if (response.isSuccessful()) {
                    mChatInput.setText("");
                    readChat();
                } else {
                    Toast.makeText(VideoViewActivity.this, "Message not sent: sign in through Steam to chat", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(VideoViewActivity.this, "Message not sent", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showUnavailable() {
        Toast.makeText(this, "This broadcast is unavailable", Toast.LENGTH_LONG).show();
    }
}
