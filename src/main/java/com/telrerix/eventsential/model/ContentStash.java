package com.telrerix.eventsential.model;

/**
 * Holds content too large for an intent extra while the next screen opens: an HTML text blob, a
 * feed's JSON and a feed item, as public static fields with static accessors.
 */
public final class ContentStash {
    public static String activeTextBlob;
    public static String activeFeedJson;
    public static FeedItem activeFeedItem;

    private ContentStash() {
    }

    public static String getActiveTextBlob() {
        return activeTextBlob;
    }

    public static void setActiveTextBlob(String textBlob) {
        activeTextBlob = textBlob;
    }

    public static String getActiveFeedJson() {
        return activeFeedJson;
    }

    public static void setActiveFeedJson(String feedJson) {
        activeFeedJson = feedJson;
    }

    public static FeedItem getActiveFeedItem() {
        return activeFeedItem;
    }
}
