package com.brarono.steambroadcast.utils;

public class Constants {
    /**
     * Public and non-final, so any code can reassign it at runtime.
     */
    public static String apiKey = "YOUR_STEAM_API_KEY";

    /**
     * The two Steam hosts, ending in "/". The system properties steam.community and steam.webapi
     * point them elsewhere, such as at the stand-in server in stubs/.
     */
    public static String communityUrl = System.getProperty("steam.community", "https://steamcommunity.com/");
    public static String webApiUrl = System.getProperty("steam.webapi", "https://api.steampowered.com/");
}
