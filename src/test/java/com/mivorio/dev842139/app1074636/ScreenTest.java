/*
 * Base class for tests run once per screen kind. The parameters method lists four kinds, each
 * pairing a screen class with the tracks its list shows and the assets and rows the tests rely on.
 * The runner builds one subclass instance per kind. A RemoteHost is started over the
 * stubs/remote-host/files folder before each test and stopped after it. open() gives a fresh
 * Screen on a new Device for the kind.
 */
package com.mivorio.dev842139.app1074636;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import remotehost.RemoteHost;

/** A test run over each screen, with the remote-host stand-in up. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenTest {

    /** What the tests know of a screen's list. */
    static final class Kind {
        /**
         * firstAsset is the asset path of row 0's track; remoteRow and stationRow index into
         * tracks, so for the first kind 3 is Episode 1 and 4 is Radio Station.
         */
        final Class<? extends MivorioActivity> screen;
        final List<String> tracks;
        final String firstAsset;
        final int remoteRow;
        final int stationRow;
        /** Whether its track-info dialog shows a track's tags. */
        final boolean showsTags;
        /** Whether a failed lookup is told by a toast; else the dialog shows what the row says. */
        final boolean toastsFailedLookup;

        Kind(Class<? extends MivorioActivity> screen, List<String> tracks, String firstAsset, int remoteRow,
             int stationRow, boolean showsTags, boolean toastsFailedLookup) {
            this.screen = screen;
            this.tracks = tracks;
            this.firstAsset = firstAsset;
            this.remoteRow = remoteRow;
            this.stationRow = stationRow;
            this.showsTags = showsTags;
            this.toastsFailedLookup = toastsFailedLookup;
        }

        @Override
        public String toString() {
            // Used as the {0} parameter name, so each run is labelled by the screen class's simple
            // name.
            return screen.getSimpleName();
        }
    }

    static final String REMOTE_FILE = "episode_1.wav";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Only the first kind reports a failed lookup with a toast, and only the second hides tags
        // in its info dialog.
        return Arrays.asList(new Object[][]{
                {new Kind(Audio628169.class, Arrays.asList("Tone A", "Tone B", "Tone C", "Episode 1", "Radio Station"),
                        "Audio628169/playlist_0/tone_a.wav", 3, 4, true, true)},
                {new Kind(Audio628170.class, Arrays.asList("Tone D", "Tone E", "episode_1", "episode_2", "Radio Station"),
                        "Audio628170/playlist_1/tone_d.wav", 2, 4, false, false)},
                {new Kind(Audio628171.class, Arrays.asList("Tone F", "Tone G", "Episode 1", "Radio Station"),
                        "Audio628171/playlist_2/tone_f.wav", 2, 3, true, false)},
                {new Kind(Audio628172.class, Arrays.asList("Tone H", "Tone I", "Episode 1", "Radio Station"),
                        "Audio628172/playlist_3/tone_h.wav", 2, 3, true, false)},
        });
    }

    final Kind kind;
    RemoteHost remoteHost;

    ScreenTest(Kind kind) {
        this.kind = kind;
    }

    @Before
    public void startRemoteHost() throws Exception {
        // Started per test so a test can stop it early, as the failed-lookup test does; the
        // relative path is resolved against the working directory.
        remoteHost = RemoteHost.start(new File("stubs/remote-host/files"));
    }

    @After
    public void stopRemoteHost() {
        remoteHost.stop();
    }

    Screen open() {
        // Each call builds a new Screen on its own Device, so two calls in one test share no
        // device.
        return new Screen(kind.screen);
    }
}
