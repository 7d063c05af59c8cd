package com.melvetia.lagu_rohani_terbaru;

/**
 * Listener interfaces of the player screen.
 */
interface Callbacks {
    /**
     * A download reports its failures through onError and always ends with onLoaded.
     */
    interface DownloadListener {
        void onLoaded(LoadResult result);

        /**
         * Not the end of the download: onLoaded still follows, so clean up there.
         */
        void onError(String message, int code);
    }
}
