package com.mivorio.dev842139.app1074636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** A screen's list played through the player service. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio628169.class, Arrays.asList("Tone A", "Tone B", "Tone C", "Episode 1", "Radio Station")},
        });
    }

    private final Class<? extends MivorioActivity> screenClass;
    private final List<String> tracks;

    public PlaybackTest(Class<? extends MivorioActivity> screenClass, List<String> tracks) {
        this.screenClass = screenClass;
        this.tracks = tracks;
    }

    private String playing(Screen screen) {
        assertEquals(AudioService.State.Playing, screen.player().getState());
        return screen.player().getCurrentItem().title;
    }

    private static boolean shown(Screen screen, int viewId) {
        return screen.activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    private static void runFor(Screen screen, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        screen.device.run();
    }

    @Test
    public void tappedRowPlaysAndTheBarShowsIt() {
        Screen screen = new Screen(screenClass);
        screen.tapRow(1);
        assertEquals(tracks.get(1), playing(screen));
        assertEquals(tracks.get(1), screen.text(R.id.track_title));
        assertEquals("0:01", screen.text(R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertTrue(!shown(screen, R.id.play));
    }

    @Test
    public void playAndPauseButtonsStartPauseAndResume() {
        Screen screen = new Screen(screenClass);
        screen.click(R.id.play);
        assertEquals(tracks.get(0), playing(screen));
        runFor(screen, 300);

        screen.click(R.id.pause);
        assertEquals(AudioService.State.Paused, screen.player().getState());
        assertTrue(shown(screen, R.id.play));

        screen.click(R.id.play);
        assertEquals(tracks.get(0), playing(screen));
        assertTrue(screen.player().getPosition() >= 300);
    }

    @Test
    public void previousAndNextMoveThroughTheListWithOrWithoutPlayback() {
        Screen screen = new Screen(screenClass);
        screen.click(R.id.next);
        screen.click(R.id.next);
        assertEquals(AudioService.State.Stopped, screen.player().getState());
        screen.click(R.id.play);
        assertEquals(tracks.get(1), playing(screen));

        screen.click(R.id.next);
        assertEquals(tracks.get(2), playing(screen));
        screen.click(R.id.prev);
        screen.click(R.id.prev);
        assertEquals(tracks.get(0), playing(screen));
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        Screen screen = new Screen(screenClass);
        screen.tapRow(0);
        screen.chooseFromMenu(R.id.stop);
        assertEquals(AudioService.State.Stopped, screen.player().getState());
        assertEquals(screen.activity.getString(R.string.no_track), screen.text(R.id.track_title));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void seekBarMovesPlaybackAndTheTimeFollows() {
        Screen screen = new Screen(screenClass);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        screen.tapRow(0);
        SeekBar seekBar = screen.activity.findViewById(R.id.seekbar);
        assertEquals(90000, seekBar.getMax());

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        screen.device.run();
        assertEquals(61000, screen.player().getPosition());
        assertEquals("1:01", screen.text(R.id.time_current));
    }

    @Test
    public void atATracksEndTheRepeatModeChoosesWhatPlays() {
        Screen screen = new Screen(screenClass);
        screen.tapRow(0);
        runFor(screen, Device.TRACK_MILLIS + 100);
        assertEquals(tracks.get(1), playing(screen));

        screen.tapRow(tracks.size() - 1);
        runFor(screen, Device.TRACK_MILLIS + 100);
        assertEquals(AudioService.State.Stopped, screen.player().getState());

        screen.click(R.id.indicator_repeat);
        screen.tapRow(0);
        runFor(screen, Device.TRACK_MILLIS + 100);
        assertEquals(tracks.get(0), playing(screen));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatRow() {
        Screen screen = new Screen(new Device(), screenClass, new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals(tracks.get(2), playing(screen));
    }

    @Test
    public void aTrackThatCannotBePlayedIsReported() {
        Screen screen = new Screen(screenClass);
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8642/files/episode_1.wav"),
                new IOException("unreachable"));
        screen.tapRow(3);
        assertEquals(AudioService.State.Stopped, screen.player().getState());
        assertEquals(screen.activity.getString(R.string.unable_to_play, tracks.get(3)), screen.text(R.id.track_title));
    }
}
