package com.draderen.guccimaneofflinealbums;

/**
 * Tags read from a downloaded track.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
