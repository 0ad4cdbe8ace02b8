/*
 * Plays each Kind's screen list through AudioService with Robolectric's media player, where Device
 * makes every track 1000 ms long. Tests tap rows or press the bar's buttons, then compare the
 * player's state and current title with kind.tracks and with the bar's views. runFor advances the
 * main looper's clock and then runs the device, so that time-driven progress and track ends take
 * effect. The cases are pausing and resuming, moving through the list, stopping from the menu,
 * seeking, repeat at a track's end, the auto-play extra across a rotation, the paused-time
 * blinking and an unplayable track.
 */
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
public class PlaybackTest extends ScreenTest {

    public PlaybackTest(Kind kind) {
        super(kind);
    }


    /**
     * The Playing state is asserted first, so every caller that reads the title also checks the
     * state.
     */
    private String playing(Screen screen) {
        assertEquals(AudioService.State.Playing, screen.player().getState());
        return screen.player().getCurrentItem().title;
    }

    private static boolean shown(Screen screen, int viewId) {
        return screen.activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /**
     * The clock moves before the device runs, so whatever the elapsed time set off is delivered
     * and settled.
     */
    private static void runFor(Screen screen, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        screen.device.run();
    }

    @Test
    public void tappedRowPlaysAndTheBarShowsIt() {
        Screen screen = open();
        screen.tapRow(1);
        assertEquals(kind.tracks.get(1), playing(screen));
        assertEquals(kind.tracks.get(1), screen.text(R.id.track_title));
        // A 1000 ms track shows as 0:01.
        assertEquals("0:01", screen.text(R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertTrue(!shown(screen, R.id.play));
    }

    @Test
    public void playAndPauseButtonsStartPauseAndResume() {
        Screen screen = open();
        screen.click(R.id.play);
        assertEquals(kind.tracks.get(0), playing(screen));
        runFor(screen, 300);

        screen.click(R.id.pause);
        assertEquals(AudioService.State.Paused, screen.player().getState());
        assertTrue(shown(screen, R.id.play));

        screen.click(R.id.play);
        assertEquals(kind.tracks.get(0), playing(screen));
        // 300 ms were played before the pause, so resuming continues from at least 300 rather than
        // from zero.
        assertTrue(screen.player().getPosition() >= 300);
    }

    @Test
    public void previousAndNextMoveThroughTheListWithOrWithoutPlayback() {
        Screen screen = open();
        screen.click(R.id.next);
        screen.click(R.id.next);
        assertEquals(AudioService.State.Stopped, screen.player().getState());
        screen.click(R.id.play);
        assertEquals(kind.tracks.get(1), playing(screen));

        screen.click(R.id.next);
        assertEquals(kind.tracks.get(2), playing(screen));
        // From row 2, two prevs reach row 0 while playback carries on.
        screen.click(R.id.prev);
        screen.click(R.id.prev);
        assertEquals(kind.tracks.get(0), playing(screen));
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        Screen screen = open();
        screen.tapRow(0);
        screen.chooseFromMenu(R.id.stop);
        assertEquals(AudioService.State.Stopped, screen.player().getState());
        assertEquals(screen.activity.getString(R.string.no_track), screen.text(R.id.track_title));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void seekBarMovesPlaybackAndTheTimeFollows() {
        Screen screen = open();
        // The provider is replaced after the screen opens, and the next track still gets 90,000
        // ms, which becomes the seek bar's maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        screen.tapRow(0);
        SeekBar seekBar = screen.activity.findViewById(R.id.seekbar);
        assertEquals(90000, seekBar.getMax());

        // The listener is called as a user drag would call it, with fromUser true; 61,000 ms is
        // shown as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        screen.device.run();
        assertEquals(61000, screen.player().getPosition());
        assertEquals("1:01", screen.text(R.id.time_current));
    }

    @Test
    public void atATracksEndTheRepeatModeChoosesWhatPlays() {
        Screen screen = open();
        screen.tapRow(0);
        // 1100 ms passes the end of the 1000 ms track, so the next row plays.
        runFor(screen, Device.TRACK_MILLIS + 100);
        assertEquals(kind.tracks.get(1), playing(screen));

        screen.tapRow(kind.tracks.size() - 1);
        // At the last row, with the repeat indicator untouched, the track's end stops playback.
        runFor(screen, Device.TRACK_MILLIS + 100);
        assertEquals(AudioService.State.Stopped, screen.player().getState());

        // After one click on the repeat indicator, the end of row 0 plays row 0 again.
        screen.click(R.id.indicator_repeat);
        screen.tapRow(0);
        runFor(screen, Device.TRACK_MILLIS + 100);
        assertEquals(kind.tracks.get(0), playing(screen));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatRowOnceNotAgainAfterARotation() {
        // The AutoPlayTrack extra of 2 starts row 2 as the screen opens.
        Screen screen = new Screen(new Device(), kind.screen, new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals(kind.tracks.get(2), playing(screen));
        runFor(screen, 300);

        screen.controller.recreate();
        screen.activity = screen.controller.get();
        screen.device.run();
        // After the recreation the track keeps playing from at least 300 ms, so the extra did not
        // start it over.
        assertEquals(kind.tracks.get(2), playing(screen));
        assertTrue(screen.player().getPosition() >= 300);
    }

    @Test
    public void thePausedTimeStopsBlinkingWhenTheScreenIsLeft() {
        Screen screen = open();
        screen.tapRow(0);
        screen.click(R.id.pause);
        // 600 ms while paused lets the time view blink. Once the screen is paused and stopped, the
        // next 500 ms must leave its visibility unchanged.
        runFor(screen, 600);
        screen.controller.pause().stop();
        View time = screen.activity.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        runFor(screen, 500);
        assertEquals(visibility, time.getVisibility());
    }

    @Test
    public void aTrackThatCannotBePlayedIsReported() {
        Screen screen = open();
        // The registered IOException makes setting the remote file's data source fail, so the
        // player stays stopped and the bar shows unable_to_play with the row's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8642/files/" + REMOTE_FILE),
                new IOException("unreachable"));
        screen.tapRow(kind.remoteRow);
        assertEquals(AudioService.State.Stopped, screen.player().getState());
        assertEquals(screen.activity.getString(R.string.unable_to_play, kind.tracks.get(kind.remoteRow)),
                screen.text(R.id.track_title));
    }
}
