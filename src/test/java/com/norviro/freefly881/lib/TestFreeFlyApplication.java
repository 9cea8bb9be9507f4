/*
 * Registers a duration for the ringtone resource with Robolectric's media player shadow, then runs
 * the normal application start-up.
 */
package com.norviro.freefly881.lib;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The application as Robolectric runs it (it picks this class by its name): the host's media
 * framework is told about raw/call_ringtone before the app loads its sounds.
 */
public class TestFreeFlyApplication extends FreeFlyApplication {
    /**
     * Longer than any ringing here: Robolectric's media player doubles its pending events each
     * time a looping sound starts over, so the ringtone is given a length no test rings through.
     */
    private static final int RINGTONE_MILLIS = 10 * 60 * 1000;

    @Override
    public void onCreate() {
        // The data source must match the android.resource URI built from the package name and raw
        // resource id. The duration is 10 * 60 * 1000 = 600000 ms, i.e. ten minutes, with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + getPackageName() + "/" + R.raw.call_ringtone),
                new ShadowMediaPlayer.MediaInfo(RINGTONE_MILLIS, 0));
        super.onCreate();
    }
}
