/*
 * Robolectric shadow for MediaPlayer that keeps the bytes of every file given by path and gives
 * every data source a 200 ms duration, so playback always completes in tests.
 */
package com.renlevik.android.sayhitranslate;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MediaPlayer of a device, which plays every sound it is given (here for 0.2 s), also between
 * tests, where Robolectric has reset the sources it knows. The audio of each file it is given is
 * kept, read when it is given (the app may delete the file once the player has it), for
 * {@link AppRunner#plays}.
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {

    /**
     * Static and shared by every player; a CopyOnWriteArrayList lets the app's threads add while a
     * test reads.
     */
    static final List<byte[]> played = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        File file = new File(path);
        // Read before super, while the file still exists; paths that are not plain files are not
        // recorded.
        if (file.isFile()) {
            played.add(Files.readAllBytes(file.toPath()));
        }
        super.setDataSource(path);
    }

    @Override
    public void doSetDataSource(DataSource source) {
        // Registered for every source, including ones Robolectric forgot when it reset between
        // tests, so any source plays.
        addMediaInfo(source, new MediaInfo(200, 0));
        super.doSetDataSource(source);
    }
}
