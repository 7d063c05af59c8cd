package com.melvetia.lagu_rohani_terbaru;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String year;

    /**
     * Reads the ID3 tags of a file; returns null when it has none, throws when it can't be read.
     */
    static TrackInfo read(File file) throws IOException {
        Mp3File mp3;
        try {
            mp3 = new Mp3File(file);
        } catch (UnsupportedTagException | InvalidDataException e) {
            // The library's tag and data errors are wrapped, so callers handle only IOException.
            throw new IOException(e);
        }
        // ID3v2 wins over ID3v1. Either is read through the ID3v1 interface, so only the shared
        // fields are filled.
        ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
        if (tag == null) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.title = tag.getTitle();
        info.artist = tag.getArtist();
        info.album = tag.getAlbum();
        info.genre = tag.getGenreDescription();
        info.year = tag.getYear();
        return info;
    }
}
