/*
 * Declares Retrofit GET endpoints for Steam community broadcast pages. Each returns the raw
 * ResponseBody for the caller to parse. The shared retrofit instance is built once as an interface
 * constant, with its base URL under the broadcast path.
 */
package com.brarono.steambroadcast.api;

import com.brarono.steambroadcast.utils.Constants;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface SteamAPI {

    /**
     * Ends with "/", which Retrofit requires, so a relative path such as "getbroadcastinfo/"
     * resolves to communityUrl + "broadcast/getbroadcastinfo/".
     */
    String BASE_URL = Constants.communityUrl + "broadcast/";
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    //
    // get the broadcast stream info for a specific streamer
    //
    @GET("getbroadcastinfo/")
    Call<ResponseBody> getBroadcastInfo(@Query("steamid")String steamID, @Query("broadcastid")String broadcastID);

    //
    // get the necessary xml for broadcast manifest parsing
    //
    @GET("getbroadcastmpd/")
    Call<ResponseBody> getBroadcastMPD(@Header("Cookie") String cookies, @Query("steamid") String steamID, @Query("broadcastid") String broadcastID,
                                       @Query("viewertoken") String viewerToken);

    /**
     * Like getBroadcastMPD, this sends the login cookies as a Cookie header; getBroadcastInfo and
     * postChatMessage send none.
     */
    @GET("getchatinfo/")
    Call<ResponseBody> getChatInfo(@Header("Cookie") String cookies, @Query("steamid") String steamID, @Query("broadcastid") String broadcastID);

    /**
     * The chat message is sent as a query parameter on a GET.
     */
    @GET("PostChatMessage/")
    Call<ResponseBody> postChatMessage(@Query("chatId") String chatID, @Query("message")String message, @Query("instanceId") String instanceID);
}
