/*
 * Turns one parsed HTML card element into a broadcaster record by reading fixed CSS selectors in
 * the constructor, after which the getters return the extracted text; only the viewer count is
 * cleaned up when read.
 */
package com.brarono.steambroadcast.model;

import org.jsoup.nodes.Element;

public class Broadcaster {
    private String userId;
    private String steamName;
    private String steamGame;
    private String streamTitle;
    private String streamViewerCount;
    private String streamPreviewUrl;

    public Broadcaster(Element ele) {
        // The card must contain an anchor and a preview image, because first() returns null
        // otherwise and the chained call throws. The id is the last path segment: split drops
        // trailing empty strings, so an href ending in "/id/abc/" still yields "abc".
        String[] urlComps = ele.select("a").first().attr("href").split("/");
        userId = urlComps[urlComps.length - 1];
        steamName = ele.select(".apphub_CardContentAuthorName a").html();
        // Game and title share one class and are told apart by whether the element has a style
        // attribute; html() yields an empty string when nothing matches.
        steamGame = ele.select(".apphub_CardContentTitle:not([style])").html();
        streamTitle = ele.select(".apphub_CardContentTitle[style]").html();
        streamViewerCount = ele.select(".apphub_CardContentViewers").html();
        streamPreviewUrl = ele.select(".apphub_CardContentPreviewImage").first().attr("src");
    }

    public String getUserId() { return userId; }

    public String getSteamName() {
        return steamName;
    }

    public String getSteamGame() {
        return steamGame;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    public String getStreamViewerCount() {
        // "viewers" must be removed before "viewer", or "3 viewers" would leave "3s"; in this
        // order it becomes "3" once spaces are stripped.
        return streamViewerCount
                .replace("viewers", "")
                .replace("viewer", "")
                .replace(" ", "");
    }

    public String getStreamPreviewUrl() {
        return streamPreviewUrl;
    }
}
