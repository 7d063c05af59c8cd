package com.melvetia.lagu_rohani_terbaru;

/**
 * One track of a playlist: its title, the URL or file it plays from, its description and its type.
 */
public class AudioItem {
    public String title;
    /**
     * Audioplayer passes it as the key to every cache call.
     */
    public String path;
    public String description;
    public String trackType;

    public AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
