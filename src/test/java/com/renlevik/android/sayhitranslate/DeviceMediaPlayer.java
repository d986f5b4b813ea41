package com.renlevik.android.sayhitranslate;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MediaPlayer of a device, which plays every sound it is given (here for 0.2 s), also between
 * tests, where Robolectric has reset the sources it knows. The sources are kept for
 * {@link AppRunner#plays}.
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {

    static final List<DataSource> played = new CopyOnWriteArrayList<>();

    @Override
    public void doSetDataSource(DataSource source) {
        played.add(source);
        addMediaInfo(source, new MediaInfo(200, 0));
        super.doSetDataSource(source);
    }
}
