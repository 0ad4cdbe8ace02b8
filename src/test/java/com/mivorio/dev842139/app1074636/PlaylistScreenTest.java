/*
 * Checks, for each screen kind from ScreenTest's parameters, the playlist list and its controls.
 * The list must show the kind's track titles and come back at the same scroll row after the screen
 * is destroyed and opened again. The shuffle and repeat controls must switch the modes saved in
 * the AudioActivity preferences, and sharing, the row context menu and the go-to-current-track
 * entry must give the expected text. Each test starts from open() and acts through Screen helpers
 * that run the Device after each action. It then reads toasts, drawables, menu check marks,
 * started intents or saved preference strings.
 */
package com.mivorio.dev842139.app1074636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The jobs of a playlist screen's list, its modes, its menus and its sharing. */
public class PlaylistScreenTest extends ScreenTest {

    public PlaylistScreenTest(Kind kind) {
        super(kind);
    }


    /**
     * Each call opens a new screen only to get a Context, then reads the string saved under key in
     * the named preferences file, so values written by the screen under test are visible here; a
     * missing key gives null.
     */
    private String prefs(String key) {
        return open().activity.getSharedPreferences("com.mivorio.dev842139.app1074636.AudioActivity",
                Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void listShowsTheTracksAndReturnsToTheRowItWasLeftAt() {
        Screen screen = open();
        // The adapter's titles must equal the kind's list in order, so a missing or reordered
        // track fails here.
        assertEquals(kind.tracks, screen.rows());

        // The last row that can stand at the top, three rows showing.
        int row = kind.tracks.size() - 3;
        // Scrolls so that row is first, then destroys and reopens the screen; the assertion shows
        // the scroll position was saved and restored. For a five-track kind, row is 5 - 3 = 2.
        screen.row(row);
        screen.reopen();
        assertEquals(row, screen.list().getFirstVisiblePosition());
    }

    @Test
    public void shuffleAndRepeatIndicatorsSwitchTheModesAndShowThem() {
        Screen screen = open();
        ImageButton shuffle = screen.activity.findViewById(R.id.indicator_shuffle);
        // The filter shown with shuffle off is kept so later checks compare against it rather than
        // a fixed colour.
        ColorFilter off = shuffle.getColorFilter();

        // Each click toggles shuffle: the first turns it on with a toast, a changed filter and
        // SHUFFLE saved, and the second restores the original filter and saves SEQUENTIAL.
        screen.click(R.id.indicator_shuffle);
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        screen.click(R.id.indicator_shuffle);
        assertEquals(off, shuffle.getColorFilter());
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));

        ImageButton repeat = screen.activity.findViewById(R.id.indicator_repeat);
        // Repeat steps through three states in this order: ONE_TRACK with the repeat-one icon,
        // ALL_TRACKS with the plain repeat icon, then OFF with a toast.
        screen.click(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        screen.click(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs("REPEAT_MODE"));
    }

    @Test
    public void shuffleAndRepeatSubmenusSwitchTheModesAndCheckThem() {
        Screen screen = open();
        // The submenu entries set a mode directly rather than stepping through modes.
        screen.chooseFromMenu(R.id.shuffle_mode_on);
        screen.chooseFromMenu(R.id.repeat_mode_single);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));

        screen.reopen();
        // After reopening, onPrepareOptionsMenu is called by hand so the check marks are refreshed
        // from the saved modes; the repeat indicator must show the restored mode as well.
        screen.activity.onPrepareOptionsMenu(shadowOf(screen.activity).getOptionsMenu());
        assertTrue(screen.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(screen.menuItem(R.id.repeat_mode_single).isChecked());
        ImageButton repeat = screen.activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // Turning both modes off is checked only through the saved values.
        screen.chooseFromMenu(R.id.shuffle_mode_off);
        screen.chooseFromMenu(R.id.repeat_mode_off);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals("OFF", prefs("REPEAT_MODE"));
    }

    /**
     * Takes the next started activity, which must be an ACTION_SEND intent, and returns its text;
     * each call consumes one started intent, so it pairs with one share action.
     */
    private String sharedText(Screen screen) {
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesTheAppTheTrackPlayingOrARow() {
        Screen screen = open();
        // listening_to formatted with an empty argument gives the prefix that every expected share
        // text starts with.
        String listening = screen.activity.getString(R.string.listening_to, "");
        // With nothing played, the menu shares the app name; after row 1 is tapped it shares that
        // track, while the context menu on row 2 shares row 2 regardless of what is playing.
        screen.chooseFromMenu(R.id.share);
        assertEquals(listening + screen.activity.getString(R.string.app_name), sharedText(screen));

        screen.tapRow(1);
        screen.chooseFromMenu(R.id.share);
        assertTrue(sharedText(screen).startsWith(listening + kind.tracks.get(1)));

        screen.chooseFromContextMenu(2, R.string.audio_context_menu_share);
        assertTrue(sharedText(screen).startsWith(listening + kind.tracks.get(2)));
    }

    @Test
    public void rowContextMenuOffersTheTracksEntries() {
        Screen screen = open();
        // The long-press menu of a row must offer exactly these five entries, in this order.
        assertEquals(Arrays.asList(screen.activity.getString(R.string.audio_context_menu_track_info),
                screen.activity.getString(R.string.audio_context_menu_ringtone),
                screen.activity.getString(R.string.audio_context_menu_notification_sound),
                screen.activity.getString(R.string.audio_context_menu_alarm_sound),
                screen.activity.getString(R.string.audio_context_menu_share)), screen.contextMenuEntries(0));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        Screen screen = open();
        // Nothing has been played since opening, so the entry only shows the no-current-track
        // toast.
        screen.chooseFromMenu(R.id.goto_current_track);
        assertEquals(screen.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
