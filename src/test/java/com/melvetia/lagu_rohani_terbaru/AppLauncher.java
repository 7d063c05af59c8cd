/*
 * Starts the app's launcher activity once under Robolectric and prints the screen title, the
 * playlist status, and each track row's title and state. Before launch, files from target/app-data
 * are copied into the app's files directory. After the host closes, the files are copied back, so
 * the next run starts from what this one left.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start command (README): starts the manifest's launcher activity under Robolectric with the
 * audio stand-in running, lets the playlist load and prints what the screen shows. The app's files
 * are kept in target/app-data from one start to the next, as a device keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final File APP_DATA = new File("target/app-data");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        copyFiles(APP_DATA, app.getFilesDir());
        // The server starts before the activity, so requests made at launch find it. The finally
        // block stops it even when the wait for track rows fails.
        HttpServer standIn = AudioStandIn.start();
        try {
            // The launcher activity is taken from the manifest through the package manager, so no
            // class is named here.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            AppHost host = new AppHost();
            @SuppressWarnings("unchecked")
            Activity activity = host.launch((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()));
            RecyclerView trackList = activity.findViewById(R.id.track_list);
            // Waits until at least one track row exists. AppHost.await fails after ten seconds if
            // none appears.
            host.await(() -> trackList.getChildCount() > 0);
            // Lets any services started while loading finish before their results are printed.
            host.runServices();
            System.out.println("Screen: " + activity.getTitle() + " (" + launch.getComponent().getShortClassName() + ")");
            System.out.println("Playlist: " + AudioplayerPlaylistManager.readStatus(activity));
            for (int i = 0; i < trackList.getChildCount(); i++) {
                System.out.println("  " + text(trackList.getChildAt(i).findViewById(R.id.track_title))
                    + "  [" + text(trackList.getChildAt(i).findViewById(R.id.track_state)) + "]");
            }
            // Closing ends the activity and services before the files are copied back.
            host.close();
        } finally {
            standIn.stop(0);
        }
        // Skipped when anything in the try block throws, so a failed run leaves target/app-data
        // unchanged.
        copyFiles(app.getFilesDir(), APP_DATA);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static void copyFiles(File from, File to) throws IOException {
        File[] files = from.listFiles();
        // listFiles returns null when the directory does not exist, as on the very first run.
        if (files == null) {
            return;
        }
        to.mkdirs();
        for (File file : files) {
            // Only plain files are copied. Subdirectories are skipped.
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
