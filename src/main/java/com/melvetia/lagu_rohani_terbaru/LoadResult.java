package com.melvetia.lagu_rohani_terbaru;

import java.io.File;

/**
 * What a download brought: the URL and the file, which is null when the download failed.
 */
public class LoadResult {
    public final String url;
    /**
     * Null when the download failed. The url is still set.
     */
    public final File file;

    /**
     * Package-private, so only code in this package builds results.
     */
    LoadResult(String url, File file) {
        this.url = url;
        this.file = file;
    }
}
