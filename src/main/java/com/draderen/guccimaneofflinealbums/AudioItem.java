package com.draderen.guccimaneofflinealbums;

/**
 * One track of a playlist: its title, where it is (the URL it downloads from) and its description.
 */
public class AudioItem {
    public String title;
    public String path;
    public String description;
    public String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
