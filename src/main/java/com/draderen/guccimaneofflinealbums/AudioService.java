package com.draderen.guccimaneofflinealbums;

/**
 * Keeps the playlist that the playlist managers hand over after loading or expanding.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
