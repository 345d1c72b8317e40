package com.brarono.steambroadcast.api;

import com.brarono.steambroadcast.utils.Constants;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/**
 * Endpoints on the public Steam Web API. Chat submission is a GET with the message in the query,
 * and the "_" parameter lets callers vary the URL so it is not served from a cache.
 */
public interface SteamWebAPI {

    public static final String BASE_URL = Constants.webApiUrl;
    /**
     * Built once when the interface is initialized and shared by all callers; calls return raw
     * bodies for the caller to parse.
     */
    static Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    //
    // get the list of all a users friends
    //
    @GET("ISteamUser/GetFriendList/v0001")
    Call<ResponseBody> getFriendList(@Query("key")String apiKey, @Query("steamid")String steamID,
                                     @Query("relationship")String relationship);

    //
    // get the list of steam apps
    //
    @GET("ISteamApps/GetAppList/v0002/")
    Call<ResponseBody> getAppList();

    //
    // post a chat message to a broadcast
    //
    @GET("IBroadcastService/PostChatMessage/v0001")
    Call<ResponseBody> submitChatMessage(@Header("Cookie") String cookies, @Query("jsonp") String jsonp,
                                         @Query("chat_id") String chatID, @Query("message") String message, @Query("instance_id") String instanceID,
                                         @Query("access_token") String accessToken, @Query("_") String cacheBust);

    //
    // get account summaries for a list of users
    //
    @GET("ISteamUser/GetPlayerSummaries/v0002")
    Call<ResponseBody> getPlayerSummaries(@Query("key")String apiKey, @Query("steamids")String listOfIDs);

    //
    // get user account information by their username
    //
    @GET("ISteamUser/ResolveVanityURL/v0001/")
    Call<ResponseBody> getPlayerByName(@Query("key")String apiKey, @Query("vanityurl")String username);
}
