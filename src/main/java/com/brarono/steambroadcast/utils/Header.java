package com.brarono.steambroadcast.utils;

/**
 * A section title row in UserListAdapter.
 */
public class Header {
    private String title;

    public Header(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
