package com.brarono.steambroadcast.utils;

public class Constants {
    /**
     * Public and non-final, so any code can reassign it at runtime.
     */
    public static String apiKey = "YOUR_STEAM_API_KEY";
}
